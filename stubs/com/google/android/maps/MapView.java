// Stand-in for the Google Maps v1 library, which no registry serves: a plain view (no tiles, no network) keeping centre,
// zoom and overlays, drawing the overlays on a plain background, panning on drag and passing taps to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MAX_ZOOM = 21;

	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;
	int mPendingLatSpan;
	int mPendingLonSpan;
	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mMoved;

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(0xFFE5E3DF);
	}

	public MapController getController() {
		return mController;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/**
	 * Empty here, so no zoom buttons show, unlike Google Maps v1.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public int getLatitudeSpan() {
		return (int) (getHeight() * microDegreesPerPixel(mZoom));
	}

	public int getLongitudeSpan() {
		return (int) (getWidth() * microDegreesPerPixel(mZoom));
	}

	/**
	 * One flat scale for both axes, unlike the Mercator projection of Google Maps v1: at zoom 1 a
	 * pixel spans 360e6 / 512 = 703125 microdegrees.
	 */
	static double microDegreesPerPixel(int zoom) {
		return 360e6 / (256.0 * (1 << zoom));
	}

	Point toPixels(GeoPoint p) {
		double m = microDegreesPerPixel(mZoom);
		return new Point((int) (getWidth() / 2 + (p.getLongitudeE6() - mCenter.getLongitudeE6()) / m),
				(int) (getHeight() / 2 - (p.getLatitudeE6() - mCenter.getLatitudeE6()) / m));
	}

	GeoPoint fromPixels(float x, float y) {
		double m = microDegreesPerPixel(mZoom);
		return new GeoPoint((int) (mCenter.getLatitudeE6() - (y - getHeight() / 2) * m),
				(int) (mCenter.getLongitudeE6() + (x - getWidth() / 2) * m));
	}

	void changed() {
		requestLayout();
		invalidate();
	}

	void applyPendingSpan() {
		if (getWidth() == 0 || getHeight() == 0 || (mPendingLatSpan == 0 && mPendingLonSpan == 0))
			return;
		int zoom = MAX_ZOOM;
		while (zoom > 1 && (getHeight() * microDegreesPerPixel(zoom) < mPendingLatSpan
				|| getWidth() * microDegreesPerPixel(zoom) < mPendingLonSpan))
			zoom--;
		mPendingLatSpan = mPendingLonSpan = 0;
		mZoom = zoom;
		changed();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyPendingSpan();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			int x = 0, y = 0;
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// Alignment is ignored: a child with a point always sits bottom-centred on it, whereas
			// Google Maps v1 honours the alignment.
			if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
				Point p = toPixels(((LayoutParams) params).point);
				x = p.x - w / 2;
				y = p.y - h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	/**
	 * Overlays get only the shadow=false pass, while Google Maps v1 first calls each overlay's
	 * draw with shadow true, then false.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays))
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = mOverlays.size() - 1; i >= 0; i--)
			if (mOverlays.get(i).onTouchEvent(event, this))
				return true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			mMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop)
				mMoved = true;
			if (mMoved) {
				mCenter = fromPixels(getWidth() / 2 - (event.getX() - mLastX), getHeight() / 2 - (event.getY() - mLastY));
				mLastX = event.getX();
				mLastY = event.getY();
				changed();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mMoved) {
				GeoPoint p = fromPixels(event.getX(), event.getY());
				for (int i = mOverlays.size() - 1; i >= 0; i--)
					if (mOverlays.get(i).onTap(p, this))
						break;
			}
			break;
		}
		return true;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = 81;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
