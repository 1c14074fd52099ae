package com.zallelix.goggbridge.other.c2dm;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.zallelix.goggbridge.SplashScreenNew;

public class PushNotificationManager {
	private static final String TAG = PushNotificationManager.class.getSimpleName();
	public static final String ES_PUSH_SERVER_UPDATED = "push_server_updated";
	
	/**
	 * An empty sender id; every method below is an empty body or returns null.
	 */
	public static final String PUSH_SENDER_ID = "";
	
	public static final String PUSH_SENDER_EMAIL_KEY = "emailKey";

	private static int postAttempts = 0;

	public static void registerOnServer() {
	}

	public static void handleNotification(Context context, Bundle extras) {		
	}
	
	/**
	 * Always returns null, so callers must handle having no dialog.
	 */
	public static Dialog displayPushConfirmationDialog(SplashScreenNew splashScreen){
		return null;
	}

	public static Dialog displayPushMissingEmailDialog(SplashScreenNew splashScreen){
		return null;
	}
}
