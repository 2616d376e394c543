package com.wiyun.game;

import com.wiyun.game.model.entity.CurrentUser;

import java.util.Comparator;

/**
 * Orders a friend list by the friends' romanised names (FriendList sets them with setPinyin), so
 * that each section (# and A to Z) is one run of the list; equal keys keep the names' order.
 */
class FriendComparator implements Comparator<CurrentUser> {
    FriendComparator(FriendList list) {
    }

    public int compare(CurrentUser a, CurrentUser b) {
        // String.valueOf lets a null pinyin or name compare as the text "null" instead of
        // throwing.
        int c = String.valueOf(a.getPinyin()).compareTo(String.valueOf(b.getPinyin()));
        // Equal pinyin falls back to the name, so the order stays stable among same-sounding
        // names.
        return c != 0 ? c : String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
    }
}
