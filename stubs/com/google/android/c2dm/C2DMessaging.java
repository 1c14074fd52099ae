// Stand-in for the C2DM push client, which no registry serves: no network; register completes at once with a
// registration id made on the spot, kept and handed to the app in the push service's registration broadcast;
// unregister drops it.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

public class C2DMessaging {
	private static final String TAG = "C2DMessaging";
	private static final String REGISTRATION_ID = "c2dm_registration_id";

	public static void register(Context context, String senderId) {
		Log.i(TAG, "register " + senderId);
		String id = UUID.randomUUID().toString();
		context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString(REGISTRATION_ID, id).commit();
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.setPackage(context.getPackageName()).putExtra("registration_id", id));
	}

	public static void unregister(Context context) {
		Log.i(TAG, "unregister");
		// No broadcast follows, unlike C2DM, which reports unregistering through the registration
		// intent.
		context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().remove(REGISTRATION_ID).commit();
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
	}
}
