package com.zallelix.goggbridge.other.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes what the push service delivers: a new registration id is sent to the app's server, a
 * message is shown as a notification.
 */
public class C2DMReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			// Only a registration reply carrying an id is sent on; other registration replies are
			// ignored.
			if (intent.getStringExtra("registration_id") != null) {
				PushNotificationManager.registerOnServer();
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			// The message's extras are passed on whole.
			PushNotificationManager.handleNotification(context, intent.getExtras());
		}
	}
}
