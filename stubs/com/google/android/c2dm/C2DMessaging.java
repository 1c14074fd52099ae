// Stand-in for the C2DM push client, which no registry serves: register and unregister are accepted and logged;
// there is never a registration id.
package com.google.android.c2dm;

import android.content.Context;
import android.util.Log;

public class C2DMessaging {
	private static final String TAG = "C2DMessaging";

	public static void register(Context context, String senderId) {
		Log.i(TAG, "register " + senderId);
	}

	public static void unregister(Context context) {
		Log.i(TAG, "unregister");
	}

	public static String getRegistrationId(Context context) {
		return "";
	}
}
