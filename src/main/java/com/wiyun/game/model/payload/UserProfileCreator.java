package com.wiyun.game.model.payload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Used to instantiate an array of UserProfile instances from a Parcel.
 * 
 */

/* package */class UserProfileCreator implements
		Parcelable.Creator<UserProfile> {

	/**
	 * Builds one profile by reading the parcel in the order UserProfile writes it.
	 */
	@Override
	public UserProfile createFromParcel(Parcel source) {
		return new UserProfile(source);
	}

	@Override
	public UserProfile[] newArray(int size) {
		return new UserProfile[size];
	}
}
