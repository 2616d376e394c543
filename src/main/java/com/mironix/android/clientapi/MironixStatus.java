package com.mironix.android.clientapi;

/**
 * The status of a payment as the Mironix application reports it.
 */
public enum MironixStatus {
	SUCCESS, PENDING, ERROR;

	/** The status named by the text; ERROR when the text names none. */
	public static MironixStatus a(String text) {
		for (MironixStatus s : values()) {
			// Case is ignored, so "success" and "SUCCESS" both match. Null or unknown text gives
			// ERROR.
			if (s.name().equalsIgnoreCase(text)) {
				return s;
			}
		}
		return ERROR;
	}
}
