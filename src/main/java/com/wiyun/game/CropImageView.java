/*
 * Lets the user pick and edit crop highlights drawn over a zoomable image. onTouchEvent either
 * picks one highlight, when the owning CropImage is waiting to pick, or drags and resizes the hit
 * highlight through handleMotion, then zooms and pans so it stays visible. Each highlight keeps
 * its own matrix, which onPan, onZoom and onLayout keep aligned with the image matrix. The view's
 * Context must be a CropImage, since touches cast it and read its busy and waitingToPick flags.
 */
package com.wiyun.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.wiyun.game.view.CropHighlight;
import com.wiyun.game.view.ZoomImageView;

import java.util.ArrayList;

class CropImageView extends ZoomImageView {
	/**
	 * Drawn in list order, and hit tests scan from index 0, so the earliest-added highlight wins
	 * where several overlap.
	 */
	ArrayList<CropHighlight> highlights = new ArrayList<CropHighlight>();
	/**
	 * Highlight being dragged between a DOWN and the following UP; null when no drag is in
	 * progress.
	 */
	CropHighlight activeHighlight = null;
	/**
	 * Previous touch position, so each MOVE passes only the delta since the last event to
	 * handleMotion.
	 */
	float lastTouchX;
	float lastTouchY;
	/**
	 * Hit code from getHit at ACTION_DOWN, handed back to handleMotion on every MOVE of the same
	 * drag.
	 */
	int dragEdge;
	private Context cropActivity;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cropActivity = context;
	}

	/**
	 * Clears focus on every highlight, then focuses only the first one the touch hits, so at most
	 * one is focused afterwards.
	 */
	private void selectHighlight(MotionEvent event) {
		// Deselect all highlights
		for (int i = 0; i < highlights.size(); i++) {
			CropHighlight hi = highlights.get(i);
			hi.setFocus(false);
			hi.invalidate();
		}

		// Select the first one under event
		for (int i = 0; i < highlights.size(); i++) {
			CropHighlight hl = highlights.get(i);
			int mode = hl.getHit(event.getX(), event.getY());
			// 1 means the touch missed this highlight
			if (mode != 1) {
				if (!hl.hasFocus()) {
					hl.setFocus(true);
					hl.invalidate();
				}
				break;
			}
		}

		invalidate();
	}

	/**
	 * Pans by however far the drawn rect sticks out past the view bounds, with the left and top
	 * overhang taking priority over right and bottom; e.g. r.left=-20 with viewLeft=0 gives
	 * left_diff=20, so it pans by 20 whatever the right edge does.
	 */
	private void keepInView(CropHighlight hl) {
		Rect r = hl.drawRect;
		int left_diff = Math.max(0, viewLeft - r.left);
		int right_diff = Math.min(0, viewRight - r.right);
		int top_diff = Math.max(0, viewTop - r.top);
		int bottom_diff = Math.min(0, viewBottom - r.bottom);
		int hor_diff = left_diff != 0 ? left_diff : right_diff;
		int vert_diff = top_diff != 0 ? top_diff : bottom_diff;
		if (hor_diff != 0 || vert_diff != 0) {
			panBy(hor_diff, vert_diff);
		}
	}

	/**
	 * Zooms so the highlight fills about 60% of the view along its tighter axis, never below scale
	 * 1; e.g. a 200x100 rect in a 600x600 view at scale 1 gives min(1.8, 3.6)=1.8, so newz=1.8.
	 */
	private void zoomToFit(CropHighlight hl) {
		final float EXTRA_ZOOM = 0.6f;

		Rect r = hl.drawRect;
		float r_width = r.width();
		float r_height = r.height();
		float fitScale = Math.min(getWidth() / r_width * EXTRA_ZOOM, getHeight()
				/ r_height * EXTRA_ZOOM);
		float newz = Math.max(1f, getScale() * fitScale);
		// Changes of 10% or less of the new scale are ignored, so no animated zoom runs for them.
		if (Math.abs(newz - getScale()) / newz > .1) {
			float[] coordinates = new float[] {
					hl.cropRect.centerX(),
					hl.cropRect.centerY()
			};
			// Maps the crop centre from image to screen coordinates so the zoom pivots on where
			// the highlight appears.
			getImageMatrix().mapPoints(coordinates);
			zoomTo(newz, coordinates[0], coordinates[1], 300F);
		}
		// Runs even when no zoom happened, so the highlight is panned into view either way.
		keepInView(hl);
	}

	@Override
	protected void onPan(float deltaX, float deltaY) {
		super.onPan(deltaX, deltaY);
		for (int i = 0; i < highlights.size(); i++) {
			CropHighlight hl = highlights.get(i);
			// Pans shift each highlight by the same delta, while zoom and layout reset its matrix
			// wholesale from the image matrix.
			hl.matrix.postTranslate(deltaX, deltaY);
			hl.invalidate();
		}
	}

	@Override
	protected void onZoom(float scale, float centerX, float centerY) {
		super.onZoom(scale, centerX, centerY);
		for (CropHighlight hl : highlights) {
			hl.matrix.set(getImageMatrix());
			hl.invalidate();
		}
	}

	public void addHighlight(CropHighlight hl) {
		highlights.add(hl);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (int i = 0; i < highlights.size(); i++) {
			highlights.get(i).draw(canvas);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (getBitmap() != null) {
			for (CropHighlight hl : highlights) {
				hl.matrix.set(getImageMatrix());
				hl.invalidate();
				if (hl.focused) {
					zoomToFit(hl);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Throws ClassCastException if the view was built with any other context.
		CropImage cropActivity = (CropImage) this.cropActivity;
		// While busy, touches are rejected outright, including the recentring below.
		if (cropActivity.busy) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (cropActivity.waitingToPick) {
				selectHighlight(event);
			} else {
				for (int i = 0; i < highlights.size(); i++) {
					CropHighlight hl = highlights.get(i);
					int mode = hl.getHit(event.getX(), event.getY());
					// 1 means the touch missed this highlight
					if (mode != 1) {
						this.dragEdge = mode;
						this.activeHighlight = hl;
						lastTouchX = event.getX();
						lastTouchY = event.getY();
						// 32 means the touch is inside the highlight
						activeHighlight.setMode(mode == 32 ? CropHighlight.EditMode.Move
								: CropHighlight.EditMode.Grow);
						break;
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (cropActivity.waitingToPick) {
				selectHighlight(event);
			} else if (activeHighlight != null) {
				activeHighlight.handleMotion(dragEdge, event.getX() - lastTouchX,
						event.getY() - lastTouchY);
				lastTouchX = event.getX();
				lastTouchY = event.getY();
				keepInView(activeHighlight);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (cropActivity.waitingToPick) {
				// The focused highlight becomes the activity's selection and all others are
				// hidden; if none is focused, pick mode stays on.
				for (int i = 0; i < highlights.size(); i++) {
					CropHighlight hl = highlights.get(i);
					if (hl.hasFocus()) {
						cropActivity.selectedHighlight = hl;
						for (int j = 0; j < highlights.size(); j++) {
							if (j != i) {
								highlights.get(j).setHidden(true);
							}
						}
						zoomToFit(hl);
						cropActivity.waitingToPick = false;
						// Returns early, skipping the recentring below.
						return true;
					}
				}
			} else {
				if (activeHighlight != null) {
					zoomToFit(activeHighlight);
					activeHighlight.setMode(CropHighlight.EditMode.None);
				}
			}
			activeHighlight = null;
			break;
		}

		// Recentres after every lift, and during moves only when not zoomed in.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			center(true, true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (getScale() == 1.0f) {
				center(true, true);
			}
			break;
		}

		return true;
	}
}
