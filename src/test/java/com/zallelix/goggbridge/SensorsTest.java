/*
 * Robolectric tests that start a small app through AppRunner, feed it simulated device input and
 * check the results in the app's dictionary, its alert dialogs, its window brightness and the
 * texts it shows. Each test builds the app with app(), which puts one tappable text block on the
 * home view and adds the given attributes, events and scripts. Scripts made by count() append "x"
 * to a dictionary key, so a value of "x" shows that an event fired exactly once. Input reaches the
 * app through Robolectric's shadows of the location, sensor and connectivity services, through key
 * events sent to the top activity, and through broadcasts. The main looper is then idled so that
 * posted work runs before each assert.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.LocationMgr;

import java.io.File;
import java.lang.reflect.Field;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Device input the app follows: location, shake, the Iris keypad and dimming, connectivity and SD card changes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorsTest.PlatformLocations.class)
public class SensorsTest {
    /** The platform still takes GpsStatus listeners from an app that targets a level below 31, as the manifest's app does. */
    @Implements(LocationManager.class)
    public static class PlatformLocations extends ShadowLocationManager {
        /**
         * Reports the listener as added but never keeps it, so no GPS status callback ever reaches
         * the app in these tests.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        /**
         * Does nothing, which matches the add above that never stored the listener.
         */
        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    /**
     * Static fields outlive the application that Robolectric creates for each test, so
     * LocationMgr's mLocationMgrBase is cleared before every test. The next use then starts from
     * null instead of reusing an object left by an earlier test.
     */
    @Before
    public void freshProcess() throws Exception {
        Field f = LocationMgr.class.getDeclaredField("mLocationMgrBase");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Home view 1 (text block 101 tapping "tap") with the given attributes and events; scripts by name. */
    private static AppRunner app(String appAttributes, String viewAttributes, String viewEvents, String appEvents, String scripts) throws Exception {
        // The first argument is the app definition and the second holds the scripts. The "home"
        // script changes to view 1 at launch. The scripts argument is placed inside the "scripts"
        // object, so it must begin with a comma, as count() and GPS_SCRIPTS do. Block 101 shows
        // the sys:networkStatus value, which the connectivity test reads.
        AppRunner app = new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\"" + appAttributes + ">"
                + "<block type=\"text\" id=\"101\" height=\"40\" text=\"net [[sys:networkStatus]]\"><event name=\"tap\" method=\"tap\"/></block>"
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\"" + viewAttributes + "><segment anchor=\"top\"><block id=\"101\"/></segment>" + viewEvents + "</view>"
                + "<event name=\"launch\" method=\"home\"/>" + appEvents + "</app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]" + scripts + "}}");
        // Created under AppRunner.HOME before start, so the directory already exists when the app
        // runs.
        new File(AppRunner.HOME, "databases").mkdirs();
        return app;
    }

    /**
     * Builds a script that appends "x" to the value at key each time method runs. For example, one
     * run gives "x" and a second run gives "xx". A key that was never written reads as null.
     */
    private static String count(String method, String key) {
        return ",\"" + method + "\":[{\"action\":\"dict_add\",\"key\":\"" + key + "\",\"value\":\"[[dict:" + key + "]]x\"}]";
    }

    private static String dict(String key) {
        return DictMgr.getInstance().getDictValueForKey(key);
    }

    /**
     * Reads the text of the platform's standard message view. A null dialog, which waitForDialog
     * returns on timeout, throws here.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Polls up to 50 times, idling the app 100 ms each time, so a dialog that appears within about
     * five seconds is caught. Returns the latest dialog, or null if none appeared.
     */
    private static AlertDialog waitForDialog(AppRunner app) {
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestDialog() == null; i++) app.idle(100);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Robolectric's shadowed location service; PlatformLocations handles the GPS status calls.
     */
    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * View attribute under which the first GPS test expects a GPS location listener once the view
     * shows.
     */
    private static final String GPS_VIEW = " usesGpsUpdates=\"true\"";
    /**
     * Maps the view's location success and failure events to the scripts "found" and "lost".
     */
    private static final String GPS_EVENTS = "<event name=\"locationUpdateSuccess\" method=\"found\"/><event name=\"locationUpdateFailure\" method=\"lost\"/>";
    /**
     * "found" shows the dictionary's latitude and longitude in an alert, and "lost" shows a fixed
     * alert, so the dialog text tells which event fired.
     */
    private static final String GPS_SCRIPTS = ",\"found\":[{\"action\":\"alert\",\"prompt\":\"at [[dict:_deviceLatitude]] [[dict:_deviceLongitude]]\"}]"
            + ",\"lost\":[{\"action\":\"alert\",\"prompt\":\"no fix\"}]";

    @Test
    public void gpsViewPutsTheDevicePositionInTheDictionaryAndFiresSuccess() throws Exception {
        AppRunner app = app("", GPS_VIEW, GPS_EVENTS, "", GPS_SCRIPTS);
        app.start();
        // Starting the app on the GPS view must have registered a listener for the GPS provider.
        assertFalse(shadowOf(locations()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        fix.setAccuracy(5);
        // Delivers the location to the registered listeners. Latitude 48.5 and longitude 2.25 then
        // appear in the alert, and the accuracy of 5 appears in the dictionary as the float text
        // "5.0".
        shadowOf(locations()).simulateLocation(fix);
        assertEquals("at 48.5 2.25", message(waitForDialog(app)));
        assertEquals("5.0", dict(DictMgr.DEVICE_ACCURACY_KEY));
        // Pausing the activity must remove the location update listeners for every provider.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(app.top);
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsViewWithoutProviderOrLastFixFiresFailure() throws Exception {
        AppRunner app = app("", GPS_VIEW, GPS_EVENTS, "", GPS_SCRIPTS);
        // Location is turned off before start and no location is ever given, so the app can only
        // raise the failure event.
        shadowOf(locations()).setLocationEnabled(false);
        app.start();
        assertEquals("no fix", message(waitForDialog(app)));
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Must be called before app.start, so the sensor exists when the app looks for one to listen
     * to. The test without an accelerometer relies on this never being called.
     */
    private static Sensor accelerometer() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(sensor);
        return sensor;
    }

    /** The device moves: sideways acceleration x on top of gravity. */
    private static void move(Sensor sensor, float x) {
        // Every event carries timestamp 1, so consecutive calls look simultaneous to the listener.
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, 0, SensorManager.GRAVITY_EARTH}).setTimestamp(1).build());
    }

    /**
     * App-level event that maps a shake to the script "shaken".
     */
    private static final String SHAKE = "<event name=\"shake\" method=\"shaken\"/>";

    @Test
    public void shakeRaisesTheShakeEvent() throws Exception {
        Sensor sensor = accelerometer();
        AppRunner app = app("", "", "", SHAKE, count("shaken", "a.shakes"));
        app.start();
        // A sideways push of 40 on top of gravity must raise the shake event once, leaving "x".
        move(sensor, 40);
        assertEquals("x", dict("a.shakes"));
    }

    @Test
    public void gentleMovesRepeatsWithinASecondAndPausedViewsRaiseNoShake() throws Exception {
        Sensor sensor = accelerometer();
        AppRunner app = app("", "", "", SHAKE, count("shaken", "b.shakes"));
        app.start();
        // A push of 9 does not count as a shake, so the key stays unwritten.
        move(sensor, 9);
        assertNull(dict("b.shakes"));
        // Two strong moves in a row with the same timestamp must still raise only one shake,
        // giving "x" and not "xx".
        move(sensor, 40);
        move(sensor, -40);
        assertEquals("x", dict("b.shakes"));
        // No sensor listener may stay registered after pause.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(app.top);
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
    }

    @Test
    public void withoutAnAccelerometerNoShakeListenerIsRegistered() throws Exception {
        AppRunner app = app("", "", "", SHAKE, count("shaken", "c.shakes"));
        app.start();
        // No accelerometer was added, so the app must not register any sensor listener.
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
    }

    /**
     * Reads a private field declared on the target's own class. A field inherited from a
     * superclass is not found and throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static float brightness(AppRunner app) {
        // Window brightness of the top activity: 1.0 is full, and the tests expect 0.1 once the
        // screen is dimmed.
        return app.top.getWindow().getAttributes().screenBrightness;
    }

    private static void key(AppRunner app, int code, int scanCode) {
        // The down and up events carry the given key code and scan code, with zero for the times,
        // repeat count, meta state and device id.
        app.top.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 0, scanCode));
        app.top.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, 0, 0, scanCode));
        // Runs the work that the key handlers posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void irisKeypadRaisesKeyPressAndWakesTheScreenThatDimsAfterIdle() throws Exception {
        // With irisPlayer set, the test expects key presses to raise the app event irisKeyPress,
        // which is counted in d.keys.
        AppRunner app = app(" irisPlayer=\"true\"", "", "", "<event name=\"irisKeyPress\" method=\"pressed\"/>", count("pressed", "d.keys"));
        app.start();
        // The screen is at full brightness right after start.
        assertEquals(1.0f, brightness(app), 0);
        ((TimerTask) field(field(app.top, "mPowerManager"), "dimTask")).run();
        // The dim task inside mPowerManager was run directly above instead of waiting for its
        // timer, so brightness must now be 0.1.
        assertEquals(0.1f, brightness(app), 0.001);
        // Key 5 must raise one key press and bring brightness back to full.
        key(app, KeyEvent.KEYCODE_5, 0);
        assertEquals("x", dict("d.keys"));
        assertEquals(1.0f, brightness(app), 0);
        // Key A leaves the count at "x", so this key raises no key press event.
        key(app, KeyEvent.KEYCODE_A, 0);
        assertEquals("x", dict("d.keys"));
        // After pause, the test expects AppResource to hold no app close timer task.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(app.top);
        assertNull(field(AppResource.getInstance(), "mAppCloseTimerTask"));
    }

    @Test
    public void irisMediaKeysPauseAndResumeTheAudioPlayer() throws Exception {
        // Robolectric's shadow media player needs media info for a source before it can prepare
        // it; MediaTest::readMedia supplies that info.
        ShadowMediaPlayer.setMediaInfoProvider(MediaTest::readMedia);
        // Local HTTP server that answers /talk.wav with a WAV file built by MediaTest. It is
        // stopped in the finally block, even when an assert fails.
        RemoteDataTest.Server server = new RemoteDataTest.Server().answer("/talk.wav", 200, MediaTest.wav(20000));
        try {
            AppRunner app = new AppRunner().define(
                    "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" irisPlayer=\"true\">"
                    + "<block type=\"audioPlayer\" id=\"201\" height=\"80\" controlStyle=\"Normal\" source=\"" + server.url("/talk.wav") + "\"/>"
                    + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                    + "<view id=\"1\" name=\"home\"><segment anchor=\"top\"><block id=\"201\"/></segment></view>"
                    + "<event name=\"launch\" method=\"home\"/></app>",
                    "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]}}");
            new File(AppRunner.HOME, "databases").mkdirs();
            app.start();
            ImageButton pause = (ImageButton) app.top.findViewById(R.id.pause);
            // Waits up to about five seconds for the pause icon, which shows that playback has
            // started, before sending any keys.
            for (int i = 0; i < 50 && shadowOf(pause.getDrawable()).getCreatedFromResId() != android.R.drawable.ic_media_pause; i++) app.idle(100);
            // Scan code 119 with an unknown key code must pause the player, so the button switches
            // to the play icon.
            key(app, KeyEvent.KEYCODE_UNKNOWN, 119);
            assertEquals(android.R.drawable.ic_media_play, shadowOf(pause.getDrawable()).getCreatedFromResId());
            // Scan code 207 must resume the player, switching the button back to the pause icon.
            key(app, KeyEvent.KEYCODE_UNKNOWN, 207);
            assertEquals(android.R.drawable.ic_media_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());
        } finally {
            server.http.stop(0);
        }
    }

    /** The platform's active network: connected of the given type and name, or none. */
    private static void network(int type, String name) {
        // Null means there is no active network, which block 101 then shows as "none".
        NetworkInfo info = null;
        if (name != null) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            // The type name is set by reflection so that getTypeName returns name, which the
            // status text shows, for example "MOBILE" or "WIFI".
            ReflectionHelpers.setField(info, "mTypeName", name);
        }
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * Sends the intent to the registered receivers, then idles the main looper so they run before
     * the caller asserts.
     */
    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityAndSdCardChangesReachTheirReceivers() throws Exception {
        // Set before start, so the first render already shows "net MOBILE".
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        AppRunner app = app("", "", "", "", ",\"tap\":[{\"action\":\"view_refresh\"}]");
        app.start();
        assertTrue(app.texts().toString(), app.texts().contains("net MOBILE"));
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        // The broadcast tells the app's receiver about the change. The text only changes after
        // block 101's tap runs view_refresh.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.top.findViewById(101).performClick();
        app.idle(500);
        assertTrue(app.texts().toString(), app.texts().contains("net WIFI"));
        // With no active network at all, the refreshed text reads "net none".
        network(-1, null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.top.findViewById(101).performClick();
        app.idle(500);
        assertTrue(app.texts().toString(), app.texts().contains("net none"));
        // The mount and eject intents carry the file URI of the external storage directory as
        // their data.
        Uri card = Uri.fromFile(Environment.getExternalStorageDirectory());
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
        // AppResource must follow the mount and eject broadcasts.
        assertTrue(AppResource.getInstance().isSDCardMounted());
        broadcast(new Intent(Intent.ACTION_MEDIA_EJECT, card));
        assertFalse(AppResource.getInstance().isSDCardMounted());
    }
}
