package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zallelix.goggbridge.managers.AudioServiceManager;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.services.AudioPlayService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.PlatformContext.class)
public class MediaTest {
    /** The platform lets an app that targets a level below 21 start and bind services by action alone, as the manifest's app does. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class PlatformContext extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent intent) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) super.validateServiceIntent(intent);
        }
    }

    private HttpServer server;
    private ServiceController<AudioPlayService> audioService;

    @Before
    public void platform() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(MediaTest::readMedia);
        Field instance = AudioServiceManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** The platform's player: reads the whole source and takes its length from the WAV header; an unreadable one is unknown. */
    static ShadowMediaPlayer.MediaInfo readMedia(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            byte[] wav = read(Uri.parse((String) f.get(source)));
            if (wav.length < 44 || !new String(wav, 0, 4, "US-ASCII").equals("RIFF")) return null;
            int byteRate = (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16;
            return new ShadowMediaPlayer.MediaInfo((int) ((wav.length - 44) * 1000L / byteRate), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] read(Uri uri) throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        InputStream in;
        if ("android.resource".equals(uri.getScheme())) {
            String[] parts = uri.getPath().split("/");
            in = a.getResources().openRawResource(a.getResources().getIdentifier(parts[2], parts[1], uri.getHost()));
        } else if ("http".equals(uri.getScheme())) {
            in = new URL(uri.toString()).openStream();
        } else {
            in = a.getContentResolver().openInputStream(uri);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** A silent mono 8-bit WAV of the given length. */
    static byte[] wav(int millis) {
        int n = millis * 8;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) 0x80);
        return b.array();
    }

    /** Serves the given bytes at /<name> on 127.0.0.1 and returns the URL. */
    private String serve(String name, byte[] body) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext("/" + name, x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static AppRunner run(String appAttrs, String blocks, String segments, String scripts) throws Exception {
        AppRunner app = new AppRunner().define(
                "<app id=\"1\" name=\"M\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" hideSettingsMenu=\"true\"" + appAttrs + ">"
                + blocks
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\" fillColor=\"#FFFFFF\">" + segments + "</view>"
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]" + scripts + "}}");
        new File(AppRunner.HOME, "databases").mkdirs();
        app.start();
        return app;
    }

    /** A text block that runs the script list named method when tapped. */
    private static String button(int id, String method) {
        return "<block type=\"text\" id=\"" + id + "\" text=\"" + method + "\" height=\"40\"><event name=\"tap\" method=\"" + method + "\"/></block>";
    }

    /** A script list of one script with the given action and source. */
    private static String script(String name, String action, String source) {
        return ",\"" + name + "\":[{\"action\":\"" + action + "\"" + (source == null ? "" : ",\"source\":\"" + source + "\"") + "}]";
    }

    private static String dict(String key) {
        return DictMgr.getInstance().getDictValueForKey(key);
    }

    /** The platform side of binding: the action resolves through the manifest to the service, which is created and handed over. */
    private AudioPlayService audioServiceBindable() throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        Intent action = new Intent("com.zallelix.goggbridge.services.AUDIO_PLAY_SERVICE");
        ResolveInfo ri = a.getPackageManager().resolveService(action, 0);
        ComponentName cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        assertEquals(AudioPlayService.class.getName(), cn.getClassName());
        audioService = Robolectric.buildService(AudioPlayService.class, action).create();
        shadowOf(a).setComponentNameAndServiceForBindService(cn, audioService.get().onBind(action));
        return audioService.get();
    }

    /** Taps the block and runs what that posts, without letting the clock move. */
    private void tap(AppRunner app, int id) {
        app.top.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) audioService.withIntent(started).startCommand(0, 1);
    }

    @Test
    public void soundScriptsPlayPauseAndStopTheShippedClipThroughTheAudioService() throws Exception {
        AppRunner app = run("", button(101, "play") + button(102, "pause") + button(103, "stop"),
                "<segment anchor=\"top\"><block id=\"101\"/><block id=\"102\"/><block id=\"103\"/></segment>",
                script("play", "sound_play", "silence.wav") + script("pause", "sound_pause", "silence.wav")
                + script("stop", "sound_stop", "silence.wav"));
        AudioPlayService service = audioServiceBindable();
        tap(app, 101);
        assertTrue(service.isPlaying("silence.wav"));
        tap(app, 102);
        assertFalse(service.isPlaying("silence.wav"));
        tap(app, 101);
        assertTrue(service.isPlaying("silence.wav"));
        tap(app, 103);
        assertFalse(service.isPlaying("silence.wav"));
        tap(app, 101);
        assertTrue(service.isPlaying("silence.wav"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertFalse(service.isPlaying("silence.wav"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
