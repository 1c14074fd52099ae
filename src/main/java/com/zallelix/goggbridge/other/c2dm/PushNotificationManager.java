package com.zallelix.goggbridge.other.c2dm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.c2dm.C2DMessaging;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.Settings;
import com.zallelix.goggbridge.SplashScreenNew;

public class PushNotificationManager {
	private static final String TAG = PushNotificationManager.class.getSimpleName();
	public static final String ES_PUSH_SERVER_UPDATED = "push_server_updated";
	
	public static final String PUSH_SENDER_ID = "";
	
	public static final String PUSH_SENDER_EMAIL_KEY = "emailKey";

	private static int postAttempts = 0;

	public static void registerOnServer() {
	}

	public static void handleNotification(Context context, Bundle extras) {		
	}
	
	/**
	 * Asks once whether push is wanted: the answer is kept in the push preference, Allow registers
	 * with the stored sender email, and either answer goes on with the launch event.
	 */
	public static Dialog displayPushConfirmationDialog(final SplashScreenNew splashScreen){
		return new AlertDialog.Builder(splashScreen)
				.setTitle(R.string.push_title)
				.setMessage(R.string.push_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.push_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						answerPushConfirmation(splashScreen, true);
					}
				})
				.setNegativeButton(R.string.push_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						answerPushConfirmation(splashScreen, false);
					}
				})
				.create();
	}

	private static void answerPushConfirmation(SplashScreenNew splashScreen, boolean allow) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(splashScreen);
		prefs.edit().putBoolean(Settings.PUSH_PREF, allow).commit();
		if (allow) {
			C2DMessaging.register(splashScreen, prefs.getString(PUSH_SENDER_EMAIL_KEY, PUSH_SENDER_ID));
		}
		splashScreen.handleEvent("launch");
	}

	/**
	 * The app asks for push without a ctdmSenderEmail: the launch stops at this warning.
	 */
	public static Dialog displayPushMissingEmailDialog(SplashScreenNew splashScreen){
		return new AlertDialog.Builder(splashScreen)
				.setTitle("Warning")
				.setMessage("Push notifications need a ctdmSenderEmail")
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.create();
	}
}
