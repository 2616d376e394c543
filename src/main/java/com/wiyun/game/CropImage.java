package com.wiyun.game;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import com.wiyun.game.view.CropHighlight;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the picture of the intent's data with a crop box that the user moves and sizes
 * (CropImageView), and returns the cropped picture: as the "data" bitmap, or written to the
 * MediaStore.EXTRA_OUTPUT address when one is given. Extras as the image picker's: "aspectX",
 * "aspectY" (kept while sizing when both are set) and "outputX", "outputY" (the result's size).
 */
public class CropImage extends MonitoredActivity implements View.OnClickListener {
	/** while true, the crop view ignores touches */
	boolean busy;
	/** while true, a touch picks one of several boxes */
	boolean waitingToPick;
	CropHighlight selectedHighlight;
	private Bitmap bitmap;
	private int outputX;
	private int outputY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Res.getLayoutId("wy_activity_cropimage"));
		findViewById(Res.getId("save")).setOnClickListener(this);
		findViewById(Res.getId("discard")).setOnClickListener(this);

		Intent intent = getIntent();
		// 0, also when the extra is absent, means the crop is returned at its own size.
		outputX = intent.getIntExtra("outputX", 0);
		outputY = intent.getIntExtra("outputY", 0);
		try {
			InputStream in = getContentResolver().openInputStream(intent.getData());
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			// A stream that cannot be opened is treated like a picture that does not decode: the
			// screen finishes without a result, so the caller sees a cancel.
			bitmap = null;
		}
		if (bitmap == null) {
			finish();
			return;
		}

		CropImageView imageView = (CropImageView) findViewById(Res.getId("image"));
		imageView.setImageBitmap(bitmap);

		// one box, four fifths of the picture's shorter side, in the middle, of the asked aspect
		int aspectX = intent.getIntExtra("aspectX", 0);
		int aspectY = intent.getIntExtra("aspectY", 0);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Example: a 1000x600 picture gets a 480x480 box (600 * 4/5) from (260,60) to (740,540).
		float boxW = Math.min(w, h) * 4 / 5f;
		float boxH = boxW;
		if (aspectX != 0 && aspectY != 0) {
			// Example: 1000x600 with aspect 1:2 gives 480x960, too tall, so the height drops to
			// 480 and the width to 240.
			boxH = boxW * aspectY / aspectX;
			if (boxH > h) {
				boxH = h * 4 / 5f;
				boxW = boxH * aspectX / aspectY;
			}
		}
		RectF box = new RectF((w - boxW) / 2, (h - boxH) / 2, (w + boxW) / 2, (h + boxH) / 2);
		CropHighlight hl = new CropHighlight(imageView);
		// The last argument keeps the box's aspect while sizing, only when both aspect extras are
		// set.
		hl.setup(imageView.getImageMatrix(), new Rect(0, 0, w, h), box, aspectX != 0 && aspectY != 0);
		hl.setFocus(true);
		imageView.addHighlight(hl);
		selectedHighlight = hl;
	}

	public void onClick(View v) {
		if (v.getId() == Res.getId("save")) {
			save();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void save() {
		// Not cleared again: the screen finishes right after.
		busy = true;
		Rect r = selectedHighlight.getCropRect();
		// The crop rectangle is used as pixels of the decoded picture itself.
		Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
		if (outputX > 0 && outputY > 0) {
			// Scaled only when both output sizes are positive; the aspect is not kept if they
			// differ from the crop's.
			cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
		}
		Intent result = new Intent();
		Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (output == null) {
			// With no output address the bitmap itself travels in the result intent.
			result.putExtra("data", cropped);
		} else {
			try {
				OutputStream out = getContentResolver().openOutputStream(output);
				// Written as JPEG at quality 90.
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				result.setData(output);
			} catch (Exception e) {
				// A failed write returns a cancel, not the output address.
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
