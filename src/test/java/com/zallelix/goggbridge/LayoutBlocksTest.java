package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.zallelix.goggbridge.managers.DictMgr;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
public class LayoutBlocksTest {
    /** A new process starts with an empty dictionary. */
    @Before
    public void freshDictionary() throws Exception {
        Field shared = DictMgr.class.getDeclaredField("sharedMgr");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    private static String app(String blocks, String middle) {
        return "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" hideSettingsMenu=\"true\">"
                + blocks
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\" fillColor=\"#FFFFFF\"><segment anchor=\"middle\">" + middle + "</segment></view>"
                + "<event name=\"launch\" method=\"home\"/></app>";
    }

    /** An app of our own, after an earlier launch left the databases folder. */
    private static AppRunner define(String appXml, String appJson) throws Exception {
        AppRunner app = new AppRunner().define(appXml, appJson);
        new File(AppRunner.HOME, "databases").mkdirs();
        return app;
    }

    private static String scripts(String more) {
        return "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]" + more + "}}";
    }

    private static String text(String id, String text, String tapMethod) {
        return "<block type=\"text\" id=\"" + id + "\" text=\"" + text + "\" font=\"Arial 16 Bold #000000\">"
                + (tapMethod == null ? "" : "<event name=\"tap\" method=\"" + tapMethod + "\"/>") + "</block>";
    }

    private static String dict(String name, String key, String value) {
        return ",\"" + name + "\":[{\"action\":\"dict_add\",\"key\":\"" + key + "\",\"value\":\"" + value + "\"}]";
    }

    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private TextView find(AppRunner app, String text) {
        return find(app.top.getWindow().getDecorView(), text);
    }

    @Test
    public void staticLayoutPlacesChildBlocksThatAnswerTaps() throws Exception {
        AppRunner app = define(app(
                text("201", "Top left", "tapA") + text("202", "Centred", null)
                + "<block type=\"staticLayout\" id=\"101\">"
                + "<setting block=\"201\" cellWidth=\"100\" cellHeight=\"40\" edgeConstraintsTop=\"5\" edgeConstraintsLeft=\"7\"/>"
                + "<setting block=\"202\" cellWidth=\"100\" cellHeight=\"40\"/></block>",
                "<block id=\"101\"/>"), scripts(dict("tapA", "slTapped", "yes")));
        app.start();
        TextView a = find(app, "Top left");
        assertTrue(app.texts().contains("Centred"));
        assertEquals(7, a.getLeft());
        a.performClick();
        app.idle(300);
        assertEquals("yes", DictMgr.getInstance().getDictValueForKey("slTapped"));
    }

    @Test
    public void blockListStacksChildBlocksThatAnswerTaps() throws Exception {
        AppRunner app = define(app(
                text("201", "First row", null) + text("202", "Second row", "tapB")
                + "<block type=\"blockList\" id=\"101\"><setting block=\"201\" blockHeight=\"50\"/><setting block=\"202\" blockHeight=\"60\"/></block>",
                "<block id=\"101\"/>"), scripts(dict("tapB", "blTapped", "yes")));
        app.start();
        TextView first = find(app, "First row"), second = find(app, "Second row");
        assertEquals(50, first.getHeight());
        assertEquals(60, second.getHeight());
        assertEquals(first.getBottom(), second.getTop());
        second.performClick();
        app.idle(300);
        assertEquals("yes", DictMgr.getInstance().getDictValueForKey("blTapped"));
    }

    @Test
    public void horizontalPanelLinesUpChildBlocksThatAnswerTaps() throws Exception {
        AppRunner app = define(app(
                text("201", "Left", "tapL") + text("202", "Right", null)
                + "<block type=\"horizontalPanel\" id=\"101\"><setting block=\"201\" width=\"80\"/><setting block=\"202\"/></block>",
                "<block id=\"101\"/>"), scripts(dict("tapL", "hpTapped", "yes")));
        app.start();
        TextView left = find(app, "Left"), right = find(app, "Right");
        assertEquals(80, left.getWidth());
        assertEquals(80, right.getLeft());
        assertEquals(left.getTop(), right.getTop());
        left.performClick();
        app.idle(300);
        assertEquals("yes", DictMgr.getInstance().getDictValueForKey("hpTapped"));
    }

    @Test
    public void verticalSizerDragMovesHeightFromTheBlockBelowToTheBlockAbove() throws Exception {
        AppRunner app = define(app(
                text("201", "North", null).replace("\">", "\" height=\"100\">") + text("202", "Handle", null).replace("\">", "\" height=\"40\">")
                + text("203", "South", null).replace("\">", "\" height=\"100\">")
                + "<block type=\"verticalSizer\" id=\"204\" parentBlock=\"202\" width=\"20\" backgroundImage=\"icon.png\"><event name=\"tap\" method=\"tapS\"/></block>",
                "</segment><segment anchor=\"top\"><block id=\"201\"/><block id=\"202\"/><block id=\"204\"/><block id=\"203\"/>"),
                scripts(dict("tapS", "sizerTapped", "yes")));
        app.start();
        View sizer = ((ViewGroup) find(app, "Handle").getParent()).getChildAt(1);
        touch(sizer, MotionEvent.ACTION_DOWN, 200);
        touch(sizer, MotionEvent.ACTION_MOVE, 230);
        touch(sizer, MotionEvent.ACTION_UP, 230);
        app.idle(300);
        assertEquals(130, find(app, "North").getHeight());
        assertEquals(70, find(app, "South").getHeight());
        assertEquals(null, DictMgr.getInstance().getDictValueForKey("sizerTapped"));
        touch(sizer, MotionEvent.ACTION_DOWN, 200);
        touch(sizer, MotionEvent.ACTION_UP, 201);
        assertEquals("yes", DictMgr.getInstance().getDictValueForKey("sizerTapped"));
    }

    private static void touch(View v, int action, float rawY) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, 5, rawY, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void containerShowsItsBlockAndSwapsItOnContainerSetBlock() throws Exception {
        AppRunner app = define(app(
                text("201", "Inside one", null) + text("202", "Inside two", null) + text("203", "Swap", "swap")
                + "<block type=\"container\" id=\"101\" block=\"201\"/>",
                "<block id=\"203\"/><block id=\"101\"/>"),
                scripts(",\"swap\":[{\"action\":\"container_set_block\",\"container\":\"101\",\"block\":\"202\"}]"));
        app.start();
        assertTrue(app.texts().contains("Inside one"));
        find(app, "Swap").performClick();
        app.idle(300);
        assertTrue(app.texts().contains("Inside two"));
        assertFalse(app.texts().contains("Inside one"));
    }

    /** Robolectric's own TabHost shadow keeps tabs apart from the TabWidget; these let the platform's code run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private static TabHost tabHost(AppRunner app) {
        return (TabHost) app.top.findViewById(android.R.id.tabhost);
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void tabBarFiresTheSelectEventOfTheTappedTab() throws Exception {
        AppRunner app = define(app(
                "<block type=\"tabBar\" id=\"101\" height=\"49\" selectedButton=\"2\">"
                + "<setting image=\"icon.png\" textLabel=\"One\"><event name=\"select\" method=\"sel1\"/></setting>"
                + "<setting image=\"icon.png\" textLabel=\"Two\"><event name=\"select\" method=\"sel2\"/></setting></block>",
                "</segment><segment anchor=\"top\"><block id=\"101\"/>"),
                scripts(dict("sel1", "tabBarSelected", "one") + dict("sel2", "tabBarSelected", "two")));
        app.start();
        assertEquals(1, tabHost(app).getCurrentTab());
        assertEquals(null, DictMgr.getInstance().getDictValueForKey("tabBarSelected"));
        tabHost(app).getTabWidget().getChildTabViewAt(0).performClick();
        app.idle(300);
        assertEquals(0, tabHost(app).getCurrentTab());
        assertEquals("one", DictMgr.getInstance().getDictValueForKey("tabBarSelected"));
    }

    private static String tabsApp() {
        String tabs = "<block type=\"tabs\" id=\"101\" height=\"49\">"
                + "<setting icon=\"icon.png\" caption=\"Home\"><event name=\"tap\" method=\"home\"/></setting>"
                + "<setting icon=\"icon.png\" caption=\"More\"><event name=\"tap\" method=\"more\"/></setting></block>";
        return "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" hideSettingsMenu=\"true\">"
                + tabs + text("201", "Home view", null) + text("202", "More view", null)
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\"><segment anchor=\"middle\"><block id=\"201\"/></segment><segment anchor=\"bottom\"><block id=\"101\"/></segment></view>"
                + "<view id=\"2\" name=\"more\"><segment anchor=\"middle\"><block id=\"202\"/></segment><segment anchor=\"bottom\"><block id=\"101\"/></segment></view>"
                + "<event name=\"launch\" method=\"start\"/></app>";
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void tabsTapOpensTheViewOfTheTabAndKeepsItSelected() throws Exception {
        AppRunner app = define(tabsApp(), "{\"scripts\":{\"start\":[{\"action\":\"view_change\",\"view\":\"1\"}],"
                + "\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}],\"more\":[{\"action\":\"view_change\",\"view\":\"2\"}]}}");
        app.start();
        assertTrue(app.texts().contains("Home view"));
        assertEquals(0, tabHost(app).getCurrentTab());
        Activity home = app.top;
        tabHost(app).getTabWidget().getChildTabViewAt(1).performClick();
        app.settle(AppViewControllerActivity.class, 3000);
        assertTrue(home.isFinishing());
        assertTrue(app.texts().contains("More view"));
        assertEquals(1, tabHost(app).getCurrentTab());
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void tabSelectBeforeTheFirstViewPicksTheTab() throws Exception {
        AppRunner app = define(tabsApp(), "{\"scripts\":{\"start\":[{\"action\":\"tab_select\",\"tab\":\"2\"},{\"action\":\"view_change\",\"view\":\"1\"}],"
                + "\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}],\"more\":[{\"action\":\"view_change\",\"view\":\"2\"}]}}");
        app.start();
        assertEquals(1, tabHost(app).getCurrentTab());
    }
}
