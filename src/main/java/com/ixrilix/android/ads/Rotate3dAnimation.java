package com.ixrilix.android.ads;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through (aCenterX, aCenterY), from aFromDegrees to
 * aToDegrees, pushing it aDepthZ away as it turns: away over the run when aReverse, back
 * towards the viewer otherwise.
 */
final class Rotate3dAnimation extends Animation {

	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	private Camera mCamera;

	Rotate3dAnimation(float aFromDegrees, float aToDegrees, float aCenterX, float aCenterY,
			float aDepthZ, boolean aReverse) {
		mFromDegrees = aFromDegrees;
		mToDegrees = aToDegrees;
		mCenterX = aCenterX;
		mCenterY = aCenterY;
		mDepthZ = aDepthZ;
		mReverse = aReverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The Camera exists only once initialize has run, and applyTransformation relies on that.
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();

		// save and restore keep each frame's translate and rotate from piling up on the camera.
		mCamera.save();
		// Depth runs from 0 to mDepthZ when mReverse, and from mDepthZ to 0 otherwise. For
		// example, with mDepthZ 300 it is 150 at half time either way.
		mCamera.translate(0.0f, 0.0f, mDepthZ * (mReverse ? interpolatedTime : 1.0f - interpolatedTime));
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// Moves the pivot to the origin before the turn and back after it, so the view turns about
		// (mCenterX, mCenterY) and not its top-left corner.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
