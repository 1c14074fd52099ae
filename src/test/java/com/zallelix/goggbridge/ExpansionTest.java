/*
 * Starts an app whose definition needs a 2048-byte expansion file, going through SplashScreenNew
 * up to its download prompt, and checks three outcomes. A test build downloads the file and
 * restarts into the home view; a test build whose download fails posts the failure notice and
 * kills the process; a licensed start is refused by ESDownloaderActivity. A local HTTP server
 * answers /main.obb. download() takes the place of the platform download manager: it fetches the
 * queued request and broadcasts completion. Tests that use a test build call TestBuildTest.adhoc
 * before starting the app.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.zallelix.goggbridge.util.SDCardBroadcastReceiver;
import com.zallelix.goggbridge.util.WebServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The expansion file a start needs: the download prompt, the test build's download and restart, the licensed download's refusal. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
    /**
     * A new server is made before each test and stopped after it.
     */
    private RemoteDataTest.Server server;

    @Before
    public void freshProcess() throws Exception {
        // OBB_PATH is static, so it is reset before each test; otherwise a path set by an earlier
        // test would carry over.
        AppResource.OBB_PATH = null;
        // Only /main.obb gets an answer, 2048 zero bytes to match expansionBaseSize; the failure
        // test asks for /missing.obb, which has no answer set.
        server = new RemoteDataTest.Server().answer("/main.obb", 200, new byte[2048]);
    }

    @After
    public void stop() {
        // Stops the local server at once and also stops the WebServer singleton, which would
        // otherwise outlive the test.
        server.http.stop(0);
        WebServer.getInstance().stop();
    }

    /** Starts an app that needs a 2048-byte expansion file from the given path, on a mounted card with room, up to the download prompt. */
    private AppRunner startNeedingExpansion(String path) throws Exception {
        // expansionBaseUrl points at the given path on the local server, and expansionBaseSize
        // gives the 2048 bytes the prompt reports.
        AppRunner app = new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\""
                + " expansionBaseUrl=\"" + server.url(path) + "\" expansionBaseSize=\"2048\">"
                + "<block type=\"text\" id=\"101\" text=\"Home\"/>"
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\"><segment anchor=\"top\"><block id=\"101\"/></segment></view>"
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]}}");
        new File(AppRunner.HOME, "databases").mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Reports 100 blocks, all of them free and available, for external storage, so the
        // free-space check finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        // Delivers the media-mounted broadcast straight to the app's receiver.
        new SDCardBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MEDIA_MOUNTED));
        app.start(SplashScreenNew.class);
        // Waits up to 50 rounds of idle(200) for the prompt to appear.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestDialog() == null; i++) app.idle(200);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The 2048 bytes are shown as 2048 / 1024 = 2, so the message ends in " 2KB".
        assertEquals(app.top.getString(R.string.downloadAlertMsg) + " 2KB", message(prompt));
        // No app view may start before the user agrees to the download.
        assertTrue(app.started.toString(), !app.started.toString().contains("AppViewController"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work queued by the click runs before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> notificationTitles() {
        List<String> titles = new ArrayList<String>();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // String.valueOf turns a missing title into "null" instead of failing.
        for (Notification n : shadowOf(nm).getAllNotifications()) titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return titles;
    }

    /** Plays the platform's download manager for the one queued request: fetches it and reports the outcome. */
    private static ShadowDownloadManager.ShadowRequest download() throws Exception {
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The queue is expected to hold one request; the first row is the one used.
        Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
        HttpURLConnection http = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        // Only a 200 answer copies the body to the request's destination and marks it successful;
        // any other answer marks it failed without writing a file.
        if (http.getResponseCode() == 200) {
            InputStream in = http.getInputStream();
            Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } else {
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
        // Sends the completion broadcast with the request's id and then idles the main looper, so
        // the app's receiver handles it before this method returns.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    @Test
    public void testBuildDownloadsTheExpansionFileAndRestartsIntoTheApp() throws Exception {
        // Makes this a test build dated one day ago, which takes the direct download path.
        TestBuildTest.adhoc(TestBuildTest.daysAgo(1));
        AppRunner app = startNeedingExpansion("/main.obb");
        ShadowDownloadManager.ShadowRequest request = download();
        assertEquals(server.url("/main.obb"), request.getUri().toString());
        // The downloaded file at OBB_PATH holds all 2048 bytes that the server sent.
        assertEquals(new File(AppResource.OBB_PATH).length(), 2048);
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.top.getString(R.string.downloadCompletedAlertMsg), message(done));
        assertTrue(notificationTitles().contains(app.top.getString(R.string.notificationDownloadCompleteTitle)));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 20000 for the restart to reach AppViewControllerActivity.
        app.settle(AppViewControllerActivity.class, 20000);
        assertTrue(app.texts().contains("Home"));
    }

    @Test
    public void testBuildDownloadThatFailsPostsTheFailureNoticeAndExits() throws Exception {
        TestBuildTest.adhoc(TestBuildTest.daysAgo(1));
        AppRunner app = startNeedingExpansion("/missing.obb");
        download();
        assertTrue(notificationTitles().contains(app.top.getString(R.string.notificationDownloadFailedTitle)));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void licensedDownloadIsRefusedAndEndsInTheFailureNotice() throws Exception {
        // Without a test build, the start goes through the licensed downloader.
        AppRunner app = startNeedingExpansion("/main.obb");
        Activity splash = app.top;
        // Keeps the intent that started the downloader, so its result can be sent back to the
        // splash.
        Intent request = app.settle(ESDownloaderActivity.class, 5000).getIntent();
        assertTrue(app.top instanceof ESDownloaderActivity);
        assertTrue(app.top.isFinishing());
        assertEquals(SplashScreenNew.EXPANSION_FAILED, shadowOf(app.top).getResultCode());
        assertEquals(app.top.getString(R.string.state_failed_unlicensed), ShadowToast.getTextOfLatestToast());
        // Delivers the downloader's EXPANSION_FAILED result to the splash that started it.
        shadowOf(splash).receiveResult(request, SplashScreenNew.EXPANSION_FAILED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notificationTitles().contains(splash.getString(R.string.notificationDownloadFailedTitle)));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The refusal happens before any request reaches the server.
        assertTrue(server.requests.isEmpty());
    }
}
