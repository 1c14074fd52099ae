package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /** An app whose nav section 0 and launch event open view 1; body holds its blocks and views, scripts more script lists. */
    private static AppRunner run(String appAttrs, String body, String scripts) throws Exception {
        AppRunner app = new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" " + appAttrs + ">"
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"><event name=\"switch\" method=\"home\"/></setting></nav>"
                + body + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]" + scripts + "}}");
        new File(AppRunner.HOME, "databases").mkdirs();
        app.start();
        return app;
    }

    /** A text block that runs the script list method when tapped. */
    private static String tapText(int id, String text, String method) {
        return "<block type=\"text\" id=\"" + id + "\" text=\"" + text + "\" height=\"40\">"
                + (method == null ? "" : "<event name=\"tap\" method=\"" + method + "\"/>") + "</block>";
    }

    private static String view(int id, String attrs, String... blockIds) {
        StringBuilder s = new StringBuilder("<view id=\"" + id + "\" name=\"v" + id + "\" " + attrs + "><segment anchor=\"top\">");
        for (String b : blockIds) s.append("<block id=\"").append(b).append("\"/>");
        return s.append("</segment></view>").toString();
    }

    /** A script list of one script, given as JSON key/value pairs. */
    private static String script(String name, String... kv) {
        StringBuilder s = new StringBuilder(",\"" + name + "\":[{");
        for (int i = 0; i < kv.length; i += 2) s.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":\"").append(kv[i + 1]).append('"');
        return s.append("}]").toString();
    }

    private static TextView find(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    private static void tap(AppRunner app, String text) {
        find(app.top.getWindow().getDecorView(), text).performClick();
        app.idle(500);
    }

    private static void backKey(AppRunner app) {
        app.top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** What the platform does when the activity above finishes: the one below comes back. */
    private static void returnTo(AppRunner app, Activity below) {
        ShadowInstrumentation.getInstrumentation().callActivityOnRestart(below);
        ShadowInstrumentation.getInstrumentation().callActivityOnStart(below);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(below);
        app.top = below;
        app.idle(300);
    }

    private static String currentView(AppRunner app) {
        return ((AppViewControllerActivity) app.top).getCurrentViewId();
    }

    @Test
    public void viewChangePushesHistoryBackReturnsAndHomeAsksToExit() throws Exception {
        AppRunner app = run("", tapText(101, "Next", "next") + tapText(102, "Return", "back")
                + view(1, "", "101") + view(2, "", "102"),
                script("next", "action", "view_change", "view", "2", "history", "push")
                + script("back", "action", "view_change", "view", "Back"));
        Activity home = app.top;
        tap(app, "Next");
        assertNotSame(home, app.top);
        assertEquals("2", currentView(app));
        assertFalse(home.isFinishing());
        assertTrue(AppResource.getInstance().hasHistory());

        tap(app, "Return");
        assertTrue(app.top.isFinishing());
        returnTo(app, home);
        assertFalse(AppResource.getInstance().hasHistory());

        backKey(app);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit App?", shadowMessage(exit));
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(200);
        assertTrue(home.isFinishing());
    }

    private static String shadowMessage(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
