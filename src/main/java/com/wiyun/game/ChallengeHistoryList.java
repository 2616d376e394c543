/*
 * Shows a two-tab paged list of challenge history for one challenge definition, whose id and name
 * come from the intent extras read in readIntent. Tab 2 is the default and lists challenges
 * received from other players, held in challengeHistory. Tab 1 lists challenges this player sent,
 * held in myChallengeHistory. loadData asks ApiRequests for the next 25 rows of the selected tab,
 * and onComplete appends the reply and refreshes the list on the UI thread. getItemType, getItem
 * and getView map each position to a header, a row, an empty message or a more row; a row click
 * opens ChallengeDetail and the more row calls loadMore.
 */
package com.wiyun.game;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.List;

public class ChallengeHistoryList extends TabListActivity {
    /**
     * Received challenges for tab 2. Created in initState, appended by onComplete for event 52,
     * and cleared by loadTabContent.
     */
    private List<com.wiyun.game.model.payload.ReceivedChallenge> challengeHistory;
    /**
     * Sent challenges for tab 1. Fed by event 53 in the same way as challengeHistory.
     */
    private List<com.wiyun.game.model.payload.ChallengeRecord> myChallengeHistory;
    /**
     * Definition id from the intent extra challenge_defid, passed with every history request for
     * both tabs.
     */
    private String challengeDefId;
    /**
     * Set from the intent extra challenge_defname and used as the screen title in initState.
     */
    private String challengeDefName;

    /**
     * Fills a row for a received challenge. A new row is inflated when there is none to reuse or
     * the recycled row's holder type is not 18. Both binders tag their holders 18, so a row built
     * by one can be reused by the other. The result code picks the icon and the sign of the bid: 1
     * is a win with the bid gained, -1 is a loss with the bid negated, and 0, 2 or any other code
     * shows zero points.
     */
    private View bindChallengeView(View v, ViewGroup vg, com.wiyun.game.model.payload.ReceivedChallenge item) {
        if (v == null || ((SingleListActivity.ViewHolder) v.getTag()).type != 18) {
            v = LayoutInflater.from(ChallengeHistoryList.this).inflate(Res.getLayout("wy_list_item_history_challenge"), null);
            SingleListActivity.ViewHolder holder = new SingleListActivity.ViewHolder();
            holder.type = 18;
            holder.text1 = (TextView) v.findViewById(Res.id.wy_text);
            holder.text2 = (TextView) v.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView) v.findViewById(Res.id.wy_text3);
            holder.text4 = (TextView) v.findViewById(Res.id.wy_text4);
            holder.image = (ImageView) v.findViewById(Res.id.wy_image);
            holder.image2 = (ImageView) v.findViewById(Res.id.wy_image2);
            v.setTag(holder);
        }

        SingleListActivity.ViewHolder holder = (SingleListActivity.ViewHolder) v.getTag();
        final com.wiyun.game.model.payload.ChallengeDefinition definition = item.getDefinition();
        final com.wiyun.game.model.payload.ChallengeInfo ci = item.getChallengeInfo();
        final com.wiyun.game.model.payload.ChallengeResult co = item.getOutcome();
        holder.text1.setText(definition.getName());
        holder.text2.setText(String.format(Res.getString("wy_label_challenge_from_x"), ci.getUsername()));
        holder.text3.setText(ci.getMessage());

        // The bid is the stake and is adjusted by the result below; for example, a bid of 50 shows
        // as +50 on a win and -50 on a loss.
        int points = ci.getBidPoint();

        // A recycled row may come from bindMyChallengeView, which hides this text and the icon
        // for unfinished challenges.
        holder.text4.setVisibility(View.VISIBLE);
        holder.image2.setVisibility(View.VISIBLE);

        switch (co.getResult()) {
            case 1:
                holder.image2.setImageResource(Res.drawable.wy_icon_win);
                break;

            case 0:
                holder.image2.setImageResource(Res.drawable.wy_icon_tie);
                points = 0;
                break;

            case -1:
                holder.image2.setImageResource(Res.drawable.wy_icon_loss);
                points = -points;
                break;

            case 2:
                holder.image2.setImageResource(Res.drawable.wy_icon_reject);
                points = 0;
                break;

            default:
                // An id of 0 leaves no image for any result code not handled above.
                holder.image2.setImageResource(0);
                points = 0;
                break;
        }

        // Only positive totals get an explicit plus sign, so 50 becomes "+50", 0 stays "0" and -50
        // keeps its own minus.
        holder.text4.setText(points > 0 ? "+" + points : String.valueOf(points));

        // The challenger's avatar is loaded through the shared imageCache with the p_ prefix and
        // the challenger's gender flag.
        holder.image.setImageBitmap(ViewHelper.loadAvatar(imageCache, false, "p_", ci.getAvatar(), ci.isFemale()));

        return v;
    }

    /**
     * Binds a challenge this player sent. The result is shown only when it went to one user;
     * otherwise the status icon and points are hidden.
     */
    private View bindMyChallengeView(View v, ViewGroup vg, com.wiyun.game.model.payload.ChallengeRecord item) {
        if (v == null || ((SingleListActivity.ViewHolder) v.getTag()).type != 18) {
            v = LayoutInflater.from(ChallengeHistoryList.this).inflate(Res.getLayout("wy_list_item_history_challenge"), null);
            SingleListActivity.ViewHolder holder = new SingleListActivity.ViewHolder();
            holder.type = 18;
            holder.text1 = (TextView) v.findViewById(Res.id.wy_text);
            holder.text2 = (TextView) v.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView) v.findViewById(Res.id.wy_text3);
            holder.text4 = (TextView) v.findViewById(Res.id.wy_text4);
            holder.image = (ImageView) v.findViewById(Res.id.wy_image);
            holder.image2 = (ImageView) v.findViewById(Res.id.wy_image2);
            v.setTag(holder);
        }

        SingleListActivity.ViewHolder holder = (SingleListActivity.ViewHolder) v.getTag();
        final com.wiyun.game.model.payload.ChallengeDefinition definition = item.getDefinition();
        final com.wiyun.game.model.payload.ChallengeInfo ci = item.getChallengeInfo();
        holder.text1.setText(definition.getName());
        holder.text2.setText(String.format(Res.getString("wy_label_challenge_to_x"), item.getTargetName()));
        holder.text3.setText(ci.getMessage());

        if (item.getRecipientCount() == 1) {
            int points = ci.getBidPoint();
            holder.image2.setVisibility(View.VISIBLE);

            // the result is seen from the challenged player's side, so win and loss are swapped
            switch (item.getResult()) {
                case 1:
                    holder.image2.setImageResource(Res.drawable.wy_icon_loss);
                    // A result of 1 means the challenged player won, so this player's bid counts
                    // as lost: a bid of 30 shows as -30.
                    points = -points;
                    break;

                case 0:
                    holder.image2.setImageResource(Res.drawable.wy_icon_tie);
                    points = 0;
                    break;

                case -1:
                    // The bid is kept positive here, so a bid of 30 shows as +30.
                    holder.image2.setImageResource(Res.drawable.wy_icon_win);
                    break;

                case 2:
                    holder.image2.setImageResource(Res.drawable.wy_icon_reject);
                    points = 0;
                    break;

                default:
                    holder.image2.setImageResource(0);
                    points = 0;
                    break;
            }

            // This is made visible again because a recycled row may have been hidden by the else
            // branch below.
            holder.text4.setVisibility(View.VISIBLE);

            holder.text4.setText(points > 0 ? "+" + points : String.valueOf(points));
        } else {
            holder.image2.setVisibility(View.GONE);
            holder.text4.setVisibility(View.GONE);
        }

        // The avatar comes from the record's own avatar URL, and the gender flag is always passed
        // as false.
        holder.image.setImageBitmap(ViewHelper.loadAvatar(imageCache, false, "p_", item.getAvatarUrl(), false));

        return v;
    }

    @Override
    protected int getDataCount() {
        // This counts only the data rows of the selected tab; the header and the trailing row are
        // added in getItemCount.
        return selectedTabId == 2 ? challengeHistory.size() : myChallengeHistory.size();
    }

    @Override
    protected boolean hasMoreItems() {
        // Returns true while the total from the last reply exceeds the rows loaded, for example 60
        // total with 50 loaded. totalCount is one field shared by both tabs, and each reply
        // overwrites it.
        if (selectedTabId == 2) {
            if (totalCount > challengeHistory.size()) {
                return true;
            }
        } else {
            if (totalCount > myChallengeHistory.size()) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected int getItemCount() {
        // Two rows are added to the data: the header at position 0, and one trailing row that is
        // the empty message when the list is empty or the more row otherwise. With 3 items this
        // gives 5 positions: header at 0, items at 1 to 3, and more at 4.
        return selectedTabId == 2 ? (challengeHistory.size() + 2) :
                myChallengeHistory.size() + 2;
    }

    @Override
    protected int getLayoutId() {
        return Res.getLayout("wy_activity_challenge_history_list");
    }

    @Override
    protected int getTabCount() {
        return 2;
    }

    @Override
    protected int[] getTabIds() {
        // Tab 2 (received) comes first and tab 1 (sent) second.
        return new int[]{2, 1};
    }

    @Override
    protected int getDefaultTabId() {
        return 2;
    }

    protected boolean isRefreshable() {
        return false;
    }

    @Override
    protected void loadData() {
        // Pages hold 25 rows and start at the loaded size. With 25 loaded, the next request asks
        // for offset 25, and onComplete appends the page.
        if (selectedTabId == 2) {
            ApiRequests.getChallengeHistory(appId, challengeDefId, challengeHistory.size(), 25);
        } else {
            ApiRequests.getMyChallengeHistory(appId, challengeDefId, myChallengeHistory.size(), 25);
        }
    }

    @Override
    public void onComplete(final GameEvent event) {
        // Event 52 feeds challengeHistory and 53 feeds myChallengeHistory, whichever tab is
        // selected. The list is appended on the calling thread, while views are touched only
        // inside runOnUiThread.
        switch (event.type) {
            case 52:
                // On failure, event.result holds the message text, and the screen closes after
                // showing it.
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ChallengeHistoryList.this, (String) event.result, Toast.LENGTH_SHORT).show();
                            ChallengeHistoryList.this.finish();
                        }
                    });
                } else {
                    @SuppressWarnings("unchecked")
                    List<com.wiyun.game.model.payload.ReceivedChallenge> newList =
                            (List<com.wiyun.game.model.payload.ReceivedChallenge>) event.result;

                    challengeHistory.addAll(newList);

                    // The total from this reply replaces the previous one, and hasMoreItems then
                    // compares it with the grown list.
                    totalCount = event.totalCount;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshList();
                            ViewHelper.hideProgress(loadingView);
                        }
                    });
                }
                break;

            case 53:
                if (event.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ChallengeHistoryList.this, (String) event.result, Toast.LENGTH_SHORT).show();
                            ChallengeHistoryList.this.finish();
                        }
                    });
                } else {
                    @SuppressWarnings("unchecked")
                    List<com.wiyun.game.model.payload.ChallengeRecord> newList = (List<com.wiyun.game.model.payload.ChallengeRecord>) event.result;
                    myChallengeHistory.addAll(newList);

                    totalCount = event.totalCount;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshList();
                            ViewHelper.hideProgress(loadingView);
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row types come from getItemType, so each cast below matches the selected tab's list: 18
        // for received challenges and 19 for sent ones.
        switch (getItemType(position)) {
            case 1:
                loadMore();
                break;

            case 18:
                com.wiyun.game.model.payload.ReceivedChallenge item =
                        (com.wiyun.game.model.payload.ReceivedChallenge) getItem(position);
                // ChallengeDetail receives the definition's app id and the challenge id.
                Intent intent = new Intent();
                intent.putExtra("app_id", item.getDefinition().getAppId());
                intent.putExtra("challenge_id", item.getChallengeInfo().getId());
                WiGame.launcher.start(ChallengeDetail.class, intent);
                break;

            case 19:
                com.wiyun.game.model.payload.ChallengeRecord item2 =
                        (com.wiyun.game.model.payload.ChallengeRecord) getItem(position);
                Intent intent2 = new Intent();
                intent2.putExtra("app_id", item2.getDefinition().getAppId());
                intent2.putExtra("challenge_id", item2.getChallengeInfo().getId());
                WiGame.launcher.start(ChallengeDetail.class, intent2);
                break;
        }
    }

    @Override
    protected void loadTabContent() {
        // Only the selected tab's list is cleared, so its next loadData starts at offset 0 while
        // the other tab's rows stay loaded.
        if (selectedTabId == 1) {
            myChallengeHistory.clear();
        } else {
            challengeHistory.clear();
        }
    }

    @Override
    protected void initState() {
        // The lists are created here, after super.initState, and getDataCount, getItemType and
        // getItem all need them to be non-null.
        super.initState();

        setTitle(challengeDefName);

        challengeHistory = new ArrayList<com.wiyun.game.model.payload.ReceivedChallenge>();
        myChallengeHistory = new ArrayList<com.wiyun.game.model.payload.ChallengeRecord>();
    }

    @Override
    protected int getItemType(int position) {
        // Position 0 is always the header label (type 16), and other positions count from 1. An
        // empty list gives the message row (type 2). Positions 1 to size give items (18 or 19).
        // Anything past that is the more row (type 1).
        switch (position) {
            case 0:
                return 16;

            default:
                if (selectedTabId == 2) {
                    if (challengeHistory.isEmpty()) {
                        return 2;
                    } else if (position - 1 < challengeHistory.size()) {
                        return 18;
                    } else {
                        return 1;
                    }
                } else {
                    if (myChallengeHistory.isEmpty()) {
                        return 2;
                    } else if (position - 1 < myChallengeHistory.size()) {
                        return 19;
                    } else {
                        return 1;
                    }
                }
        }
    }

    @Override
    protected View getView(int type, int position, View v, ViewGroup vg) {
        View view;
        switch (type) {
            case 16:
                view = getLabelView(v, vg, (String) getItem(position));
                break;

            case 18:
                view = bindChallengeView(v, vg, (com.wiyun.game.model.payload.ReceivedChallenge) getItem(position));
                break;

            case 19:
                view = bindMyChallengeView(v, vg, (com.wiyun.game.model.payload.ChallengeRecord) getItem(position));
                break;

            case 2:
                view = getMessageView(v, vg, (String) getItem(position));
                break;

            case 1:
                view = getMoreView(v, vg);
                break;

            default:
                // Any type that getItemType does not produce is rejected.
                throw new IllegalArgumentException("unknown tag");
        }
        return view;
    }

    /**
     * Follows getItemType position for position, so data item n sits at position n+1. The more row
     * has no item and returns null.
     */
    protected Object getItem(int position) {
        switch (position) {
            case 0:
                return Res.getString("wy_label_challenge_history");
            default:
                if (selectedTabId == 2) {
                    if (challengeHistory.isEmpty()) {
                        return Res.getString("wy_label_no_challenge_history");
                    } else if (position - 1 < challengeHistory.size()) {
                        return challengeHistory.get(position - 1);
                    } else {
                        return null;
                    }
                } else {
                    if (myChallengeHistory.isEmpty()) {
                        return Res.getString("wy_label_no_my_challenge_history");
                    } else if (position - 1 < myChallengeHistory.size()) {
                        return myChallengeHistory.get(position - 1);
                    } else {
                        return null;
                    }
                }
        }
    }

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);

        // getStringExtra gives null for an absent extra, which leaves the field null.
        challengeDefId = intent.getStringExtra("challenge_defid");
        challengeDefName = intent.getStringExtra("challenge_defname");
    }
}
