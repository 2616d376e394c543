package com.wiyun.game.model.payload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Used to instantiate an array of Friend instances from a Parcel.
 * 
 */
/* package */class FriendCreator implements Parcelable.Creator<Friend> {

	/**
	 * Builds a Friend from the parcel through its Parcel constructor.
	 */
	@Override
	public Friend createFromParcel(Parcel source) {
		return new Friend(source);
	}

	@Override
	public Friend[] newArray(int size) {
		return new Friend[size];
	}
}
