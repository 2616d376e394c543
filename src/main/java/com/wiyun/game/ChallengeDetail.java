/*
 * Shows one challenge as a list screen and lets the viewer accept, reject or close it, or open the
 * related app or a user's dashboard. After creation it shows a progress indicator and asks
 * ApiClient for the challenge, and replies come back through onComplete, which matches them by
 * requestId and posts all view and toast work through runOnUiThread. A successful fetch fills
 * challenge and the isOwner and isSameApp flags, which the adapter reads to build an info row, a
 * message row, two headers and one row per receiver. The message row's buttons and avatar route
 * through onClick to the API calls or to other screens. The download receiver and event listener
 * registered in onCreate are removed in onDestroy, which also recycles every cached bitmap.
 */
package com.wiyun.game;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.event.ApiEventListener;
import com.wiyun.game.model.payload.App;
import com.wiyun.game.model.payload.ChallengeBundle;
import com.wiyun.game.model.payload.ChallengeInfo;
import com.wiyun.game.model.payload.ChallengeResult;
import com.wiyun.game.response.GameEvent;
import com.wiyun.game.util.AlertDialogs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click listener for the message row's views, its own API event listener,
 * and its own listener for the confirmation dialog's buttons.
 */
public class ChallengeDetail extends ListActivity implements View.OnClickListener,
                                                             ApiEventListener,
                                                             AlertDialogs.DialogButtonListener {
    /**
     * Holds the id of whichever request is outstanding: first the challenge fetch, then possibly
     * the app fetch. Events 54 and 37 are matched against it, so once the app fetch is issued a
     * late challenge reply is ignored.
     */
    private long requestId;
    /**
     * Read from the "challenge_id" intent extra and sent with appId in the challenge fetch.
     */
    private String challengeId;
    /**
     * Read from the "app_id" intent extra; it may be empty, in which case the challenge counts as
     * belonging to the current app.
     */
    private String appId;
    /**
     * Null until event 54 succeeds; the adapter's getCount returns 0 while it is null, so no row
     * reads it early.
     */
    ChallengeBundle challenge;
    /**
     * True when appId is empty or equals WiGame.getAppId(); it decides whether the message row
     * shows the related-app panel.
     */
    private boolean isSameApp;
    /**
     * True when the current user's id equals the challenge info's user id, meaning the viewer sent
     * the challenge.
     */
    private boolean isOwner;
    /**
     * Bitmaps loaded for rows, keyed by BitmapLoader using the prefixes "p_", "app_" and "cha_";
     * recycleImages empties it in onDestroy.
     */
    Map<String, Bitmap> imageCache;
    /**
     * Container that hosts the progress indicator shown while any request is outstanding.
     */
    private FrameLayout centerArea;
    /**
     * Set only by a successful event 37; read by the message row's app panel and by the app button
     * in onClick.
     */
    private App relatedApp;

    /**
     * Accepting takes one of two paths: when the challenge carries a blob with a non-empty URL,
     * DownloadBlob is started to fetch it and no play call is made here; otherwise the game is
     * played with the viewer's own receiver entry. A viewer who is not among the receivers gets no
     * play call at all.
     */
    private void acceptChallenge() {
        if (challenge.getInfo().hasBlob() && !TextUtils.isEmpty(challenge.getInfo().getBlobUrl())) {
            Intent intent = new Intent(this, DownloadBlob.class);
            intent.putExtra("blob_url", challenge.getInfo().getBlobUrl());
            intent.putExtra("message", Res.getString("wy_label_downloading_challenge_blob"));
            startActivity(intent);
        } else {
            ChallengeInfo info = challenge.getInfo();
            ChallengeResult myParticipant = findMyParticipant();
            if (myParticipant != null) {
                WiGame.playChallenge(challenge.getDefinition().getId(), myParticipant, info, null);
            }
        }
    }

    /**
     * Scans the receivers in order and returns the first whose user id equals the current user's
     * id, or null when the viewer is not a receiver.
     */
    final ChallengeResult findMyParticipant() {
        String me = WiGame.getMyId();
        for (ChallengeResult participant : challenge.getReceivers()) {
            if (me.equals(participant.getUserId())) {
                return participant;
            }
        }

        return null;
    }

    /**
     * A result of -2 is the state this screen labels "not completed", so this is true when at
     * least one receiver has not played yet.
     */
    private boolean hasIncompleteParticipant() {
        for (ChallengeResult participant : challenge.getReceivers()) {
            if (participant.getResult() == -2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing before initViews sets the adapter or after onDestroy clears it; the cast holds
     * because the only adapter ever set is ChallengeAdapter.
     */
    final void refreshList() {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Recycles each non-null bitmap not yet recycled, then empties the map; onDestroy calls this
     * only after the adapter is detached, so no row still draws these bitmaps.
     */
    private void recycleImages() {
        for (Bitmap bitmap : imageCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        imageCache.clear();
    }

    /**
     * Registered in initialize for image and blob download broadcasts and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver downloadReceiver = new DownloadReceiver(this);

    // Row types: 1 = challenge info, 2 = header, 3 = receiver, 4 = challenge message
    private int rowType(int position) {
        int type;
        // Positions 0 to 3 are fixed rows and every later position is a receiver, so with two
        // receivers position 5 is type 3; this must stay in step with getRowItem and the +4 in
        // getCount.
        switch (position) {
        case 0:
            type = 2;
            break;
        case 1:
            type = 1;
            break;
        case 2:
            type = 4;
            break;
        case 3:
            type = 2;
            break;
        default:
            type = 3;
            break;
        }
        return type;
    }

    /**
     * Supplies header text for positions 0 and 3 and a receiver for positions 4 and up: position 4
     * yields receiver 0, and position 6 yields receiver 2. Positions 1 and 2 return null because
     * their row builders read challenge directly.
     */
    private Object getRowItem(int position) {
        Object item;
        switch (position) {
        case 0:
            item = challenge.getDefinition().getName();
            break;
        case 1:
        case 2:
            item = null;
            break;
        case 3:
            item = Res.getString("wy_label_receivers");
            break;
        default:
            item = challenge.getReceivers().get(position - 4);
            break;
        }
        return item;
    }

    @Override
    public void onClick(View v) {
        // Every id handled here belongs to a view in the message row, which attaches this activity
        // as its listener each time it is bound.
        int id = v.getId();
        if (id == Res.id.wy_button) {
            // Accepting needs honor at least equal to the bid: with honor 30 and bid 50 the toast
            // shows 50 and 30 and nothing else happens, while honor 50 and bid 50 proceeds.
            if (WiGame.getCurrentUser().getHonor() < challenge.getInfo().getBidPoint()) {
                Toast.makeText(this,
                               String.format(Res.getString("wy_toast_no_point_to_accept_challenge"),
                                             challenge.getInfo().getBidPoint(),
                                             WiGame.getCurrentUser().getHonor()),
                               Toast.LENGTH_SHORT).show();
            } else {
                // Play mode 0 asks for confirmation first through dialog 1, and onPositiveClick
                // then accepts. Other modes accept at once.
                if (challenge.getInfo().getPlayMode() == 0) {
                    showDialog(1);
                } else {
                    acceptChallenge();
                }
            }
        } else if (id == Res.id.wy_button2) { // reject
            // Rejecting is offered only to a viewer found among the receivers; otherwise the tap
            // does nothing and no progress is shown.
            ChallengeResult myParticipant = findMyParticipant();
            if (myParticipant != null) {
                // The reply arrives as event 51, which closes the screen whether or not the reject
                // succeeded.
                BitmapLoader.showProgress(centerArea);
                ApiClient.rejectChallenge(myParticipant.getChallengeId());
            }
        } else if (id == Res.id.wy_button3) { // app
            // relatedApp is set only after event 37 succeeds, which is also the only case in which
            // the message row shows the app panel holding this button.
            Intent intent = new Intent();
            intent.putExtra("app_id", appId);
            intent.putExtra("app_name", relatedApp.getName());
            WiGame.navigator.open(AppDetail.class, intent);
        } else if (id == Res.id.wy_button4) {
            // Closing shows progress; the reply is event 46, which drops the unplayed receivers
            // from the list and refreshes it.
            BitmapLoader.showProgress(centerArea);
            ApiClient.closeChallenge(challenge.getInfo().getId());
        } else if (id == Res.id.wy_image) {
            // The avatar in the message row is the challenger's, so this opens the dashboard of
            // the user who sent the challenge.
            Intent intent = new Intent();
            ChallengeInfo info = challenge.getInfo();
            intent.putExtra("user_id", info.getUserId());
            intent.putExtra("username", info.getUsername());
            intent.putExtra("avatar_url", info.getAvatar());
            WiGame.navigator.open(UserDashboard.class, intent);
        }
    }

    /**
     * Must run before any row binds, because rows load images into imageCache; the receiver and
     * listener added here are removed in onDestroy.
     */
    private void initialize() {
        Intent intent = getIntent();
        appId = intent.getStringExtra("app_id");
        challengeId = intent.getStringExtra("challenge_id");
        imageCache = new HashMap<String, Bitmap>();

        IntentFilter filter = new IntentFilter("com.wiyun.game.IMAGE_DOWNLOADED");
        filter.addAction("com.wiyun.game.BLOB_DOWNLOADED");
        registerReceiver(downloadReceiver, filter);

        EventBus.getInstance().addListener(this);
    }


    /**
     * The adapter starts with no data, and getCount reports 0 rows until the challenge arrives.
     */
    private void initViews() {
        centerArea = (FrameLayout) findViewById(Res.id.wy_center_area);
        setListAdapter(new ChallengeAdapter());
    }

    @Override
    public void onNegativeClick(int id) {}

    /**
     * Id 1 is the one-shot confirmation dialog built in onCreateDialog; its OK button leads to the
     * same accept path as the button in other play modes.
     */
    @Override
    public void onPositiveClick(int id) {
        switch (id) {
        case 1:
            acceptChallenge();
            break;
        }
    }

    /**
     * Returns false without starting a search, so the search key opens nothing on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Receives events of every type from the shared EventBus, so each case first filters by type,
     * and for 54 and 37 also by request id.
     */
    @Override
    public void onComplete(final GameEvent event) {
        switch (event.type) {
        case 54:
            // A reply whose id differs from the stored one belongs to another request, or to a
            // challenge fetch superseded by the app fetch, and is ignored.
            if (event.requestId != requestId) {
                break;
            }

            // On failure the result holds the error message, and the screen closes since there is
            // no challenge to show.
            if (event.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ChallengeDetail.this, (String) event.result, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                // Between this assignment and the posted runnable, getCount still returns 0:
                // isOwner and isSameApp are both false at first and relatedApp is null, so the
                // guard holds until the flags are set.
                challenge = (ChallengeBundle) event.result;
                runOnUiThread(new Runnable() {
                    public void run() {
                        ChallengeInfo info = challenge.getInfo();
                        isOwner = WiGame.getMyId().equals(info.getUserId());
                        // With appId null or "" the challenge counts as same-app; otherwise appId
                        // must equal the running app's id.
                        isSameApp = TextUtils.isEmpty(appId) || WiGame.getAppId().equals(appId);
                        // When the challenge belongs to another app and the user is not the owner,
                        // the list is not refreshed yet and the progress indicator stays up. The
                        // message row reads relatedApp in that case, so it must wait for event 37.
                        if (!isOwner && !isSameApp) {
                            requestId = ApiClient.getApp(appId);
                        } else {
                            refreshList();
                            BitmapLoader.hideProgress(centerArea);
                        }
                    }
                });
            }
            break;
        // Reply to closeChallenge; unlike 54 and 37 it is not matched against requestId.
        case 46:
            // On failure only the progress is hidden and a toast shown, so the screen stays open
            // with the list unchanged.
            if (event.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        BitmapLoader.hideProgress(centerArea);
                        Toast.makeText(ChallengeDetail.this, (String) event.result, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Receivers still at result -2 are dropped; Iterator.remove is used because
                // removing from the list inside a for-each loop would throw
                // ConcurrentModificationException.
                List<ChallengeResult> toUsers = challenge.getReceivers();
                Iterator<ChallengeResult> iter = toUsers.iterator();
                while (iter.hasNext()) {
                    ChallengeResult participant = iter.next();
                    if (participant.getResult() == -2) {
                        iter.remove();
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshList();
                        BitmapLoader.hideProgress(centerArea);
                    }
                });
            }
            break;
        case 51:
            if (event.failed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ChallengeDetail.this, (String) event.result, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ChallengeDetail.this, Res.getText("wy_toast_challenge_rejected"),
                                       Toast.LENGTH_SHORT)
                             .show();
                        finish();
                    }
                });
            }
            break;
        // This is the reply to the related-app fetch issued for event 54.
        case 37:
            if (event.requestId != requestId) {
                break;
            }

            // Setting isSameApp means getCount no longer waits on relatedApp and the message row
            // would take the same-app branch, before the screen closes.
            if (event.failed) {
                isSameApp = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ChallengeDetail.this, (String) event.result, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                // Assigned before the refresh is posted, so getCount's guard passes and the
                // message row finds the app name and icon.
                relatedApp = (App) event.result;
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshList();
                        BitmapLoader.hideProgress(centerArea);
                    }
                });
            }
            break;
        }
    }

    /**
     * requestWindowFeature must come before setContentView, which Android requires; initialize
     * runs before initViews, which looks up centerArea in the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Res.getLayoutId("wy_activity_challenge_info"));

        initialize();
        initViews();
    }

    /**
     * The fetch starts after creation so that centerArea exists to host the progress indicator;
     * the returned id is what event 54 is matched against.
     */
    @Override
    protected void onPostCreate(Bundle icicle) {
        super.onPostCreate(icicle);

        BitmapLoader.showProgress(centerArea);

        requestId = ApiClient.getChallenge(appId, challengeId);
    }

    /**
     * The adapter is detached first so no row binds against bitmaps about to be recycled; removing
     * the receiver and listener stops later broadcasts and events from reaching this finished
     * activity.
     */
    @Override
    protected void onDestroy() {
        setListAdapter(null);
        BitmapLoader.hideProgress(centerArea);

        unregisterReceiver(downloadReceiver);
        EventBus.getInstance().removeListener(this);

        recycleImages();

        super.onDestroy();
    }

    /**
     * Dialog 1 is the one-shot confirmation: it is owned by this activity when WiGame.standalone
     * is set, otherwise by the navigator's activity, and its buttons call back onPositiveClick or
     * onNegativeClick with id 1. Other ids go to the default handling.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
        case 1:
            d = AlertDialogs.createDialog(WiGame.standalone ? this : WiGame.navigator.getActivity(), id,
                                android.R.drawable.ic_dialog_alert, Res.getString("wy_label_one_shot_challenge"),
                                Res.getString("wy_label_confirm_play_one_shot_challenge"),
                                Res.getStringId("wy_button_ok"), Res.getStringId("wy_button_cancel"), this);
            break;
        default:
            d = super.onCreateDialog(id);
            break;
        }
        return d;
    }

    /**
     * Only receiver rows respond to taps, opening that receiver's dashboard; taps on header, info
     * and message rows are ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int type = rowType(position);
        switch (type) {
        case 3:
            ChallengeResult participant = (ChallengeResult) getRowItem(position);
            Intent intent = new Intent();
            intent.putExtra("user_id", participant.getUserId());
            intent.putExtra("username", participant.getUsername());
            intent.putExtra("avatar_url", participant.getAvatarUrl());
            WiGame.navigator.open(UserDashboard.class, intent);
            break;
        }
    }

    private final class ChallengeAdapter extends BaseAdapter {
        /**
         * With three receivers the list has seven rows: the four fixed rows, then receivers at
         * positions 4 to 6.
         */
        @Override
        public int getCount() {
            // Returns 0 while the challenge, or the related app that the message row reads, is
            // still loading, so no row builder runs against a null challenge or relatedApp.
            return challenge == null || !isOwner && !isSameApp && relatedApp == null ? 0
                    : challenge.getReceivers().size() + 4;
        }

        @Override
        public Object getItem(int position) {
            // Row data is reached through getRowItem instead, which onListItemClick also uses.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            int type = rowType(position);
            switch (type) {
            case 1:
                view = buildChallengeRow(convertView, parent);
                break;
            case 2:
                view = buildHeaderRow(convertView, parent, (String) getRowItem(position));
                break;
            case 3:
                view = buildParticipantRow(convertView, parent, (ChallengeResult) getRowItem(position));
                break;
            case 4:
                view = buildMessageRow(convertView, parent);
                break;
            default:
                throw new IllegalArgumentException("unknown tag");
            }
            return view;
        }

        /**
         * Builds the challenger's message row. The panel shown depends on the viewer: the owner
         * sees the pending panel only while someone has not played, a same-app receiver sees the
         * not-done panel until they play (another same-app viewer sees no panel), and anyone else
         * sees the related-app panel.
         */
        private View buildMessageRow(View convertView, ViewGroup parent) {
            View row;
            ViewHolder holder;
            // A recycled view may come from any row type; each builder tags its rows with a
            // ViewHolder, so the cast holds and the type check decides whether the layout can be
            // reused or must be inflated.
            if (convertView != null && ((ViewHolder) convertView.getTag()).type == 4) {
                row = convertView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(ChallengeDetail.this);
                row = inflater.inflate(Res.getLayoutId("wy_list_item_challenge_message"), null);

                holder = new ViewHolder();
                holder.type = 4;
                holder.primaryText = (TextView) row.findViewById(Res.id.wy_text);
                holder.secondaryText = (TextView) row.findViewById(Res.id.wy_text2);
                holder.tertiaryText = (TextView) row.findViewById(Res.id.wy_text3);
                holder.avatar = (ImageView) row.findViewById(Res.id.wy_image);
                holder.secondaryIcon = (ImageView) row.findViewById(Res.id.wy_image2);
                holder.primaryButton = (Button) row.findViewById(Res.id.wy_button);
                holder.secondaryButton = (Button) row.findViewById(Res.id.wy_button2);
                holder.appButton = (Button) row.findViewById(Res.id.wy_button3);
                holder.detailButton = (Button) row.findViewById(Res.id.wy_button4);
                holder.notDonePanel = row.findViewById(Res.id.wy_panel);
                holder.appPanel = row.findViewById(Res.id.wy_panel2);
                holder.pendingPanel = row.findViewById(Res.id.wy_panel3);
                row.setTag(holder);
            }
            // Read back from the tag so both branches, reused and freshly inflated, bind through
            // the same holder.
            holder = (ViewHolder) row.getTag();

            ChallengeInfo info = challenge.getInfo();
            if (isOwner) {
                holder.primaryText.setText(Res.getText("wy_challenge_info_label_me"));
            } else {
                holder.primaryText.setText(info.getUsername());
            }
            holder.secondaryText.setText(info.getMessage());
            holder.avatar.setImageBitmap(BitmapLoader.loadAvatar(imageCache, false, "p_",
                                                        info.getAvatar(),
                                                        info.isFemale()));
            // Listeners are attached on every bind; onClick tells the buttons and avatar apart by
            // view id.
            holder.avatar.setClickable(true);
            holder.avatar.setOnClickListener(ChallengeDetail.this);
            holder.primaryButton.setOnClickListener(ChallengeDetail.this);
            holder.secondaryButton.setOnClickListener(ChallengeDetail.this);
            holder.appButton.setOnClickListener(ChallengeDetail.this);
            holder.detailButton.setOnClickListener(ChallengeDetail.this);

            if (isOwner) {
                holder.notDonePanel.setVisibility(View.GONE);
                holder.appPanel.setVisibility(View.GONE);
                holder.pendingPanel.setVisibility(hasIncompleteParticipant() ? View.VISIBLE : View.GONE);
            } else if (isSameApp) {
                ChallengeResult myParticipant = findMyParticipant();
                // A receiver whose result is -2 sees the not-done panel; with result 1 or after
                // rejecting (result 2), it is hidden.
                holder.notDonePanel.setVisibility(myParticipant != null && myParticipant.getResult() == -2 ? View.VISIBLE : View.GONE);
                holder.appPanel.setVisibility(View.GONE);
                holder.pendingPanel.setVisibility(View.GONE);
            } else {
                holder.notDonePanel.setVisibility(View.GONE);
                holder.appPanel.setVisibility(View.VISIBLE);
                holder.pendingPanel.setVisibility(View.GONE);

                // relatedApp is non-null here because getCount reports no rows until event 37
                // fills it when the viewer is neither the owner nor in the same app.
                holder.tertiaryText.setText(String.format(Res.getString("wy_label_view_challenge_related_app"),
                                                          relatedApp.getName()));
                holder.secondaryIcon.setImageBitmap(BitmapLoader.loadBitmap(imageCache, false, "app_",
                                                                   relatedApp.getIconUrl()));
            }

            return row;
        }

        private View buildHeaderRow(View convertView, ViewGroup parent, String text) {
            View row;
            // Header rows use only primaryText; a recycled header row is reused as it is and only
            // its text changes.
            if (convertView != null && ((ViewHolder) convertView.getTag()).type == 2) {
                row = convertView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(ChallengeDetail.this);
                row = inflater.inflate(Res.getLayoutId("wy_list_item_header"), null);

                ViewHolder newHolder = new ViewHolder();
                newHolder.type = 2;
                newHolder.primaryText = (TextView) row.findViewById(Res.id.wy_text);
                row.setTag(newHolder);
            }

            ViewHolder holder = (ViewHolder) row.getTag();
            holder.primaryText.setText(text);

            return row;
        }

        private View buildParticipantRow(View convertView, ViewGroup parent,
                                         ChallengeResult participant) {
            View row;
            ViewHolder holder;

            // A view is reused only when it was inflated as a receiver row; otherwise a fresh one
            // is inflated and tagged.
            if (convertView != null && ((ViewHolder) convertView.getTag()).type == 3) {
                row = convertView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(ChallengeDetail.this);
                row = inflater.inflate(Res.getLayoutId("wy_list_item_receiver"), null);

                ViewHolder newHolder = holder = new ViewHolder();
                newHolder.type = 3;
                newHolder.primaryText = (TextView) row.findViewById(Res.id.wy_text);
                newHolder.secondaryText = (TextView) row.findViewById(Res.id.wy_text2);
                newHolder.tertiaryText = (TextView) row.findViewById(Res.id.wy_text3);
                newHolder.avatar = (ImageView) row.findViewById(Res.id.wy_image);
                newHolder.secondaryIcon = (ImageView) row.findViewById(Res.id.wy_image2);
                row.setTag(newHolder);
            }

            holder = (ViewHolder) row.getTag();
            holder.primaryText.setText(participant.getUsername());
            // secondaryText shows only for a badge value of 1 and is hidden for any other value.
            holder.secondaryText.setVisibility(participant.getBadge() == 1 ? View.VISIBLE : View.GONE);
            // Result -2 means not yet played, worded differently for the owner; 2 means rejected
            // and hides the text; any other result shows the score, phrased as "my score" when the
            // receiver is the viewer.
            switch (participant.getResult()) {
            case -2:
                holder.tertiaryText.setVisibility(View.VISIBLE);
                holder.tertiaryText.setText(isOwner ? Res.getText("wy_label_challenge_not_completed_2")
                                                         : Res.getText("wy_label_challenge_not_completed"));
                break;
            case 2:
                holder.tertiaryText.setVisibility(View.GONE);
                break;
            default:
                holder.tertiaryText.setVisibility(View.VISIBLE);
                if (WiGame.getMyId().equals(participant.getUserId())) {
                    holder.tertiaryText.setText(String.format(Res.getString("wy_label_my_score_is_x"),
                                                              WiGame.formatScore(null, participant.getScore())));
                } else {
                    holder.tertiaryText.setText(String.format(Res.getString("wy_label_x_score_is_y"),
                                                              participant.getUsername(),
                                                              WiGame.formatScore(null, participant.getScore())));
                }
            }
            holder.avatar.setImageBitmap(BitmapLoader.loadAvatar(imageCache, false, "p_",
                                                        participant.getAvatarUrl(),
                                                        participant.isFemale()));
            // Results -1, 0, 1 and 2 map to the loss, tie, win and reject icons; -2 leaves 0, so
            // setImageResource(0) clears any icon a recycled row still shows.
            int iconId = 0;
            switch (participant.getResult()) {
            case -1:
                iconId = Res.drawable.wy_icon_loss;
                break;
            case 0:
                iconId = Res.drawable.wy_icon_tie;
                break;
            case 1:
                iconId = Res.drawable.wy_icon_win;
                break;
            case 2:
                iconId = Res.drawable.wy_icon_reject;
                break;
            }
            holder.secondaryIcon.setImageResource(iconId);

            return row;
        }

        /**
         * Shows the challenger's score, the viewer's own standing when the viewer did not send the
         * challenge, the bid, and the challenge definition's icon.
         */
        private View buildChallengeRow(View convertView, ViewGroup parent) {
            View row;
            ViewHolder holder;

            if (convertView != null && ((ViewHolder) convertView.getTag()).type == 1) {
                row = convertView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(ChallengeDetail.this);
                row = inflater.inflate(Res.getLayoutId("wy_list_item_challenge_info"), null);

                ViewHolder newHolder = holder = new ViewHolder();
                newHolder.type = 1;
                newHolder.primaryText = (TextView) row.findViewById(Res.id.wy_text);
                newHolder.secondaryText = (TextView) row.findViewById(Res.id.wy_text2);
                newHolder.tertiaryText = (TextView) row.findViewById(Res.id.wy_text3);
                newHolder.avatar = (ImageView) row.findViewById(Res.id.wy_image);
                row.setTag(newHolder);
            }

            holder = (ViewHolder) row.getTag();
            ChallengeInfo info = challenge.getInfo();
            boolean isOwnChallenge = WiGame.getMyId().equals(info.getUserId());
            if (isOwnChallenge) {
                holder.primaryText.setText(String.format(Res.getString("wy_label_my_score_is_x"),
                                                         WiGame.formatScore(null, info.getScore())));
            } else {
                holder.primaryText.setText(String.format(Res.getString("wy_label_x_score_is_y"),
                                                         info.getUsername(),
                                                         WiGame.formatScore(null, info.getScore())));
            }
            // The loop stops at the first receiver matching the viewer; when the viewer is not a
            // receiver, secondaryText is left as it was.
            if (!isOwnChallenge) {
                for (ChallengeResult participant : challenge.getReceivers()) {
                    if (WiGame.getMyId().equals(participant.getUserId())) {
                        if (participant.getResult() == -2) {
                            holder.secondaryText.setText(Res.getText("wy_label_challenge_not_completed"));
                        } else {
                            holder.secondaryText.setText(String.format(Res.getString("wy_label_my_score_is_x"),
                                                                       WiGame.formatScore(null, participant.getScore())));
                            int iconId = 0;
                            switch (participant.getResult()) {
                            case -1:
                                iconId = Res.drawable.wy_icon_loss;
                                break;
                            case 0:
                                iconId = Res.drawable.wy_icon_tie;
                                break;
                            case 1:
                                iconId = Res.drawable.wy_icon_win;
                                break;
                            case 2:
                                iconId = Res.drawable.wy_icon_reject;
                                // A rejection replaces the score text set just above with the
                                // rejection label, keeping the reject icon beside it.
                                holder.secondaryText.setText(Res.getText("wy_label_you_reject_this_challenge"));
                                break;
                            }
                            // iconId stays 0 for a result outside -1 to 2, and then the left
                            // drawable is cleared, so a recycled row does not keep an earlier
                            // icon.
                            if (iconId != 0) {
                                Drawable d = getResources().getDrawable(iconId);
                                holder.secondaryText.setCompoundDrawablesWithIntrinsicBounds(d,
                                                                                             null,
                                                                                             null,
                                                                                             null);
                            } else {
                                holder.secondaryText.setCompoundDrawablesWithIntrinsicBounds(null,
                                                                                             null,
                                                                                             null,
                                                                                             null);
                            }
                        }
                        break;
                    }
                }
            }
            holder.tertiaryText.setText(String.format(Res.getString("wy_label_bid_x"),
                                                      info.getBidPoint()));
            // The image comes from the challenge definition's icon URL, cached under the "cha_"
            // prefix.
            holder.avatar.setImageBitmap(BitmapLoader.loadBitmap(imageCache, false, "cha_",
                                                        challenge.getDefinition().getIconUrl()));

            return row;
        }
    }

    /**
     * One holder class serves all four row types: type records which layout the row was inflated
     * from, and only the fields that layout uses are filled, leaving the others null.
     */
    private static final class ViewHolder {
        int type;
        TextView primaryText;
        TextView secondaryText;
        TextView tertiaryText;
        ImageView avatar;
        ImageView secondaryIcon;
        Button primaryButton;
        Button secondaryButton;
        Button appButton;
        Button detailButton;
        View notDonePanel;
        View appPanel;
        View pendingPanel;
    }
}
