// Stand-in for the Google Maps v1 library, which no registry serves: follows the device's own location providers
// and draws the last fix as a dot on the plain MapView.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private static final int DOT_RADIUS = 12;

	private final Context mContext;
	private final MapView mMapView;
	private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location mLastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		mContext = context;
		mMapView = mapView;
		mPaint.setColor(0xFF3080FF);
	}

	private LocationManager locationManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	public synchronized boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager().isProviderEnabled(provider)) {
				locationManager().requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				enabled = true;
			}
		}
		return enabled;
	}

	public synchronized void disableMyLocation() {
		locationManager().removeUpdates(this);
	}

	public Location getLastFix() {
		return mLastFix;
	}

	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (mLastFix != null) {
			runnable.run();
			return true;
		}
		mFirstFixRunnables.add(runnable);
		return false;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		mLastFix = location;
		for (Runnable runnable : mFirstFixRunnables)
			runnable.run();
		mFirstFixRunnables.clear();
		mMapView.postInvalidate();
	}

	protected boolean dispatchTap() {
		return false;
	}

	private GeoPoint fixPoint() {
		return new GeoPoint((int) (mLastFix.getLatitude() * 1E6), (int) (mLastFix.getLongitude() * 1E6));
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (mLastFix == null)
			return false;
		Point tap = mapView.toPixels(p), fix = mapView.toPixels(fixPoint());
		if (Math.abs(tap.x - fix.x) > 2 * DOT_RADIUS || Math.abs(tap.y - fix.y) > 2 * DOT_RADIUS)
			return false;
		return dispatchTap();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Draws only a fixed-size dot at the fix, with no accuracy circle as Google Maps v1 draws
		// around it.
		if (mLastFix != null) {
			Point fix = mapView.toPixels(fixPoint());
			canvas.drawCircle(fix.x, fix.y, DOT_RADIUS, mPaint);
		}
	}
}
