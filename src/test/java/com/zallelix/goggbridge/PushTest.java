/*
 * Tests the push notification flow that starts at the splash screen, under Robolectric. start
 * defines an app with push turned on plus the given attributes, launches SplashScreenNew and waits
 * for a dialog. Each test then answers the consent dialog or checks a warning, waits for
 * AppViewControllerActivity, and checks the default SharedPreferences keys push_notification,
 * emailKey and push_server_updated. It also checks the registration POST seen by a local test
 * server, the notification raised by a push broadcast, and the push checkbox in Settings.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;
import com.zallelix.goggbridge.managers.DictMgr;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** Starts an app that asks for push notifications, until the splash screen shows a dialog. */
    private static AppRunner start(String pushAttributes) throws Exception {
        // pushAttributes is inserted into the app tag as written, so it must begin with a space.
        // An empty string leaves the app without a sender email.
        AppRunner app = new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" usesPushNotifications=\"true\"" + pushAttributes + ">"
                + "<block type=\"text\" id=\"101\" text=\"Home\"/>"
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\"><segment anchor=\"top\"><block id=\"101\"/></segment></view>"
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]}}");
        app.start(SplashScreenNew.class);
        // Polls at most 50 times, calling idle(200) each time, and returns even if no dialog
        // appeared. In that case the callers' getLatestDialog() casts receive null.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestDialog() == null; i++) app.idle(200);
        return app;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstLaunchAsksForPushAndAllowingItRegistersOnTheAppsServerAndLaunches() throws Exception {
        RemoteDataTest.Server server = new RemoteDataTest.Server().answer("/register", 200, "");
        try {
            // The registration URL points at the local server, so the POST can be checked below.
            AppRunner app = start(" ctdmSenderEmail=\"sender@example.invalid\" pushRegistrationUrl=\"" + server.url("/register") + "\"");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Allow this app to send you notifications?", message(dialog));
            // The app does not launch while the consent dialog is waiting for an answer.
            assertFalse(app.top instanceof AppViewControllerActivity);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.settle(AppViewControllerActivity.class, 10000);
            assertTrue(app.texts().contains("Home"));
            assertTrue(prefs().getBoolean("push_notification", false));
            assertEquals("sender@example.invalid", prefs().getString("emailKey", null));
            // The server update happens off the main flow, so waitFor polls until the
            // push_server_updated flag is set.
            assertTrue(RemoteDataTest.waitFor(app, () -> prefs().getBoolean("push_server_updated", false)));
            // Exactly one form-encoded POST is expected: the registration token, the email with @
            // encoded as %40, the device ID, and app=1 from the app tag.
            assertEquals(Arrays.asList("POST /register token=" + C2DMessaging.getRegistrationId(app.top)
                    + "&email=sender%40example.invalid&udid=" + AppResource.DEVICE_ID + "&app=1"), server.requests);
        } finally {
            // Stopping the server in finally frees it even when an assertion fails.
            server.http.stop(0);
        }
    }

    @Test
    public void pushMessageShowsANotificationWhoseTapOpensTheAppWithTheMessage() throws Exception {
        AppRunner app = start(" ctdmSenderEmail=\"sender@example.invalid\"");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle(AppViewControllerActivity.class, 10000);
        // The broadcast is sent directly, so the test does not depend on push being allowed. The
        // notification text comes from the "alert" extra.
        app.top.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Sale today"));
        app.idle(500);
        NotificationManager nm = (NotificationManager) app.top.getSystemService(Context.NOTIFICATION_SERVICE);
        // Assumes that the first posted notification is the one raised by this broadcast.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Sale today", shadowOf(notification).getContentText().toString());
        // Sending the content intent opens the app, which stores the message under
        // _pushNotificationMsg. Polling is used because this happens after the send returns.
        notification.contentIntent.send();
        assertTrue(RemoteDataTest.waitFor(app, () -> "Sale today".equals(DictMgr.getInstance().getDictValueForKey("_pushNotificationMsg"))));
    }

    @Test
    public void refusingPushStillLaunches() throws Exception {
        AppRunner app = start(" ctdmSenderEmail=\"sender@example.invalid\"");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle(AppViewControllerActivity.class, 10000);
        assertTrue(app.texts().contains("Home"));
        // The default of true makes this fail if the key is missing, so it proves that refusing
        // wrote false.
        assertFalse(prefs().getBoolean("push_notification", true));
    }

    @Test
    public void pushWithoutSenderEmailStopsTheLaunchWithAWarning() throws Exception {
        AppRunner app = start("");
        assertEquals("Push notifications need a ctdmSenderEmail", message((AlertDialog) ShadowAlertDialog.getLatestDialog()));
        assertFalse(app.top instanceof AppViewControllerActivity);
        // The warning stops the launch before any push preference is written.
        assertFalse(prefs().contains("push_notification"));
    }

    @Test
    public void settingsPushToggleSwitchesPushOnAndOff() throws Exception {
        AppRunner app = start(" ctdmSenderEmail=\"sender@example.invalid\"");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle(AppViewControllerActivity.class, 10000);
        // Menu item 9999 opens the Settings activity, and settle returns it once it is on top.
        shadowOf(app.top).clickMenuItem(9999);
        Settings settings = (Settings) app.settle(Settings.class, 10000);
        CheckBoxPreference toggle = (CheckBoxPreference) settings.findPreference("push_notification");
        // The toggle starts unchecked because push was refused in the splash dialog.
        assertEquals("Inactive", toggle.getSummary().toString());
        ListView list = settings.getListView();
        // Position 0 in the list is the push toggle. Each click flips the checkbox, its summary
        // and the stored preference together.
        list.performItemClick(null, 0, 0);
        assertTrue(toggle.isChecked());
        assertEquals("Active", toggle.getSummary().toString());
        assertTrue(prefs().getBoolean("push_notification", false));
        list.performItemClick(null, 0, 0);
        assertEquals("Inactive", toggle.getSummary().toString());
        // The default is the opposite of the expected value, so a missing key fails the test.
        assertFalse(prefs().getBoolean("push_notification", true));
    }
}
