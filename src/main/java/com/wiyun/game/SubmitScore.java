/*
 * Submits a pending score as soon as the screen opens, keeps the controls locked until the server
 * answers, then shows either the player's best score or today's rank. onCreate reads the
 * ScoreRecord from the intent, opens ItemStore, registers with EventBus and for image-download
 * broadcasts, and fills in the name, the formatted score and the portrait. onPostCreate runs after
 * that, disables the panel and sends the submission, keeping the returned id. onComplete matches
 * the type 17 reply against that id and updates rankText on the UI thread, and onDestroy undoes
 * every registration and recycles the cached avatars.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.model.payload.Leaderboard;
import com.wiyun.game.model.payload.UserProfile;
import com.wiyun.game.response.CompletionListener;
import com.wiyun.game.response.EventBus;
import com.wiyun.game.response.GameEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Submits a pending score and shows the resulting best score or today's rank.
 */
public class SubmitScore extends Activity implements View.OnClickListener, CompletionListener,
        ImageDownloadReceiver.Listener {
    /**
     * Built with this activity as its listener, so the same instance can be registered in
     * initialize and unregistered in onDestroy.
     */
    private BroadcastReceiver imageReceiver = new ImageDownloadReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation and the no-title feature are set before setContentView, since Android
        // rejects requestWindowFeature once content has been added.
        setRequestedOrientation(WiGame.screenOrientation);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceHelper.getLayout("wy_activity_submit_score"));

        // initialize must run before bindViews, which reads pendingScore and uses bitmaps as the
        // avatar cache.
        initialize();
        bindViews();
    }

    /**
     * Read from the "pending_score" extra; the launching intent must carry it, because bindViews,
     * onClick and onPostCreate all dereference it.
     */
    private WiGame.ScoreRecord pendingScore;
    /**
     * Id returned by ApiClient.submitScore in onPostCreate; onComplete ignores type 17 events
     * whose requestId differs.
     */
    private long requestId;

    /**
     * Avatar cache passed to UiHelper.loadAvatar and keyed by UiHelper.buildKey strings; onDestroy
     * recycles every bitmap it holds.
     */
    protected Map<String, Bitmap> bitmaps;

    private void initialize() {
        final Intent intent = getIntent();
        pendingScore = (WiGame.ScoreRecord) intent.getSerializableExtra("pending_score");
        // Opened here and closed in onDestroy; the unique-leaderboard branch of onComplete reads
        // and writes high scores in it.
        ItemStore.open(getFilesDir());
        bitmaps = new HashMap<String, Bitmap>();
        // From this point onComplete can be called, even before onPostCreate has set requestId,
        // which is 0 until then.
        EventBus.getInstance().addListener(this);

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        registerReceiver(imageReceiver, filter);
    }

    private View progressPanel;
    private ViewGroup mainPanel;
    private TextView rankText;

    private TextView usernameText;
    private TextView scoreText;
    ImageView portraitView;

    private void bindViews() {
        progressPanel = findViewById(ResourceHelper.getId("wy_ll_progress_panel"));
        mainPanel = (ViewGroup) findViewById(ResourceHelper.getId("wy_ll_main_panel"));
        portraitView = (ImageView) findViewById(ResourceHelper.getId("wy_iv_portrait"));
        usernameText = (TextView) findViewById(ResourceHelper.getId("wy_tv_username"));
        scoreText = (TextView) findViewById(ResourceHelper.getId("wy_tv_score"));
        rankText = (TextView) findViewById(ResourceHelper.getId("wy_tv_rank"));
        usernameText.setText(WiGame.getMyName());
        // The leaderboard's type decides how the raw score is shown; an unknown id falls back to
        // the plain number.
        final Leaderboard lb = LeaderboardRegistry.getLeaderboard(pendingScore.leaderboardId);
        if (lb != null) {
            if (lb.isTime()) {
                // Time scores are split by 1000 and 60 into minutes, seconds and a millisecond
                // remainder. For 125500 this gives ms 500, totalSec 125, min 2, sec 5, shown as
                // "2:5.500" with no zero padding.
                final int ms = pendingScore.score % 1000;
                final int totalSec = pendingScore.score / 1000;
                final int min = totalSec / 60;
                final int sec = totalSec % 60;
                // Whole seconds drop the fraction and zero minutes drop the minute part, giving
                // four shapes; for example, 42000 is shown as just "42".
                if (pendingScore.score % 1000 == 0) {
                    if (min == 0) {
                        scoreText.setText(String.valueOf(sec));
                    } else {
                        scoreText.setText(String.format("%d:%d", min, sec));
                    }
                } else {
                    if (min == 0) {
                        scoreText.setText(String.format("%d.%d", sec, ms));
                    } else {
                        scoreText.setText(String.format("%d:%d.%d", min, sec, ms));
                    }
                }
            } else {
                scoreText.setText(String.valueOf(pendingScore.score));
            }
        } else {
            scoreText.setText(String.valueOf(pendingScore.score));
        }

        final UserProfile user = WiGame.getCurrentUser();
        // The key is "p_" plus the user id, the same key that onImageDownloaded reloads with.
        portraitView.setImageBitmap(UiHelper.loadAvatar(bitmaps, false, UiHelper.buildKey("p_", user.getId()), user.getAvatarUrl(), user.isFemale()));

        final Button closeBtn = (Button) findViewById(ResourceHelper.getId("wy_b_close"));
        closeBtn.setOnClickListener(this);
        final Button openLBBtn = (Button) findViewById(ResourceHelper.getId("wy_b_open_leaderboard"));
        openLBBtn.setOnClickListener(this);
    }

    /** A downloaded portrait: mine is shown once it is there. */
    public void onImageDownloaded(String key) {
        final UserProfile user = WiGame.getCurrentUser();
        portraitView.setImageBitmap(UiHelper.loadAvatar(bitmaps, false, UiHelper.buildKey("p_", user.getId()), user.getAvatarUrl(), user.isFemale()));
    }

    /**
     * Called from onDestroy after the portrait view has dropped its bitmap; clearing the map
     * afterwards leaves nothing to recycle a second time.
     */
    private void recycleBitmaps() {
        if (bitmaps != null) {
            for (Bitmap b : bitmaps.values()) {
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }
            bitmaps.clear();
        }
    }

    @Override
    public void onComplete(final GameEvent event) {
        switch (event.type) {
            case 17:
                // Replies to other submissions are ignored; the matching one gets propagate set to
                // false.
                if (event.requestId == requestId) {
                    event.propagate = false;
                    // On failure the label says the score was cached, and the controls are enabled
                    // again.
                    if (event.failed) {
                        runOnUiThread(new Runnable() {

                            public void run() {
                                rankText.setText(ResourceHelper.getStringId("wy_label_your_score_cached"));
                                progressPanel.setVisibility(View.INVISIBLE);
                                UiHelper.enableViews(mainPanel);
                            }
                        });
                    } else {
                        // A totalCount of zero shows the best score; any other value is shown as
                        // today's rank.
                        if (event.totalCount == 0) {
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    final String leaderboardId = event.getParam("leaderboard_id");
                                    // The leaderboard id and score come from the event's
                                    // parameters, not from pendingScore.
                                    int score = BitmapLoader.parseInt(event.getParam("score"));
                                    final Leaderboard leaderboard = LeaderboardRegistry.getLeaderboard(leaderboardId);
                                    // For unique leaderboards the higher of the local and
                                    // submitted scores wins. With 900 stored and 700 submitted,
                                    // 900 is kept and shown; with 1200 submitted, 1200 is saved
                                    // and shown.
                                    if (leaderboard != null && leaderboard.isUnique()) {
                                        int myLastScore = ItemStore.getHighScore(leaderboardId);
                                        if (score > myLastScore) {
                                            ItemStore.saveHighScore(leaderboardId, score);
                                        } else {
                                            score = myLastScore;
                                        }
                                    }
                                    // An unknown leaderboard leaves rankText unchanged, but the
                                    // progress panel is still hidden and the controls enabled.
                                    if (leaderboard != null) {
                                        if (leaderboard.isTime()) {
                                            final int ms = score % 1000;
                                            final int totalSec = score / 1000;
                                            final int min = totalSec / 60;
                                            final int sec = totalSec % 60;
                                            // Unlike bindViews, this always uses the min:sec.ms
                                            // shape, so 42000 shows as "0:42.0".
                                            rankText.setText(String.format(ResourceHelper.getString("wy_label_your_best_score_is_x"), String.format("%d:%d.%d", min, sec, ms)));
                                        } else {
                                            rankText.setText(String.format(ResourceHelper.getString("wy_label_your_best_score_is_x"), String.valueOf(score)));
                                        }
                                    }
                                    progressPanel.setVisibility(View.INVISIBLE);
                                    UiHelper.enableViews(mainPanel);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    final String leaderboardId = event.getParam("leaderboard_id");
                                    int score = BitmapLoader.parseInt(event.getParam("score"));
                                    final Leaderboard leaderboard = LeaderboardRegistry.getLeaderboard(leaderboardId);
                                    // Only a higher score is saved; the label shows the rank, so
                                    // the stored best is not substituted here.
                                    if (leaderboard != null && leaderboard.isUnique()) {
                                        int myLastScore = ItemStore.getHighScore(leaderboardId);
                                        if (score > myLastScore) {
                                            ItemStore.saveHighScore(leaderboardId, score);
                                        }
                                    }
                                    // totalCount fills the placeholder in the today's-rank format
                                    // string.
                                    rankText.setText(String.format(ResourceHelper.getString("wy_label_your_today_rank_is_x"), event.totalCount));
                                    progressPanel.setVisibility(View.INVISIBLE);
                                    UiHelper.enableViews(mainPanel);
                                }
                            });
                        }
                    }
                }
                break;
        }
    }

    /**
     * Both buttons close the screen; the leaderboard button first opens the board the score was
     * submitted to.
     */
    public void onClick(View v) {
        final int id = v.getId();
        if (id == ResourceHelper.getId("wy_b_close")) {
            finish();
        } else if (id == ResourceHelper.getId("wy_b_open_leaderboard")) {
            WiGame.openLeaderboard(pendingScore.leaderboardId);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors initialize: the bus listener, the receiver and ItemStore are released
        // before the bitmaps are recycled.
        EventBus.getInstance().removeListener(this);
        this.unregisterReceiver(imageReceiver);
        ItemStore.close();
        // Detaching the bitmap first keeps the ImageView from holding a bitmap that recycleBitmaps
        // is about to recycle.
        this.portraitView.setImageBitmap(null);
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the views bound there exist; the controls stay disabled until
        // onComplete gets the matching reply.
        progressPanel.setVisibility(View.VISIBLE);
        UiHelper.disableViews(mainPanel);
        // This id is what onComplete compares with event.requestId.
        requestId = ApiClient.submitScore(pendingScore.leaderboardId, pendingScore.score, pendingScore.payload, pendingScore.detail, pendingScore.attachment, pendingScore.attachmentName);
    }
}
