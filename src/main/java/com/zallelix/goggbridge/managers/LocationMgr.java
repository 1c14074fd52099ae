/*
 * Keeps a single location manager that picks a provider, requests periodic fixes from it, and
 * passes each fix to the base class's reverse geocoding while updating the shared service status.
 * startUpdates resets the GPS state and the 30 second clock, then calls updateBestProvider, which
 * registers MyLocationListener and, for GPS only, MyGPSListener. The two listeners share
 * mLastLocationMillis and mStatus_GPS: a fix or first-fix event restarts the clock, and the
 * satellite check can mark GPS out of service and call updateBestProvider again to move to another
 * provider. When no provider is enabled, the last known GPS or network fix is used instead, or a
 * failure event is raised.
 */
package com.zallelix.goggbridge.managers;

import android.content.Context;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.util.Util;

import java.util.Iterator;
import java.util.List;

public class LocationMgr extends AbstractLocationMgr {
    private static final String CLASS_TAG = LocationMgr.class.getSimpleName();
    /**
     * Created lazily by getLocationMgr and then returned on every later call.
     */
    private static LocationMgr mLocationMgrBase;
    private Geocoder mReverseGeocoder;
    private MyLocationListener mMyLocationListener;
    private MyGPSListener mGPSListener;
    /**
     * Set to LocationProvider.OUT_OF_SERVICE only by the satellite check; any other value,
     * including the starting value, leaves GPS eligible in updateBestProvider.
     */
    private int mStatus_GPS = 4;
    private int mStatus_Network = 4;
    /**
     * Counts from construction and from each startUpdates(), so the 30 second satellite check can
     * fire even if no fix ever arrived.
     */
    private long mLastLocationMillis = SystemClock.elapsedRealtime();

    protected LocationManager mLocationMgr;

    /**
     * The status stays unknown until a listener callback or the fallback path in
     * updateBestProvider sets it.
     */
    private LocationMgr() {
        setLocationServiceStatus(LocationServiceStatus.LocationServiceStatusUnknown);
        if(mMyLocationListener == null){
            // One listener instance is kept for the object's lifetime, so removeUpdates can detach
            // exactly the instance that requestLocationUpdates registered.
            mMyLocationListener = new MyLocationListener();
        }
        mLocationMgr = (LocationManager) AppResource.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationMgr getLocationMgr() {
        if (mLocationMgrBase == null) {
            mLocationMgrBase = new LocationMgr();
        }
        return mLocationMgrBase;
    }

    @Override
    protected Geocoder getReverseGeocoder() {
        if (mReverseGeocoder == null) {
            mReverseGeocoder = new Geocoder(AppResource.getInstance());
        }
        return mReverseGeocoder;
    }

    /**
     * Resets the shown address and clears any earlier out-of-service mark on GPS, so a fresh start
     * always tries GPS again if it is enabled.
     */
    public void startUpdates() {
        setAddress("Unknown location");
        mStatus_GPS = 4;
        mLastLocationMillis = SystemClock.elapsedRealtime();
        updateBestProvider();
    }

    /**
     * Detaches only the location listener; the GPS status listener stays registered.
     */
    public void cancelUpdates() {
        mLocationMgr.removeUpdates(mMyLocationListener);
    }

    @Override
    public LocationServiceStatus getLocationServiceStatus() {
        return super.getLocationServiceStatus();
    }

    /**
     * Picks the best available location provider and requests location updates from it.
     * Falls back to the last known location when no provider is available.
     */
    protected void updateBestProvider() {
	    // The setting is read on every call, so a change takes effect the next time a provider is
	    // chosen.
	    boolean gpsDisabled = Util.getBool(DictMgr.getInstance().getDictValueForKey("gpsdisabled"));

	    String provider;
	    // Passing true limits the list to providers that are currently enabled.
	    List<String> providers = mLocationMgr.getProviders(true);
	    // GPS wins only when enabled, not switched off by the "gpsdisabled" setting, and not
	    // marked out of service by the satellite check; once marked, it stays skipped until a
	    // first fix or the next startUpdates() resets mStatus_GPS.
	    if (providers.contains(LocationManager.GPS_PROVIDER) && !gpsDisabled && mStatus_GPS != LocationProvider.OUT_OF_SERVICE) {
		    provider = LocationManager.GPS_PROVIDER;
	    } else {
		    // An empty Criteria sets no requirements, and enabledOnly=true makes the call return
		    // null when nothing is enabled, which leads to the last-known-location branch below.
		    provider = mLocationMgr.getBestProvider(new Criteria(), true);
	    }

        if (provider != null) {
            // Earlier registrations are removed first, so repeated calls, such as the one from the
            // satellite check, do not stack duplicate listeners.
            mLocationMgr.removeUpdates(mMyLocationListener);
	        if (mGPSListener != null) {
		        mLocationMgr.removeGpsStatusListener(mGPSListener);
	        }
            // The satellite listener exists only while GPS is the chosen provider, so the 30
            // second check never runs for network or passive providers.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
	            mGPSListener = new MyGPSListener();
                mLocationMgr.addGpsStatusListener(mGPSListener);
            }

            // Fixes are requested at most every 3000 ms and after about 3 m of movement.
            final long minTimeMillis = 3000;
            final float minDistanceMeters = 3.0f;
            mLocationMgr.requestLocationUpdates(provider, minTimeMillis, minDistanceMeters, mMyLocationListener);
        } else {
            Location lastGPS = mLocationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location lastNetwork = mLocationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // With a GPS fix of 10 m accuracy and a network fix of 50 m, the GPS fix is geocoded;
            // when both are equal, the network fix is used.
            if (lastGPS != null) {
                if (lastNetwork != null) {
                    // Keeps the fix with the smaller accuracy value; Location accuracy is a radius
                    // in metres, so this favours the more precise fix.
                    if (lastGPS.getAccuracy() < lastNetwork.getAccuracy()) {
                        getReverseGeocode(lastGPS);
                        AppResource.getInstance().handleViewEventUsingHandler("locationUpdateSuccess");
                    } else {
                        getReverseGeocode(lastNetwork);
                        AppResource.getInstance().handleViewEventUsingHandler("locationUpdateSuccess");
                    }
                } else {
                    getReverseGeocode(lastGPS);
                    AppResource.getInstance().handleViewEventUsingHandler("locationUpdateSuccess");
                }
            } else {
                // Reached only when no provider is enabled and there is no last known GPS fix,
                // even if a network fix exists.
                setLocationServiceStatus(AbstractLocationMgr.LocationServiceStatus.LocationServiceStatusDisabled);
                AppResource.getInstance().handleViewEventUsingHandler("locationUpdateFailure");
            }
        }
    }

    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Restarts the 30 second window, so the satellite check does not drop GPS while fixes
            // keep arriving.
            mLastLocationMillis = SystemClock.elapsedRealtime();
            setLocationServiceStatus(AbstractLocationMgr.LocationServiceStatus.LocationServiceStatusEnabled);
            getReverseGeocode(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only AVAILABLE enables the service; both unavailable states disable it and also
            // raise the failure view event.
            if (status == LocationProvider.AVAILABLE) {
                setLocationServiceStatus(AbstractLocationMgr.LocationServiceStatus.LocationServiceStatusEnabled);
            } else if (status == LocationProvider.OUT_OF_SERVICE || status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                setLocationServiceStatus(AbstractLocationMgr.LocationServiceStatus.LocationServiceStatusDisabled);
                AppResource.getInstance().handleViewEventUsingHandler("locationUpdateFailure");
                if (LogMgr.isLoggable(Log.INFO)) {
                    LogMgr.info(CLASS_TAG, "Location Provider failed status: " + status);
                }
            }
        }
    }

    private class MyGPSListener implements GpsStatus.Listener {
        @Override
        public void onGpsStatusChanged(int event) {
            switch (event) {
                // A first fix restarts the clock and lifts any out-of-service mark, so GPS becomes
                // eligible again in updateBestProvider.
                case GpsStatus.GPS_EVENT_FIRST_FIX: {
                    mLastLocationMillis = SystemClock.elapsedRealtime();
                    mStatus_GPS = 1;
                    break;
                }
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                    GpsStatus status = mLocationMgr.getGpsStatus(null);
                    Iterator<GpsSatellite> satellites = status.getSatellites().iterator();
                    int inView = 0;
                    // Example: the last fix was at 0 s and this event arrives at 31 s, so 31000 >=
                    // 30000 and the satellites are counted; at 29 s the loop is skipped and
                    // nothing changes.
                    long timeBetweenLastLocation = SystemClock.elapsedRealtime() - mLastLocationMillis;
                    // Only check for visible satellites after 30 seconds without a location
                    boolean verifyStatus = timeBetweenLastLocation >= 30000;
                    while (verifyStatus && satellites.hasNext()) {
                        inView++;
                        satellites.next();
                    }
                    if (inView == 0 && verifyStatus) {
                        // The order matters: the mark must be set before updateBestProvider runs
                        // so that GPS is skipped. That call then removes this listener and
                        // switches to the best non-GPS provider.
                        mStatus_GPS = LocationProvider.OUT_OF_SERVICE;
                        updateBestProvider();
                    }
                    break;
                }
            }
        }
    }
}
