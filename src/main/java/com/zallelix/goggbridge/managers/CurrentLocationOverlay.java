package com.zallelix.goggbridge.managers;

import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.controllers.blocks.ESMapController;
import com.zallelix.goggbridge.managers.AbstractLocationMgr.LocationServiceStatus;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Map overlay for the device position that reverse geocodes each fix and shows a popup when
 * tapped.
 */
public class CurrentLocationOverlay extends MyLocationOverlay {

	// Constants
	private static final String CLASS_TAG = CurrentLocationOverlay.class.getSimpleName();
	private static final String CURRENT_LOCATION = "Current Location";

	// Unknown location name
	private static String UNKNOWN_LOCATION_NAME = "Unknown location";

	// Variable
	private boolean mIsEnabled;
	private Timer mTimer;
	private String mMyLocationTitle;
	private String mMyLocationSubtitle;

	// Resources
	private Geocoder mReverseGeocoder;
	private MyLocationMgrOverlay mMyLocationMgrOverlay;

	// UI Elements
	private ESMapController.PoiPopupPanel mPanel;
	private AppViewControllerActivity mContext;
	
	/**
	 * Constructor
	 */

	public CurrentLocationOverlay(AppViewControllerActivity context, MapView mapView, ESMapController.PoiPopupPanel panel) {
		super(context, mapView);

		// Set context
		mContext = context;

		// Set popup panel object
		mPanel = panel;

		// Create MyLocationManager Object
		mMyLocationMgrOverlay = new MyLocationMgrOverlay();
		// Status stays unknown until enableMyLocation reports whether a location provider could be
		// enabled.
		mMyLocationMgrOverlay.setLocationServiceStatus(LocationServiceStatus.LocationServiceStatusUnknown);
	}

	/**
	 * Method to enable MyLocation overlay and check for GPS availability
	 */
	@Override
	public synchronized boolean enableMyLocation() {
		// Set Enable Flag
		mIsEnabled = super.enableMyLocation();

        // Set address to unknown location
        mMyLocationMgrOverlay.setAddress(UNKNOWN_LOCATION_NAME);
		
		// A failure to enable fires the failure event straight away and starts no timer.
		if (!mIsEnabled) {
			// Set no location service status
			mMyLocationMgrOverlay.setLocationServiceStatus(LocationServiceStatus.LocationServiceStatusDisabled);
			
			// Fire location view event for GPS not supported error
			AppResource.getInstance().handleViewEventUsingHandler("locationUpdateFailure");
		
		} else {
			// Set location service status
			mMyLocationMgrOverlay.setLocationServiceStatus(LocationServiceStatus.LocationServiceStatusEnabled);
			
			// One check 30 seconds after enabling; a fix older than 35 seconds or no fix at all
			// turns location off again.
			if (mTimer == null) {
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						Location gpsLocation = getLastFix();
						if (gpsLocation == null || (System.currentTimeMillis() - gpsLocation.getTime() > 35000)) {
							// Disable location service
							disableMyLocation();
							
							if (LogMgr.isLoggable(Log.INFO)) {
								LogMgr.info(CLASS_TAG, "No GPS fix attained");
							}
						}
					}
				}, 30000);
			}
		}
		
		return mIsEnabled;
	}

	/**
	 * Method to disable current location overlay
	 */
	@Override
	public synchronized void disableMyLocation() {
		// Disable MyLocation Overlay
		super.disableMyLocation();

		// Reset enable flag
		mIsEnabled = false;

		// Disable timer
		disableTimer();
	}

	/**
	 * Method to cancel timer on first fix
	 */
	@Override
	public synchronized boolean runOnFirstFix(Runnable runOnFirstFix) {
		// The runnable passed in is never run; the first fix only cancels the watchdog timer.
		return super.runOnFirstFix(new Runnable() {
			public void run() {
				// Disable timer
				disableTimer();
			}
		});
	}

	/**
	 * Method to handle fix location update
	 */
	@Override
	public synchronized void onLocationChanged(Location location) {
		// The superclass is updated before the lookup, so the overlay draws the new fix at once.
		super.onLocationChanged(location);

		// Do reverse geocoding
		mMyLocationMgrOverlay.getReverseGeocode(location);
	}

	/**
	 * Method to display Overlay Popup Panel
	 */
	@Override
	protected boolean dispatchTap() {
		// Each text is set only when non-empty, leaving the panel's earlier text otherwise; the
		// default title applies only when both are empty.
		if(!TextUtils.isEmpty(mMyLocationTitle)){
			mPanel.setTitleText(mMyLocationTitle);
		}

		if(!TextUtils.isEmpty(mMyLocationSubtitle)){
			mPanel.setSubTitleText(mMyLocationSubtitle);
		}
		
		if(TextUtils.isEmpty(mMyLocationTitle) && TextUtils.isEmpty(mMyLocationSubtitle)){
			mPanel.setTitleText(CURRENT_LOCATION);
		}

		// Map points use integer microdegrees, e.g. latitude 40.7128 becomes 40712800.
		mPanel.show(new GeoPoint((int) (mMyLocationMgrOverlay.getLocation().getLatitude() * 1E6),
                                 (int) (mMyLocationMgrOverlay.getLocation().getLongitude() * 1E6)));

		return super.dispatchTap();
	}
	public LocationServiceStatus getLocationServiceStatus(){
		return mMyLocationMgrOverlay.getLocationServiceStatus();
	}

	public void setTitle(String title) {
		mMyLocationTitle = title;
	}
	
	public void setSubtitle(String subtitle) {
		mMyLocationSubtitle = subtitle;
	}
	
	private class MyLocationMgrOverlay extends AbstractLocationMgr {

		@Override
		protected Geocoder getReverseGeocoder() {
			// One geocoder is created lazily and reused for every lookup.
			if (mReverseGeocoder == null) {
				mReverseGeocoder = new Geocoder(mContext);
			}
			return mReverseGeocoder;
		}

	}
	
	/**
	 * The timer is cancelled, purged and dropped so a later enable can schedule a fresh one.
	 */
	private void disableTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
}
