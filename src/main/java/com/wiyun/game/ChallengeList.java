/*
 * Shows two paged tabs for the current app. Tab 1, the default, lists pending challenges, each
 * shown with its sender and bid. Tab 2 lists challenge statistics per definition. loadData
 * requests 25 rows starting at the loaded size, and onComplete appends replies for event 48
 * (pending) or 50 (results) before refreshing the list on the UI thread. There is no header, so
 * position equals list index, with one trailing row for the empty message or the more row.
 */
package com.wiyun.game;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.payload.ChallengeStats;
import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.List;

public class ChallengeList extends TabListActivity {
    /**
     * Pending challenges for tab 1, filled only by replies whose requestId equals requestId.
     */
    private List<com.wiyun.game.model.payload.ChallengeRequest> pendingChallenges;
    /**
     * Per-definition statistics for tab 2, filled only by replies whose app_id parameter equals
     * appId.
     */
    private List<ChallengeStats> challengeResults;
    /**
     * Id of the latest pending-challenge request. Replies to older requests are ignored in
     * onComplete.
     */
    private long requestId;

    /**
     * Fills a pending-challenge row, inflating wy_list_item_challenge when no recycled row has
     * holder type 18. The bid is formatted through the wy_challenge_list_label_bid_x string.
     */
    private View bindPendingChallengeView(View v, ViewGroup vg, com.wiyun.game.model.payload.ChallengeRequest item) {
        if (v == null || ((SingleListActivity.ViewHolder) v.getTag()).type != 18) {
            v = LayoutInflater.from(ChallengeList.this).inflate(Res.getLayout("wy_list_item_challenge"), null);
            SingleListActivity.ViewHolder holder = new SingleListActivity.ViewHolder();
            holder.type = 18;
            holder.text1 = (TextView) v.findViewById(Res.id.wy_text);
            holder.text2 = (TextView) v.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView) v.findViewById(Res.id.wy_text3);
            holder.text4 = (TextView) v.findViewById(Res.id.wy_text4);
            holder.image = (ImageView) v.findViewById(Res.id.wy_image);
            v.setTag(holder);
        }

        SingleListActivity.ViewHolder holder = (SingleListActivity.ViewHolder) v.getTag();
        final com.wiyun.game.model.payload.ChallengeInfo ci = item.getChallengeInfo();
        final com.wiyun.game.model.payload.ChallengeDefinition definition = item.getDefinition();

        holder.text1.setText(definition.getName());
        holder.text2.setText(String.format(Res.getString("wy_challenge_list_label_challenge_from_x"), ci.getUsername()));
        holder.text3.setText(ci.getMessage());
        holder.text4.setText(String.format(Res.getString("wy_challenge_list_label_bid_x"), ci.getBidPoint()));

        holder.image.setImageBitmap(ViewHelper.loadAvatar(imageCache, false, "p_", ci.getAvatar(), ci.isFemale()));

        return v;
    }

    /**
     * Fills a statistics row of holder type 20 with the counts of all, won, lost and tied
     * challenges, plus points won, points lost and their sum.
     */
    private View bindChallengeResultView(View v, ViewGroup vg, ChallengeStats item) {
        if (v == null || ((SingleListActivity.ViewHolder) v.getTag()).type != 20) {
            v = LayoutInflater.from(ChallengeList.this).inflate(Res.getLayout("wy_list_item_challenge_results"), null);
            SingleListActivity.ViewHolder holder = new SingleListActivity.ViewHolder();
            holder.type = 20;
            holder.text1 = (TextView) v.findViewById(Res.id.wy_text);
            holder.text2 = (TextView) v.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView) v.findViewById(Res.id.wy_text3);
            holder.text4 = (TextView) v.findViewById(Res.id.wy_text4);
            holder.text5 = (TextView) v.findViewById(Res.id.wy_text5);
            holder.text6 = (TextView) v.findViewById(Res.id.wy_text6);
            holder.text7 = (TextView) v.findViewById(Res.id.wy_text7);
            holder.text8 = (TextView) v.findViewById(Res.id.wy_text8);
            holder.image = (ImageView) v.findViewById(Res.id.wy_image);
            v.setTag(holder);
        }

        SingleListActivity.ViewHolder holder = (SingleListActivity.ViewHolder) v.getTag();
        final com.wiyun.game.model.payload.ChallengeDefinition definition = item.getDefinition();

        holder.text1.setText(definition.getName());
        holder.text2.setText(String.valueOf(item.getTotalCount()));
        holder.text3.setText(String.valueOf(item.getWinCount()));
        holder.text4.setText(String.valueOf(item.getLossCount()));
        holder.text5.setText(String.valueOf(item.getTieCount()));

        StringBuilder sb = new StringBuilder();
        // Points won always get a leading plus, so 0 shows as "+0".
        sb.append('+');
        sb.append(item.getPointsWon());
        holder.text6.setText(sb.toString());
        sb.setLength(0);

        // a zero loss is still shown with a minus sign
        if (item.getPointsLost() == 0) {
            sb.append('-');
        }
        sb.append(item.getPointsLost());
        holder.text7.setText(sb.toString());
        sb.setLength(0);

        // Points lost are added rather than subtracted, so that value is treated as signed. For
        // example, 30 won and -10 lost give the balance label, a colon and "+20"; a zero or
        // negative balance gets no plus.
        int gain = item.getPointsWon() + item.getPointsLost();
        sb.append(Res.getString("wy_label_balance_points"));
        sb.append(": ");
        if (gain > 0) {
            sb.append('+');
        }
        sb.append(gain);
        holder.text8.setText(sb.toString());

        // The icon is the definition's icon, loaded through the cache with the cha_ prefix.
        holder.image.setImageBitmap(ViewHelper.getIcon(imageCache, false, "cha_", definition.getIconUrl()));

        return v;
    }

    @Override
    protected int getDataCount() {
        return selectedTabId == 1 ? pendingChallenges.size() : challengeResults.size();
    }

    @Override
    protected boolean hasMoreItems() {
        // More rows exist while totalCount, set from the last reply, is above the size of the
        // selected tab's list.
        if (selectedTabId == 1) {
            if (totalCount > pendingChallenges.size()) {
                return true;
            }
        } else {
            if (totalCount > challengeResults.size()) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected int getItemCount() {
        // One row is added to the data. With no data it holds the empty message; otherwise it is
        // the more row after positions 0 to size-1.
        return selectedTabId == 1 ? pendingChallenges.size() + 1 : challengeResults.size() + 1;
    }

    @Override
    protected int getLayoutId() {
        return Res.getLayout("wy_activity_challenge_list");
    }

    @Override
    protected int getTabCount() {
        return 2;
    }

    @Override
    protected int[] getTabIds() {
        return new int[]{1, 2};
    }

    @Override
    protected int getDefaultTabId() {
        return 1;
    }

    protected boolean isRefreshable() {
        return false;
    }

    @Override
    protected void loadData() {
        if (selectedTabId == 1) {
            // Only pending requests record their id; result pages are matched by app id in onComplete
            // instead.
            requestId = ApiRequests.getPendingChallenges(appId, pendingChallenges.size(), 25);
        } else {
            ApiRequests.getChallengeResults(appId, challengeResults.size(), 25);
        }
    }

    @Override
    public void onResult(GameEvent event) {
        switch (event.type) {
            case 51:
                if (!event.failed && selectedTabId == 1) {
                    // totalCount is reset and the list cleared before refreshList, so an empty
                    // list shows under the progress view. The new requestId makes onComplete drop
                    // any reply to an earlier pending request.
                    totalCount = 0;
                    pendingChallenges.clear();
                    selectedTabId = 1;
                    refreshList();
                    ViewHelper.showProgress(loadingView);
                    requestId = ApiRequests.getPendingChallenges(appId, 0, 25);
                }
                break;
        }
    }

    @Override
    public void onComplete(final GameEvent event) {
        switch (event.type) {
            case 48:
                // Replies to a superseded pending request are dropped here, failures included, so
                // a late error does not close the screen.
                if (event.requestId == requestId) {
                    if (event.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ChallengeList.this, (String) event.result, Toast.LENGTH_SHORT).show();
                                ChallengeList.this.finish();
                            }
                        });
                    } else {
                        @SuppressWarnings("unchecked")
                        List<com.wiyun.game.model.payload.ChallengeRequest> newList =
                                (List<com.wiyun.game.model.payload.ChallengeRequest>) event.result;
                        pendingChallenges.addAll(newList);

                        totalCount = event.totalCount;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                refreshList();
                                ViewHelper.hideProgress(loadingView);
                            }
                        });
                    }
                }
                break;

            case 50:
                String eventAppId = event.getParam("app_id");

                // TextUtils.equals treats two nulls as equal, so a reply without app_id matches
                // when appId is also null.
                if (TextUtils.equals(eventAppId, appId)) {
                    if (event.failed) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(ChallengeList.this, (String) event.result, Toast.LENGTH_SHORT).show();
                                ChallengeList.this.finish();
                            }
                        });
                    } else {
                        @SuppressWarnings("unchecked")
                        List<ChallengeStats> newList = (List<ChallengeStats>) event.result;
                        challengeResults.addAll(newList);

                        totalCount = event.totalCount;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                refreshList();
                                ViewHelper.hideProgress(loadingView);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (getItemType(position)) {
            case 1:
                loadMore();
                break;

            case 18:
                com.wiyun.game.model.payload.ChallengeRequest item =
                        (com.wiyun.game.model.payload.ChallengeRequest) getItem(position);
                Intent intent = new Intent();
                intent.putExtra("app_id", item.getDefinition().getAppId());
                intent.putExtra("challenge_id", item.getChallengeInfo().getId());
                WiGame.launcher.start(ChallengeDetail.class, intent);
                break;

            // Opens the history list for this definition with the extras that
            // ChallengeHistoryList.readIntent reads; app_id is this screen's appId.
            case 20:
                ChallengeStats item2 =
                        (ChallengeStats) getItem(position);
                Intent intent2 = new Intent();
                intent2.putExtra("app_id", appId);
                intent2.putExtra("challenge_defid", item2.getDefinition().getId());
                intent2.putExtra("challenge_defname", item2.getDefinition().getName());
                WiGame.launcher.start(ChallengeHistoryList.class, intent2);
                break;
        }
    }

    @Override
    protected void loadTabContent() {
        // Only the selected tab is cleared, so its next loadData requests offset 0.
        if (selectedTabId == 1) {
            pendingChallenges.clear();
        } else {
            challengeResults.clear();
        }
    }

    @Override
    protected void initState() {
        super.initState();

        pendingChallenges = new ArrayList<com.wiyun.game.model.payload.ChallengeRequest>();
        challengeResults = new ArrayList<ChallengeStats>();
    }

    @Override
    protected int getItemType(int position) {
        // With no header, position equals the list index: with 3 items, positions 0 to 2 are rows
        // and 3 is the more row.
        if (selectedTabId == 1) {
            if (pendingChallenges.isEmpty()) {
                return 2;
            } else if (position < pendingChallenges.size()) {
                return 18;
            } else {
                return 1;
            }
        } else {
            if (challengeResults.isEmpty()) {
                return 2;
            } else if (position < challengeResults.size()) {
                return 20;
            } else {
                return 1;
            }
        }
    }

    protected boolean hasFooter() {
        return true;
    }

    @Override
    protected View getView(int type, int position, View v, ViewGroup vg) {
        View view;
        switch (type) {
            case 18:
                view = bindPendingChallengeView(v, vg, (com.wiyun.game.model.payload.ChallengeRequest) getItem(position));
                break;

            case 20:
                view = bindChallengeResultView(v, vg, (ChallengeStats) getItem(position));
                break;

            case 2:
                view = getMessageView(v, vg, (String) getItem(position));
                break;

            case 1:
                view = getMoreView(v, vg);
                break;

            default:
                throw new IllegalArgumentException("unknown tag");
        }
        return view;
    }

    /**
     * Returns the same kinds as getItemType: a message string for an empty list, the item at index
     * position, or null for the more row.
     */
    protected Object getItem(int position) {
        if (selectedTabId == 1) {
            if (pendingChallenges.isEmpty()) {
                return Res.getString("wy_label_no_pending_challenges");
            } else if (position < pendingChallenges.size()) {
                return pendingChallenges.get(position);
            } else {
                return null;
            }
        } else {
            if (challengeResults.isEmpty()) {
                return Res.getString("wy_label_no_challenge_results");
            } else if (position < challengeResults.size()) {
                return challengeResults.get(position);
            } else {
                return null;
            }
        }
    }
}
