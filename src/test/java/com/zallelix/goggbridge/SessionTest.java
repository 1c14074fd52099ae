/*
 * Robolectric test that follows one app through launch, a pause timeout, a resume and a second
 * pause timeout. A stub ReportingMgr records every call it receives, in order. freshProcess drops
 * the TrackingMgr and SessionMgr singletons and registers the stub on a new TrackingMgr, so
 * reports holds only this test's calls. pauseTimeout runs the session end task by hand instead of
 * waiting for its timer.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallelix.goggbridge.managers.SessionMgr;
import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.reporting.ReportingMgr;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/** Sessions: started at launch, resumed, ended by the pause timer, each reported through TrackingMgr. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * One entry per report: "launch", "resume", or the JSON text of a finished session.
     */
    private final List<String> reports = new ArrayList<String>();

    @Before
    public void freshProcess() throws Exception {
        // Both singletons must be cleared before getInstance below runs; otherwise the stub would
        // be added to a manager left over from an earlier test.
        for (Class<?> c : new Class<?>[] {TrackingMgr.class, SessionMgr.class}) {
            Field f = c.getDeclaredField("sharedMgr");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Only the stub is registered on the fresh TrackingMgr, so the list sees exactly what
        // TrackingMgr passes to its reporting managers.
        TrackingMgr.getInstance().addReportingMgr(new ReportingMgr() {
            public String getType() {
                return "test";
            }

            public void logLaunch() {
                reports.add("launch");
            }

            public void logResume() {
                reports.add("resume");
            }

            public void logSession(String json) {
                reports.add(json);
            }
        });
    }

    /** The pause timer fires: the session-end task it scheduled runs, as it would 10 minutes later. */
    private static void pauseTimeout(AppRunner app) throws Exception {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(app.top);
        // If pause scheduled no task, the field is null and run() throws NullPointerException.
        Field f = AppResource.class.getDeclaredField("mSessionExpireTimerTask");
        f.setAccessible(true);
        ((TimerTask) f.get(AppResource.getInstance())).run();
    }

    @Test
    public void sessionStartsAtLaunchResumesAndEndsAfterThePauseTimeout() throws Exception {
        AppRunner app = new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\">"
                + "<block type=\"text\" id=\"101\" text=\"Home\"/>"
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\"><segment anchor=\"top\"><block id=\"101\"/></segment></view>"
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]}}");
        new File(AppRunner.HOME, "databases").mkdirs();
        app.start();
        // The launch is reported once, before any session ends.
        assertEquals("[launch]", reports.toString());
        pauseTimeout(app);
        assertEquals(2, reports.size());
        JSONObject session = new JSONObject(reports.get(1));
        assertEquals("launch", session.getString("session_type"));
        // In the session JSON, session_end is not earlier than device_time, and session_duration
        // equals their difference. For example, a start of 1000 and an end of 1600 give a duration
        // of 600.
        assertTrue(session.toString(), session.getLong("session_end") >= session.getLong("device_time"));
        assertEquals(session.getLong("session_end") - session.getLong("device_time"), session.getLong("session_duration"));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(app.top);
        // The resume is reported at once, as the third entry.
        assertEquals("resume", reports.get(2));
        pauseTimeout(app);
        assertEquals(4, reports.size());
        assertEquals("resume", new JSONObject(reports.get(3)).getString("session_type"));
        // The second session has type resume and starts no earlier than the first one.
        assertTrue(new JSONObject(reports.get(3)).getLong("device_time") >= session.getLong("device_time"));
    }
}
