package com.wiyun.game.model.payload;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Used to instantiate an array of StoreItem instances from a Parcel.
 * 
 */
/* package */class StoreItemCreator implements Parcelable.Creator<StoreItem> {

	/**
	 * Builds a StoreItem from the parcel through its Parcel constructor.
	 */
	@Override
	public StoreItem createFromParcel(Parcel source) {
		return new StoreItem(source);
	}

	@Override
	public StoreItem[] newArray(int size) {
		// An array of size nulls, for the caller to fill.
		return new StoreItem[size];
	}
}
