package com.ixrilix.android.ads;

/**
 * Types shared by the engine and its views.
 */
final class Common {

	/** Kind of ad material named by the server's "type" field. */
	enum EAdModel {
		EAdNONE, EAdTXT, EAdJPG, EAdPNG, EAdGIF
	}

	/**
	 * This is only a holder for shared types. The private constructor keeps it from being
	 * instantiated.
	 */
	private Common() {
	}
}
