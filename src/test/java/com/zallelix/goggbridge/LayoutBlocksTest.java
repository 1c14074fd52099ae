/*
 * Robolectric tests for the app's layout and data blocks: each test writes an app definition in
 * XML and a JSON script map, launches it through AppRunner, then drives the views with clicks,
 * synthetic touch events, WebView link callbacks or a simulated location. They check view geometry
 * and the dictionary values that scripts write with dict_add. The DictMgr singleton is the state
 * shared between the scripts and the assertions, and it is reset before each test. A test calls
 * define, then start, then idle or settle so that posted script work runs before it asserts. Feed
 * serves paged XML from a local HTTP server for the remote data source tests.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.zallelix.goggbridge.controllers.other.ZoomState;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.other.circularcarousel.Carousel;
import com.zallelix.goggbridge.views.BadgeView;
import com.zallelix.goggbridge.views.CardStackView;
import com.zallelix.goggbridge.views.ImageZoomView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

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
        // Clearing the static sharedMgr field keeps values written by an earlier test's scripts
        // out of this test; assertions that expect null, such as sizerTapped and tabBarSelected,
        // rely on it.
        Field shared = DictMgr.class.getDeclaredField("sharedMgr");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    /**
     * The blocks go before nav, and middle goes inside the middle-anchored segment of view 1,
     * which the launch event opens through the "home" script. Callers can put "</segment><segment
     * anchor=\"top\">" at the start of middle to end that segment early and place blocks in a top
     * segment.
     */
    private static String app(String blocks, String middle) {
        return "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" hideSettingsMenu=\"true\">"
                + blocks
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\" fillColor=\"#FFFFFF\"><segment anchor=\"middle\">" + middle + "</segment></view>"
                + "<event name=\"launch\" method=\"home\"/></app>";
    }

    /**
     * more is appended right after the home entry, so it must start with a comma, as dict output
     * does; an empty string leaves only the home script.
     */
    private static String scripts(String more) {
        return "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]" + more + "}}";
    }

    /**
     * A null tapMethod gives a block with no tap event. The opening tag is the only place the
     * string has a quote followed by ">", so callers can add attributes with replace.
     */
    private static String text(String id, String text, String tapMethod) {
        return "<block type=\"text\" id=\"" + id + "\" text=\"" + text + "\" font=\"Arial 16 Bold #000000\">"
                + (tapMethod == null ? "" : "<event name=\"tap\" method=\"" + tapMethod + "\"/>") + "</block>";
    }

    /**
     * For example, dict("tapA", "slTapped", "yes") gives
     * ,"tapA":[{"action":"dict_add","key":"slTapped","value":"yes"}], a script that a tap event
     * can name.
     */
    private static String dict(String name, String key, String value) {
        return ",\"" + name + "\":[{\"action\":\"dict_add\",\"key\":\"" + key + "\",\"value\":\"" + value + "\"}]";
    }

    /**
     * Depth-first search. A view that isn't VISIBLE is skipped with its whole subtree, so hidden
     * cells are never matched. Text must match exactly, and null comes back when nothing matches,
     * so callers that dereference the result fail at once on a missing text.
     */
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
        // Searching from the decor view covers the whole window of the activity AppRunner reports
        // on top.
        return find(app.top.getWindow().getDecorView(), text);
    }

    @Test
    public void staticLayoutPlacesChildBlocksThatAnswerTaps() throws Exception {
        AppRunner app = new AppRunner().define(app(
                text("201", "Top left", "tapA") + text("202", "Centred", null)
                + "<block type=\"staticLayout\" id=\"101\">"
                + "<setting block=\"201\" cellWidth=\"100\" cellHeight=\"40\" edgeConstraintsTop=\"5\" edgeConstraintsLeft=\"7\"/>"
                + "<setting block=\"202\" cellWidth=\"100\" cellHeight=\"40\"/></block>",
                "<block id=\"101\"/>"), scripts(dict("tapA", "slTapped", "yes")));
        app.start();
        TextView a = find(app, "Top left");
        assertTrue(app.texts().contains("Centred"));
        // The left edge constraint of 7 becomes the text view's left offset inside the static
        // layout.
        assertEquals(7, a.getLeft());
        a.performClick();
        // The tap runs its script as posted work, so the clock is advanced before the dictionary
        // is read.
        app.idle(300);
        assertEquals("yes", DictMgr.getInstance().getDictValueForKey("slTapped"));
    }

    @Test
    public void blockListStacksChildBlocksThatAnswerTaps() throws Exception {
        AppRunner app = new AppRunner().define(app(
                text("201", "First row", null) + text("202", "Second row", "tapB")
                + "<block type=\"blockList\" id=\"101\"><setting block=\"201\" blockHeight=\"50\"/><setting block=\"202\" blockHeight=\"60\"/></block>",
                "<block id=\"101\"/>"), scripts(dict("tapB", "blTapped", "yes")));
        app.start();
        TextView first = find(app, "First row"), second = find(app, "Second row");
        // Each row takes its blockHeight (50 and 60) as the height of its text view.
        assertEquals(50, first.getHeight());
        assertEquals(60, second.getHeight());
        // The second row starts where the first ends, so the list stacks its rows with no gap.
        assertEquals(first.getBottom(), second.getTop());
        second.performClick();
        app.idle(300);
        assertEquals("yes", DictMgr.getInstance().getDictValueForKey("blTapped"));
    }

    @Test
    public void horizontalPanelLinesUpChildBlocksThatAnswerTaps() throws Exception {
        AppRunner app = new AppRunner().define(app(
                text("201", "Left", "tapL") + text("202", "Right", null)
                + "<block type=\"horizontalPanel\" id=\"101\"><setting block=\"201\" width=\"80\"/><setting block=\"202\"/></block>",
                "<block id=\"101\"/>"), scripts(dict("tapL", "hpTapped", "yes")));
        app.start();
        TextView left = find(app, "Left"), right = find(app, "Right");
        // Only the left block sets a width; the right block starts at x = 80, right after it, on
        // the same top line.
        assertEquals(80, left.getWidth());
        assertEquals(80, right.getLeft());
        assertEquals(left.getTop(), right.getTop());
        left.performClick();
        app.idle(300);
        assertEquals("yes", DictMgr.getInstance().getDictValueForKey("hpTapped"));
    }

    @Test
    public void verticalSizerDragMovesHeightFromTheBlockBelowToTheBlockAbove() throws Exception {
        AppRunner app = new AppRunner().define(app(
                text("201", "North", null).replace("\">", "\" height=\"100\">") + text("202", "Handle", null).replace("\">", "\" height=\"40\">")
                + text("203", "South", null).replace("\">", "\" height=\"100\">")
                + "<block type=\"verticalSizer\" id=\"204\" parentBlock=\"202\" width=\"20\" backgroundImage=\"icon.png\"><event name=\"tap\" method=\"tapS\"/></block>",
                "</segment><segment anchor=\"top\"><block id=\"201\"/><block id=\"202\"/><block id=\"204\"/><block id=\"203\"/>"),
                scripts(dict("tapS", "sizerTapped", "yes")));
        app.start();
        // The test takes the handle's text as child 0 of its parent and the sizer as child 1.
        View sizer = ((ViewGroup) find(app, "Handle").getParent()).getChildAt(1);
        touch(sizer, MotionEvent.ACTION_DOWN, 200);
        // A drag from y 200 to y 230 moves the line by +30: North grows from 100 to 130 and South
        // shrinks from 100 to 70, so the two heights still add up to 200.
        touch(sizer, MotionEvent.ACTION_MOVE, 230);
        touch(sizer, MotionEvent.ACTION_UP, 230);
        app.idle(300);
        assertEquals(130, find(app, "North").getHeight());
        assertEquals(70, find(app, "South").getHeight());
        // A press that moved the line counts as a drag, not a tap, so the tap script hasn't run.
        assertEquals(null, DictMgr.getInstance().getDictValueForKey("sizerTapped"));
        touch(sizer, MotionEvent.ACTION_DOWN, 200);
        // A press that moves only 1 pixel still counts as a tap and fires the sizer's tap event.
        touch(sizer, MotionEvent.ACTION_UP, 201);
        assertEquals("yes", DictMgr.getInstance().getDictValueForKey("sizerTapped"));
    }

    private static void touch(View v, int action, float rawY) {
        // Down time and event time are both 0, and x is fixed at 5, so only the vertical position
        // differs between calls. Each event is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 5, rawY, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void containerShowsItsBlockAndSwapsItOnContainerSetBlock() throws Exception {
        AppRunner app = new AppRunner().define(app(
                text("201", "Inside one", null) + text("202", "Inside two", null) + text("203", "Swap", "swap")
                + "<block type=\"container\" id=\"101\" block=\"201\"/>",
                "<block id=\"203\"/><block id=\"101\"/>"),
                scripts(",\"swap\":[{\"action\":\"container_set_block\",\"container\":\"101\",\"block\":\"202\"}]"));
        app.start();
        assertTrue(app.texts().contains("Inside one"));
        find(app, "Swap").performClick();
        app.idle(300);
        assertTrue(app.texts().contains("Inside two"));
        // Swapping replaces the shown block rather than adding to it, so the first text is gone.
        assertFalse(app.texts().contains("Inside one"));
    }

    /** Robolectric's own TabHost shadow keeps tabs apart from the TabWidget; these let the platform's code run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /**
     * The empty TabSpec shadow lets the platform's own indicator and content setup run, alongside
     * RealTabHost.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private static TabHost tabHost(AppRunner app) {
        // The tab host is looked up by the platform id android.R.id.tabhost in the top activity.
        return (TabHost) app.top.findViewById(android.R.id.tabhost);
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void tabBarFiresTheSelectEventOfTheTappedTab() throws Exception {
        AppRunner app = new AppRunner().define(app(
                "<block type=\"tabBar\" id=\"101\" height=\"49\" selectedButton=\"2\">"
                + "<setting image=\"icon.png\" textLabel=\"One\"><event name=\"select\" method=\"sel1\"/></setting>"
                + "<setting image=\"icon.png\" textLabel=\"Two\"><event name=\"select\" method=\"sel2\"/></setting></block>",
                "</segment><segment anchor=\"top\"><block id=\"101\"/>"),
                scripts(dict("sel1", "tabBarSelected", "one") + dict("sel2", "tabBarSelected", "two")));
        app.start();
        assertEquals(1, tabHost(app).getCurrentTab());
        // Picking the starting tab at launch doesn't fire its select event.
        assertEquals(null, DictMgr.getInstance().getDictValueForKey("tabBarSelected"));
        tabHost(app).getTabWidget().getChildTabViewAt(0).performClick();
        app.idle(300);
        // A tap on tab 0 moves the selection and runs that tab's select script, sel1.
        assertEquals(0, tabHost(app).getCurrentTab());
        assertEquals("one", DictMgr.getInstance().getDictValueForKey("tabBarSelected"));
    }

    private static String tabsApp() {
        // Both views show the same tabs block 101 in their bottom segment, so each activity builds
        // its own tab bar. The launch runs "start", and tab taps run "home" or "more"; each test
        // supplies those scripts.
        String tabs = "<block type=\"tabs\" id=\"101\" height=\"49\">"
                + "<setting icon=\"icon.png\" caption=\"Home\"><event name=\"tap\" method=\"home\"/></setting>"
                + "<setting icon=\"icon.png\" caption=\"More\"><event name=\"tap\" method=\"more\"/></setting></block>";
        return "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" hideSettingsMenu=\"true\">"
                + tabs + text("201", "Home view", "pick") + text("202", "More view", null)
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\"><segment anchor=\"middle\"><block id=\"201\"/></segment><segment anchor=\"bottom\"><block id=\"101\"/></segment></view>"
                + "<view id=\"2\" name=\"more\"><segment anchor=\"middle\"><block id=\"202\"/></segment><segment anchor=\"bottom\"><block id=\"101\"/></segment></view>"
                + "<event name=\"launch\" method=\"start\"/></app>";
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void tabsTapOpensTheViewOfTheTabAndKeepsItSelected() throws Exception {
        AppRunner app = new AppRunner().define(tabsApp(), "{\"scripts\":{\"start\":[{\"action\":\"view_change\",\"view\":\"1\"}],"
                + "\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}],\"more\":[{\"action\":\"view_change\",\"view\":\"2\"}]}}");
        app.start();
        assertTrue(app.texts().contains("Home view"));
        assertEquals(0, tabHost(app).getCurrentTab());
        Activity home = app.top;
        // The More tab runs the "more" script, whose view_change opens view 2 in a new
        // AppViewControllerActivity while the home activity finishes.
        tabHost(app).getTabWidget().getChildTabViewAt(1).performClick();
        // settle gets up to 3000 ms for an AppViewControllerActivity to be on top after the view
        // change.
        app.settle(AppViewControllerActivity.class, 3000);
        assertTrue(home.isFinishing());
        assertTrue(app.texts().contains("More view"));
        // The tab bar in the new activity shows tab index 1 as the current tab.
        assertEquals(1, tabHost(app).getCurrentTab());
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void tabSelectBeforeTheFirstViewPicksTheTab() throws Exception {
        // tab_select runs before the first view_change, and tab "2" counts from 1, so the first
        // view opens with tab index 1.
        AppRunner app = new AppRunner().define(tabsApp(), "{\"scripts\":{\"start\":[{\"action\":\"tab_select\",\"tab\":\"2\"},{\"action\":\"view_change\",\"view\":\"1\"}],"
                + "\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}],\"more\":[{\"action\":\"view_change\",\"view\":\"2\"}]}}");
        app.start();
        assertEquals(1, tabHost(app).getCurrentTab());
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void tabSelectOnAShownViewPicksTheTabAtTheRefresh() throws Exception {
        AppRunner app = new AppRunner().define(tabsApp(), "{\"scripts\":{\"start\":[{\"action\":\"view_change\",\"view\":\"1\"}],"
                + "\"pick\":[{\"action\":\"tab_select\",\"tab\":\"2\"},{\"action\":\"view_refresh\"}]}}");
        app.start();
        // The launch script has no tab_select, so tab 0 stays current until the home text's tap
        // runs "pick".
        assertEquals(0, tabHost(app).getCurrentTab());
        find(app, "Home view").performClick();
        app.idle(300);
        // pick runs tab_select and then view_refresh, and the tab bar shows tab index 1 after that
        // refresh.
        assertEquals(1, tabHost(app).getCurrentTab());
    }

    /**
     * Local source "db", id 500, with table people keyed on name. Blocks read the current row as
     * [[ds:db/people/name]] and similar paths.
     */
    private static final String PEOPLE = "<dataSource id=\"500\" name=\"db\" type=\"local\"><table name=\"people\" puk=\"name\">"
            + "<field name=\"name\"/><field name=\"year\"/><field name=\"latitude\"/><field name=\"longitude\"/></table></dataSource>";

    /** Three people of the local data source db/people, in rowid order. */
    private static AppRunner withPeople(AppRunner app) {
        // The database id "500" matches the data source id in PEOPLE. The rows are Ann (1925,
        // 40.01/-75.01), Bob (1950, 40.02/-75.02) and Cid (1975, 40.03/-75.03).
        return app.database("500", "create table people (name text, year text, latitude text, longitude text)",
                "insert into people values ('Ann', '1925', '40.01', '-75.01')",
                "insert into people values ('Bob', '1950', '40.02', '-75.02')",
                "insert into people values ('Cid', '1975', '40.03', '-75.03')");
    }

    private static String picked() {
        // The "pick" script records the name of the current row, so after a tap the value under
        // "picked" shows which row the block made current.
        return dict("pick", "picked", "[[ds:db/people/name]]");
    }

    private static void touch(View v, int action, float x, float y) {
        // Unlike the vertical-only touch, this one stamps the event with the current uptime and
        // sets both coordinates.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T first(View v, Class<T> cls) {
        // The search includes v itself, and unlike find it doesn't skip invisible views.
        if (cls.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static <T extends View> T first(AppRunner app, Class<T> cls) {
        return first(app.top.getWindow().getDecorView(), cls);
    }

    @Test
    public void zoomableImageZoomsOnDoubleTapAndPansOnDrag() throws Exception {
        AppRunner app = new AppRunner().define(app(
                "<block type=\"zoomableImage\" id=\"101\" imageSource=\"icon.png\" maximumScale=\"3\"/>",
                "<block id=\"101\"/>"), scripts(""));
        app.start();
        ImageZoomView view = first(app, ImageZoomView.class);
        // The zoom state is the view's private mState, read by reflection; reading zoom and pan
        // directly from it avoids measuring pixels.
        Field stateField = ImageZoomView.class.getDeclaredField("mState");
        stateField.setAccessible(true);
        ZoomState state = (ZoomState) stateField.get(view);
        assertEquals(1f, state.getZoom(), 0f);
        // Two quick down/up pairs at one point make a double tap, which zooms from 1 straight to
        // the maximumScale of 3.
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(3f, state.getZoom(), 0f);
        // Moving the clock on 300 ms keeps the drag's press from being paired with the earlier
        // taps.
        SystemClock.sleep(300);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // A leftward drag of a tenth of the view width moves panX from the centre, 0.5, to 0.6.
        touch(view, MotionEvent.ACTION_MOVE, 100 - view.getWidth() / 10f, 100);
        touch(view, MotionEvent.ACTION_UP, 100 - view.getWidth() / 10f, 100);
        assertEquals(0.6f, state.getPanX(), 0.001f);
        // The drag is purely horizontal, so panY stays at the centre, 0.5.
        assertEquals(0.5f, state.getPanY(), 0.001f);
    }

    @Test
    public void circularCarouselShowsARowPerImageAndAnswersTaps() throws Exception {
        AppRunner app = withPeople(new AppRunner().define(app(PEOPLE
                + "<block type=\"circularCarousel3D\" id=\"101\" dataSource=\"db/people\" imageSource=\"icon.png\" imageHeight=\"60\""
                + " caption=\"[[ds:db/people/name]]\" captionFont=\"Arial 14 Bold #000000\"><event name=\"tap\" method=\"pick\"/></block>",
                "<block id=\"101\"/>"), scripts(picked())));
        app.start();
        Carousel carousel = first(app, Carousel.class);
        // The carousel has one child per row of db/people, so three rows give three children.
        assertEquals(3, carousel.getChildCount());
        assertTrue(app.texts().contains("Ann"));
        View second = carousel.getChildAt(1);
        // The tap lands on the centre of the second child, which is Bob's image.
        float x = (second.getLeft() + second.getRight()) / 2f, y = (second.getTop() + second.getBottom()) / 2f;
        touch(carousel, MotionEvent.ACTION_DOWN, x, y);
        touch(carousel, MotionEvent.ACTION_UP, x, y);
        app.idle(1000);
        assertEquals("Bob", DictMgr.getInstance().getDictValueForKey("picked"));
        assertTrue(app.texts().contains("Bob"));
        // After the tap the caption follows the tapped row, so Bob's name is shown and Ann's is
        // not.
        assertFalse(app.texts().contains("Ann"));
    }

    @Test
    public void cardStackSwipesToTheNextRowAndTheCardAnswersTaps() throws Exception {
        AppRunner app = withPeople(new AppRunner().define(app(PEOPLE
                + text("201", "[[ds:db/people/name]]", "pick")
                + "<block type=\"cardStack\" id=\"101\" dataSource=\"db/people\" cardBlock=\"201\" cardBlockOffset=\"10\" fillColor=\"#FFFFFF\"/>",
                "<block id=\"101\"/>"), scripts(picked())));
        app.start();
        CardStackView stack = first(app, CardStackView.class);
        assertEquals(3, stack.getChildCount());
        // Each card is block 201 bound to its row, so the selected card's first TextView reads the
        // row's name.
        assertEquals("Ann", first(stack.getSelectedView(), TextView.class).getText().toString());
        float y = stack.getHeight() / 2f, w = stack.getWidth();
        // A drag from 80% to 40% of the width, through 60%, is a leftward swipe that moves the
        // stack on by one card.
        touch(stack, MotionEvent.ACTION_DOWN, w * 0.8f, y);
        touch(stack, MotionEvent.ACTION_MOVE, w * 0.6f, y);
        touch(stack, MotionEvent.ACTION_MOVE, w * 0.4f, y);
        touch(stack, MotionEvent.ACTION_UP, w * 0.4f, y);
        app.idle(1000);
        assertEquals(1, stack.getSelectedItemPosition());
        // After the swipe the selection is at position 1 and one card fewer is a child of the
        // stack.
        assertEquals(2, stack.getChildCount());
        TextView top = first(stack.getSelectedView(), TextView.class);
        assertEquals("Bob", top.getText().toString());
        top.performClick();
        app.idle(300);
        assertEquals("Bob", DictMgr.getInstance().getDictValueForKey("picked"));
    }

    @Test
    public void timelinePlacesAMarkerPerRowAtItsYearAndAnswersTaps() throws Exception {
        AppRunner app = withPeople(new AppRunner().define(app(PEOPLE
                + "<block type=\"timeline\" id=\"101\" dataSource=\"db/people\" startYear=\"1900\" endYear=\"2000\" majorTickInterval=\"25\""
                + " majorTickColor=\"#000000\" timeLabelFont=\"Arial 12 Plain #000000\" eventMarker=\"icon.png\" innerMarginLeft=\"10\" innerMarginRight=\"10\">"
                + "<setting startYear=\"[[ds:db/people/year]]\"/><event name=\"tap\" method=\"pick\"/></block>",
                "<block id=\"101\"/>"), scripts(picked())));
        app.start();
        // The block id 101 doubles as the Android view id of the timeline.
        ViewGroup timeline = (ViewGroup) app.top.findViewById(101);
        assertEquals(3, timeline.getChildCount());
        // Inner width: the two 10-pixel margins come off the timeline's width.
        int width = timeline.getWidth() - 20;
        for (int i = 0; i < 3; i++) {
            View marker = timeline.getChildAt(i);
            // 1925, 1950 and 1975 fall at 25%, 50% and 75% of the 1900–2000 span. For a 420-wide
            // timeline the inner width is 400, so Ann's marker centres at 10 + 100 = 110, within 1
            // pixel.
            assertEquals(10 + width * (25 * (i + 1)) / 100, (marker.getLeft() + marker.getRight()) / 2, 1);
        }
        timeline.getChildAt(2).performClick();
        app.idle(300);
        assertEquals("Cid", DictMgr.getInstance().getDictValueForKey("picked"));
    }

    private static boolean follow(WebView web, String url) {
        // This calls the WebViewClient the block installed, directly. A true result means the app
        // handled the URL itself and the WebView should not load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static String loaded(WebView web) {
        // This returns the data of the last loadDataWithBaseURL call, which is how the markup
        // blocks load their HTML.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void htmlShowsMarkupAndFollowsScriptEventHookTelAndExternalLinks() throws Exception {
        AppRunner app = new AppRunner().define(app(
                "<block type=\"html\" id=\"101\" markup=\"&lt;a href='script:sayHi?who=Ann'&gt;Hi&lt;/a&gt;\"><event name=\"done\" method=\"done\"/></block>",
                "<block id=\"101\"/>"), scripts(dict("customSayhi", "said", "hi [[dict:who]]") + dict("done", "eventDone", "yes")));
        app.start();
        WebView web = first(app, WebView.class);
        assertEquals("<a href='script:sayHi?who=Ann'>Hi</a>", loaded(web));
        // The link name sayHi reaches the script named customSayhi, and the query parameter who is
        // readable there as [[dict:who]], so "hi [[dict:who]]" becomes "hi Ann".
        assertTrue(follow(web, "script:sayHi?who=Ann"));
        assertEquals("hi Ann", DictMgr.getInstance().getDictValueForKey("said"));
        follow(web, "event:done");
        assertEquals("yes", DictMgr.getInstance().getDictValueForKey("eventDone"));
        // The hook link names LinkHook with method mark and the argument Bob; the test expects it
        // to store Bob under "hooked".
        assertTrue(follow(web, "hook:LinkHook|mark|Bob"));
        assertEquals("Bob", DictMgr.getInstance().getDictValueForKey("hooked"));
        assertTrue(follow(web, "tel:5551234"));
        // A tel: link starts an ACTION_VIEW activity with the same URI as its data.
        Intent call = shadowOf(app.top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        assertTrue(follow(web, "external:http://example.invalid/page"));
        // For an external: link, the part after the prefix becomes the started activity's data.
        assertEquals("http://example.invalid/page", shadowOf(app.top).getNextStartedActivity().getDataString());
        // A plain http link returns false, so the WebView loads it itself.
        assertFalse(follow(web, "http://example.invalid/inside"));
    }

    @Test
    public void htmlInAContainerRefusesAHookWithoutMethodAndIsSwappedOut() throws Exception {
        AppRunner app = withPeople(new AppRunner().define(app(PEOPLE + text("202", "Inside two", null) + text("203", "Swap", "swap")
                + "<block type=\"html\" id=\"201\" allowNavigation=\"true\" navigationDataSource=\"db/people\" markup=\"&lt;p&gt;[[ds:db/people/name]]&lt;/p&gt;\"/>"
                + "<block type=\"container\" id=\"101\" block=\"201\"/>",
                "<block id=\"203\"/><block id=\"101\"/>"),
                scripts(",\"swap\":[{\"action\":\"container_set_block\",\"container\":\"101\",\"block\":\"202\"}]")));
        app.start();
        WebView web = first(app, WebView.class);
        assertEquals("<p>Ann</p>", loaded(web));
        // A hook link with a class but no method part is refused.
        assertFalse(follow(web, "hook:Only"));
        find(app, "Swap").performClick();
        app.idle(300);
        assertTrue(app.texts().contains("Inside two"));
    }

    @Test
    public void htmlLoadsItsUrl() throws Exception {
        AppRunner app = new AppRunner().define(app("<block type=\"html\" id=\"101\" url=\"file:///android_asset/page.html\"/>", "<block id=\"101\"/>"), scripts(""));
        app.start();
        // With url set instead of markup, the block loads the address through loadUrl.
        assertEquals("file:///android_asset/page.html", shadowOf(first(app, WebView.class)).getLastLoadedUrl());
    }

    private static void fling(View v, float fromX, float toX) {
        // Down, move and up come 20 ms apart at mid height, so a horizontal distance covered in 40
        // ms reads as a fling.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0);
        MotionEvent move = MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(move);
        v.dispatchTouchEvent(up);
    }

    @Test
    public void htmlSwipesThroughTheRowsOfItsNavigationSource() throws Exception {
        AppRunner app = withPeople(new AppRunner().define(app(PEOPLE
                + "<block type=\"html\" id=\"101\" allowNavigation=\"true\" navigationDataSource=\"db/people\" markup=\"&lt;p&gt;[[ds:db/people/name]]&lt;/p&gt;\">"
                + "<event name=\"swipeLeft\" method=\"pick\"/></block>",
                "<block id=\"101\"/>"), scripts(picked())));
        app.start();
        ViewFlipper flipper = first(app, ViewFlipper.class);
        assertEquals("<p>Ann</p>", loaded((WebView) flipper.getCurrentView()));
        // A fling from x 250 to x 50 goes left and shows the next row, Bob, which pick then
        // records.
        fling(flipper.getCurrentView(), 250, 50);
        app.idle(500);
        assertEquals("<p>Bob</p>", loaded((WebView) flipper.getCurrentView()));
        assertEquals("Bob", DictMgr.getInstance().getDictValueForKey("picked"));
        // A fling the other way goes back to the previous row, Ann.
        fling(flipper.getCurrentView(), 50, 250);
        app.idle(500);
        assertEquals("<p>Ann</p>", loaded((WebView) flipper.getCurrentView()));
    }

    @Test
    public void embeddedBrowserShowsMarkupAndFollowsScriptAndEventLinks() throws Exception {
        AppRunner app = new AppRunner().define(app(
                "<block type=\"embeddedBrowser\" id=\"101\" markup=\"&lt;b&gt;Inline&lt;/b&gt;\"><event name=\"done\" method=\"done\"/></block>",
                "<block id=\"101\"/>"), scripts(dict("customSayhi", "said", "hi [[dict:who]]") + dict("done", "eventDone", "yes")));
        app.start();
        WebView web = first(app, WebView.class);
        assertEquals("<b>Inline</b>", loaded(web));
        // The embedded browser maps script: and event: links the same way as the html block.
        assertTrue(follow(web, "script:sayHi?who=Cid"));
        assertEquals("hi Cid", DictMgr.getInstance().getDictValueForKey("said"));
        assertTrue(follow(web, "event:done"));
        assertEquals("yes", DictMgr.getInstance().getDictValueForKey("eventDone"));
        assertFalse(follow(web, "http://example.invalid/inside"));
    }

    private static void tapAt(AppRunner app, MapView map, double lat, double lon) throws Exception {
        // The MapView's toPixels is called by reflection to find the screen point of a coordinate,
        // so the taps land on the drawn item.
        Method toPixels = MapView.class.getDeclaredMethod("toPixels", GeoPoint.class);
        toPixels.setAccessible(true);
        // Degrees become microdegrees, rounded: 40.03 becomes 40030000.
        Point p = (Point) toPixels.invoke(map, new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6)));
        touch(map, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(map, MotionEvent.ACTION_UP, p.x, p.y);
        app.idle(200);
    }

    @Test
    public void mapShowsMarkerPoisAndLocationAndAnswersTheirTaps() throws Exception {
        AppRunner app = withPeople(new AppRunner().define(app(PEOPLE
                + "<block type=\"map\" id=\"101\" centerLatitude=\"40.02\" centerLongitude=\"-75.02\" minimumVisibleMiles=\"5\""
                + " showMarker=\"true\" markerLatitude=\"40.0\" markerLongitude=\"-75.0\" markerLabel=\"Office\" markerDetail=\"Main street\""
                + " showPoIs=\"true\" poiDataSource=\"db/people\" poiLabel=\"[[ds:db/people/name]]\" poiDetail=\"[[ds:db/people/year]]\""
                + " maximumVisiblePoIs=\"10\" showGpsLocation=\"true\" gpsLabel=\"You\">"
                + "<event name=\"tapMarker\" method=\"marker\"/><event name=\"tapPOI\" method=\"pick\"/></block>",
                "<block id=\"101\"/>"), scripts(picked() + dict("marker", "markerTapped", "yes"))));
        app.start();
        MapView map = first(app, MapView.class);
        // Centre 40.02/-75.02 in microdegrees is 40020000/-75020000, checked to within 10.
        assertEquals(40020000, map.getMapCenter().getLatitudeE6(), 10);
        assertEquals(-75020000, map.getMapCenter().getLongitudeE6(), 10);
        assertEquals(2, map.getOverlays().size());
        // The second overlay holds four items, one more than the three rows.
        assertEquals(4, ((ItemizedOverlay<?>) map.getOverlays().get(1)).size());

        tapAt(app, map, 40.0, -75.0);
        // A tap on the marker's coordinates opens a balloon with its label and detail.
        assertTrue(app.texts().contains("Office"));
        assertTrue(app.texts().contains("Main street"));
        ((View) find(app, "Office").getParent()).performClick();
        app.idle(200);
        assertEquals("yes", DictMgr.getInstance().getDictValueForKey("markerTapped"));

        // A tap on Cid's point replaces the marker's balloon with one showing Cid's name and year.
        tapAt(app, map, 40.03, -75.03);
        assertTrue(app.texts().contains("Cid"));
        assertTrue(app.texts().contains("1975"));
        assertFalse(app.texts().contains("Office"));
        ((View) find(app, "Cid").getParent()).performClick();
        app.idle(200);
        assertEquals("Cid", DictMgr.getInstance().getDictValueForKey("picked"));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.025);
        here.setLongitude(-75.015);
        here.setTime(System.currentTimeMillis());
        // The location goes through the shadow LocationManager; the block's location listener
        // receives it.
        shadowOf((LocationManager) app.top.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        app.idle(500);
        // The device latitude is stored as text, so 40.025 reads back as "40.025".
        assertEquals("40.025", DictMgr.getInstance().getDictValueForKey(DictMgr.DEVICE_LATITUDE_DICT_KEY));
        tapAt(app, map, 40.025, -75.015);
        // A tap on the reported position shows the gpsLabel "You".
        assertTrue(app.texts().contains("You"));
    }

    @Test
    public void patternLayoutWithoutDataSourcePlacesItsBlocksAtTheirOffsets() throws Exception {
        AppRunner app = new AppRunner().define(app(
                text("201", "Cell one", null) + text("202", "Cell two", "tapB")
                + "<block type=\"patternLayout\" id=\"101\"><setting block=\"201\" leftOffset=\"5\" topOffset=\"10\" cellWidth=\"100\" cellHeight=\"30\"/>"
                + "<setting block=\"202\" leftOffset=\"110\" topOffset=\"10\" cellWidth=\"100\" cellHeight=\"30\"/></block>",
                "<block id=\"101\"/>"), scripts(dict("tapB", "plTapped", "yes")));
        app.start();
        TextView one = find(app, "Cell one"), two = find(app, "Cell two");
        assertEquals(5, one.getLeft());
        assertEquals(110, two.getLeft());
        assertEquals(10, two.getTop());
        assertEquals(100, two.getWidth());
        two.performClick();
        app.idle(300);
        assertEquals("yes", DictMgr.getInstance().getDictValueForKey("plTapped"));
    }

    /** A feed of pages "items?page=N" on 127.0.0.1; page 2 drops the connection while down is set. */
    private static class Feed implements AutoCloseable {
        final HttpServer server;
        /**
         * down is read on every request, so a test can fail page 2 and then restore it while the
         * server runs.
         */
        final AtomicBoolean down = new AtomicBoolean();

        Feed(final String... pages) throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/items", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws java.io.IOException {
                    // The page number is whatever follows "page=" in the query, for example 2 for
                    // items?page=2.
                    int page = Integer.parseInt(exchange.getRequestURI().getQuery().replace("page=", ""));
                    if (page == 2 && down.get()) {
                        // Closing the exchange before sending headers gives the client no
                        // response, so the page load fails.
                        exchange.close();
                        return;
                    }
                    StringBuilder xml = new StringBuilder("<items>");
                    // Page N lists the names in pages[N - 1], split at commas. A page past the
                    // last one gets an empty <items></items>, which ends the paging.
                    if (page <= pages.length) {
                        for (String name : pages[page - 1].split(",")) xml.append("<item><name>").append(name).append("</name></item>");
                    }
                    byte[] body = xml.append("</items>").toString().getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                }
            });
            server.start();
        }

        /** The feed as remote data source "name", table "items" (a name per test: stored counts outlive a test). */
        String source(String name) {
            // setStartIndex 1 makes the first request page=1, and [[setIndex]] in the URL carries
            // the page number. Each item element becomes a row keyed on its name.
            return "<dataSource id=\"600\" name=\"" + name + "\" type=\"remote\" representation=\"xml\" setOffset=\"set\" setStartIndex=\"1\""
                    + " url=\"http://127.0.0.1:" + server.getAddress().getPort() + "/items?page=[[setIndex]]\">"
                    + "<table name=\"items\" path=\"/items/item\" puk=\"name\"><field name=\"name\" path=\"name\"/></table></dataSource>";
        }

        @Override
        public void close() {
            // stop(0) shuts the server down without a delay.
            server.stop(0);
        }
    }

    /** Idles until the text shows (a page from the feed arrives on a worker thread). */
    private static void waitFor(AppRunner app, String text) {
        // Up to 100 steps of 100 ms, about ten seconds of clock, stop as soon as the text appears.
        // The final assertion prints the texts shown, so a timeout shows what the screen had.
        for (int i = 0; i < 100 && !app.texts().contains(text); i++) app.idle(100);
        assertTrue(text + " in " + app.texts(), app.texts().contains(text));
    }

    private static void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // The drag goes down the middle of the view.
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Five moves, 20 ms apart, cover the distance in equal steps, and the up comes at 200 ms.
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void patternLayoutPagesItsRowsAndRetriesAFailedPageOnTap() throws Exception {
        // Page 1 holds A1 and A2, page 2 holds A3, and page 3 is empty.
        try (Feed feed = new Feed("A1,A2", "A3")) {
            // Page 2 fails from the start, so the first attempt to load past A2 ends in an error
            // footer.
            feed.down.set(true);
            AppRunner app = new AppRunner().define(app(feed.source("feed") + text("201", "[[ds:feed/items/name]]", null)
                    + "<block type=\"patternLayout\" id=\"101\" dataSource=\"feed/items\">"
                    + "<setting block=\"201\" leftOffset=\"0\" topOffset=\"0\" cellWidth=\"200\" cellHeight=\"40\"/></block>",
                    "<block id=\"101\"/>"), scripts(""));
            app.start();
            waitFor(app, "A1");
            assertTrue(app.texts().contains("A2"));
            // After the first page, a loading footer follows the rows.
            assertTrue(app.texts().contains(app.top.getString(R.string.paginationLoading)));
            ListView list = first(app, ListView.class);
            // An upward drag of 50 pixels scrolls the list, so it asks for page 2, and the closed
            // connection turns the footer into the tap-to-retry message.
            drag(list, 60, 10);
            waitFor(app, app.top.getString(R.string.paginationTapMsg));
            TextView footer = find(app, app.top.getString(R.string.paginationTapMsg));
            assertFalse(app.texts().contains("A3"));
            feed.down.set(false);
            ((View) footer.getParent()).performClick();
            waitFor(app, "A3");
        }
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void tabBarAndImageBadgesShowTheNewRowsOfTheirSource() throws Exception {
        try (Feed feed = new Feed("N1,N2")) {
            AppRunner app = new AppRunner().define(app(feed.source("news") + text("201", "[[ds:news/items/name]]", null)
                    + "<block type=\"image\" id=\"202\" imageSource=\"btn_next.png\" height=\"60\""
                    + " badgeDataSource=\"news/items\" badgeValue=\"[[nds:news/items/_count]] fresh\"/>"
                    + "<block type=\"tabBar\" id=\"101\" height=\"49\"><setting image=\"icon.png\" textLabel=\"One\"/>"
                    + "<setting image=\"icon.png\" textLabel=\"News\" badgeValue=\"[[nds:news/items/_count]] new\"/></block>",
                    "<block id=\"201\"/><block id=\"202\"/></segment><segment anchor=\"top\"><block id=\"101\"/>"), scripts(""));
            app.start();
            waitFor(app, "N1");
            waitFor(app, "2 new");
            waitFor(app, "2 fresh");
            // The image badge is a BadgeView, shown once its value is known.
            assertEquals(View.VISIBLE, first(app, BadgeView.class).getVisibility());
        }
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void tabBarBadgeOfATabWithoutImageShowsTheNewRows() throws Exception {
        try (Feed feed = new Feed("N1,N2")) {
            AppRunner app = new AppRunner().define(app(feed.source("alerts") + text("201", "[[ds:alerts/items/name]]", null)
                    + "<block type=\"tabBar\" id=\"101\" height=\"49\"><setting image=\"icon.png\" textLabel=\"One\"/>"
                    + "<setting textLabel=\"Alerts\" badgeValue=\"[[nds:alerts/items/_count]] new\"/></block>",
                    "<block id=\"201\"/></segment><segment anchor=\"top\"><block id=\"101\"/>"), scripts(""));
            app.start();
            waitFor(app, "N1");
            waitFor(app, "2 new");
            // The tab without an image still gets its badge text, and the bar keeps exactly its
            // two tabs.
            assertEquals(2, tabHost(app).getTabWidget().getTabCount());
        }
    }

    @Test
    public void containerShowsAnEarlierBlockAgainAndKeepsItsBlockForAnUnknownId() throws Exception {
        AppRunner app = new AppRunner().define(app(
                text("201", "Inside one", null) + text("202", "Inside two", null) + text("203", "Swap", "swap")
                + text("204", "Back", "back") + text("205", "Bad", "bad")
                + "<block type=\"container\" id=\"101\" block=\"201\"/>",
                "<block id=\"203\"/><block id=\"204\"/><block id=\"205\"/><block id=\"101\"/>"),
                scripts(",\"swap\":[{\"action\":\"container_set_block\",\"container\":\"101\",\"block\":\"202\"}]"
                        + ",\"back\":[{\"action\":\"container_set_block\",\"container\":\"101\",\"block\":\"201\"}]"
                        + ",\"bad\":[{\"action\":\"container_set_block\",\"container\":\"101\",\"block\":\"999\"}]"));
        app.start();
        // The first text view is kept so the test can check later that the same instance is shown
        // again.
        TextView one = find(app, "Inside one");
        find(app, "Swap").performClick();
        // Both clicks happen before any idle, so their scripts run in order in a single idle.
        find(app, "Back").performClick();
        app.idle(300);
        // The identity check shows that going back to block 201 reuses its earlier view rather
        // than building a new one.
        assertTrue(one == find(app, "Inside one"));
        assertFalse(app.texts().contains("Inside two"));
        find(app, "Bad").performClick();
        app.idle(300);
        // Block 999 doesn't exist, so the container keeps showing block 201.
        assertTrue(app.texts().contains("Inside one"));
    }

    @Test
    public void verticalSizerKeepsTheBlockBelowAtItsMinimumHeight() throws Exception {
        AppRunner app = new AppRunner().define(app(
                text("201", "North", null).replace("\">", "\" height=\"100\">") + text("202", "Handle", null).replace("\">", "\" height=\"40\">")
                + text("203", "South", null).replace("\">", "\" height=\"100\">")
                + "<block type=\"verticalSizer\" id=\"204\" parentBlock=\"202\" width=\"20\" backgroundImage=\"icon.png\"/>",
                "</segment><segment anchor=\"top\"><block id=\"201\"/><block id=\"202\"/><block id=\"204\"/><block id=\"203\"/>"),
                scripts(""));
        app.start();
        View sizer = ((ViewGroup) find(app, "Handle").getParent()).getChildAt(1);
        touch(sizer, MotionEvent.ACTION_DOWN, 200);
        // A drag of +200 would leave South at -100. South stops at 10 instead, and North takes the
        // rest of the 200 the pair shares: 190.
        touch(sizer, MotionEvent.ACTION_MOVE, 400);
        touch(sizer, MotionEvent.ACTION_UP, 400);
        app.idle(300);
        assertEquals(190, find(app, "North").getHeight());
        assertEquals(10, find(app, "South").getHeight());
    }

    @Test
    @Config(shadows = {RealTabHost.class, RealTabSpec.class})
    public void tabBarThatReselectsFiresSelectAgainForTheCurrentTab() throws Exception {
        AppRunner app = new AppRunner().define(app(
                "<block type=\"tabBar\" id=\"101\" height=\"49\" selectedButtonReselects=\"true\">"
                + "<setting image=\"icon.png\" textLabel=\"One\"><event name=\"select\" method=\"sel1\"/></setting>"
                + "<setting image=\"icon.png\" textLabel=\"Two\"/></block>",
                "</segment><segment anchor=\"top\"><block id=\"101\"/>"),
                scripts(",\"sel1\":[{\"action\":\"dict_add\",\"key\":\"count\",\"value\":\"x[[dict:count]]\"}]"));
        app.start();
        tabHost(app).getTabWidget().getChildTabViewAt(0).performClick();
        tabHost(app).getTabWidget().getChildTabViewAt(0).performClick();
        app.idle(300);
        // "xx" means each of the two taps ran sel1 once, and nothing ran it at launch.
        assertEquals("xx", DictMgr.getInstance().getDictValueForKey("count"));
    }

    @Test
    public void patternLayoutFillsAPatternPerRowsAndHidesCellsPastTheLastRow() throws Exception {
        AppRunner app = withPeople(new AppRunner().define(app(PEOPLE + text("201", "[[ds:db/people/name]]", "pick")
                + "<block type=\"patternLayout\" id=\"101\" dataSource=\"db/people\">"
                + "<setting block=\"201\" leftOffset=\"0\" topOffset=\"0\" cellWidth=\"100\" cellHeight=\"40\"/>"
                + "<setting block=\"201\" leftOffset=\"100\" topOffset=\"0\" cellWidth=\"100\" cellHeight=\"40\"/></block>",
                "<block id=\"101\"/>"), scripts(picked())));
        app.start();
        ListView list = first(app, ListView.class);
        // Three rows, two cells per list row, make two list rows; the second list row has one row
        // left to show.
        assertEquals(2, list.getCount());
        ViewGroup second = (ViewGroup) list.getChildAt(1);
        assertEquals(View.VISIBLE, second.getChildAt(0).getVisibility());
        // The cell past the last row is GONE, so find and the shown texts skip it.
        assertEquals(View.GONE, second.getChildAt(1).getVisibility());
        // The shown texts list each name once, in rowid order, with no text from the hidden cell.
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), app.texts());
        find(app, "Bob").performClick();
        app.idle(300);
        assertEquals("Bob", DictMgr.getInstance().getDictValueForKey("picked"));
    }

    @Test
    public void timelineStretchesARangeMarkerFromStartToEndYear() throws Exception {
        AppRunner app = withPeople(new AppRunner().define(app(PEOPLE
                + "<block type=\"timeline\" id=\"101\" dataSource=\"db/people\" startYear=\"1900\" endYear=\"2000\" eventRangeMarker=\"icon.png\">"
                + "<setting startYear=\"[[ds:db/people/year]]\" endYear=\"2000\"/></block>",
                "<block id=\"101\"/>"), scripts("")));
        app.start();
        ViewGroup timeline = (ViewGroup) app.top.findViewById(101);
        View bob = timeline.getChildAt(1);
        // A range from 1950 to 2000 on a 1900–2000 timeline with no margins covers the right half:
        // it starts at half the width, within 1 pixel, and ends at the full width.
        assertEquals(timeline.getWidth() / 2, bob.getLeft(), 1);
        assertEquals(timeline.getWidth(), bob.getRight());
    }

    @Test
    public void mapPullsInTheNearestPoisUpToTheMinimumAndCentresOnThem() throws Exception {
        AppRunner app = withPeople(new AppRunner().define(app(PEOPLE
                + "<block type=\"map\" id=\"101\" centerLatitude=\"41.0\" centerLongitude=\"-75.02\" minimumVisibleMiles=\"1\""
                + " showPoIs=\"true\" poiDataSource=\"db/people\" poiLabel=\"[[ds:db/people/name]]\" minimumVisiblePoIs=\"2\"/>",
                "<block id=\"101\"/>"), scripts("")));
        app.start();
        MapView map = first(app, MapView.class);
        // Bob (40.02) and Cid (40.03) are nearest to 41.0, so the one overlay holds two items.
        assertEquals(2, ((ItemizedOverlay<?>) map.getOverlays().get(0)).size());
        // The map centres between the two pulled-in points: the mean of 40.02 and 40.03 is 40.025,
        // and of -75.02 and -75.03 is -75.025.
        assertEquals(40025000, map.getMapCenter().getLatitudeE6(), 10);
        assertEquals(-75025000, map.getMapCenter().getLongitudeE6(), 10);
        tapAt(app, map, 40.01, -75.01);
        // Ann was not pulled in, so a tap on her coordinates shows nothing.
        assertFalse(app.texts().contains("Ann"));
        tapAt(app, map, 40.03, -75.03);
        assertTrue(app.texts().contains("Cid"));
    }
}
