package com.zallelix.goggbridge.managers;

import android.text.TextUtils;
import android.util.Log;

import com.zallelix.goggbridge.datasource.local.LocalDataObject;
import com.zallelix.goggbridge.models.other.ESPreference;

import java.util.HashMap;

/**
 * Dictionary. Static structure that represents app-level settings (not
 * persisted)
 */
public class DictMgr {

	// Class name for logging
	private static final String TAG = DictMgr.class.getSimpleName();
	
	/**
	 * Dict Constants
	 */
	public static final String TAB_SELECTED_INDEX_KEY = "_tabsSelectedIndex";
	public static final String DEVICE_IDENTIFIER_DICT_KEY = "_deviceIdentifier";
	public static final String PUSH_NOTIFICATION_ID = "_pushNotificationID";
	public static final String PUSH_NOTIFICATION_MSG = "_pushNotificationMsg";
	public static final String DEVICE_ADDRESS_DICT_KEY = "_deviceAddress";
	public static final String DEVICE_LATITUDE_DICT_KEY = "_deviceLatitude";
	public static final String DEVICE_LONGITUDE_DICT_KEY = "_deviceLongitude";
	public static final String DEVICE_ACCURACY_KEY = "_deviceLocationAccuracy";
	public static final String VIDEO_QUALITY_KEY = "vidquality";
	public static final String FACEBOOK_ACCESS_KEY = "_facebookAccessToken";
	public static final String FACEBOOK_PERMISSIONS_DICT_KEY = "_facebookPermissions";
	public static final String PURCHASED_PRODUCT_ID_KEY = "_purchasedProductID";

	// Mapping of keys
	private HashMap<String, String> dict;

	// Instance Variable
	private static DictMgr sharedMgr;

	/**
	 * Singleton accessor
	 */
	public static final synchronized DictMgr getInstance() {
		// Creation is synchronized so concurrent callers share one instance.
		if (sharedMgr == null) {
			sharedMgr = new DictMgr();
		}
		return sharedMgr;
	}

	private DictMgr() {
		// The map itself is not synchronized, though the location code writes to it from a worker
		// thread.
		dict = new HashMap<String, String>();
	}

	/**
	 * Method to set the dict value
	 * 
	 * @param key
	 * @param value
	 */
	public void setDictValue(String key, String value) {

		// Values are kept in memory only; savePreferenceForKey must be called to persist one.
		if (LogMgr.isLoggable(Log.VERBOSE)) {
			LogMgr.verbose(TAG, String.format("Add Dict: [Key: %s] [Value: %s]", key, value));
		}

		dict.put(key, value);
	}

	/**
	 * Method to remove object
	 * 
	 * @param key
	 */
	public String removeDictValueForKey(String key) {
		return dict.remove(key);
	}

	/**
	 * Method to access the dict value
	 * 
	 * @param key
	 * @return String
	 */
	public String getDictValueForKey(String key) {
		return dict.get(key);
	}

	/**
	 * Method to load static and dynamic preferences
	 */
	public void loadPreferences() {
		// Stored preferences overwrite any in-memory values with the same key.
		for (LocalDataObject obj : new ESPreference().queryByExample()) {
			ESPreference pref = (ESPreference) obj;

			// Set preference values
			getInstance().setDictValue(pref.getKey(), pref.getValue());

			if (LogMgr.isLoggable(Log.INFO)) {
				LogMgr.info(TAG, "Preference Loaded: " + pref.getKey() + ":" + pref.getValue());
			}
		}

	}

	/**
	 * Method to remove preference
	 * 
	 * @param key
	 */
	public void removePreferenceForKey(String key) {
		updatePreferenceForKey(key, null);
	}

	/**
	 * Method to save the current dict value as preference
	 * 
	 * @param key
	 */
	public void savePreferenceForKey(String key) {
		// A key with no in-memory value saves null, which deletes any stored preference.
		updatePreferenceForKey(key, getDictValueForKey(key));
	}

	/**
	 * Method to update preference key value pair
	 * 
	 * @param key
	 */
	public void updatePreferenceForKey(String key, String value) {
		// The stored row is looked up by key alone; the value is left null so it plays no part in
		// the match.
		ESPreference esPref = new ESPreference(key, null);
		esPref = (ESPreference) esPref.getByExample();

		if (esPref == null) {
			// Set value only if its not null
			if (!TextUtils.isEmpty(value)) {
				esPref = new ESPreference(key, value);
				esPref.save();
				
				if (LogMgr.isLoggable(Log.INFO)) {
					LogMgr.info(TAG, "Preference Added: " + key + ":" + value);
				}
			}

		} else {
			// Update the new value
			if(!TextUtils.isEmpty(value)) {
				esPref.setKey(key);
				esPref.setValue(value);

				// Save value
				esPref.save();
				
				if (LogMgr.isLoggable(Log.INFO)) {
					LogMgr.info(TAG, "Preference Updated: " + key + ":" + value);
				}
			} else {
				// Remove the preference
				esPref.delete();
				
				if (LogMgr.isLoggable(Log.INFO)) {
					LogMgr.info(TAG, "Preference Deleted: " + key + ":" + value);
				}

			}
		}
	}

	/**
	 * Method to return description
	 */
	public String getDescription() {
		return dict.toString();
	}
}
