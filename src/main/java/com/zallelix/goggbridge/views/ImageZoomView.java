/*
 * Renders a bitmap scaled and shifted by a shared ZoomState. As that state's observer, it
 * schedules a redraw on any change to it. setZoomState moves the observer registration from the
 * old state to the new one.
 */
package com.zallelix.goggbridge.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.zallelix.goggbridge.controllers.other.ZoomState;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws an image at the zoom and pan its ZoomState holds and redraws when the state changes.
 */
public class ImageZoomView extends View implements Observer {
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Matrix mMatrix = new Matrix();
	private Bitmap mBitmap;
	private ZoomState mState;

	public ImageZoomView(Context context) {
		super(context);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mBitmap.isRecycled() || mState == null) {
			return;
		}
		int bw = mBitmap.getWidth();
		int bh = mBitmap.getHeight();
		// zoom 1 fits the whole image in the view
		float scale = Math.min((float) getWidth() / bw, (float) getHeight() / bh) * mState.getZoom();
		// Pan values are fractions of the bitmap size. The point (panX·bw, panY·bh) is moved to
		// the origin, scaled, and then placed at the view's centre. Example: panX 0.5 on a 200 px
		// wide bitmap puts column 100 at the horizontal centre.
		mMatrix.setTranslate(-mState.getPanX() * bw, -mState.getPanY() * bh);
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		canvas.drawBitmap(mBitmap, mMatrix, mPaint);
	}
}
