package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.widget.TextView;

import com.zallelix.goggbridge.util.WebServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** Test builds: the adhocApp.txt expiry check and the inspection web server they start. */
@RunWith(RobolectricTestRunner.class)
public class TestBuildTest {
    @After
    public void stopServer() {
        // Frees port 8080 for the next test; without this, a server left running would make the
        // next test's portFree check fail.
        WebServer.getInstance().stop();
    }

    /** Makes this run a test build: the app's assets gain an adhocApp.txt holding the given text. */
    static void adhoc(String text) throws Exception {
        // The temporary file only has to be a zip with the entry under assets/; it is deleted when
        // the JVM exits.
        File apk = File.createTempFile("adhoc", ".apk");
        apk.deleteOnExit();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk));
        out.putNextEntry(new ZipEntry("assets/adhocApp.txt"));
        out.write(text.getBytes("US-ASCII"));
        out.close();
        // addAssetPath is hidden from the public SDK, so it is called by reflection. After this
        // call the application's AssetManager also finds adhocApp.txt from the temporary package.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(RuntimeEnvironment.getApplication().getAssets(), apk.getPath());
    }

    static String daysAgo(int days) {
        // Gives today in UTC minus the given days as zero-padded month-day-year, the form the
        // tests write into adhocApp.txt.
        return LocalDate.now(ZoneOffset.UTC).minusDays(days).format(DateTimeFormatter.ofPattern("MM-dd-yyyy"));
    }

    private static AppRunner app(String appAttributes) throws Exception {
        // Builds an app with one view: a "Home" text block above a list bound to contacts/people.
        // The launch event's script switches to view 1. Every caller in this file passes "" for
        // the extra app attributes.
        AppRunner app = new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\"" + appAttributes + ">"
                + "<dataSource id=\"500\" name=\"contacts\" type=\"local\"><table name=\"people\" puk=\"name\"><field name=\"name\"/></table></dataSource>"
                + "<block type=\"text\" id=\"101\" text=\"Home\"/>"
                + "<block type=\"list\" id=\"104\" dataSource=\"contacts/people\" rowHeight=\"50\"><setting item=\"[[ds:contacts/people/name]]\"/></block>"
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\" reportingName=\"Start\"><segment anchor=\"top\"><block id=\"101\"/></segment>"
                + "<segment anchor=\"middle\"><block id=\"104\"/></segment></view>"
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]}}");
        // Seeds source 500 with one row, so the view's list shows "Ada" once the app has loaded.
        app.database("500", "create table people (name text)", "insert into people values ('Ada')");
        return app;
    }

    /** Starts the launcher and stops as soon as the splash screen is up, before the launch goes on. */
    private static SplashScreenNew splash(AppRunner app) {
        // Goes through the real launcher activity, so the test build check runs exactly as on a
        // device start.
        app.top = Robolectric.buildActivity(SplashScreen.class).setup().get();
        app.settle(SplashScreenNew.class, 1);
        return (SplashScreenNew) app.top;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Five days old leaves 30 − 5 = 25 days. That is more than ten, so no dialog appears and the
     * app goes straight on to the Home view.
     */
    @Test
    public void freshTestBuildLoadsAtOnceUnderTheDaysLeftBanner() throws Exception {
        adhoc(daysAgo(5));
        AppRunner app = app("");
        SplashScreenNew splash = splash(app);
        assertEquals(android.view.View.VISIBLE, splash.findViewById(R.id.splash_text_banner).getVisibility());
        assertEquals("25 days until expiration", text(splash, R.id.splash_daysleft));
        app.settle(AppViewControllerActivity.class, 20000);
        assertTrue(app.texts().contains("Home"));
    }

    /**
     * Twenty-five days old leaves 5 days, inside the last ten. The warning dialog appears first,
     * and the negative button dismisses it and lets loading go on.
     */
    @Test
    public void testBuildInItsLastTenDaysWarnsBeforeLoading() throws Exception {
        adhoc(daysAgo(25));
        AppRunner app = app("");
        app.start(SplashScreenNew.class);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("This is a test app build and will expire in 5 days", message(dialog));
        assertEquals("5 days until expiration", text(app.top, R.id.splash_daysleft));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle(AppViewControllerActivity.class, 20000);
        assertTrue(app.texts().contains("Home"));
    }

    /**
     * Forty days old gives 30 − 40 = −10 days, so the app is expired. No intent for the view
     * controller may have been started. The negative button ends the app.
     */
    @Test
    public void expiredTestBuildShowsTheExpiredAlertAndExits() throws Exception {
        adhoc(daysAgo(40));
        AppRunner app = app("");
        app.start(SplashScreenNew.class);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.top.getString(R.string.adhoc_license_expired), message(dialog));
        assertEquals("-10 days until expiration", text(app.top, R.id.splash_daysleft));
        for (android.content.Intent started : app.started) assertFalse(started.toString().contains("AppViewController"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs whatever the click posted to the main looper before checking that the process was
        // killed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * A date that doesn't parse gives the full 30 days, the same as a file dated today.
     */
    @Test
    public void unreadableTestBuildDateCountsAsDayZero() throws Exception {
        adhoc("soon");
        AppRunner app = app("");
        assertEquals("30 days until expiration", text(splash(app), R.id.splash_daysleft));
        app.settle(AppViewControllerActivity.class, 20000);
        assertTrue(app.texts().contains("Home"));
    }

    /**
     * The server answers HTTP/1.0 with only a Content-Type header, so exact comparisons include
     * this prefix.
     */
    private static final String JSON = "HTTP/1.0 200 OK\r\nContent-Type: application/json\r\n\r\n";

    /** Sends one request line to the inspection server and returns all it answers. */
    private static String get(String path) throws Exception {
        // Sends a raw HTTP/1.1 request and reads until the server closes the connection. The
        // returned text therefore holds the status line and headers as well as the body, and the
        // read blocks if the server keeps the socket open.
        Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), 8080);
        OutputStream out = socket.getOutputStream();
        out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("US-ASCII"));
        out.flush();
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        socket.close();
        return body.toString("UTF-8");
    }

    private static boolean portFree() {
        try {
            // Tries to bind the same address and port the server uses; any failure means something
            // else holds it.
            new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1")).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void runTimerTask(String field) throws Exception {
        // Runs the private timer task held by the AppResource singleton directly, instead of
        // waiting for its timer to fire.
        Field f = AppResource.class.getDeclaredField(field);
        f.setAccessible(true);
        ((TimerTask) f.get(AppResource.getInstance())).run();
    }

    @Test
    public void testBuildServesItsPagesAndJsonUntilTheSessionTimerStopsIt() throws Exception {
        // Checked before the app starts, because once the test build's server is up the port is no
        // longer free.
        boolean free = portFree();
        adhoc(daysAgo(1));
        AppRunner app = app("");
        app.start();
        assertTrue(app.texts().contains("Ada"));
        if (!free) {
            // Port 8080 is taken on this machine: the server reports it could not bind and the app runs on.
            boolean logged = false;
            // The server's bind failure only shows up in the log, as a message containing "Binding
            // Socket".
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) logged |= item.msg != null && item.msg.contains("Binding Socket");
            assertTrue(logged);
            return;
        }
        String index = get("/index.html");
        assertTrue(index, index.startsWith("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><head><title>App inspector"));
        // Lists the one data source with its one primary table, which matches the app definition
        // above.
        assertEquals(JSON + "{\"dataSource\":[{\"name\":\"contacts\",\"primaryTable\":[{\"name\":\"people\"}]}]}", get("/dataSourceList.json"));
        String rows = get("/dataSourceQuery.json?dataSourceName=contacts&all=true");
        assertTrue(rows, rows.contains("\"dataSourceName\":\"contacts\"") && rows.contains("\"name\":\"Ada\""));
        assertTrue(get("/history.json").contains("\"historyEntry\":["));
        assertTrue(get("/variables.json").contains("\"_os\":\"android\""));
        assertEquals(JSON + "{\"feature\":[{\"key\":\"logTemplates\"}]}", get("/options.json"));
        // The template path renders the given placeholder. It ends with the expression and its
        // value, here the app id "1".
        assertTrue(get("/template/dict:_appIdentifier").endsWith("[[dict:_appIdentifier]] = \"1\""));
        android.util.Log.w("TestBuildTest", "a line for the log");
        String log = get("/tail");
        // The tail page wraps each log line in a div, with the colour taken from the log level;
        // here W gives orange.
        assertTrue(log, log.contains("<div><font color='orange'>W/TestBuildTest: a line for the log</font></div>"));
        // Pausing the top activity comes before running the close task, which then stops the
        // server. The short sleep gives the socket time to close before the port is checked.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(app.top);
        runTimerTask("mWebServerCloseTimerTask");
        Thread.sleep(200);
        assertTrue(portFree());
    }
}
