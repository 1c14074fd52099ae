/*
 * Checks that the reporting elements in an app definition reach their destinations. One test
 * points an eachscape-type reporter at a local HTTP server and checks both the upload it posts and
 * the entries it appends to tracking.txt. The other configures flurry and omniture reporters and
 * reads the lines Robolectric captured under each SDK's log tag. Both build the same one-view app
 * through app() and differ only in the reporting elements and the script that a tap on block 105
 * runs.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app's tracking reporter and TrackingMgr's fan-out to the analytics reporters, with view_log, event_log and event_flurry. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Only the first test sets this; the second leaves it null.
     */
    private RemoteDataTest.Server server;

    @After
    public void stop() {
        // The null check keeps teardown from failing in the test that starts no server.
        if (server != null) server.http.stop(0);
    }

    /** Home view 1 (reportingName "Start") with empty block 105 whose tap runs "go", and the given reporting elements. */
    private static AppRunner app(String reporting, String go) throws Exception {
        AppRunner app = new AppRunner().define(
                "<app id=\"7\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" hideSettingsMenu=\"true\">"
                + reporting
                + "<block type=\"empty\" id=\"105\" height=\"40\"><event name=\"tap\" method=\"go\"/></block>"
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\" reportingName=\"Start\"><segment anchor=\"top\"><block id=\"105\"/></segment></view>"
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}],\"go\":[" + go + "]}}");
        // Creates the databases/app directory and any missing parents under the app home before
        // the caller starts the app.
        new File(AppRunner.HOME, "databases/app").mkdirs();
        return app;
    }

    /**
     * Per the assertions below, this step is written to the tracking file with event_id "_user_",
     * obj_type "article" and value "42".
     */
    private static final String EVENT_LOG = "{\"action\":\"event_log\",\"type\":\"article\",\"value\":\"42\"}";

    @Test
    public void trackingReporterWritesEventsToItsFileAndPostsThemToTheReportingDomain() throws Exception {
        server = new RemoteDataTest.Server().answer("/uploads/android", 200, "ok");
        AppRunner app = app("<reporting type=\"eachscape\" reportingDomain=\"127.0.0.1:" + server.http.getAddress().getPort() + "\"/>",
                EVENT_LOG + ",{\"action\":\"view_log\"}");
        app.start();
        // The launch upload needs no tap, so the test waits for the first request before it
        // touches the view.
        assertTrue(RemoteDataTest.waitFor(app, () -> !server.requests.isEmpty()));
        // The request is URL-decoded before matching, so that app=7 (the app id) and the JSON
        // fragment can be found as plain text.
        String upload = URLDecoder.decode(server.requests.get(0), "UTF-8");
        assertTrue(upload, upload.startsWith("POST /uploads/android ") && upload.contains("app=7") && upload.contains("format=2"));
        assertTrue(upload, upload.contains("\"event_id\":\"_launch_\""));
        // The tap runs "go", which is event_log and then view_log, so the view entry must be the
        // last one written.
        app.top.findViewById(105).performClick();
        String log = new String(Files.readAllBytes(new File(AppRunner.HOME, "tracking.txt").toPath()), "UTF-8");
        // Each entry ends with "},", so the file is a sequence of comma-terminated objects; the
        // launch entry carries app id 7 with obj_type "a".
        assertTrue(log, log.contains("\"event_id\":\"launch\",\"obj_type\":\"a\",\"value\":\"7\"},"));
        assertTrue(log, log.contains("\"event_id\":\"_user_\",\"obj_type\":\"article\",\"value\":\"42\"},"));
        // The value "1" here is the id of the view being shown.
        assertTrue(log, log.endsWith("\"event_id\":\"_view_\",\"obj_type\":\"v\",\"value\":\"1\"},"));
    }

    /**
     * Keeps Robolectric's captured messages for one tag in the order they were logged.
     */
    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    @Test
    public void trackingMgrFansOutToFlurryAndOmniture() throws Exception {
        AppRunner app = app("<reporting type=\"flurry\" apiKey=\"K\" appVersion=\"1.0\"/>"
                + "<reporting type=\"omniture\" reportingSuiteId=\"suite\"><var name=\"pageName\" expression=\"page [[dict:_appIdentifier]]\"/>"
                + "<var name=\"shareOnly\" expression=\"s\" event=\"share\"/></reporting>",
                "{\"action\":\"event_flurry\",\"name\":\"tapped\",\"key1\":\"k\",\"value1\":\"v\"}," + EVENT_LOG + ",{\"action\":\"view_log\"}");
        app.start();
        // Launch shows view 1, whose reportingName "Start" and id are sent to Flurry as the
        // parameters of a "view" event.
        assertTrue(logs("FlurryAgent").contains("event view {name=Start, id=1}"));
        assertTrue(logs("FlurryAgent").contains("page view"));
        // pageName is evaluated with _appIdentifier set to 7, giving "page 7", and shareOnly is
        // left out because its event is "share" and this is a view.
        assertTrue(logs("AppMeasurement").contains("track {pageName=page 7}"));
        // Clears the launch output so that the checks after the tap see only what the tap logged.
        ShadowLog.clear();
        app.top.findViewById(105).performClick();
        // event_flurry turns key1/value1 into the parameter map {k=v}, and view_log then repeats
        // the page view and the Omniture track.
        assertTrue(logs("FlurryAgent").contains("event tapped {k=v}"));
        assertTrue(logs("FlurryAgent").contains("page view"));
        assertTrue(logs("AppMeasurement").contains("track {pageName=page 7}"));
    }
}
