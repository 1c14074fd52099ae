// Stand-in for the Omniture measurement SDK, which no registry serves: keeps its settings and logs what it is given,
// sends nothing.
package com.omniture.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppMeasurement {
	private static final String TAG = "AppMeasurement";
	private static AppMeasurement sInstance;

	public String dc;
	public String account;
	public String trackingServer;
	public String trackingServerSecure;
	public String visitorNamespace;
	public boolean ssl;
	public boolean debugTracking;

	public static synchronized AppMeasurement getInstance(Context context) {
		if (sInstance == null)
			sInstance = new AppMeasurement();
		return sInstance;
	}

	public void track(Map<String, String> variables) {
		Log.d(TAG, "track " + variables);
	}

	public void trackLink(String url, String type, String name, Map<String, String> variables) {
		Log.d(TAG, "trackLink " + type + " " + name + " " + url + " " + variables);
	}
}
