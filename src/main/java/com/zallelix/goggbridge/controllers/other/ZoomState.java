package com.zallelix.goggbridge.controllers.other;

import java.util.Observable;

/**
 * Zoom and pan of an image: pan is the point of the image (0..1 of its width and height) shown at
 * the centre of the view, zoom 1 fits the whole image. Observers hear of changes on
 * notifyObservers.
 */
public class ZoomState extends Observable {
	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getZoom() {
		return mZoom;
	}

	public void setZoom(float zoom) {
		// setChanged is called only on a real change, so notifyObservers after an unchanged value
		// tells no one.
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	public float getPanX() {
		return mPanX;
	}

	public void setPanX(float panX) {
		// Pan is clamped to 0..1, while zoom is not clamped.
		panX = Math.max(0f, Math.min(1f, panX));
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public float getPanY() {
		return mPanY;
	}

	public void setPanY(float panY) {
		panY = Math.max(0f, Math.min(1f, panY));
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}
}
