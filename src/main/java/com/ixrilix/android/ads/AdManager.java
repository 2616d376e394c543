package com.ixrilix.android.ads;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The app's settings for its ads: the ad space id the server knows the app by, and the user's
 * targeting details sent with each ad request.
 */
public final class AdManager {

	public enum EGender {
		EMale, EFemale
	}

	/**
	 * Until setUserInfo runs, the gender is EMale and the strings are empty.
	 */
	private static String sAdspaceId = "";
	private static EGender sGender = EGender.EMale;
	private static String sPostalCode = "";
	private static String sBirthday = "";

	private AdManager() {
	}

	/** Set before AdView.start(). */
	public static void setAdspaceId(String aAdspaceId) {
		sAdspaceId = aAdspaceId;
	}

	/**
	 * All three are replaced together, so pass the current value to keep one. Nothing is checked,
	 * and a null is stored as given.
	 */
	public static void setUserInfo(EGender aGender, String aPostalCode, String aBirthday) {
		sGender = aGender;
		sPostalCode = aPostalCode;
		sBirthday = aBirthday;
	}

	public static String getAdspaceId() {
		return sAdspaceId;
	}

	/** Screen size in pixels, "<width>x<height>". */
	public static String getResolution() {
		// Resources.getSystem() gives the whole display's metrics without an app Context, for
		// example "480x800".
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static EGender getGender() {
		return sGender;
	}

	public static String getPostalCode() {
		return sPostalCode;
	}

	public static String getBirthday() {
		return sBirthday;
	}
}
