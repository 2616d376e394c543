package com.mironix.android.clientapi.impl;

/**
 * The client's own texts (the install dialog), by key and language.
 */
public class Languages {
	/** The text in the language ("en", "de", ...); "" when there is none in it. */
	public static String getMessage(String key, String lang) {
		// Only "en" has texts here. Any other language, null included, gets "".
		return "en".equals(lang) ? getDefaultMessage(key) : "";
	}

	public static String getDefaultMessage(String key) {
		if ("installMessage".equals(key)) {
			return "The Mironix application is needed for the payment. Install it now?";
		}
		return "ok".equals(key) ? "OK" : "";
	}
}
