// Stand-in for the Google Maps v1 library, which no registry serves: sets the centre and zoom of the plain MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.changed();
	}

	public int setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mMapView.changed();
		return mMapView.mZoom;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mMapView.mPendingLatSpan = latSpanE6;
		mMapView.mPendingLonSpan = lonSpanE6;
		mMapView.applyPendingSpan();
	}
}
