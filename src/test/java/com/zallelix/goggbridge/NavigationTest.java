/*
 * Robolectric tests that build a small app from an XML definition plus a JSON script table, start
 * it through AppRunner, then drive it by tapping text blocks, sending back keys and choosing menu
 * items. Each test asserts on the result: the foreground activity, the current view id, the
 * history, dialogs, popups and dictionary values. The string helpers compose the definition:
 * tapText and view make blocks and views, script adds a one-entry script list to the JSON, on
 * attaches a view event, and run wraps them all with a default nav section and a launch event. The
 * lookup helpers walk the activity's decor view, or the topmost non-activity window, to find
 * visible text. Tests expect app.top to be the newly shown activity after a tap and its idle
 * period, and they set it by hand when they simulate a return or build an activity directly.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.views.BadgeView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Each test defines and starts a fresh app, then reads shared results through the AppResource and
 * DictMgr singletons after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /** Starts an app whose nav section 0 and launch event open view 1 (unless body starts with its own nav); body holds its blocks and views. */
    private static AppRunner run(String appAttrs, String body, String scripts) throws Exception {
        // The default nav is left out only when body begins with "<nav", so a test can supply its
        // own sections. The scripts argument is pasted right after the "home" entry, so it must be
        // empty or begin with a comma, as every string from script() does.
        AppRunner app = new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" " + appAttrs + ">"
                + (body.startsWith("<nav") ? "" : "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"><event name=\"switch\" method=\"home\"/></setting></nav>")
                + body + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]" + scripts + "}}");
        // mkdirs also creates missing parent folders under AppRunner.HOME, and it just returns
        // false when the folder already exists, so repeated runs do not fail here.
        new File(AppRunner.HOME, "databases").mkdirs();
        // The launch event runs "home", which changes to view 1, so the returned runner's app.top
        // shows view 1.
        app.start();
        return app;
    }

    /** A text block that runs the script list method when tapped. */
    private static String tapText(int id, String text, String method) {
        // Text and method are pasted in unescaped, so they must not contain quotes or '<'. A null
        // method gives a block with no tap event. The fixed height of 40 is what the block popup
        // test later checks as getScaledDimension(40).
        return "<block type=\"text\" id=\"" + id + "\" text=\"" + text + "\" height=\"40\">"
                + (method == null ? "" : "<event name=\"tap\" method=\"" + method + "\"/>") + "</block>";
    }

    /**
     * Puts every given block id, in order, into one top-anchored segment. For example, view(5,
     * "fillColor=\"#FF0000\"", "103") yields <view id="5" name="v5" fillColor="#FF0000"><segment
     * anchor="top"><block id="103"/></segment></view>.
     */
    private static String view(int id, String attrs, String... blockIds) {
        StringBuilder s = new StringBuilder("<view id=\"" + id + "\" name=\"v" + id + "\" " + attrs + "><segment anchor=\"top\">");
        for (String b : blockIds) s.append("<block id=\"").append(b).append("\"/>");
        return s.append("</segment></view>").toString();
    }

    /** A script list of one script, given as JSON key/value pairs. */
    private static String script(String name, String... kv) {
        // The leading comma lets results be concatenated after the "home" list and after each
        // other.
        StringBuilder s = new StringBuilder(",\"" + name + "\":[{");
        // Pairs are read two at a time and every value becomes a JSON string. For example,
        // ("back", "action", "view_change", "view", "Back") yields
        // ,"back":[{"action":"view_change","view":"Back"}]. An odd count of kv throws
        // ArrayIndexOutOfBoundsException at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) s.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":\"").append(kv[i + 1]).append('"');
        return s.append("}]").toString();
    }

    /** The view xml with an event of the view added. */
    private static String on(String viewXml, String event, String method) {
        // String.replace rewrites every "</view>", so the input must hold exactly one view, as
        // view() produces.
        return viewXml.replace("</view>", "<event name=\"" + event + "\" method=\"" + method + "\"/></view>");
    }

    /**
     * Builds one nav section entry whose switch event runs the given script list; instance is the
     * section's menu position.
     */
    private static String navSetting(int instance, String caption, String method) {
        return "<setting instance=\"" + instance + "\" caption=\"" + caption + "\"><event name=\"switch\" method=\"" + method + "\"/></setting>";
    }

    /** The topmost window that is not an activity's own (a popup or a dialog), or null. */
    private static View window(AppRunner app) {
        // getViews lists the windows in the order they were added, so scanning from the end
        // returns the most recently added popup or dialog. Activity content windows are skipped by
        // their TYPE_BASE_APPLICATION type.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.top.getWindowManager())).getViews();
        for (int i = views.size() - 1; i >= 0; i--)
            if (((WindowManager.LayoutParams) views.get(i).getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) return views.get(i);
        return null;
    }

    /**
     * Depth-first, pre-order search that can return v itself. Unlike find it ignores visibility,
     * so it also reaches views that are GONE, such as the hidden badge.
     */
    private static <T extends View> T first(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * Returns null for a key never set, which the timer and condition tests rely on.
     */
    private static String dict(String key) {
        return DictMgr.getInstance().getDictValueForKey(key);
    }

    /**
     * Matches only a visible TextView, or subclass such as Button, whose whole text equals the
     * given text. Invisible or gone containers are not descended into, so hidden layers count as
     * absent.
     */
    private static TextView find(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * Throws NullPointerException when no visible text matches, which fails the test. The 500 ms
     * idle lets the tap's scripts and any activity change run before the caller asserts.
     */
    private static void tap(AppRunner app, String text) {
        find(app.top.getWindow().getDecorView(), text).performClick();
        app.idle(500);
    }

    /**
     * Activity acts on back when the key is released after a tracked press, so both the down and
     * the up events are sent. Nothing is idled afterwards, so callers idle themselves when they
     * need to.
     */
    private static void backKey(AppRunner app) {
        app.top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** What the platform does when the activity above finishes: the one below comes back. */
    private static void returnTo(AppRunner app, Activity below) {
        // Restart, start, resume is the platform's order for bringing back a stopped activity; the
        // app's resume handling is what pops its history.
        ShadowInstrumentation.getInstrumentation().callActivityOnRestart(below);
        ShadowInstrumentation.getInstrumentation().callActivityOnStart(below);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(below);
        // Finishing the upper activity does not change app.top by itself, so it is pointed back at
        // the returning activity here.
        app.top = below;
        app.idle(300);
    }

    /**
     * Reads the standard android.R.id.message view that AlertDialog uses for its message text.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Casts the top activity, so calling this while Settings or another activity type is on top
     * throws ClassCastException.
     */
    private static String currentView(AppRunner app) {
        return ((AppViewControllerActivity) app.top).getCurrentViewId();
    }

    /** View 1's "Next" pushes view 2, whose "Return" goes back. */
    private static AppRunner pushAndBack() throws Exception {
        // "history":"push" keeps view 1 open below view 2. "Back" is the special view target that
        // returns to the previous view.
        return run("", tapText(101, "Next", "next") + tapText(102, "Return", "back")
                + view(1, "", "101") + view(2, "", "102"),
                script("next", "action", "view_change", "view", "2", "history", "push")
                + script("back", "action", "view_change", "view", "Back"));
    }

    @Test
    public void viewChangePushesHistoryBackReturnsAndHomeAsksToExit() throws Exception {
        // Walks the whole cycle: push, go back, then the back key on the launch view, which should
        // ask to exit instead of leaving at once.
        AppRunner app = pushAndBack();
        Activity home = app.top;
        tap(app, "Next");
        // A view change opens a new activity instead of swapping content in the current one.
        assertNotSame(home, app.top);
        assertEquals("2", currentView(app));
        // Because the change pushed history, the home activity stays open underneath.
        assertFalse(home.isFinishing());
        assertTrue(AppResource.getInstance().hasHistory());

        tap(app, "Return");
        // Going "Back" only finishes the top activity; the return of the one below is simulated on
        // the next line.
        assertTrue(app.top.isFinishing());
        returnTo(app, home);
        // History is expected to be empty once home is resumed, so the next back key takes the
        // exit branch.
        assertFalse(AppResource.getInstance().hasHistory());

        backKey(app);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit App?", message(exit));
        // Confirming the exit dialog finishes the last remaining activity.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(200);
        assertTrue(home.isFinishing());
    }

    @Test
    public void aViewRestoredFromSavedStateTakesBackItsHistoryWhenReturnedTo() throws Exception {
        AppRunner app = pushAndBack();
        Bundle state = new Bundle();
        // The saved state holds the view id under "view", so the rebuilt activity shows view 1
        // again.
        state.putString("view", "1");
        // Built from the same intent as the running activity and set up with the bundle, as if the
        // system had recreated it.
        Activity restored = Robolectric.buildActivity(AppViewControllerActivity.class, app.top.getIntent()).setup(state).get();
        app.top = restored;
        tap(app, "Next");
        assertTrue(AppResource.getInstance().hasHistory());
        tap(app, "Return");
        // Pushing from and returning to the restored activity must still pop the history.
        returnTo(app, restored);
        assertFalse(AppResource.getInstance().hasHistory());
    }

    @Test
    public void clearHistoryFinishesStackedViewsAndBackKeyOnAnotherViewGoesHome() throws Exception {
        // "history":"clear" on the way to view 3 should finish every activity below it and leave
        // the history empty.
        AppRunner app = run("", tapText(101, "Next", "next") + tapText(102, "Restart", "restart") + tapText(103, "Third", null)
                + view(1, "", "101") + view(2, "", "102") + view(3, "", "103"),
                script("next", "action", "view_change", "view", "2", "history", "push")
                + script("restart", "action", "view_change", "view", "3", "history", "clear"));
        Activity home = app.top;
        tap(app, "Next");
        Activity second = app.top;
        tap(app, "Restart");
        assertEquals("3", currentView(app));
        assertTrue(home.isFinishing());
        assertTrue(second.isFinishing());
        assertFalse(AppResource.getInstance().hasHistory());

        Activity third = app.top;
        // View 3 is neither the launch view nor reached by a push, so the back key is expected to
        // open view 1 instead of asking to exit.
        backKey(app);
        // The longer idle leaves time for the new activity for view 1 to come up.
        app.idle(1000);
        assertTrue(third.isFinishing());
        assertEquals("1", currentView(app));
        // No exit dialog should have appeared along the way.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void alertsInAListWithAViewChangeShowOnTheNewView() throws Exception {
        // The alert comes first in the list but uses [[dict:who]], which is only set by the next
        // script. The expected "Welcome Ann" on the new view's activity shows that the alert is
        // expanded and shown after the rest of the list, including the view change, has run.
        AppRunner app = run("", tapText(101, "Next", "next") + tapText(102, "Second", null) + view(1, "", "101") + view(2, "", "102"),
                ",\"next\":[{\"action\":\"alert\",\"prompt\":\"Welcome [[dict:who]]\"},"
                + "{\"action\":\"dict_add\",\"key\":\"who\",\"value\":\"Ann\"},{\"action\":\"view_change\",\"view\":\"2\"}]");
        Activity home = app.top;
        tap(app, "Next");
        assertNotSame(home, app.top);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(app.top, alert.getOwnerActivity());
        assertEquals("Welcome Ann", message(alert));
    }

    @Test
    public void layersAreAddedToggledAndRemoved() throws Exception {
        // View 5 is only shown as a layer over view 1; its block text "Close layer" marks whether
        // the layer is visible.
        AppRunner app = run("", tapText(101, "Show", "show") + tapText(102, "Toggle", "toggle") + tapText(103, "Close layer", "close")
                + view(1, "", "101", "102") + view(5, "fillColor=\"#FF0000\"", "103"),
                script("show", "action", "layer_add", "view", "5") + script("toggle", "action", "layer_toggle", "view", "5")
                + script("close", "action", "layer_remove", "view", "5"));
        // texts() is read before any tap, so view 5's block must not count until a layer is added.
        assertFalse(app.texts().contains("Close layer"));
        tap(app, "Show");
        assertTrue(app.texts().contains("Close layer"));
        // The first toggle hides the shown layer and the second brings it back; the final tap
        // removes it while view 1's own blocks stay.
        tap(app, "Toggle");
        assertFalse(app.texts().contains("Close layer"));
        tap(app, "Toggle");
        assertTrue(app.texts().contains("Close layer"));
        tap(app, "Close layer");
        assertFalse(app.texts().contains("Close layer"));
        assertTrue(app.texts().contains("Show"));
    }

    @Test
    public void backKeyClosesTheLastCancellableLayerAndRemoveAllClearsTheRest() throws Exception {
        // View 5 is a plain layer and view 6 is cancellable; the "show" list adds view 5 first and
        // view 6 second, so layer two lies on top.
        AppRunner app = run("", tapText(101, "Show", "show") + tapText(102, "Clear", "clear") + tapText(103, "Layer one", null)
                + tapText(104, "Layer two", null)
                + view(1, "", "101", "102") + view(5, "", "103") + view(6, "userCanCancel=\"true\"", "104"),
                ",\"show\":[{\"action\":\"layer_add\",\"view\":\"5\"},{\"action\":\"layer_add\",\"view\":\"6\"}]"
                + script("clear", "action", "layer_remove_all"));
        tap(app, "Show");
        assertTrue(app.texts().containsAll(java.util.Arrays.asList("Layer one", "Layer two")));
        // The back key removes only the top cancellable layer. It neither touches layer one nor
        // finishes the activity, and layer_remove_all then clears what is left.
        backKey(app);
        app.idle(300);
        assertFalse(app.texts().contains("Layer two"));
        assertTrue(app.texts().contains("Layer one"));
        assertFalse(app.top.isFinishing());
        tap(app, "Clear");
        assertFalse(app.texts().contains("Layer one"));
        assertTrue(app.texts().contains("Show"));
    }

    @Test
    public void layerAndBlockPopupsOpenAtTheTappedViewAndCloseOnRequest() throws Exception {
        // "50%" sizes the layer popup relative to the screen width, while the plain "120" for the
        // block popup is a scaled dimension. For example, a screen width of 480 gives a layer
        // width of 240.
        AppRunner app = run("", tapText(101, "Menu", "popLayer") + tapText(102, "Info", "popBlock") + tapText(103, "Close", "close")
                + tapText(104, "Block popup", null) + view(1, "", "101", "102") + view(5, "", "103"),
                script("popLayer", "action", "layer_add_modal", "view", "5", "width", "50%")
                + script("popBlock", "action", "block_add_modal", "block", "104", "width", "120")
                + script("close", "action", "block_remove_modal"));
        tap(app, "Menu");
        // The popup is a separate window, so its content is searched in window(app) instead of in
        // the activity.
        TextView close = find(window(app), "Close");
        // The width is set on the close text's parent, the layer's container, rather than on the
        // text itself.
        assertEquals(AppResource.getInstance().getWidth() / 2, ((View) close.getParent()).getLayoutParams().width);
        close.performClick();
        app.idle(300);
        // block_remove_modal is expected to close the layer popup too, leaving no extra window
        // open.
        assertEquals(null, window(app));
        tap(app, "Info");
        TextView info = find(window(app), "Block popup");
        assertEquals(AppResource.getInstance().getScaledDimension(120), info.getLayoutParams().width);
        // The popup keeps the block's own height of 40, scaled the same way as the width.
        assertEquals(AppResource.getInstance().getScaledDimension(40), info.getLayoutParams().height);
    }

    @Test
    public void containerSetBlockSwapsTheContainedBlock() throws Exception {
        // Container 110 starts out showing block 201; container_set_block points it at block 202.
        AppRunner app = run("", tapText(101, "Swap", "swap") + "<block type=\"container\" id=\"110\" block=\"201\"/>"
                + tapText(201, "First child", null) + tapText(202, "Second child", null) + view(1, "", "101", "110"),
                script("swap", "action", "container_set_block", "container", "110", "block", "202"));
        assertTrue(app.texts().contains("First child"));
        tap(app, "Swap");
        assertTrue(app.texts().contains("Second child"));
        assertFalse(app.texts().contains("First child"));
    }

    @Test
    public void viewRefreshRedrawsTheBlocksAndBlockRefreshAnimatesOne() throws Exception {
        // Block 102's text holds [[dict:n]], so it only changes when it is redrawn after each
        // dict_add.
        AppRunner app = run("", tapText(101, "Add one", "one") + tapText(102, "N=[[dict:n]]", null) + tapText(103, "Add two", "two")
                + view(1, "", "101", "102", "103"),
                ",\"one\":[{\"action\":\"dict_add\",\"key\":\"n\",\"value\":\"1\"},{\"action\":\"view_refresh\"}]"
                + ",\"two\":[{\"action\":\"dict_add\",\"key\":\"n\",\"value\":\"2\"},"
                + "{\"action\":\"block_refresh\",\"block\":\"102\",\"transition\":\"slideLeft\",\"duration\":\"250\"}]");
        tap(app, "Add one");
        assertTrue(app.texts().contains("N=1"));
        // view_refresh redraws without an animation, unlike block_refresh.
        assertEquals(null, app.top.findViewById(102).getAnimation());
        // Clicked without the usual idle so the slide animation is still attached when its
        // duration is read.
        find(app.top.getWindow().getDecorView(), "Add two").performClick();
        assertTrue(app.texts().contains("N=2"));
        // The 250 ms duration comes straight from the script's "duration" value.
        assertEquals(250, app.top.findViewById(102).getAnimation().getDuration());
    }

    @Test
    public void actionSheetListsChoicesAtTheCallerAndRunsTheChosenOne() throws Exception {
        // The tapped text block is the caller, so the sheet opens as a popup list next to it and
        // not as a dialog.
        AppRunner app = run("", actionSheet() + tapText(101, "Choose", "choose") + view(1, "", "101"),
                script("choose", "action", "action_sheet", "block", "120") + script("red", "action", "dict_add", "key", "color", "value", "red")
                + script("blue", "action", "dict_add", "key", "color", "value", "blue"));
        tap(app, "Choose");
        ListView list = first(window(app), ListView.class);
        // Three rows: the two settings Red and Blue, then the Cancel row added by
        // cancelButton="true" at position 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Cancel", list.getAdapter().getItem(2));
        // Position 1 is Blue, so its tap event runs the "blue" list; the popup then closes.
        list.performItemClick(null, 1, 1);
        app.idle(300);
        assertEquals("blue", dict("color"));
        assertEquals(null, window(app));
    }

    @Test
    public void actionSheetWithoutACallerShowsADialogOfButtons() throws Exception {
        // The sheet is opened from the view's timerExpiration event, with no tapped block as
        // caller. It is expected to show as a dialog whose choices are Buttons.
        AppRunner app = run("", actionSheet() + tapText(101, "Later", "later") + on(view(1, "", "101"), "timerExpiration", "choose"),
                script("later", "action", "view_timer_start", "seconds", "0.1") + script("choose", "action", "action_sheet", "block", "120")
                + script("red", "action", "dict_add", "key", "color", "value", "red"));
        tap(app, "Later");
        // The 0.1 s timer needs the extra idle before it fires and the dialog exists.
        app.idle(500);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(find(sheet, "Cancel") instanceof Button);
        find(sheet, "Red").performClick();
        assertEquals("red", dict("color"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Action sheet 120, used by both action sheet tests: each setting runs its script list when
     * chosen, and cancelButton adds a Cancel choice after them.
     */
    private static String actionSheet() {
        return "<block type=\"actionSheet\" id=\"120\" cancelButton=\"true\">"
                + "<setting caption=\"Red\"><event name=\"tap\" method=\"red\"/></setting>"
                + "<setting caption=\"Blue\"><event name=\"tap\" method=\"blue\"/></setting></block>";
    }

    @Test
    public void dialogBlockShowsTitlePromptAndAButtonPerSetting() throws Exception {
        // A dialog block is opened through the same action_sheet action. The "No" setting has no
        // event, so it only closes the dialog.
        AppRunner app = run("", "<block type=\"dialog\" id=\"121\" title=\"Delete?\" prompt=\"Remove the row\">"
                + "<setting caption=\"Yes\"><event name=\"tap\" method=\"yes\"/></setting><setting caption=\"No\"/></block>"
                + tapText(101, "Ask", "ask") + view(1, "", "101"),
                script("ask", "action", "action_sheet", "block", "121") + script("yes", "action", "dict_add", "key", "answer", "value", "yes"));
        tap(app, "Ask");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The block's title and prompt become the dialog's title and message, and each setting
        // becomes a button.
        assertEquals("Delete?", shadowOf(dialog).getTitle().toString());
        View content = dialog.getWindow().getDecorView();
        assertTrue(find(content, "Remove the row") != null && find(content, "No") instanceof Button);
        find(content, "Yes").performClick();
        assertEquals("yes", dict("answer"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void viewTimerRaisesTimerExpirationUnlessCancelled() throws Exception {
        AppRunner app = run("", tapText(101, "Start", "begin") + tapText(102, "Cancel", "cancel") + on(view(1, "", "101", "102"), "timerExpiration", "fired"),
                script("begin", "action", "view_timer_start", "seconds", "0.3") + script("cancel", "action", "view_timer_cancel")
                + script("fired", "action", "dict_add", "key", "fired", "value", "yes"));
        // Start is clicked without idling, so the 0.3 s timer is still pending when Cancel runs;
        // the 800 ms idle would be long enough for it to fire.
        find(app.top.getWindow().getDecorView(), "Start").performClick();
        tap(app, "Cancel");
        app.idle(800);
        assertEquals(null, dict("fired"));
        // Started again and left alone, the timer raises the view's timerExpiration event, which
        // runs "fired".
        tap(app, "Start");
        app.idle(800);
        assertEquals("yes", dict("fired"));
    }

    @Test
    public void propSetTellsTheViewsWatchingTheProperty() throws Exception {
        // The image block's badge watches data source 500's people table. The property set by
        // prop_set is named after that source and table, and the badge is hidden until the
        // property has a value.
        AppRunner app = run("", "<dataSource id=\"500\" name=\"contacts\" type=\"local\"><table name=\"people\" puk=\"name\"><field name=\"name\"/></table></dataSource>"
                + "<block type=\"image\" id=\"140\" imageSource=\"btn_next.png\" badgeDataSource=\"500/people\" height=\"60\"/>"
                + tapText(101, "Badge", "badge") + view(1, "", "101", "140"),
                script("badge", "action", "prop_set", "prop_name", "_NumResultsRetrievedFor_contacts/people", "value", "3.7"));
        BadgeView badge = first(app.top.getWindow().getDecorView(), BadgeView.class);
        assertEquals(View.GONE, badge.getVisibility());
        tap(app, "Badge");
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The value "3.7" is expected to show as "3", without the fractional part.
        assertTrue(find(badge, "3") != null);
    }

    @Test
    public void scriptRunAfterRunsTheCustomScriptListOfThatName() throws Exception {
        // The script name "gREET" is expected to resolve to the list "customGreet", so the lookup
        // does not use the given name as written.
        AppRunner app = run("", tapText(101, "Go", "go") + view(1, "", "101"),
                script("go", "action", "script_run_after", "script", "gREET") + script("customGreet", "action", "dict_add", "key", "greeted", "value", "yes"));
        tap(app, "Go");
        assertEquals("yes", dict("greeted"));
    }

    @Test
    public void conditionsDecideWhichScriptsOfAListRun() throws Exception {
        // Each case lists a dictionary key, a condition and its two operands; each guarded
        // dict_add sets its key only if its condition holds.
        String[][] cases = { { "eq", "eq", "[[dict:who]]", "ANN" }, { "ne", "ne", "[[dict:who]]", "ann" }, { "empty", "empty", "[[dict:none]]", "" },
                { "notEmpty", "not empty", "[[dict:who]]", "" }, { "gtm", "gtm", "3.5", "2" }, { "lem", "lem", "3", "2" },
                { "notNumber", "gtm", "abc", "2" }, { "unknown", "odd", "1", "2" }, { "last", "", "", "" } };
        // The list first sets who to "Ann" so that the later [[dict:who]] operands expand to it.
        StringBuilder list = new StringBuilder(",\"check\":[{\"action\":\"dict_add\",\"key\":\"who\",\"value\":\"Ann\"}");
        for (String[] c : cases)
            list.append(",{\"action\":\"dict_add\",\"key\":\"").append(c[0]).append("\",\"value\":\"ran\",\"condition\":\"").append(c[1])
                    .append("\",\"when_value_1\":\"").append(c[2]).append("\",\"when_value_2\":\"").append(c[3]).append("\"}");
        AppRunner app = run("", tapText(101, "Check", "check") + view(1, "", "101"), list.append("]").toString());
        tap(app, "Check");
        // Expected outcomes, traced from the cases. eq "Ann" vs "ANN" runs, so it ignores case; ne
        // "Ann" vs "ann" does not. empty on an unset key runs and not empty on "Ann" runs. gtm 3.5
        // > 2 runs, lem 3 <= 2 does not, and gtm on "abc" does not. The unknown condition "odd"
        // does not run, and an empty condition always runs.
        for (String[] c : cases)
            assertEquals(c[0], Arrays.asList("eq", "empty", "notEmpty", "gtm", "last").contains(c[0]) ? "ran" : null, dict(c[0]));
    }

    @Test
    public void urlOpenOpensTheExpandedUrlInTheBrowser() throws Exception {
        // The dictionary entry is set first so that url_open can expand [[dict:who]] in the URL.
        AppRunner app = run("", tapText(101, "Web", "web") + view(1, "", "101"),
                ",\"web\":[{\"action\":\"dict_add\",\"key\":\"who\",\"value\":\"Ann\"},{\"action\":\"url_open\",\"url\":\"http://127.0.0.1:9/page?who=[[dict:who]]\"}]");
        tap(app, "Web");
        // The browser intent is read from app.started, the most recent entry being the last one
        // started.
        Intent browse = app.started.get(app.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://127.0.0.1:9/page?who=Ann", browse.getDataString());
    }

    @Test
    public void optionsMenuHoldsNavSectionsViewItemsAndSettings() throws Exception {
        // menuNavigation="menu" puts the nav sections in the options menu. androidMenuExtraItems
        // with one setting adds the view's own item "Say hi".
        AppRunner app = run("menuNavigation=\"menu\"", "<nav sections=\"2\">" + navSetting(0, "Home", "home") + navSetting(1, "Other", "other") + "</nav>"
                + tapText(101, "First", null) + tapText(102, "Second", null)
                + view(1, "androidMenuExtraItems=\"1\"", "101").replace("</view>",
                        "<setting instance=\"0\" androidMenuCaption=\"Say hi\"><event name=\"androidMenuTap\" method=\"hi\"/></setting></view>")
                + view(2, "", "102"),
                script("other", "action", "view_change", "view", "2") + script("hi", "action", "dict_add", "key", "hi", "value", "yes"));
        RoboMenu menu = new RoboMenu(app.top);
        assertTrue(app.top.onCreateOptionsMenu(menu));
        // Four items: the Home and Other sections, the view item with id 10, and Settings with id
        // 9999.
        assertEquals(4, menu.size());
        // Item 0, the Home section on which the app launched, is expected to be disabled.
        assertFalse(menu.findItem(0).isEnabled());
        assertEquals("Other", menu.findItem(1).getTitle().toString());
        assertEquals("Say hi", menu.findItem(10).getTitle().toString());
        assertEquals("Settings", menu.findItem(9999).getTitle().toString());
        // Choosing the view item runs its androidMenuTap event; the next call chooses the Other
        // section, whose view change without push finishes home.
        assertTrue(app.top.onOptionsItemSelected(menu.findItem(10)));
        assertEquals("yes", dict("hi"));
        Activity home = app.top;
        assertTrue(app.top.onOptionsItemSelected(menu.findItem(1)));
        app.idle(500);
        assertTrue(home.isFinishing());
        assertEquals("2", currentView(app));
    }

    @Test
    public void settingsScreenTogglesPushAndOpensTheAboutView() throws Exception {
        AppRunner app = run("", tapText(101, "First", null) + view(1, "", "101"), "");
        // Id 9999 is the Settings item, which starts the Settings activity; settle waits for it to
        // be on top.
        shadowOf(app.top).clickMenuItem(9999);
        app.settle(Settings.class, 5000);
        ListView list = ((Settings) app.top).getListView();
        // Row 0 is the push preference: one click checks it, shows "Active" and stores true in the
        // default shared preferences.
        list.performItemClick(null, 0, 0);
        CheckBoxPreference push = (CheckBoxPreference) ((Settings) app.top).findPreference(Settings.PUSH_PREF);
        assertTrue(push.isChecked());
        assertEquals("Active", push.getSummary().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app.top).getBoolean(Settings.PUSH_PREF, false));
        // Row 2 leads back to an AppViewControllerActivity showing view 1, with two history
        // entries recorded.
        list.performItemClick(null, 2, 2);
        app.settle(AppViewControllerActivity.class, 5000);
        assertEquals("1", currentView(app));
        assertEquals(2, AppResource.getInstance().getHistory().size());
    }

    @Test
    public void irisHomeActivityClearsHistoryAndOpensTheIrisHomeView() throws Exception {
        // irisHomeButtonView="3" names the view that IrisHomeActivity should open.
        AppRunner app = run("irisHomeButtonView=\"3\"", tapText(101, "Next", "next") + tapText(102, "Second", null) + tapText(103, "Iris home", null)
                + view(1, "", "101") + view(2, "", "102") + view(3, "", "103"),
                script("next", "action", "view_change", "view", "2", "history", "push"));
        Activity home = app.top;
        tap(app, "Next");
        Activity second = app.top;
        // IrisHomeActivity is built directly and set as app.top, as if started by the system.
        Activity iris = app.top = Robolectric.buildActivity(IrisHomeActivity.class).setup().get();
        app.idle(1000);
        // It is expected to clear the history, finish the earlier activities and show view 3.
        assertTrue(home.isFinishing());
        assertFalse(AppResource.getInstance().hasHistory());
        assertEquals("3", currentView(app));
        assertTrue(app.texts().contains("Iris home"));
        // Pausing it finishes the Iris activity as well as the pushed second view's activity.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(iris);
        assertTrue(iris.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void backKeyOnAViewWithABackTitleBarRunsItsBackEvent() throws Exception {
        // leftButtonStyle="Back" makes the title bar own the back button, so the hardware back key
        // runs the bar's back event. Here that is "leave", which records a value and then goes
        // Back.
        AppRunner app = run("", tapText(101, "Next", "next") + "<block type=\"titleBar\" id=\"150\" title=\"Second\" leftButtonStyle=\"Back\">"
                + "<event name=\"back\" method=\"leave\"/></block>" + view(1, "", "101") + view(2, "", "150"),
                script("next", "action", "view_change", "view", "2", "history", "push")
                + ",\"leave\":[{\"action\":\"dict_add\",\"key\":\"left\",\"value\":\"yes\"},{\"action\":\"view_change\",\"view\":\"Back\"}]");
        tap(app, "Next");
        Activity second = app.top;
        backKey(app);
        assertEquals("yes", dict("left"));
        assertTrue(second.isFinishing());
    }

    @Test
    public void menuViewNavigationShowsTheNavOnlyOnViewsThatAskForIt() throws Exception {
        // menuview navigation shows the nav in the menu only on views marked showNav="true", and
        // hideSettingsMenu leaves Settings out.
        AppRunner app = run("menuNavigation=\"menuview\" hideSettingsMenu=\"true\"", tapText(101, "Next", "next") + tapText(102, "Second", null)
                + view(1, "", "101") + view(2, "showNav=\"true\"", "102"),
                script("next", "action", "view_change", "view", "2"));
        RoboMenu menu = new RoboMenu(app.top);
        // onCreateOptionsMenu returns false on view 1, so no menu is shown and it stays empty.
        assertFalse(app.top.onCreateOptionsMenu(menu));
        assertEquals(0, menu.size());
        tap(app, "Next");
        menu = new RoboMenu(app.top);
        // On view 2 the menu holds just the single nav section, with no Settings item.
        assertTrue(app.top.onCreateOptionsMenu(menu));
        assertEquals(1, menu.size());
        assertEquals("Home", menu.findItem(0).getTitle().toString());
    }
}
