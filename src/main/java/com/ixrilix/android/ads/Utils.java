package com.ixrilix.android.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.Random;

/**
 * Small helpers of the engine.
 */
final class Utils {

	private static final Random sRandom = new Random();

	private Utils() {
	}

	/** Cache-buster for the ad request. */
	static int GetRandomNumber() {
		// Ranges from 0 to Integer.MAX_VALUE - 1, never negative.
		return sRandom.nextInt(Integer.MAX_VALUE);
	}

	/**
	 * Appends each non-empty URL of a packed track field ("url|||url|||...") to the list, in the
	 * field's order.
	 */
	static void splitTrackUrl(String aTrackUrls, LinkedList<String> aList) {
		// split takes a regex, so the pipes are escaped. For example, "a|||  |||b" adds "a" and
		// "b". aTrackUrls must not be null.
		for (String url : aTrackUrls.split("\\|\\|\\|")) {
			if (url.trim().length() > 0) {
				aList.add(url.trim());
			}
		}
	}

	/** Decodes a JPG or PNG; null when the stream holds no image. */
	static Bitmap convertStreamToBitmap(InputStream aStream) {
		return BitmapFactory.decodeStream(aStream);
	}
}
