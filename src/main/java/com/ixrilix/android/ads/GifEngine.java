package com.ixrilix.android.ads;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

/**
 * An animated GIF ad, played with the platform's GIF decoder: each nextFrame() moves the play
 * time on by FRAME_MS (wrapping at the end), and getImage() draws the picture at that time.
 */
final class GifEngine {

	private static final int FRAME_MS = 100;

	private final Movie mMovie;
	private int mTime = 0;

	private GifEngine(Movie aMovie) {
		mMovie = aMovie;
	}

	/** Null when the bytes hold no GIF. */
	static GifEngine CreateGifImage(byte[] aData) {
		Movie movie = Movie.decodeByteArray(aData, 0, aData.length);
		// A GIF with zero width or height is refused too, because createBitmap in getImage would
		// throw on it.
		if (null == movie || movie.width() <= 0 || movie.height() <= 0) {
			return null;
		}
		return new GifEngine(movie);
	}

	synchronized void nextFrame() {
		int duration = mMovie.duration();
		// A movie with no duration stays at time 0. For example, with a duration of 350 the times
		// go 0, 100, 200, 300, then 50.
		mTime = (duration > 0) ? (mTime + FRAME_MS) % duration : 0;
	}

	/** A new bitmap each call, so an ImageView given it sees a change. */
	synchronized Bitmap getImage() {
		Bitmap image = Bitmap.createBitmap(mMovie.width(), mMovie.height(), Bitmap.Config.ARGB_8888);
		mMovie.setTime(mTime);
		mMovie.draw(new Canvas(image), 0, 0);
		return image;
	}
}
