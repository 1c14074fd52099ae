// Stand-in for the Flurry analytics SDK, which no registry serves in this API: logs what it is given, sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void setVersionName(String versionName) {
		Log.d(TAG, "version " + versionName);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "start session");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "end session");
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "event " + eventId + " " + parameters);
	}

	public static void onPageView() {
		Log.d(TAG, "page view");
	}
}
