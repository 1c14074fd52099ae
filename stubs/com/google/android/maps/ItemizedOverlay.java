// Stand-in for the Google Maps v1 library, which no registry serves: draws each item's marker at its point and
// passes a tap on a marker to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();
	private int mLastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++)
			mItems.add(createItem(i));
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		mLastFocusedIndex = lastFocusedIndex;
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable marker(Item item) {
		return item.mMarker != null ? item.mMarker : mDefaultMarker;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Drawable marker = marker(mItems.get(i));
			Point pt = mapView.toPixels(mItems.get(i).getPoint());
			if (marker != null && marker.getBounds().contains(tap.x - pt.x, tap.y - pt.y)) {
				mLastFocusedIndex = i;
				return onTap(i);
			}
		}
		return false;
	}

	/**
	 * Ignores shadow and draws markers in item order, whereas Google Maps v1 draws marker shadows
	 * in the shadow pass and by default puts northern items behind southern ones.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : mItems) {
			Drawable marker = marker(item);
			if (marker == null)
				continue;
			Point pt = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(pt.x, pt.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}
}
