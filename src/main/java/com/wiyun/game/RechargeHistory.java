/*
 * Shows the user's recharge records as a paged list on top of SingleListActivity. loadData asks
 * ApiClient for the next page, starting at the number of records held, and the event 86 result
 * appends that page and refreshes the list. The list always has one row more than there are
 * records. That row is a message row when there are none, and otherwise a row for loading more at
 * the end.
 */
package com.wiyun.game;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.response.GameEvent;
import com.wiyun.game.model.payload.RechargeRecord;

import java.util.ArrayList;
import java.util.List;

public class RechargeHistory extends SingleListActivity {
    private List<RechargeRecord> records;

    /**
     * Reuses a recycled row only if its holder is a record row (type 29) and otherwise inflates a
     * new one, so every recycled view must carry a ViewHolder tag. The status reads fulfilled,
     * failed or, for anything else, processing.
     */
    private View bindRecordView(View view, ViewGroup parent, RechargeRecord info) {
        if (view == null || ((ViewHolder) view.getTag()).type != 29) {
            view = LayoutInflater.from(this).inflate(Res.getLayout("wy_list_item_recharge"), null);
            ViewHolder holder = new ViewHolder();
            holder.type = 29;
            holder.text1 = (TextView) view.findViewById(Res.id.wy_text);
            holder.text2 = (TextView) view.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView) view.findViewById(Res.id.wy_text3);
            holder.text4 = (TextView) view.findViewById(Res.id.wy_text4);
            holder.text5 = (TextView) view.findViewById(Res.id.wy_text5);
            view.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.text1.setText(info.getTitle());
        holder.text2.setText(info.getDetail());
        holder.text3.setText(LabelFormatter.format(this, info.getTime()));
        holder.text4.setText(String.valueOf(info.getAmount()));
        if (info.isFulfilled()) {
            holder.text5.setText(Res.getStringId("wy_label_recharge_request_fulfilled"));
        } else if (info.isFailed()) {
            holder.text5.setText(Res.getStringId("wy_label_recharge_request_failed"));
        } else {
            holder.text5.setText(Res.getStringId("wy_label_recharge_request_processing"));
        }
        return view;
    }

    @Override
    protected int getLayoutId() {
        return Res.getLayout("wy_activity_recharge_history");
    }

    @Override
    protected int getItemType(int position) {
        // With 3 records, positions 0 to 2 are records (29) and position 3 is the more row (1).
        // With none, position 0 is the message row (2).
        return records.isEmpty() ? 2 :
                position >= records.size() ? 1 : 29;
    }

    @Override
    protected View getView(int itemType, int position, View view, ViewGroup parent) {
        switch (itemType) {
            case 29:
                view = bindRecordView(view, parent, (RechargeRecord) getItem(position));
                break;
            case 2:
                view = getMessageView(view, parent, (String) getItem(position));
                break;
            case 1:
                view = getMoreView(view, parent);
                break;
            default:
                throw new IllegalArgumentException("unknown tag");
        }
        return view;
    }

    @Override
    public void onComplete(final GameEvent e) {
        switch (e.type) {
            case 86: {
                // A failed fetch shows the server message and closes the list.
                if (e.failed) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(RechargeHistory.this, (String) e.result, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    return;
                }
                // Each result adds its records to the list already shown, so pages build up until
                // initState starts a new list.
                totalCount = e.totalCount;
                @SuppressWarnings("unchecked")
                List<RechargeRecord> records = (List<RechargeRecord>) e.result;
                this.records.addAll(records);
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshList();
                        BitmapLoader.hideProgress(loadingView);
                    }
                });
            }
            break;
        }
    }

    /**
     * The more row has no item and gets null.
     */
    protected Object getItem(int position) {
        switch (getItemType(position)) {
            case 2:
                return Res.getString("wy_label_no_recharge_history");
            case 29:
                return records.get(position);
        }
        return null;
    }

    @Override
    protected void loadData() {
        // The offset is the count already held, so each call fetches the page after the last one
        // appended.
        ApiClient.getRechargeHistory(records.size());
    }

    @Override
    protected void initState() {
        super.initState();
        // A new empty list drops any pages loaded before.
        records = new ArrayList<RechargeRecord>();
    }

    protected boolean isPullToRefresh() {
        return false;
    }

    @Override
    protected int getItemCount() {
        return records.size() + 1;
    }

    @Override
    protected int getDataCount() {
        return records.size();
    }
}
