/*
 * Shows one user's friends and, for the signed-in user's own account, the friend invitations they
 * have received, as two tabs over one list. Each load or action is sent through ApiClient, and the
 * returned request id goes into pendingRequestId. Results come back in onComplete (list loads) and
 * onResult (friendship changes and invitation answers). Those handlers change the friends or
 * invitations list and then post refreshList and progress changes with runOnUiThread. Friends are
 * loaded in one call, given pinyin, sorted and split into '#' and A–Z sections for fast scrolling.
 * Invitations are paged 25 at a time behind a load-more row and are answered through a context
 * menu.
 */
package com.wiyun.game;

import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.response.GameEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendList extends TabListActivity {
    /**
     * Menu item ids for the invitation context menu; onContextItemSelected maps each one to its
     * action.
     */
    private static final int CTX_ITEM_VIEW = 1;
    private static final int CTX_ITEM_ACCEPT = 2;
    private static final int CTX_ITEM_ACCEPT_ALL = 3;
    private static final int CTX_ITEM_DECLINE = 4;
    private static final int CTX_ITEM_DECLINE_ALL = 5;

    /**
     * Labels for the 27 fast-scroll sections, index-matched with sectionOffsets: index 0 is '#', 1
     * to 26 are A to Z.
     */
    static final String[] SECTION_LABELS = new String[] {
        "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
        "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
    };

    /**
     * Tab 1 rows; created in initViews and cleared by loadTabContent or a friendship change.
     */
    private List<com.wiyun.game.model.entity.CurrentUser> friends;
    /**
     * Tab 2 rows, appended one page at a time; loadData uses its size as the next page offset.
     */
    private List<com.wiyun.game.model.payload.PendingInvite> invitations;

    private String userId;
    private int selectedPosition;
    /**
     * Id of the latest request this screen sent; every new request overwrites it. Responses are
     * compared with it, so toasts, progress and list loads react only to the most recent request.
     */
    private long pendingRequestId;
    private boolean isSelf;
    /**
     * First list position of each of the 27 sections, filled by onFriendsLoaded.
     */
    private int[] sectionOffsets;
    private Comparator<com.wiyun.game.model.entity.CurrentUser> friendComparator = new FriendComparator(this);

    /**
     * Builds an invitation row, reusing convertView only when its holder is of type 24; a friend
     * or other row is never rebound as an invitation.
     */
    private View bindInvitationView(View view, ViewGroup parent, final com.wiyun.game.model.payload.PendingInvite invitation) {
        View v = view;
        if (view == null || ((ViewHolder) view.getTag()).type != 24) {
            v = LayoutInflater.from(this).inflate(Res.getLayoutId("wy_list_item_friend_invitation"), null);

            final ViewHolder holder = new ViewHolder();
            holder.type = 24;
            holder.text1 = (TextView) v.findViewById(Res.id.wy_text);
            holder.text2 = (TextView) v.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView) v.findViewById(Res.id.wy_text3);
            holder.image = (ImageView) v.findViewById(Res.id.wy_image);
            v.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) v.getTag();

        holder.text1.setText(String.format(Res.getString("wy_friend_list_label_x_want_to_add_you"), invitation.getUsername()));
        String date = LabelFormatter.formatTime(this, invitation.getTime());
        // The date line and message line collapse when empty, so a reused row never shows the text
        // of an earlier invitation.
        holder.text2.setVisibility(TextUtils.isEmpty(date) ? View.GONE : View.VISIBLE);
        holder.text2.setText(date);

        holder.text3.setVisibility(TextUtils.isEmpty(invitation.getMessage()) ? View.GONE : View.VISIBLE);
        holder.text3.setText(invitation.getMessage());

        holder.image.setImageBitmap(BitmapLoader.loadAvatar(imageCache, false, "p_", invitation.getAvatarUrl(), invitation.isFemale()));

        return v;
    }

    /**
     * Builds a friend row the same way, keyed on holder type 8; every field is set on each call
     * because reused views keep the previous friend's values.
     */
    private View bindFriendView(View convertView, ViewGroup parent, final com.wiyun.game.model.entity.CurrentUser friend) {
        View v;

        if (convertView == null || ((ViewHolder) convertView.getTag()).type != 8) {
            v = LayoutInflater.from(this).inflate(Res.getLayoutId("wy_list_item_friend"), null);
            ViewHolder holder = new ViewHolder();
            holder.type = 8;
            holder.text1 = (TextView) v.findViewById(Res.id.wy_text);
            holder.text2 = (TextView) v.findViewById(Res.id.wy_text2);
            holder.text3 = (TextView) v.findViewById(Res.id.wy_text3);
            holder.text4 = (TextView) v.findViewById(Res.id.wy_text4);
            holder.image = (ImageView) v.findViewById(Res.id.wy_image);
            holder.image2 = (ImageView) v.findViewById(Res.id.wy_image2);
            v.setTag(holder);
        } else {
            v = convertView;
        }
        final ViewHolder holder = (ViewHolder) v.getTag();
        holder.text1.setText(friend.getName());
        // text2 is shown only when the friend's status is exactly 1.
        holder.text2.setVisibility(friend.getStatus() == 1 ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(friend.getLastAppName())) {
            holder.text3.setVisibility(View.GONE);
        } else {
            holder.text3.setVisibility(View.VISIBLE);
            holder.text3.setText(String.format(Res.getString("wy_label_last_played_x"), friend.getLastAppName()));
        }
        holder.text4.setText(String.valueOf(friend.getHonor()));
        holder.image.setImageResource(BitmapLoader.getGenderIconId(friend.isFemale()));
        holder.image2.setImageBitmap(BitmapLoader.loadAvatar(imageCache, false, "p_", friend.getAvatarUrl(),friend.isFemale()));

        return v;
    }

    /**
     * Linear search by id; returns null when no loaded invitation matches, so callers skip the
     * list update.
     */
    private com.wiyun.game.model.payload.PendingInvite findInvitationById(String id) {
        com.wiyun.game.model.payload.PendingInvite invitation = null;
        for (com.wiyun.game.model.payload.PendingInvite i : invitations) {
            if (i.getId().equals(id)) {
                invitation = i;
                break;
            }
        }
        return invitation;
    }

    /**
     * Handles a loaded friend list: it stores and annotates the users, sorts the list, builds the
     * section table and then redraws on the UI thread.
     */
    private void onFriendsLoaded(final List<com.wiyun.game.model.entity.CurrentUser> users) {
        // Users are added only while tab 1 is selected, but pinyin is set on each returned user
        // either way.
        if (selectedTabId == 1) {
            friends.addAll(users);
        }

        for (final com.wiyun.game.model.entity.CurrentUser user : users) {
            final String pinyin = com.wiyun.game.util.PinyinHelper.toPinyin(user.getName());
            user.setPinyin(pinyin);
        }

        // The section loop below assumes that after this sort, sections read from the pinyin's
        // first letter do not go down along the list; a user whose section is lower than the
        // current one only moves the position on.
        Collections.sort(friends, friendComparator);

        // record the first list index of each section (# and A-Z) for fast scrolling
        int section = 0;
        int position = 0;
        sectionOffsets[section] = position;
        for (final com.wiyun.game.model.entity.CurrentUser user : friends) {
            int userSection;

            // A missing or empty pinyin puts the user in section 0, the '#' bucket.
            if (TextUtils.isEmpty(user.getPinyin())) {
                userSection = 0;
            } else {
                // For example, pinyin "zhang" gives 'z' - 'a' + 1 = 26.
                userSection = user.getPinyin().charAt(0) - 'a' + 1;
            }
            // Caps the index at 26 so a first character past 'z' still lands in the last section.
            userSection = Math.min(26, userSection);
            // When a user opens a later section, every skipped section also points at this
            // position. Example: pinyin "anna", "bo", "zhang" give offsets[1]=0, offsets[2]=1, and
            // offsets[3..26]=2, so jumping to C lands on "zhang".
            if (userSection > section) {
                for (int i = section + 1; i <= userSection; i++) {
                    sectionOffsets[i] = position;
                }
                section = userSection;
            }
            position++;
        }
        // Sections after the last user's point one past the end; with the three users above,
        // section 26 is the last, so this loop changes nothing.
        for (int i = section + 1; i < sectionOffsets.length; i++) {
            sectionOffsets[i] = position;
        }

        // List and progress changes are posted to the UI thread; fast scroll is turned back on
        // because the invitation tab turns it off.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getListView().setFastScrollEnabled(true);
                refreshList();
                BitmapLoader.hideProgress(loadingView);
            }
        });
    }

    /**
     * Profile launch for the invitation at selectedPosition; the casts assume the context menu was
     * opened on an invitation row.
     */
    private void openSelectedUserProfile() {
        final com.wiyun.game.model.payload.PendingInvite invitation = (com.wiyun.game.model.payload.PendingInvite) getItem(selectedPosition);
        final Intent intent = new Intent();
        intent.putExtra("user_id", invitation.getUserId());
        intent.putExtra("username", invitation.getUsername());
        intent.putExtra("avatar_url", invitation.getAvatarUrl());

        WiGame.launcher.launch(UserDashboard.class, intent);
    }

    /**
     * Only shows progress and records the request; the list changes happen when onResult gets
     * event 33 (accept all) or 35 (decline all).
     */
    private void acceptAllInvitations() {
        BitmapLoader.showProgress(loadingView);
        pendingRequestId = ApiClient.acceptAllFriendInvitations();
    }

    private void declineAllInvitations() {
        BitmapLoader.showProgress(loadingView);
        pendingRequestId = ApiClient.declineAllFriendInvitations();
    }

    /**
     * Sends an accept for the selected invitation; the row is removed only when event 32 succeeds.
     */
    private void acceptInvitation() {
        final com.wiyun.game.model.payload.PendingInvite invitation = (com.wiyun.game.model.payload.PendingInvite) getItem(selectedPosition);
        BitmapLoader.showProgress(loadingView);
        pendingRequestId = ApiClient.acceptFriendInvitation(invitation.getId());
    }

    private void declineInvitation() {
        final com.wiyun.game.model.payload.PendingInvite invitation = (com.wiyun.game.model.payload.PendingInvite) getItem(selectedPosition);
        BitmapLoader.showProgress(loadingView);
        pendingRequestId = ApiClient.declineFriendInvitation(invitation.getId());
    }

    @Override
    protected int getLayoutId() {
        return Res.getLayoutId("wy_activity_friend_list");
    }

    // item types: 1 = load more, 2 = message, 8 = friend, 24 = invitation
    @Override
    protected int getItemType(int position) {
        // An empty list still returns type 2 for its single message row.
        if (selectedTabId == 1) {
            return friends.isEmpty() ? 2 : 8;
        }
        // On tab 2, positions past the last invitation are the load-more row. Example: with 3
        // invitations, position 3 is type 1.
        return invitations.isEmpty() ? 2 :
               (position < invitations.size() ? 24 : 1);
    }

    @Override
    protected View getView(int type, int position, View convertView, ViewGroup parent) {
        View v;

        switch (type) {
            case 2:
                v = getMessageView(convertView, parent, (String) getItem(position));
                break;
            case 8:
                v = bindFriendView(convertView, parent, (com.wiyun.game.model.entity.CurrentUser) getItem(position));
                break;
            case 24:
                v = bindInvitationView(convertView, parent, (com.wiyun.game.model.payload.PendingInvite) getItem(position));
                break;
            case 1:
                v = getMoreView(convertView, parent);
                break;
            default:
                throw new IllegalArgumentException("unknown tag");
        }

        return v;
    }

    @Override
    protected void readIntent(Intent intent) {
        // userId is the user whose friends are shown; initViews compares it with the signed-in id.
        super.readIntent(intent);

        userId = intent.getStringExtra("user_id");
    }

    @Override
    public void onComplete(final GameEvent evt) {
        // Load results that arrive for a request other than pendingRequestId are ignored, so a
        // reload started later wins.
        switch (evt.type) {
            case 28: // friend list
                if (evt.requestId == pendingRequestId) {
                    // A failed load shows the error text from evt.result and closes the screen.
                    if (evt.failed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FriendList.this, (String) evt.result, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                        return;
                    }
                    onFriendsLoaded((List<com.wiyun.game.model.entity.CurrentUser>) evt.result);
                }
                break;
            case 29: // friend invitation list
                if (evt.requestId == pendingRequestId) {
                    if (evt.failed) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FriendList.this, (String) evt.result, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                        return;
                    }
                    // totalCount is the server total; hasMoreItems compares it with the loaded
                    // count to decide whether more pages remain.
                    totalCount = evt.totalCount;
                    final List<com.wiyun.game.model.payload.PendingInvite> invites = (List<com.wiyun.game.model.payload.PendingInvite>) evt.result;
                    invitations.addAll(invites);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Fast scroll is turned off here because the section table describes
                            // only the friends list.
                            getListView().setFastScrollEnabled(false);
                            refreshList();
                            BitmapLoader.hideProgress(loadingView);
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected int[] getTabIds() {
        // Tab 1 is friends and tab 2 is invitations; the other methods branch on these ids.
        return new int[] { 1, 2 };
    }

    protected Object getItem(int i) {
        // Returns a message string when the list is empty. On tab 1 the wording depends on isSelf.
        if (selectedTabId == 1) {
            return friends.isEmpty() ? (isSelf ?
                    Res.getString("wy_label_you_have_no_friends") : Res.getString("wy_label_user_has_no_friends")) : friends.get(i);
        }
        // Returns null for the load-more row, which holds no invitation.
        return invitations.isEmpty() ? Res.getString("wy_label_no_friend_invitations") : (i < invitations.size() ? invitations.get(i) : null);
    }

    @Override
    protected void loadData() {
        // Friends are requested in one call; invitations are requested 25 at a time from the
        // current count. After 25 are loaded, the next call starts at 25.
        if (selectedTabId == 1) {
            pendingRequestId = ApiClient.getFriends(userId);
        } else {
            pendingRequestId = ApiClient.getFriendInvitations(userId, invitations.size(), 25);
        }
    }

    @Override
    public void onResult(final GameEvent evt) {
        switch (evt.type) {
            // Friendship changes may come from other screens, so success is handled even when
            // requestId does not match.
            case 31: // friendship changed
                if (!evt.failed) {
                    final String friendId = evt.getParam("user_id");
                    // Reloads only on the friends tab, and only when the shown list is the
                    // signed-in user's own or belongs to the user whose friendship changed.
                    if ((TextUtils.equals(userId, WiGame.getMyId()) || TextUtils.equals(friendId, userId))
                            && selectedTabId == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BitmapLoader.showProgress(loadingView);
                                // Clearing first makes the list show its empty message while the
                                // reload runs; the result comes back through onComplete case 28.
                                friends.clear();
                                getListView().setFastScrollEnabled(true);
                                refreshList();
                                pendingRequestId = ApiClient.getFriends(userId);
                            }
                        });
                    }
                }
                break;
            case 32: // invitation accepted
                // On failure, only this screen's own request shows a toast and stops progress;
                // failures from elsewhere are dropped.
                if (evt.failed) {
                    if (evt.requestId == pendingRequestId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BitmapLoader.hideProgress(loadingView);
                                Toast.makeText(FriendList.this, (String) evt.result, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return;
                }

                // The invitation is removed even when another screen accepted it. totalCount is
                // lowered with it so hasMoreItems stays consistent.
                final String invitationId = evt.getParam("invitation_id");
                final com.wiyun.game.model.payload.PendingInvite invitation = findInvitationById(invitationId);
                if (invitation != null) {
                    invitations.remove(invitation);
                    totalCount--;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }

                // For this screen's own request, it also requests the signed-in user's info and
                // confirms with a toast.
                if (evt.requestId == pendingRequestId) {
                    ApiClient.getUserInfo(WiGame.getMyId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FriendList.this, Res.getStringId("wy_toast_friend_invitation_is_accepted"), Toast.LENGTH_SHORT).show();
                            BitmapLoader.hideProgress(loadingView);
                        }
                    });
                }
                break;
            case 33: // all invitations accepted
                if (evt.failed) {
                    if (evt.requestId == pendingRequestId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BitmapLoader.hideProgress(loadingView);
                                Toast.makeText(FriendList.this, (String) evt.result, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return;
                }

                // Accepting all empties the loaded page and sets the total to 0, so no load-more
                // paging remains.
                invitations.clear();
                totalCount = 0;

                // Both branches redraw, but only this screen's own request gets the toast, the
                // user-info refresh and the end of progress.
                if (evt.requestId == pendingRequestId) {
                    ApiClient.getUserInfo(WiGame.getMyId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FriendList.this, Res.getStringId("wy_toast_friend_invitation_is_accepted"), Toast.LENGTH_SHORT).show();
                            refreshList();
                            BitmapLoader.hideProgress(loadingView);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }
                break;
            case 34: // invitation declined
                if (evt.failed) {
                    if (evt.requestId == pendingRequestId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FriendList.this, (String) evt.result, Toast.LENGTH_SHORT).show();
                                BitmapLoader.hideProgress(loadingView);
                            }
                        });
                    }
                    return;
                }

                // Same as case 32, but the confirmation says the invitation was declined.
                final String invId = evt.getParam("invitation_id");
                final com.wiyun.game.model.payload.PendingInvite invite = findInvitationById(invId);
                if (invite != null) {
                    invitations.remove(invite);
                    totalCount--;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }

                if (evt.requestId == pendingRequestId) {
                    ApiClient.getUserInfo(WiGame.getMyId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FriendList.this, Res.getStringId("wy_toast_friend_invitation_is_declined"), Toast.LENGTH_SHORT).show();
                            BitmapLoader.hideProgress(loadingView);
                        }
                    });
                }
                break;
            case 35: // all invitations declined
                if (evt.failed) {
                    if (evt.requestId == pendingRequestId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(FriendList.this, (String) evt.result, Toast.LENGTH_SHORT).show();
                                BitmapLoader.hideProgress(loadingView);
                            }
                        });
                    }
                    return;
                }

                // Same as case 33, but for declining all.
                invitations.clear();
                totalCount = 0;

                if (evt.requestId == pendingRequestId) {
                    ApiClient.getUserInfo(WiGame.getMyId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(FriendList.this, Res.getStringId("wy_toast_friend_invitation_is_declined"), Toast.LENGTH_SHORT).show();
                            refreshList();
                            BitmapLoader.hideProgress(loadingView);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        friends = new ArrayList<com.wiyun.game.model.entity.CurrentUser>();
        invitations = new ArrayList<com.wiyun.game.model.payload.PendingInvite>();

        // One slot for each entry in SECTION_LABELS.
        sectionOffsets = new int[27];

        // isSelf compares the signed-in id with the userId that readIntent read. It controls the
        // title, the tab and button bars, and the empty-list message.
        isSelf = WiGame.getMyId().equals(userId);
        if (isSelf) {
            setTitle(Res.getStringId("wy_title_my_friends"));
        } else {
            setTitle(String.format(Res.getString("wy_title_x_friends"), getIntent().getStringExtra("username")));
        }
        initSelection();
    }

    @Override
    protected void onTabChanged(final int tabId) {
        // Fast scroll is on only for the friends tab, which is the only list the section table
        // describes.
        getListView().setFastScrollEnabled(selectedTabId == 1);
    }

    @Override
    protected void bindButtons() {
        super.bindButtons();

        final Button btn = (Button) findViewById(Res.id.wy_button);
        btn.setOnClickListener(this);
    }

    @Override
    protected int getItemCount() {
        // The invitation tab always has one extra row: the empty message when there are no
        // invitations, otherwise the load-more row. Three invitations give four rows.
        return selectedTabId == 1 ? (friends.isEmpty() ? 1 : friends.size()) :
            (invitations.size() + 1);
    }

    @Override
    protected int getDataCount() {
        // Counts only real data rows, unlike getItemCount.
        return selectedTabId == 1 ? friends.size() :
            invitations.size();
    }

    /**
     * Shows the tab bar and the search button bar only when viewing one's own friends; other
     * users' lists stay on tab 1.
     */
    private void initSelection() {

        final View tabBar = findViewById(Res.id.wy_tab_bar);
        tabBar.setVisibility(isSelf ? View.VISIBLE : View.GONE);
        final View btnBar = findViewById(Res.id.wy_button_bar);
        btnBar.setVisibility(isSelf ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean hasFastScroll() {
        // Always true here; onTabChanged and the load handlers switch fast scroll on or off for
        // each tab.
        return true;
    }

    @Override
    protected void loadTabContent() {
        // Empties the selected tab's list so its next load starts fresh and, for invitations,
        // starts at offset 0.
        if (selectedTabId == 1) {
            friends.clear();
        } else {
            invitations.clear();
        }
    }

    @Override
    protected boolean hasMoreItems() {
        // Friends come in one call and never page; invitations page until the loaded count reaches
        // totalCount.
        return selectedTabId == 2 && invitations.size() < totalCount;
    }

    @Override
    protected int getDefaultTabId() {
        return 1;
    }

    @Override
    protected int getTabCount() {
        return 2;
    }

    @Override
    public void onClick(View v) {
        // The bar button opens user search; other clicks go to the base class.
        if (v.getId() == Res.id.wy_button) {
            WiGame.launcher.launch(SearchUser.class, null);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The handled ids return true to consume the selection; other ids go to the base class.
        switch (item.getItemId()) {
            case CTX_ITEM_VIEW:
                openSelectedUserProfile();
                break;
            case CTX_ITEM_ACCEPT:
                acceptInvitation();
                break;
            case CTX_ITEM_ACCEPT_ALL:
                acceptAllInvitations();
                break;
            case CTX_ITEM_DECLINE:
                declineInvitation();
                break;
            case CTX_ITEM_DECLINE_ALL:
                declineAllInvitations();
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // A null menuInfo, as after openContextMenu from onListItemClick, keeps the position
        // stored there.
        if (info != null) {
            selectedPosition = info.position;
        }

        // only an invitation row has a menu; the message and load-more rows hold no invitation
        if (selectedTabId == 2 && getItemType(selectedPosition) == 24) {
            // Outside standalone mode this activity is recorded in HomeV3.contextMenuActivity
            // before the menu is built.
            if (!WiGame.standalone) {
                HomeV3.contextMenuActivity = this;
            }
            menu.add(0, CTX_ITEM_VIEW, 0, Res.getStringId("wy_context_item_view_user"));
            menu.add(0, CTX_ITEM_ACCEPT, 0, Res.getStringId("wy_context_item_accept"));
            // The accept-all and decline-all choices appear only when more than one invitation is
            // loaded.
            if (invitations.size() > 1) {
                menu.add(0, CTX_ITEM_ACCEPT_ALL, 0, Res.getStringId("wy_context_item_accept_all"));
            }
            menu.add(0, CTX_ITEM_DECLINE, 0, Res.getStringId("wy_context_item_decline"));
            if (invitations.size() > 1) {
                menu.add(0, CTX_ITEM_DECLINE_ALL, 0, Res.getStringId("wy_context_item_decline_all"));
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The load-more row fetches the next page, a friend row opens that user's profile, and an
        // invitation row opens the accept and decline menu.
        switch (getItemType(position)) {
            case 1:
                loadMore();
                break;
            case 8:
                final com.wiyun.game.model.entity.CurrentUser friend = (com.wiyun.game.model.entity.CurrentUser) getItem(position);
                final Intent intent = new Intent();
                intent.putExtra("user_id", friend.getId());
                intent.putExtra("username", friend.getName());
                intent.putExtra("avatar_url", friend.getAvatarUrl());

                WiGame.launcher.launch(UserDashboard.class, intent);
                break;
            case 24:
                // The position is stored before opening the menu because onCreateContextMenu falls
                // back to it when it has no menuInfo.
                this.selectedPosition = position;
                openContextMenu(v);
                break;
        }
    }
}
