/*
 * Handles push messaging through C2DM. A splash screen dialog records the user's choice and
 * registers the device. registerOnServer then reports the registration id to the app's server in
 * the background, and handleNotification turns an incoming message into a notification that
 * launches the app when tapped. The sender email comes from the shared preference under
 * PUSH_SENDER_EMAIL_KEY and falls back to PUSH_SENDER_ID.
 */
package com.zallelix.goggbridge.other.c2dm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.c2dm.C2DMessaging;
import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.Settings;
import com.zallelix.goggbridge.SplashScreen;
import com.zallelix.goggbridge.SplashScreenNew;
import com.zallelix.goggbridge.managers.HttpManager;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.Constants;
import com.zallelix.goggbridge.util.LauncherUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PushNotificationManager {
	private static final String TAG = PushNotificationManager.class.getSimpleName();
	public static final String ES_PUSH_SERVER_UPDATED = "push_server_updated";
	
	public static final String PUSH_SENDER_ID = "";
	
	public static final String PUSH_SENDER_EMAIL_KEY = "emailKey";

	/**
	 * Loop counter of the registration thread, kept as a static field of the class rather than a
	 * local.
	 */
	private static int postAttempts = 0;

	/**
	 * Posts the registration id, sender email, device id and app id to the app's
	 * pushRegistrationUrl on a worker thread, up to 3 tries; a 2xx answer sets ES_PUSH_SERVER_UPDATED.
	 */
	public static void registerOnServer() {
		final Context context = AppResource.getInstance();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Network work runs off the calling thread, so this method returns before the post
		// finishes.
		new Thread() {
			public void run() {
				// Each attempt rebuilds the form, so a registration id or email that changes
				// between tries is picked up; a success returns early, and after three failures
				// the preference stays unset.
				for (postAttempts = 0; postAttempts < 3; postAttempts++) {
					try {
						List<NameValuePair> values = new ArrayList<NameValuePair>(4);
						values.add(new BasicNameValuePair("token", C2DMessaging.getRegistrationId(context)));
						values.add(new BasicNameValuePair("email", prefs.getString(PUSH_SENDER_EMAIL_KEY, PUSH_SENDER_ID)));
						values.add(new BasicNameValuePair("udid", AppResource.DEVICE_ID));
						values.add(new BasicNameValuePair("app", AppResource.getInstance().getAppID()));
						HttpPost post = new HttpPost(AppResource.getInstance().getApp().getPushRegistrationUrl());
						post.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
						// Any exception here or while building the request is logged and uses up
						// one attempt.
						HttpResponse response = HttpManager.executePost(post, 30000);
						// The body is read and discarded before the status check so the response
						// entity is fully consumed.
						EntityUtils.consume(response.getEntity());
						// Integer division by 100 maps every 2xx code to 2, e.g. 201 / 100 = 2,
						// while 302 / 100 = 3 leads to another try.
						if (response.getStatusLine().getStatusCode() / 100 == 2) {
							// commit writes synchronously on this worker thread.
							prefs.edit().putBoolean(ES_PUSH_SERVER_UPDATED, true).commit();
							return;
						}
					} catch (Exception e) {
						LogMgr.warn(TAG, "push registration failed: " + e);
					}
				}
			}
		}.start();
	}

	/**
	 * Shows the pushed "alert" text as a notification; its tap starts the app with the text as
	 * the pushNotificationEvent extra.
	 */
	public static void handleNotification(Context context, Bundle extras) {
		String message = extras.getString("alert");
		// The message rides along as an extra so the splash screen can act on it when it starts.
		Intent intent = new Intent(context, SplashScreen.class).putExtra(Constants.PUSH_NOTIFICATION_EVENT, message)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		LauncherUtils.generateNotification(intent, context, context.getString(R.string.app_name), message, 0, null, false, true);
	}
	
	/**
	 * Asks once whether push is wanted: the answer is kept in the push preference, Allow registers
	 * with the stored sender email, and either answer goes on with the launch event.
	 */
	public static Dialog displayPushConfirmationDialog(final SplashScreenNew splashScreen){
		// Not cancelable, so the user has to pick one of the two buttons before the launch goes
		// on.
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
		// The choice is committed synchronously before registering and before the launch event, so
		// anything reading Settings.PUSH_PREF afterwards sees the new value.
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
		// The single button has a null listener, so tapping it only dismisses the dialog.
		return new AlertDialog.Builder(splashScreen)
				.setTitle("Warning")
				.setMessage("Push notifications need a ctdmSenderEmail")
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.create();
	}
}
