/*
 * Robolectric tests that start the app from an inline app definition and JSON script lists through
 * AppRunner, then drive its sound scripts, audio and video players, ad blocks and image galleries.
 * Results are checked through values the scripts store in DictMgr, through the adReports list and
 * through view state. The platform() method resets shared singletons and routes every MediaPlayer
 * source through readMedia, and serve() hosts generated WAV bytes on a local HttpServer. Sound
 * scripts reach AudioPlayService only after audioServiceBindable() has built it and tap() has
 * delivered the started intents, and platformPrepares() stands in for the platform's video
 * preparation. The server, adReports and audioService fields hold per-test state.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.zallelix.goggbridge.managers.AudioServiceManager;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.reporting.ReportingMgr;
import com.zallelix.goggbridge.services.AudioPlayService;
import com.renvavik.android.widget.PhotoGallery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Every test runs with PlatformContext installed, so implicit service intents from the app are not
 * rejected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.PlatformContext.class)
public class MediaTest {
    /** The platform lets an app that targets a level below 21 start and bind services by action alone, as the manifest's app does. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class PlatformContext extends ShadowContextImpl {
        /**
         * At target level 21 or higher this defers to the superclass check. Below that, it accepts
         * any intent, including one that names only an action.
         */
        @Override
        protected void validateServiceIntent(Intent intent) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) super.validateServiceIntent(intent);
        }
    }

    /**
     * Created on the first serve() call and stopped after each test by stopServer(); it stays null
     * in tests that serve nothing.
     */
    private HttpServer server;
    /** What the app reports about ad requests: "network type result". */
    private final List<String> adReports = new ArrayList<String>();
    /**
     * Set only by audioServiceBindable(). The tap() method uses it to deliver started intents, so
     * a test must call audioServiceBindable() before tapping a block that starts the service.
     */
    private ServiceController<AudioPlayService> audioService;

    @Before
    public void platform() throws Exception {
        // Each data source set on a MediaPlayer is measured by readMedia, so preparation fails for
        // an unreadable source and durations come from the WAV header.
        ShadowMediaPlayer.setMediaInfoProvider(MediaTest::readMedia);
        // Clears the cached manager so that each test builds a new one against its own
        // application, instead of reusing one from an earlier test.
        Field instance = AudioServiceManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Drops any expansion file path found by an earlier test, so only the test that writes an
        // OBB sees one.
        AppResource.OBB_PATH = null;
        // Clears the tracking singleton so that the only reporting manager registered is the one
        // added below, and reports from earlier tests cannot reach adReports.
        Field tracking = TrackingMgr.class.getDeclaredField("sharedMgr");
        tracking.setAccessible(true);
        tracking.set(null, null);
        // Only the no-ad and served outcomes are recorded, each as "network type result", for
        // example "rhythm banner no-ad".
        TrackingMgr.getInstance().addReportingMgr(new ReportingMgr() {
            public String getType() {
                return "test";
            }

            public void logAdRequestNoAd(String network, String type, JSONObject targeting) {
                adReports.add(network + " " + type + " no-ad");
            }

            public void logAdRequestServed(String network, String type, JSONObject targeting) {
                adReports.add(network + " " + type + " served");
            }
        });
    }

    @After
    public void stopServer() {
        // A delay of zero stops the server at once, so the port is freed before the next test.
        if (server != null) server.stop(0);
    }

    /** The platform's player: reads the whole source and takes its length from the WAV header; an unreadable source throws IOException. */
    static ShadowMediaPlayer.MediaInfo readMedia(DataSource source) {
        // Stays null if the reflective read fails, and the failure message then shows null.
        String uri = null;
        try {
            // The source string is read from the private field by reflection, since it is not
            // exposed otherwise.
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            uri = (String) f.get(source);
            byte[] wav = read(Uri.parse(uri));
            // Offset 28 of a WAV header is the little-endian byte rate, and only its low three
            // bytes are read. For wav(1000) it is 8000, so the duration is (8044 - 44) * 1000 /
            // 8000 = 1000 ms.
            int byteRate = (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16;
            // The second argument is a preparation delay of zero.
            return new ShadowMediaPlayer.MediaInfo((int) ((wav.length - 44) * 1000L / byteRate), 0);
        } catch (Exception e) {
            // Any failure, whether parsing, reading or a short header, is reported as the
            // IOException a real player gives for a bad source.
            return MediaTest.<RuntimeException>fail(new java.io.IOException("setDataSource failed: " + uri));
        }
    }

    /**
     * Because of erasure the cast to T does nothing at run time, so the checked IOException leaves
     * readMedia undeclared while the compiler treats it as a RuntimeException.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> ShadowMediaPlayer.MediaInfo fail(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Returns the full contents of the URI, or throws for any source that cannot be opened;
     * readMedia and platformPrepares both rely on that exception.
     */
    private static byte[] read(Uri uri) throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        InputStream in;
        if ("android.resource".equals(uri.getScheme())) {
            String[] parts = uri.getPath().split("/");
            in = a.getResources().openRawResource(a.getResources().getIdentifier(parts[2], parts[1], uri.getHost()));
        } else if ("http".equals(uri.getScheme())) {
            in = new URL(uri.toString()).openStream();
        } else {
            // read through the descriptor: closing a ParcelFileDescriptor needs java.io opened to the host
            in = new java.io.FileInputStream(a.getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies in 4096-byte chunks until read reports the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** A silent mono 8-bit WAV of the given length. */
    static byte[] wav(int millis) {
        // At 8000 one-byte mono samples a second there are 8 bytes per millisecond, so wav(1000)
        // carries 8000 data bytes after the 44-byte header.
        int n = millis * 8;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 + n. The fmt chunk gives format 1 (PCM), 1 channel, a sample rate of
        // 8000, a byte rate of 8000, a block align of 1 and 8 bits per sample. The data chunk size
        // is n.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        // In unsigned 8-bit PCM, 0x80 is the zero level, so every sample is silent.
        for (int i = 0; i < n; i++) b.put((byte) 0x80);
        return b.array();
    }

    /** Serves the given bytes at /<name> on 127.0.0.1 and returns the URL. */
    private String serve(String name, byte[] body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, and a backlog of 0 takes the system
            // default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // A second context on the same path makes HttpServer throw, so each name may be served
        // only once in a test. Each test uses distinct names.
        server.createContext("/" + name, x -> {
            // The response length is known, so it is sent as a fixed Content-Length and not
            // chunked.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * The appAttrs string must start with a space and the scripts string with a comma, since both
     * are spliced directly after existing text. The sql statements fill data source 500, the id
     * used by CUES and PHOTOS.
     */
    private static AppRunner run(String appAttrs, String blocks, String segments, String scripts, String... sql) throws Exception {
        AppRunner app = new AppRunner();
        if (sql.length > 0) app.database("500", sql);
        // The launch event runs the "home" list, which changes to view 1, so the app opens on the
        // segments passed in. The nav block is fixed to one section captioned Home.
        app.define(
                "<app id=\"1\" name=\"M\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\"" + appAttrs + ">"
                + blocks
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\" fillColor=\"#FFFFFF\">" + segments + "</view>"
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]" + scripts + "}}");
        new File(AppRunner.HOME, "databases").mkdirs();
        app.start();
        return app;
    }

    /** A top segment of the given blocks. */
    private static String top(int... ids) {
        StringBuilder b = new StringBuilder("<segment anchor=\"top\">");
        for (int id : ids) b.append("<block id=\"").append(id).append("\"/>");
        return b.append("</segment>").toString();
    }

    /** The event name, handled by the script list of the same name. */
    private static String on(String... names) {
        StringBuilder b = new StringBuilder();
        for (String name : names) b.append("<event name=\"").append(name).append("\" method=\"").append(name).append("\"/>");
        return b.toString();
    }

    /** A script list named name that stores value under key. */
    private static String record(String name, String key, String value) {
        return ",\"" + name + "\":[{\"action\":\"dict_add\",\"key\":\"" + key + "\",\"value\":\"" + value + "\"}]";
    }

    /** A text block that runs the script list named method when tapped. */
    private static String button(int id, String method) {
        return "<block type=\"text\" id=\"" + id + "\" text=\"" + method + "\" height=\"40\"><event name=\"tap\" method=\"" + method + "\"/></block>";
    }

    /** A script list of one script with the given action and source. */
    private static String script(String name, String action, String source) {
        return ",\"" + name + "\":[{\"action\":\"" + action + "\"" + (source == null ? "" : ",\"source\":\"" + source + "\"") + "}]";
    }

    /**
     * Tests treat a null result as "not yet stored", for example in until(() -> dict("a.done") !=
     * null).
     */
    private static String dict(String key) {
        return DictMgr.getInstance().getDictValueForKey(key);
    }

    /** The platform side of binding: the action resolves through the manifest to the service, which is created and handed over. */
    private AudioPlayService audioServiceBindable() throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        // This is the same action-only intent the app uses, and PlatformContext lets it through.
        Intent action = new Intent("com.zallelix.goggbridge.services.AUDIO_PLAY_SERVICE");
        ResolveInfo ri = a.getPackageManager().resolveService(action, 0);
        ComponentName cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        // Fails the test if the manifest no longer maps the action to AudioPlayService.
        assertEquals(AudioPlayService.class.getName(), cn.getClassName());
        // The create() call runs onCreate, so the service is ready before any bind reaches it.
        audioService = Robolectric.buildService(AudioPlayService.class, action).create();
        // After this, a bindService call for this component receives this instance's binder, so
        // the app and the test share one service.
        shadowOf(a).setComponentNameAndServiceForBindService(cn, audioService.get().onBind(action));
        return audioService.get();
    }

    /** Idles the main looper until the condition holds (background work runs in real time). */
    private static void until(java.util.function.BooleanSupplier condition) {
        // Gives up after 20 s of wall time without failing; the assertion that follows in the
        // caller then reports the problem.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round moves the looper clock 100 ms, and the short sleep gives HTTP and loading
            // threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // An interrupt ends the wait early, and the interrupt flag is not restored.
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** Taps the block and runs what that posts, without letting the clock move. */
    private void tap(AppRunner app, int id) {
        // Block ids in the definition become view ids, so the block is found by its number.
        app.top.findViewById(id).performClick();
        // The idle() call runs only tasks that are already due, so no timed playback progresses.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow records startService calls instead of running them. One recorded intent is
        // delivered per tap, as start id 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) audioService.withIntent(started).startCommand(0, 1);
    }

    @Test
    public void soundScriptsPlayPauseAndStopTheShippedClipThroughTheAudioService() throws Exception {
        // Three tappable blocks, 101 to 103, run the play, pause and stop scripts against the same
        // clip.
        AppRunner app = run("", button(101, "play") + button(102, "pause") + button(103, "stop"),
                "<segment anchor=\"top\"><block id=\"101\"/><block id=\"102\"/><block id=\"103\"/></segment>",
                script("play", "sound_play", "silence.wav") + script("pause", "sound_pause", "silence.wav")
                + script("stop", "sound_stop", "silence.wav"));
        AudioPlayService service = audioServiceBindable();
        tap(app, 101);
        // Tapping play a second time after a pause and a third time after a stop must both start
        // the clip again.
        assertTrue(service.isPlaying("silence.wav"));
        tap(app, 102);
        assertFalse(service.isPlaying("silence.wav"));
        tap(app, 101);
        assertTrue(service.isPlaying("silence.wav"));
        tap(app, 103);
        assertFalse(service.isPlaying("silence.wav"));
        tap(app, 101);
        assertTrue(service.isPlaying("silence.wav"));
        // Moving the clock 200 ms lets the clip end on its own, and the service then stops itself
        // once nothing is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(service.isPlaying("silence.wav"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pauseAllAndStopAllActOnEveryStreamTheServicePlays() throws Exception {
        // A one-second WAV served over HTTP, so one stream is local and one remote.
        String remote = serve("remote.wav", wav(1000));
        AppRunner app = run("", button(101, "local") + button(102, "remote") + button(103, "pauseAll") + button(104, "stopAll"),
                "<segment anchor=\"top\"><block id=\"101\"/><block id=\"102\"/><block id=\"103\"/><block id=\"104\"/></segment>",
                script("local", "sound_play", "silence.wav") + script("remote", "sound_play", remote)
                + script("pauseAll", "sound_pause_all", null) + script("stopAll", "sound_stop_all", null));
        AudioPlayService service = audioServiceBindable();
        tap(app, 101);
        tap(app, 102);
        assertTrue(service.isPlaying("silence.wav") && service.isPlaying(remote));
        // A single sound_pause_all must pause both the local and the remote stream.
        tap(app, 103);
        assertFalse(service.isPlaying("silence.wav") || service.isPlaying(remote));
        tap(app, 101);
        tap(app, 102);
        assertTrue(service.isPlaying("silence.wav") && service.isPlaying(remote));
        // After the streams are played again, sound_stop_all must stop both.
        tap(app, 104);
        assertFalse(service.isPlaying("silence.wav") || service.isPlaying(remote));
    }

    @Test
    public void soundsTurnedOffInSettingsBindNoService() throws Exception {
        AppRunner app = run("", button(101, "play"), "<segment anchor=\"top\"><block id=\"101\"/></segment>",
                script("play", "sound_play", "silence.wav"));
        Activity home = app.top;
        // Menu item 9999 opens the Settings screen, and settle waits up to 5000 ms for it to
        // become the top activity.
        shadowOf(home).clickMenuItem(9999);
        app.settle(Settings.class, 5000);
        ((CheckBoxPreference) ((Settings) app.top).findPreference("play_sounds")).setChecked(false);
        // Settings is finished and home is put back as the top activity, so the tap lands on the
        // home view.
        app.top.finish();
        app.top = home;
        // The service is still made bindable, so an empty connection list shows that the app never
        // asked to bind, not that binding failed.
        audioServiceBindable();
        tap(app, 101);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * Declares data source 500 with one table of cue points keyed on "at", each with a caption and
     * a track.
     */
    private static final String CUES = "<dataSource id=\"500\" name=\"cues\" type=\"local\"><table name=\"cues\" puk=\"at\">"
            + "<field name=\"at\"/><field name=\"caption\"/><field name=\"track\"/></table></dataSource>";
    /**
     * Rows at 0 and 2 belong to track 'a' and the row at 1 to track 'b', so a filter on "a" leaves
     * "one" and "two".
     */
    private static final String[] CUE_ROWS = {"create table cues(at integer, caption text, track text)",
            "insert into cues values(0, 'one', 'a')", "insert into cues values(1, 'other', 'b')", "insert into cues values(2, 'two', 'a')"};

    @Test
    public void audioPlayerPlaysFiresItsCuePointsAndEnds() throws Exception {
        // A three-second WAV over HTTP, long enough to pass both cue points at 0 and 2.
        String url = serve("talk.wav", wav(3000));
        // The timed* attributes tie cue times, the track filter and the caption column to the
        // table. The setting copies each cue's caption into the dict key "cue".
        AppRunner app = run("", CUES + "<block type=\"audioPlayer\" id=\"201\" height=\"80\" controlStyle=\"Normal\" source=\"" + url + "\""
                + " timedDatasource=\"cues/cues\" timedInPoint=\"cues/cues/at\" timedFilterColumn=\"cues/cues/track\" timedFilterValue=\"a\">"
                + "<setting column=\"cues/cues/caption\" variable=\"cue\"/>" + on("play", "showControl", "timed", "playbackSuccess", "done") + "</block>",
                top(201), record("play", "a.play", "yes") + record("showControl", "a.shown", "yes")
                + record("timed", "a.cues", "[[dict:a.cues]][[dict:cue]],") + record("playbackSuccess", "a.success", "yes")
                + record("done", "a.done", "[[dict:a.success]]"), CUE_ROWS);
        // The "timed" list appends "cue," to a.cues at each cue point, so the stored text records
        // every cue in firing order.
        until(() -> dict("a.done") != null);
        assertEquals("yes", dict("a.play"));
        assertEquals("yes", dict("a.shown"));
        // "other" is missing because its track is 'b', not the filter value 'a'.
        assertEquals("one,two,", dict("a.cues"));
        // The done list copies a.success, so "yes" proves playbackSuccess fired before done.
        assertEquals("yes", dict("a.done"));
        assertFalse(app.top.isFinishing());
    }

    private static String audioPlayer(int id, String source, String events) {
        return "<block type=\"audioPlayer\" id=\"" + id + "\" height=\"80\" controlStyle=\"Normal\" source=\"" + source + "\">" + events + "</block>";
    }

    /**
     * Returns the resource id the button's drawable came from, which tells the play icon from the
     * pause icon.
     */
    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void audioControlsPauseResumeSkipAndReplayFromTheStartAfterTheEnd() throws Exception {
        // A 20-second clip, so a fast-forward jump and a later run to the end can both be
        // observed.
        String url = serve("long.wav", wav(20000));
        AppRunner app = run("", audioPlayer(201, url, on("playbackSuccess")), top(201), record("playbackSuccess", "b.success", "yes"));
        ImageButton pause = (ImageButton) app.top.findViewById(R.id.pause);
        TextView now = (TextView) app.top.findViewById(R.id.time_current);
        // The button shows the pause icon once playback has started.
        until(() -> icon(pause) == android.R.drawable.ic_media_pause);
        assertEquals(android.R.drawable.ic_media_pause, icon(pause));
        pause.performClick();
        assertEquals(android.R.drawable.ic_media_play, icon(pause));
        String at = now.getText().toString();
        // While paused, three seconds on the clock must not move the shown time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pause.performClick();
        assertEquals(at, now.getText().toString());
        assertEquals(android.R.drawable.ic_media_pause, icon(pause));
        // Fast-forward moves playback to at least 00:15. Because the mm:ss text is zero-padded,
        // comparing it as a string orders it by time.
        app.top.findViewById(R.id.ffwd).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(now.getText().toString(), now.getText().toString().compareTo("00:15") >= 0);
        // Fifteen seconds or more plus 1 s plus 6 s passes the 20 s end, so playbackSuccess must
        // have fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("yes", dict("b.success"));
        assertFalse(now.getText().toString().equals("00:00"));
        // After the end, a press on the button restarts from 00:00 instead of resuming at the end.
        pause.performClick();
        assertEquals(android.R.drawable.ic_media_pause, icon(pause));
        assertEquals("00:00", now.getText().toString());
    }

    @Test
    public void anUnreadableAudioSourceShowsAnErrorThenFiresFailureAndDone() throws Exception {
        // No resource or file named missing.wav is readable, so readMedia throws and the player
        // reports an error.
        AppRunner app = run("", audioPlayer(201, "missing.wav", on("playbackFailure", "done")), top(201),
                record("playbackFailure", "c.failure", "yes") + record("done", "c.done", "[[dict:c.failure]]"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There was an issue playing back the audio.", shadowOf(dialog).getMessage().toString());
        // Dismissing the error dialog with its negative button lets the player fire
        // playbackFailure and then done.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("yes", dict("c.done"));
    }

    private static void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network. Otherwise there is a connected network of that
        // type and subtype.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /** The platform's video view: prepares a source it can read, else reports an error. */
    private static void platformPrepares(VideoView v) {
        try {
            // Reads the whole source, so preparation succeeds only for a URI that read() can open.
            read(Uri.parse(shadowOf(v).getVideoURIString()));
        } catch (Exception e) {
            // The listeners receive a null MediaPlayer, so the app's handlers must not use the
            // player argument.
            shadowOf(v).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        shadowOf(v).getOnPreparedListener().onPrepared(null);
        // Runs the work posted by onPrepared and lets 100 ms of playback time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The first view of the class in the tree, depth first. */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }

    private static String video(String type, int id, String attrs, String events) {
        return "<block type=\"" + type + "\" id=\"" + id + "\" height=\"200\" controls=\"All\" " + attrs + ">" + events + "</block>";
    }

    @Test
    public void videoTakesTheLowBitrateOnASlowConnectionPlaysWithControlsSwitchesQualityAndEnds() throws Exception {
        // Both URLs serve WAV bytes. Only readability matters, since platformPrepares never
        // decodes them.
        String high = serve("high.mp4", wav(100)), low = serve("low.mp4", wav(100));
        // A vidquality value kept from an earlier test would override the choice made from the
        // network type.
        DictMgr.getInstance().removeDictValueForKey("vidquality");
        // An EDGE mobile connection is what makes the player start with lowBitrateUrl.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        AppRunner app = run("", video("video", 301, "source=\"" + high + "\" lowBitrateUrl=\"" + low + "\"",
                on("play", "showControl", "playbackSuccess", "done")), top(301),
                record("play", "v.play", "yes") + record("showControl", "v.shown", "yes")
                + record("playbackSuccess", "v.success", "yes") + record("done", "v.done", "[[dict:v.success]]"));
        VideoView v = (VideoView) app.top.findViewById(R.id.mediaplayer_es);
        until(() -> low.equals(shadowOf(v).getVideoURIString()));
        platformPrepares(v);
        assertTrue(v.isPlaying());
        assertEquals("yes", dict("v.play"));
        assertEquals("yes", dict("v.shown"));
        View lowButton = app.top.findViewById(R.id.video_toggle_lq);
        assertEquals(View.VISIBLE, lowButton.getVisibility());
        // The low-quality toggle is shown while the low source plays. Pressing it stores "1" as
        // vidquality, shows the high-quality toggle and switches to the high source.
        lowButton.performClick();
        assertEquals("1", dict("vidquality"));
        assertEquals(View.VISIBLE, app.top.findViewById(R.id.video_toggle_hq).getVisibility());
        until(() -> high.equals(shadowOf(v).getVideoURIString()));
        platformPrepares(v);
        // Completion fires playbackSuccess and then done, which copies v.success.
        shadowOf(v).getOnCompletionListener().onCompletion(null);
        assertEquals("yes", dict("v.done"));
    }

    @Test
    public void switchingTheVideoQualityResumesTheNewSourceWhereTheVideoWas() throws Exception {
        // Twenty-second sources, so a jump to 15000 ms stays inside the clip.
        String high = serve("high.mp4", wav(20000)), low = serve("low.mp4", wav(20000));
        DictMgr.getInstance().removeDictValueForKey("vidquality");
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        AppRunner app = run("", video("video", 301, "source=\"" + high + "\" lowBitrateUrl=\"" + low + "\"", ""), top(301), "");
        VideoView v = (VideoView) app.top.findViewById(R.id.mediaplayer_es);
        until(() -> low.equals(shadowOf(v).getVideoURIString()));
        platformPrepares(v);
        app.top.findViewById(R.id.ffwd).performClick();
        // One fast-forward press from the start lands at exactly 15000 ms.
        assertEquals(15000, v.getCurrentPosition());
        app.top.findViewById(R.id.video_toggle_lq).performClick();
        until(() -> high.equals(shadowOf(v).getVideoURIString()));
        platformPrepares(v);
        // The new source is prepared and then seeked to the old position, not restarted from 0.
        assertEquals(15000, v.getCurrentPosition());
    }

    @Test
    public void aRemoteVideoWithoutANetworkShowsTheMediaErrorThenFiresFailureAndDone() throws Exception {
        // No active network, so the remote source fails without being fetched.
        network(-1, 0);
        AppRunner app = run("", video("video", 301, "source=\"http://127.0.0.1:9/clip.mp4\"", on("playbackFailure", "done")), top(301),
                record("playbackFailure", "w.failure", "yes") + record("done", "w.done", "[[dict:w.failure]]"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is compared with the app's media_error_msg string, not with a literal.
        assertEquals(app.top.getString(R.string.media_error_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("yes", dict("w.done"));
    }

    @Test
    public void mediaPlayOpensTheFullScreenPlayerWhichPlaysTheSourceAndClosesAtTheEnd() throws Exception {
        String clip = serve("clip.mp4", wav(100));
        // The media_play action opens the source in a separate activity.
        AppRunner app = run("", button(101, "watch"), top(101), ",\"watch\":[{\"action\":\"media_play\",\"source\":\"" + clip + "\"}]");
        app.top.findViewById(101).performClick();
        // The settle call waits up to 5000 ms for the VideoPlayer activity to become the top
        // activity.
        app.settle(VideoPlayer.class, 5000);
        assertTrue(app.top instanceof VideoPlayer);
        VideoView v = find(app.top.getWindow().getDecorView(), VideoView.class);
        assertEquals(clip, shadowOf(v).getVideoURIString());
        // A progress dialog covers the wait until the video is prepared.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        platformPrepares(v);
        // Preparation dismisses the dialog and starts the video.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
        shadowOf(v).getOnCompletionListener().onCompletion(null);
        // Completion finishes the player activity, which returns to the page that opened it.
        assertTrue(app.top.isFinishing());
    }

    @Test
    public void embeddedVideoMaximisesToTheWholeScreenInLandscapeAndBackRestoresIt() throws Exception {
        String clip = serve("clip.mp4", wav(100));
        network(ConnectivityManager.TYPE_WIFI, 0);
        // Text block 101 sits above the video block, so whether it is in the view tree shows
        // whether the page is still shown.
        AppRunner app = run("", button(101, "title") + video("video2", 302, "source=\"" + clip + "\"", ""), top(101, 302), "");
        VideoView v = (VideoView) app.top.findViewById(R.id.mediaplayer_es);
        until(() -> clip.equals(shadowOf(v).getVideoURIString()));
        platformPrepares(v);
        // The frame that holds the VideoView is the unit that moves between the page and the
        // window; its index is saved to check that it is put back in the same place.
        View frame = (View) v.getParent();
        ViewGroup parent = (ViewGroup) frame.getParent();
        int at = parent.indexOfChild(frame);
        View maximise = app.top.findViewById(R.id.video_toggle_fullscreen);
        assertEquals(View.VISIBLE, maximise.getVisibility());
        // Maximising puts the frame as the content root in place of the page and asks for
        // landscape.
        maximise.performClick();
        ViewGroup content = (ViewGroup) app.top.findViewById(android.R.id.content);
        assertEquals(frame, content.getChildAt(0));
        assertNull(app.top.findViewById(101));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.top.getRequestedOrientation());
        // Back while maximised restores the frame to its old index, brings the page back and drops
        // the landscape request, without leaving the activity.
        app.top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(frame, parent.getChildAt(at));
        assertNotNull(app.top.findViewById(101));
        assertFalse(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == app.top.getRequestedOrientation());
    }

    @Test
    public void withTheExpansionFilePresentLocalMediaPlaysFromInsideItThroughTheZipProvider() throws Exception {
        // The file goes where the app looks for its main expansion file, named after version 1 and
        // the package.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.zallelix.goggbridge/main.1.com.zallelix.goggbridge.obb");
        obb.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
        zip.putNextEntry(new ZipEntry("media/talk.wav"));
        zip.write(wav(1000));
        zip.close();
        // The expansionBaseSize value equals the written file's length, and both the audio player
        // and the sound script refer to the zip entry path media/talk.wav.
        AppRunner app = run(" expansionBaseUrl=\"http://127.0.0.1:9/main.obb\" expansionBaseSize=\"" + obb.length() + "\"",
                button(101, "play") + audioPlayer(201, "media/talk.wav", on("playbackSuccess")), top(101, 201),
                record("playbackSuccess", "x.success", "yes") + script("play", "sound_play", "media/talk.wav"));
        until(() -> dict("x.success") != null);
        assertEquals("yes", dict("x.success"));
        AudioPlayService service = audioServiceBindable();
        tap(app, 101);
        // The audio service also resolves the same relative path inside the expansion file.
        assertTrue(service.isPlaying("media/talk.wav"));
    }

    @Test
    public void theLaunchAdGetsNoAdAndTheLaunchGoesOn() throws Exception {
        // A rhythmLaunchId makes the app ask for a launch ad before the home view.
        AppRunner app = run(" rhythmLaunchId=\"launch-1\"", button(101, "welcome"), top(101), "");
        assertTrue(app.top instanceof AppViewControllerActivity);
        assertTrue(app.texts().contains("welcome"));
        // Exactly one report is made: the launch ad request got no ad.
        assertEquals(Arrays.asList("rhythm launch no-ad"), adReports);
    }

    @Test
    public void aBannerAdBlockWithoutAnAdFoldsAway() throws Exception {
        AppRunner app = run("", button(101, "above") + "<block type=\"rhythmAd\" id=\"401\" appId=\"app-1\"/>", top(101, 401), "");
        View ad = app.top.findViewById(R.id.adview_rhythm);
        // With no ad, the container around the ad view is removed from layout.
        assertEquals(View.GONE, ((View) ad.getParent()).getVisibility());
        assertEquals(Arrays.asList("rhythm banner no-ad"), adReports);
    }

    @Test
    public void anInterstitialAdBlockWithoutAnAdClosesAtOnce() throws Exception {
        // An interstitial with no ad fires its close event at once, which the close list records.
        run("", button(101, "above") + "<block type=\"rhythmAd\" id=\"402\" appId=\"app-1\" adType=\"Interstitial\">" + on("close") + "</block>",
                top(101, 402), record("close", "i.closed", "yes"));
        assertEquals("yes", dict("i.closed"));
        assertEquals(Arrays.asList("rhythm interstitial no-ad"), adReports);
    }

    /**
     * Declares data source 500 with a photos table keyed on name and holding an image column.
     */
    private static final String PHOTOS = "<dataSource id=\"500\" name=\"photos\" type=\"local\"><table name=\"photos\" puk=\"name\">"
            + "<field name=\"name\"/><field name=\"image\"/></table></dataSource>";
    /**
     * Three rows, each pointing at a different image, in order first, second, third.
     */
    private static final String[] PHOTO_ROWS = {"create table photos(name text, image text)",
            "insert into photos values('first', 'icon.png')", "insert into photos values('second', 'splash.png')",
            "insert into photos values('third', 'popup.png')"};

    /**
     * The image attribute is filled per row from the image column, and adFrequency="2" spaces out
     * the interstitial requests.
     */
    private static String gallery(String attrs, String events) {
        return PHOTOS + "<block type=\"imageGallery\" id=\"501\" dataSource=\"photos/photos\" image=\"[[ds:photos/photos/image]]\""
                + " showInterstitialAds=\"true\" adFrequency=\"2\" " + attrs + ">" + events + "</block>";
    }

    @Test
    public void aRhythmAdGalleryAsksForAnAdGetsNoneAndShowsEveryPhotoInTurn() throws Exception {
        // The middle anchor lets the gallery fill the page. The tap list stores the name of the
        // row under the tap.
        AppRunner app = run("", gallery("network=\"Rhythm\" appId=\"gal-1\"", on("tap")), "<segment anchor=\"middle\"><block id=\"501\"/></segment>",
                record("tap", "g.tapped", "[[ds:photos/photos/name]]"), PHOTO_ROWS);
        PhotoGallery gallery = (PhotoGallery) app.top.findViewById(R.id.rhythm_gallery_view);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(3, gallery.getCount());
        // The Rhythm gallery asks for one interstitial up front and records no ad.
        assertEquals(Arrays.asList("rhythm interstitial no-ad"), adReports);
        // Each right-arrow key press moves the selection one photo; with no ad, none is shown
        // between the photos.
        for (int i = 1; i < 3; i++) {
            gallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(i, gallery.getSelectedItemPosition());
            assertFalse(gallery.adIsShowing());
        }
        View photo = gallery.getSelectedView();
        long t = SystemClock.uptimeMillis();
        // Touches the centre of the selected photo. Down and up 50 ms apart form a tap.
        float x = (photo.getLeft() + photo.getRight()) / 2f, y = (photo.getTop() + photo.getBottom()) / 2f;
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // After two moves the third row is selected, so its name is stored.
        assertEquals("third", dict("g.tapped"));
    }

    /**
     * A 300-pixel drag from x=400 to x=100 at y=100 within 20 ms reads as a leftward fling.
     */
    private static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void aGalleryWithAnotherAdNetworkAsksEveryOtherSwipeGetsNoAdAndMovesOn() throws Exception {
        // With a network other than Rhythm the gallery uses a ViewFlipper, and imageChange stores
        // the shown row's name.
        AppRunner app = run("", gallery("network=\"Other\"", on("imageChange")), "<segment anchor=\"middle\"><block id=\"501\"/></segment>",
                record("imageChange", "g.shown", "[[ds:photos/photos/name]]"), PHOTO_ROWS);
        ViewFlipper flipper = find(app.top.getWindow().getDecorView(), ViewFlipper.class);
        swipeLeft(flipper);
        assertEquals("second", dict("g.shown"));
        // No ad request is made on the first swipe.
        assertTrue(adReports.isEmpty());
        swipeLeft(flipper);
        assertEquals("third", dict("g.shown"));
        // The second swipe, matching adFrequency 2, asks for an interstitial that is reported
        // under "admarvel" and gets none.
        assertEquals(Arrays.asList("admarvel interstitial no-ad"), adReports);
        // With no ad, the flipper moves on to the third photo's WebView, whose loaded HTML refers
        // to popup.png.
        assertTrue(shadowOf((WebView) flipper.getCurrentView()).getLastLoadDataWithBaseURL().data.contains("popup.png"));
    }

    @Test
    public void aVideoWithAPreRollAdGetsNoAdAndPlaysTheVideo() throws Exception {
        String clip = serve("clip.mp4", wav(100));
        network(ConnectivityManager.TYPE_WIFI, 0);
        // The rhythmAppId asks for a pre-roll ad before the video.
        AppRunner app = run("", video("video", 301, "source=\"" + clip + "\" rhythmAppId=\"pre-1\"", ""), top(301), "");
        VideoView v = (VideoView) app.top.findViewById(R.id.mediaplayer_es);
        until(() -> clip.equals(shadowOf(v).getVideoURIString()));
        assertEquals(View.VISIBLE, v.getVisibility());
        // With no pre-roll ad, the video view is shown and the ad view is left invisible.
        assertEquals(View.INVISIBLE, app.top.findViewById(R.id.mediaplayer_rhythm).getVisibility());
        assertEquals(Arrays.asList("rhythm pre-roll no-ad"), adReports);
    }

    @Test
    public void backOnAnAudioViewGoesToItsPlaybackCancelEventInsteadOfLeaving() throws Exception {
        // The listen list pushes view 2, which holds the audio player, onto the history, so back
        // has a page to return to.
        AppRunner app = run("", button(101, "listen") + audioPlayer(201, "silence.wav", on("playbackCancel")), top(101)
                + "</view><view id=\"2\" name=\"audio\">" + top(201), ",\"listen\":[{\"action\":\"view_change\",\"view\":\"2\",\"history\":\"push\"}]"
                + record("playbackCancel", "d.cancel", "yes"));
        Activity home = app.top;
        app.top.findViewById(101).performClick();
        // The settle call waits up to 5000 ms for the new AppViewControllerActivity that shows
        // view 2.
        app.settle(AppViewControllerActivity.class, 5000);
        assertTrue(app.top != home && app.top.findViewById(R.id.pause) != null);
        // Back on the audio view fires its playbackCancel event instead of finishing the activity.
        app.top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("yes", dict("d.cancel"));
        assertFalse(app.top.isFinishing());
    }
}
