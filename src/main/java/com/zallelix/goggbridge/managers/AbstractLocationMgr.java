package com.zallelix.goggbridge.managers;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;

import java.io.IOException;
import java.util.List;

/**
 * Abstract location manager class used by different implementations
 * 
 */
public abstract class AbstractLocationMgr {

	// Class name for debugging purposes
	private static final String CLASS_TAG = AbstractLocationMgr.class.getSimpleName();

	// Status of current location service
	public static enum LocationServiceStatus {
		LocationServiceStatusUnknown, LocationServiceStatusEnabled, LocationServiceStatusDisabled
	};

    // Unknown location name
    protected static final String UNKNOWN_LOCATION_NAME = "Unknown location";
    
    // Current Location
    protected Location mLocation;
    
    // Address String based on reverse geocoding
    private String mAddress;
    
    // Is Reverse Geocoding
    private boolean mIsReverseGeocoding;
    
    // Is Address Updated
    private boolean mIsAddressUpdated;
    
    // Location Service Status
    private LocationServiceStatus mLocationServiceStatus;
    
    /**
     * This abstract method needs to be implemented by the subclass 
     * 
     * @return Returns a Geocoder object
     */
    protected abstract Geocoder getReverseGeocoder();

    /**
     * Set address
     */
 	protected void setAddress(String address) {
 		mAddress = address;
 	}
 	
    /**
     * Get location
     */
 	protected Location getLocation() {
 		return mLocation;
 	}
 	
 	/**
 	 * Get location service status
 	 */
 	public LocationServiceStatus getLocationServiceStatus() {
 		return mLocationServiceStatus;
 	}
 	
 	/**
 	 * Set location service status
 	 */
 	public void setLocationServiceStatus(LocationServiceStatus locationServiceStatus) {
 		mLocationServiceStatus = locationServiceStatus;
 	}
 	
    /**
     * Method to do reverse geocoding
     *
     * @param location
     */
    protected void getReverseGeocode(final Location location) {

        // The first call always passes because the address flag starts false, so mLocation is only
        // read once it has been set; later fixes within 1 metre of the last one are ignored.
        if (!mIsAddressUpdated || (mLocation.distanceTo(location) > 1)) {
            // Set new location
            mLocation = location;

            // Save location details in dictionary
            DictMgr.getInstance().setDictValue(DictMgr.DEVICE_LATITUDE_DICT_KEY, String.valueOf(mLocation.getLatitude()));
            DictMgr.getInstance().setDictValue(DictMgr.DEVICE_LONGITUDE_DICT_KEY, String.valueOf(mLocation.getLongitude()));
            DictMgr.getInstance().setDictValue(DictMgr.DEVICE_ACCURACY_KEY, String.valueOf(mLocation.getAccuracy()));

            // Only one lookup runs at a time; a fix arriving meanwhile still updates mLocation and
            // the dictionary but starts no new lookup.
            if (!mIsReverseGeocoding) {
                new Thread() {
                    @Override
                    public void run() {
                        // Set reverse geocoding flag
                        mIsReverseGeocoding = true;

                        // Get reverse geocode
                        try {
                            // Get reverse geocode address
                            List<Address> addressList = getReverseGeocoder().getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                            // When the geocoder finds nothing the flag is cleared, so the next fix
                            // triggers a lookup even if the device has not moved.
                            if (addressList != null && addressList.size() > 0) {

                                // Get Address String
                                mAddress = getAddressString(addressList.get(0));

                                // Set address update flag
                                mIsAddressUpdated = true;

                            } else {

                                // Set address update flag
                                mIsAddressUpdated = false;
                            }

                        } catch (IOException e) {
                            // On an I/O failure the address and update flag keep their previous
                            // values, and the finally block still fires the update event.
                            LogMgr.warn(CLASS_TAG, e);

                        } finally {

                            // Reset reverse geocoding flag
                            mIsReverseGeocoding = false;

                            // Fire update location event
                            fireUpdateLocationEvent();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Method to get current address from Address Object
     *
     * @param address
     * @return String
     */
    private String getAddressString(Address address) {

        // Initialize address string
        StringBuilder addressBuilder = new StringBuilder();

        // Get Sub Thoroughfare
        String tempString = address.getSubThoroughfare();
        // Each part is added only when non-empty, and a separator is added only when something
        // precedes it, e.g. "12 Main St, Springfield, IL".
        if (tempString != null && tempString.length() > 0) {
            addressBuilder.append(tempString);
        }

        // Get Thoroughfare
        tempString = address.getThoroughfare();
        if (tempString != null && tempString.length() > 0) {
            if (addressBuilder.length() > 0) {
                addressBuilder.append(" ");
            }

            addressBuilder.append(tempString);
        }

        // Get Locality
        tempString = address.getLocality();
        if (tempString != null && tempString.length() > 0) {
            if (addressBuilder.length() > 0) {
                addressBuilder.append(", ");
            }

            addressBuilder.append(tempString);
        }

        // Get Administrative Area
        tempString = address.getAdminArea();
        if (tempString != null && tempString.length() > 0) {
            if (addressBuilder.length() > 0) {
                addressBuilder.append(", ");
            }

            addressBuilder.append(tempString);
        }

        // Set Address
        if (addressBuilder.length() == 0) {
            // An address with none of the four parts still yields a readable name instead of an
            // empty string.
            return UNKNOWN_LOCATION_NAME;

        } else {
            return addressBuilder.toString();

        }
    }

    /**
     * Method to fire update location view events
     */
    private void fireUpdateLocationEvent() {

        // The event is fired even without a location, so listeners always hear about the end of a
        // lookup.
        if (mLocation != null) {
            // Set GPS location
            DictMgr.getInstance().setDictValue(DictMgr.DEVICE_ADDRESS_DICT_KEY, mAddress);

            if (LogMgr.isLoggable(Log.DEBUG)) {
                LogMgr.debug(CLASS_TAG, String.format("GPS Location: [Lat: %f] [Lng: %f] [Address: %s]",
                        mLocation.getLatitude(), mLocation.getLongitude(), mAddress));
            }

        } else {
            if (LogMgr.isLoggable(Log.DEBUG)) {
                LogMgr.debug(CLASS_TAG, "No GPS location found");
            }
        }

        AppResource.getInstance().handleViewEventUsingHandler("locationUpdateSuccess");
    }
}
