package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zallelix.goggbridge.managers.DictMgr;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BasicBlocksTest {
    private static AppRunner run(String blocks, String segment, String scripts) throws Exception {
        AppRunner app = new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"7\" xv=\"1\" updateNoticePosition=\"0\" hideSettingsMenu=\"true\">"
                + blocks
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\" fillColor=\"#FFFFFF\"><segment anchor=\"top\">" + segment + "</segment></view>"
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"dict_add\",\"key\":\"who\",\"value\":\"Ann\"},{\"action\":\"view_change\",\"view\":\"1\"}]"
                + scripts + "}}");
        new File(AppRunner.HOME, "databases").mkdirs();
        app.start();
        return app;
    }

    /** A script list named name that stores value under key. */
    private static String put(String name, String key, String value) {
        return ",\"" + name + "\":[{\"action\":\"dict_add\",\"key\":\"" + key + "\",\"value\":\"" + value + "\"}]";
    }

    private static String dict(String key) {
        return DictMgr.getInstance().getDictValueForKey(key);
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void textShowsTemplateTextScrollsAndAnswersTap() throws Exception {
        AppRunner app = run("<block type=\"text\" id=\"101\" text=\"Hello [[dict:who]]\" enableScroll=\"true\" font=\"Arial 20 Bold #000000\">"
                + "<event name=\"tap\" method=\"tapped\"/></block>", "<block id=\"101\"/>", put("tapped", "textTapped", "yes"));
        TextView label = (TextView) app.top.findViewById(101);
        assertEquals("Hello Ann", label.getText().toString());
        assertTrue(label.getMovementMethod() instanceof ScrollingMovementMethod);
        label.performClick();
        assertEquals("yes", dict("textTapped"));
    }

    @Test
    public void momentaryButtonFiresDownOnPressAndUpOnRelease() throws Exception {
        AppRunner app = run("<block type=\"button\" id=\"102\" upImage=\"btn_next.png\" downImage=\"icon.png\">"
                + "<event name=\"buttonDown\" method=\"down\"/><event name=\"buttonUp\" method=\"up\"/></block>", "<block id=\"102\"/>",
                put("down", "momentary", "down") + put("up", "momentary", "up"));
        ImageButton button = (ImageButton) ((ViewGroup) app.top.findViewById(102)).getChildAt(0);
        assertNotNull(button.getDrawable());
        touch(button, MotionEvent.ACTION_DOWN);
        assertEquals("down", dict("momentary"));
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("up", dict("momentary"));
    }

    @Test
    public void toggleButtonFlipsItsImageAndFiresDownThenUp() throws Exception {
        AppRunner app = run("<block type=\"button\" id=\"102\" upImage=\"btn_next.png\" downImage=\"icon.png\" toggles=\"true\">"
                + "<event name=\"buttonDown\" method=\"on\"/><event name=\"buttonUp\" method=\"off\"/></block>", "<block id=\"102\"/>",
                put("on", "toggle", "on") + put("off", "toggle", "off"));
        ImageButton button = (ImageButton) ((ViewGroup) app.top.findViewById(102)).getChildAt(0);
        int upWidth = ((BitmapDrawable) button.getDrawable()).getBitmap().getWidth();
        touch(button, MotionEvent.ACTION_DOWN);
        assertNull(dict("toggle"));
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("on", dict("toggle"));
        assertFalse(upWidth == ((BitmapDrawable) button.getDrawable()).getBitmap().getWidth());
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("off", dict("toggle"));
        assertEquals(upWidth, ((BitmapDrawable) button.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void buttonRowPassesATapToTheButtonsSetting() throws Exception {
        AppRunner app = run("<block type=\"buttonRow\" id=\"103\" buttonSpacing=\"Even\">"
                + "<setting image=\"btn_next.png\"><event name=\"tap\" method=\"first\"/></setting>"
                + "<setting image=\"icon.png\"><event name=\"tap\" method=\"second\"/></setting></block>", "<block id=\"103\"/>",
                put("first", "row", "first") + put("second", "row", "second"));
        ViewGroup row = (ViewGroup) app.top.findViewById(103);
        assertEquals(2, row.getChildCount());
        row.getChildAt(1).performClick();
        assertEquals("second", dict("row"));
        row.getChildAt(0).performClick();
        assertEquals("first", dict("row"));
    }

    @Test
    public void emptyBlockAnswersTapOnlyWhenItHandlesIt() throws Exception {
        AppRunner app = run("<block type=\"empty\" id=\"104\" fillColor=\"#FF0000\"><event name=\"tap\" method=\"tapped\"/></block>"
                + "<block type=\"empty\" id=\"105\"/>", "<block id=\"104\"/><block id=\"105\"/>", put("tapped", "emptyTapped", "yes"));
        assertFalse(app.top.findViewById(105).isClickable());
        app.top.findViewById(104).performClick();
        assertEquals("yes", dict("emptyTapped"));
    }
}
