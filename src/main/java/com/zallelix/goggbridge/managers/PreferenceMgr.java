package com.zallelix.goggbridge.managers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zallelix.goggbridge.AppResource;

/**
 * Strings kept in the app's default shared preferences.
 */
public class PreferenceMgr {

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(AppResource.getInstance());
	}

	public static void setPreference(String key, String value) {
		// commit writes before returning, so a read right after sees the value.
		getPreferences().edit().putString(key, value).commit();
	}

	/** @return the stored string, null when none */
	public static String getPreferenceString(String key) {
		return getPreferences().getString(key, null);
	}

	public static void removePreference(String key) {
		getPreferences().edit().remove(key).commit();
	}
}
