/*
 * Robolectric tests that build small apps from an XML definition and a JSON script map, seed the
 * local database of data source 500, start the app and then drive it through label clicks, list
 * row taps and raw touch events. The assertions check the rendered row texts, dictionary values,
 * stored preferences, favourites, locations and to-do items. The string helpers assemble the XML
 * blocks, views and script actions that app() splices into one definition, and find and label walk
 * the view tree depth-first. After each interaction the tests call quiet, which polls every local
 * query manager until none reports UPDATING, so assertions see finished query results. DictMgr and
 * the Favorite store are shared between tests, so some tests clear the keys or favourites they
 * check first.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.local.LocalDataSource;
import com.zallelix.goggbridge.datasource.local.LocalQueryMgr;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.models.other.ESLocation;
import com.zallelix.goggbridge.models.other.ESPreference;
import com.zallelix.goggbridge.models.other.Favorite;
import com.zallelix.goggbridge.models.other.ToDoItem;
import com.zallelix.goggbridge.util.Template;
import com.zallelix.goggbridge.views.BadgeView;
import com.zallelix.goggbridge.views.ESImageView;
import com.zallelix.goggbridge.views.ESListAdapter;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android framework on the JVM, so activities, list adapters, touch
 * dispatch and the WebView shadow used by shown() work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {
    /**
     * Seed rows for table people, with ages 30, 25 and 41. Many expectations follow from them:
     * filtering on age > 26 keeps Ann and Cid, and an ascending age sort gives Bob, Ann, Cid.
     */
    private static final String[] PEOPLE = {
            "create table people (name, phone, age integer)",
            "insert into people values ('Ann', '111', 30)",
            "insert into people values ('Bob', '222', 25)",
            "insert into people values ('Cid', '333', 41)"};

    /** An app with data source 500 "contacts" (tables people and places), the given blocks and views; launch opens view 1. */
    private static AppRunner app(String blocks, String views, String scripts) throws Exception {
        // The scripts argument is appended directly after the "home" entry inside the "scripts"
        // object, so it must be empty or start with a comma, which is what script() produces. The
        // launch event runs home, and home switches to view 1, so every view list must contain a
        // view with id 1.
        return new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" hideSettingsMenu=\"true\">"
                + "<dataSource id=\"500\" name=\"contacts\" type=\"local\"><table name=\"people\" puk=\"name\">"
                + "<field name=\"name\"/><field name=\"phone\"/><field name=\"age\"/></table><table name=\"places\" puk=\"name\">"
                + "<field name=\"name\"/><field name=\"latitude\"/><field name=\"longitude\"/></table></dataSource>"
                + blocks
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + views
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]" + scripts + "}}")
                .database("500", PEOPLE);
    }

    /** A text block showing the given text. */
    private static String text(String id, String text) {
        // The text is inserted without escaping, so it must not contain double quotes or XML
        // markup. Templates such as [[ds:...]] pass through unchanged and are expanded by the app
        // when it draws the block.
        return "<block type=\"text\" id=\"" + id + "\" text=\"" + text + "\" font=\"Arial 14 Plain #000000\"/>";
    }

    /** A text block labelled with the method name whose tap runs that method. */
    private static String tap(String id, String method) {
        // The visible text equals the method name, so click(app, method) can locate the block by
        // its label and fire the tap event that runs the script of that name.
        return "<block type=\"text\" id=\"" + id + "\" text=\"" + method + "\" font=\"Arial 14 Plain #000000\">"
                + "<event name=\"tap\" method=\"" + method + "\"/></block>";
    }

    private static String view(String id, String segments) {
        // The view name is "v" followed by the id, so view("1", ...) yields a view named v1. The
        // segments string is placed inside the view element verbatim.
        return "<view id=\"" + id + "\" name=\"v" + id + "\" fillColor=\"#FFFFFF\">" + segments + "</view>";
    }

    private static String middle(String id) {
        // Puts one block, referenced only by id, into the middle anchor. The block itself must be
        // defined in the blocks string passed to app().
        return "<segment anchor=\"middle\"><block id=\"" + id + "\"/></segment>";
    }

    private static String top(String... ids) {
        // Lists the ids in order inside a single top segment, so top("201", "202") produces two
        // block references in that order.
        StringBuilder s = new StringBuilder("<segment anchor=\"top\">");
        for (String id : ids) s.append("<block id=\"").append(id).append("\"/>");
        return s.append("</segment>").toString();
    }

    /** ,"name":[ actions ] for app.json. */
    private static String script(String name, String... actions) {
        // The leading comma lets several script() results be concatenated and then appended after
        // "home". For example, script("a", X, Y) gives ,"a":[X,Y].
        return ",\"" + name + "\":[" + String.join(",", actions) + "]";
    }

    /** One script object from key/value pairs. */
    private static String act(String... kv) {
        StringBuilder s = new StringBuilder("{");
        // Reads the arguments as key/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException at kv[i + 1]. Values are not JSON-escaped. For example,
        // act("action", "dict_clear", "key", "who") gives {"action":"dict_clear","key":"who"}.
        for (int i = 0; i < kv.length; i += 2) {
            s.append(i == 0 ? "" : ",").append('"').append(kv[i]).append("\":\"").append(kv[i + 1]).append('"');
        }
        return s.append('}').toString();
    }

    /**
     * Scripts append this after a data action so that the current view redraws with the new query
     * state before the test reads the rows or texts.
     */
    private static final String REFRESH = "{\"action\":\"view_refresh\"}";

    /**
     * Searches in pre-order depth-first order and returns the first view that is an instance of
     * cls, which may be v itself. Returns null when nothing matches, so a caller that dereferences
     * the result fails with NullPointerException.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static TextView label(View v, String text) {
        // Matches the whole text exactly, so "Ann" does not match a row showing "Ann 111".
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = label(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void click(AppRunner app, String text) {
        // Throws NullPointerException if no TextView in the window shows the text. After the click
        // it waits in quiet so that any queries the script started have finished.
        label(app.top.getWindow().getDecorView(), text).performClick();
        quiet(app);
    }

    /** Idles until no local query is running (a slow machine may take a while). */
    private static void quiet(AppRunner app) {
        // Runs at most 50 rounds of 2000 ms idling, which is up to 100 seconds. If the queries are
        // still busy after that it returns without failing, and the following assertion reports
        // the problem.
        for (int i = 0; i < 50; i++) {
            app.idle(2000);
            boolean busy = false;
            for (LocalDataSource source : AppResource.getLocalDataSources()) {
                for (QueryMgr q : source.getAllQueryMgrs()) {
                    // The cast assumes every query manager of a local data source is a
                    // LocalQueryMgr. A single manager in the UPDATING state keeps the loop going.
                    busy |= ((LocalQueryMgr) q).getQueryStateStatus() == QueryMgr.QueryStateStatus.UPDATING;
                }
            }
            if (!busy) return;
        }
    }

    private static void tapRow(AppRunner app, int position) {
        ListView list = find(app.top.getWindow().getDecorView(), ListView.class);
        // Builds a fresh row view from the adapter and passes the position as both position and
        // id, which sends the tap through the list's item-click listener and runs the block's tap
        // event.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        quiet(app);
    }

    private static String dict(String key) {
        return DictMgr.getInstance().getDictValueForKey(key);
    }

    private static AppRunner started(AppRunner app) {
        app.start();
        quiet(app);
        return app;
    }

    // ---- list block

    private static final String PEOPLE_LIST =
            "<block type=\"list\" id=\"104\" dataSource=\"contacts/people\" rowHeight=\"50\" emptyResultText=\"No rows\">"
            + "<setting item=\"[[ds:contacts/people/name]] [[ds:contacts/people/phone]]\" font=\"Arial 18 Bold #000000\"/>"
            + "<event name=\"tap\" method=\"pick\"/></block>";
    /**
     * When a row is tapped the template resolves against that row, so "picked" receives its name.
     * tapRow(app, 1) therefore stores "Bob".
     */
    private static final String PICK = script("pick", act("action", "dict_add", "key", "picked", "value", "[[ds:contacts/people/name]]"));

    /** The texts of the rows the list's adapter gives, in order. */
    private static List<String> rows(AppRunner app) {
        ListView list = find(app.top.getWindow().getDecorView(), ListView.class);
        List<String> out = new ArrayList<String>();
        // Asks the adapter for a new view per position, passing null as the convertView, and
        // records the first TextView text of each row, or "" if the row has none. The result
        // follows the current query order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView t = find(row, TextView.class);
            out.add(t == null ? "" : t.getText().toString());
        }
        return out;
    }

    @Test
    public void listShowsTemplateRowsAndTapMovesTheCursor() throws Exception {
        // The list's template joins name and phone, so the seeded rows read "Ann 111", "Bob 222"
        // and "Cid 333", and the empty-result text stays hidden.
        AppRunner app = started(app(PEOPLE_LIST, view("1", middle("104")), PICK));
        assertEquals(Arrays.asList("Ann 111", "Bob 222", "Cid 333"), rows(app));
        assertFalse(app.texts().contains("No rows"));
        tapRow(app, 1);
        assertEquals("Bob", dict("picked"));
    }

    @Test
    public void shippedAppListsItsBundledDatabaseOnAFreshLaunch() throws Exception {
        // No define or database call is made, so the app starts from the definition and database
        // it ships with.
        AppRunner app = started(new AppRunner());
        View button = find(app.top.getWindow().getDecorView(), android.widget.ImageButton.class);
        // Sends only ACTION_UP to the first ImageButton found, which opens the next screen; settle
        // then waits up to 5000 ms for an AppViewControllerActivity.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        app.settle(AppViewControllerActivity.class, 5000);
        quiet(app);
        assertEquals(Arrays.asList("Ada Lovelace", "Alan Turing", "Grace Hopper"), rows(app));
    }

    @Test
    public void listImagesAndDisclosureAreShownInEachRow() throws Exception {
        // Inserts the image and disclosure attributes just before rowHeight in the same block
        // element, so the rest of PEOPLE_LIST stays as it is.
        AppRunner app = started(app(PEOPLE_LIST.replace("rowHeight=", "leftImage=\"btn_next.png\" rightImage=\"btn_next.png\""
                + " disclosureIndicators=\"true\" imageHeight=\"40\" rowHeight="), view("1", middle("104")), PICK));
        ListView list = find(app.top.getWindow().getDecorView(), ListView.class);
        // The cast relies on this list's adapter returning ListCell rows. The " > " label checked
        // below is the disclosure indicator.
        ESListAdapter.ListCell cell = (ESListAdapter.ListCell) list.getAdapter().getView(0, null, list);
        assertTrue(cell.getLeftImage().isImageSet());
        assertTrue(cell.getRightImage().isImageSet());
        assertNotNull(label(cell, " > "));
    }

    // ---- data scripts

    private static final String FILTER = act("action", "db_filter", "feed", "contacts/people", "field", "contacts/people/age", "criteria", "> 26");

    @Test
    public void dbFilterNarrowsTheRowsAndDbFilterClearBringsThemBack() throws Exception {
        // Adds a more-item image to the list and three buttons. With the seeded ages, "> 26" keeps
        // Ann (30) and Cid (41), and "> 99" keeps none.
        AppRunner app = started(app(PEOPLE_LIST.replace("rowHeight=", "moreItemImage=\"btn_next.png\" rowHeight=")
                + tap("201", "older") + tap("202", "none") + tap("203", "clear"),
                view("1", top("201", "202", "203") + middle("104")),
                PICK + script("older", FILTER, REFRESH)
                + script("none", act("action", "db_filter", "feed", "contacts/people", "field", "contacts/people/age", "criteria", "> 99"), REFRESH)
                + script("clear", act("action", "db_filter_clear", "feed", "contacts/people"), REFRESH)));
        click(app, "older");
        assertEquals(Arrays.asList("Ann 111", "Cid 333"), rows(app));
        // Takes the first ImageView in the window to be the more-item image. It is visible while
        // rows exist and GONE once the filter leaves none.
        ImageView more = find(app.top.getWindow().getDecorView(), ImageView.class);
        assertEquals(View.VISIBLE, more.getVisibility());
        click(app, "none");
        assertEquals(Arrays.asList(), rows(app));
        assertTrue(app.texts().contains("No rows"));
        assertEquals(View.GONE, more.getVisibility());
        click(app, "clear");
        assertEquals(3, rows(app).size());
        assertFalse(app.texts().contains("No rows"));
    }

    @Test
    public void filterWithReplacementDropsTheEarlierFilterOnTheSameField() throws Exception {
        // Without replacement, "> 26" and "< 35" would both apply and keep only Ann. With
        // replacement only "< 35" remains, which keeps Ann (30) and Bob (25).
        AppRunner app = started(app(PEOPLE_LIST + tap("201", "older") + tap("202", "younger"),
                view("1", top("201", "202") + middle("104")),
                PICK + script("older", FILTER, REFRESH)
                + script("younger", act("action", "db_filter", "feed", "contacts/people", "field", "contacts/people/age",
                        "criteria", "< 35", "replacement", "true"), REFRESH)));
        click(app, "older");
        click(app, "younger");
        assertEquals(Arrays.asList("Ann 111", "Bob 222"), rows(app));
    }

    @Test
    public void dbSortOrdersTheRowsByAColumn() throws Exception {
        // Sorting ascending by age gives 25, 30, 41, that is Bob, Ann, Cid. With desc_sort the
        // order is reversed.
        AppRunner app = started(app(PEOPLE_LIST + tap("201", "byAge") + tap("202", "byAgeDesc"),
                view("1", top("201", "202") + middle("104")),
                PICK + script("byAge", act("action", "db_sort", "feed", "contacts/people", "field", "contacts/people/age"), REFRESH)
                + script("byAgeDesc", act("action", "db_sort", "feed", "contacts/people", "field", "contacts/people/age", "desc_sort", "true"), REFRESH)));
        click(app, "byAge");
        assertEquals(Arrays.asList("Bob 222", "Ann 111", "Cid 333"), rows(app));
        click(app, "byAgeDesc");
        assertEquals(Arrays.asList("Cid 333", "Ann 111", "Bob 222"), rows(app));
    }

    @Test
    public void dbRestoreBringsBackTheQuerySavedByDbSave() throws Exception {
        // The save script filters and then stores the query with db_save, without a refresh.
        // Clearing the filter shows all three rows, and db_restore brings back the saved filtered
        // query.
        AppRunner app = started(app(PEOPLE_LIST + tap("201", "save") + tap("202", "clear") + tap("203", "restore"),
                view("1", top("201", "202", "203") + middle("104")),
                PICK + script("save", FILTER, act("action", "db_save", "feed", "contacts/people"))
                + script("clear", act("action", "db_filter_clear", "feed", "contacts/people"), REFRESH)
                + script("restore", act("action", "db_restore", "feed", "contacts/people"), REFRESH)));
        click(app, "save");
        click(app, "clear");
        assertEquals(3, rows(app).size());
        click(app, "restore");
        assertEquals(Arrays.asList("Ann 111", "Cid 333"), rows(app));
    }

    @Test
    public void dbRefreshReadsRowsAddedToTheDatabase() throws Exception {
        AppRunner app = started(app(PEOPLE_LIST + tap("201", "reload"), view("1", top("201") + middle("104")),
                PICK + script("reload", act("action", "db_refresh", "feed", "contacts/people"))));
        // The row is inserted after the app has started, so the list only shows Dee once the
        // reload script's db_refresh has run, even though that script has no view_refresh step.
        app.database("500", "insert into people values ('Dee', '444', 19)");
        click(app, "reload");
        assertEquals(Arrays.asList("Ann 111", "Bob 222", "Cid 333", "Dee 444"), rows(app));
    }

    private static String move(String name, String action) {
        return script(name, act("action", action, "feed", "contacts/people"), REFRESH);
    }

    @Test
    public void cursorScriptsMoveAndWrapAtTheEnds() throws Exception {
        // The expectations show _index counting from 1 and _count as 3. "prev" from the first row
        // wraps to Cid 3/3, and "next" from the last row wraps back to Ann 1/3.
        AppRunner app = started(app(text("200", "[[ds:contacts/people/name]] [[ds:contacts/people/_index]]/[[ds:contacts/people/_count]]")
                + tap("201", "next") + tap("202", "prev") + tap("203", "first") + tap("204", "last"),
                view("1", top("200", "201", "202", "203", "204")),
                move("next", "db_goto_next") + move("prev", "db_goto_previous")
                + move("first", "db_goto_first") + move("last", "db_goto_last")));
        assertTrue(app.texts().contains("Ann 1/3"));
        click(app, "prev");
        assertTrue(app.texts().contains("Cid 3/3"));
        click(app, "next");
        assertTrue(app.texts().contains("Ann 1/3"));
        click(app, "next");
        assertTrue(app.texts().contains("Bob 2/3"));
        click(app, "last");
        assertTrue(app.texts().contains("Cid 3/3"));
        click(app, "first");
        assertTrue(app.texts().contains("Ann 1/3"));
    }

    @Test
    public void dbGotoRandomStaysWithinTheRows() throws Exception {
        // With three seeded rows the displayed index must be 1, 2 or 3. Four presses are checked,
        // and any of the three values passes each time.
        AppRunner app = started(app(text("200", "[[ds:contacts/people/_index]]") + tap("201", "random"),
                view("1", top("200", "201")), move("random", "db_goto_random")));
        for (int i = 0; i < 4; i++) {
            click(app, "random");
            List<String> texts = app.texts();
            assertTrue(texts.contains("1") || texts.contains("2") || texts.contains("3"));
        }
    }

    @Test
    public void cursorAndClearFilterScriptsOnAnUnknownFeedDoNothing() throws Exception {
        // Every cursor or clear action names an unknown feed. The final dict_add only leaves
        // "after" set if the script keeps running past them.
        AppRunner app = started(app(tap("201", "lost"), view("1", top("201")),
                script("lost", act("action", "db_filter_clear", "feed", "nosuch/people"),
                        act("action", "db_goto_last", "feed", "nosuch/people"),
                        act("action", "db_goto_next", "feed", "nosuch/people"),
                        act("action", "db_goto_random", "feed", "nosuch/people"),
                        act("action", "dict_add", "key", "after", "value", "ran"))));
        // DictMgr is a shared singleton, so a value left by another run is removed first to make
        // the check meaningful.
        DictMgr.getInstance().removeDictValueForKey("after");
        click(app, "lost");
        assertEquals("ran", dict("after"));
    }

    @Test
    public void dbGotoMatchingMovesToTheMatchingRowAndReportsWhetherItFoundOne() throws Exception {
        // Searching phone for "222" moves the cursor to Bob and stores "true" under found.
        // Searching name for "Zed" finds nothing, stores "false" and leaves the cursor on Bob.
        AppRunner app = started(app(text("200", "[[ds:contacts/people/name]]") + tap("201", "bob") + tap("202", "zed"),
                view("1", top("200", "201", "202")),
                script("bob", act("action", "db_goto_matching", "feed", "contacts/people", "field", "contacts/people/phone",
                        "search_value", "222", "key", "found"), REFRESH)
                + script("zed", act("action", "db_goto_matching", "feed", "contacts/people", "field", "contacts/people/name",
                        "search_value", "Zed", "key", "found"), REFRESH)));
        click(app, "bob");
        assertEquals("true", dict("found"));
        assertTrue(app.texts().contains("Bob"));
        click(app, "zed");
        assertEquals("false", dict("found"));
        assertTrue(app.texts().contains("Bob"));
    }

    @Test
    public void dbSortByDistanceOrdersPlacesFromTheStoredLocation() throws Exception {
        // The near script stores the reference point (10.1, 10.1) in the dictionary keys latitude
        // and longitude before sorting. Measured from there, Near (10,10) is closest, then Mid
        // (20,20), then Far (50,50). The far script reuses the stored point and reverses the
        // order.
        AppRunner app = app("<block type=\"list\" id=\"108\" dataSource=\"contacts/places\" rowHeight=\"50\">"
                + "<setting item=\"[[ds:contacts/places/name]]\"/></block>" + tap("201", "near") + tap("202", "far"),
                view("1", top("201", "202") + middle("108")),
                script("near", act("action", "dict_add", "key", "latitude", "value", "10.1"),
                        act("action", "dict_add", "key", "longitude", "value", "10.1"),
                        act("action", "db_sort", "feed", "contacts/places", "field", "contacts/places/_distance"), REFRESH)
                + script("far", act("action", "db_sort", "feed", "contacts/places", "field", "contacts/places/_distance",
                        "desc_sort", "true"), REFRESH)).database("500",
                "create table places (name, latitude real, longitude real)",
                "insert into places values ('Far', 50, 50)", "insert into places values ('Near', 10, 10)",
                "insert into places values ('Mid', 20, 20)");
        started(app);
        click(app, "near");
        assertEquals(Arrays.asList("Near", "Mid", "Far"), rows(app));
        click(app, "far");
        assertEquals(Arrays.asList("Far", "Mid", "Near"), rows(app));
    }

    @Test
    public void dbFilterOnTheFavoriteColumnKeepsTheFavouriteRows() throws Exception {
        // Stored favourites persist across tests, so all of them are deleted first. Tapping row 2
        // marks Cid as a favourite, and filtering on _favorite keeps only that row.
        for (Object o : new Favorite().queryByExample()) ((Favorite) o).delete();
        AppRunner app = started(app(PEOPLE_LIST + tap("201", "favourites"), view("1", top("201") + middle("104")),
                script("pick", act("action", "fave_add", "feed", "contacts/people"))
                + script("favourites", act("action", "db_filter", "feed", "contacts/people", "field", "contacts/people/_favorite"), REFRESH)));
        tapRow(app, 2);
        click(app, "favourites");
        assertEquals(Arrays.asList("Cid 333"), rows(app));
    }

    // ---- dictionary and preferences

    @Test
    public void dictAddSetsAValueTheTemplatesShowAndDictClearRemovesIt() throws Exception {
        // [[text:ann:upper]] expands to "ANN", which the text block shows as "(ANN)". After
        // dict_clear the key expands to nothing and the block shows "()".
        AppRunner app = started(app(text("200", "([[dict:who]])") + tap("201", "set") + tap("202", "unset"),
                view("1", top("200", "201", "202")),
                script("set", act("action", "dict_add", "key", "who", "value", "[[text:ann:upper]]"), REFRESH)
                + script("unset", act("action", "dict_clear", "key", "who"), REFRESH)));
        click(app, "set");
        assertTrue(app.texts().contains("(ANN)"));
        click(app, "unset");
        assertTrue(app.texts().contains("()"));
    }

    private static String pref(String key) {
        // Looks up the stored preference by key only and returns null when none is stored.
        ESPreference p = (ESPreference) new ESPreference(key, null).getByExample();
        return p == null ? null : p.getValue();
    }

    @Test
    public void prefSaveStoresTheValueAndPrefClearDeletesIt() throws Exception {
        // pref_save stores the dictionary's current value for the key, so dict_add has to run
        // first in the same script.
        AppRunner app = started(app(tap("201", "keep") + tap("202", "forget"), view("1", top("201", "202")),
                script("keep", act("action", "dict_add", "key", "lastName", "value", "Ann"), act("action", "pref_save", "key", "lastName"))
                + script("forget", act("action", "pref_clear", "key", "lastName"))));
        click(app, "keep");
        assertEquals("Ann", pref("lastName"));
        // Removing the key and reloading preferences shows that the dictionary value is restored
        // from storage and not left over in memory.
        DictMgr.getInstance().removeDictValueForKey("lastName");
        DictMgr.getInstance().loadPreferences();
        assertEquals("Ann", dict("lastName"));
        click(app, "forget");
        assertNull(pref("lastName"));
    }

    @Test
    public void dbResetNewHidesTheNewResultsBadge() throws Exception {
        // The image block's badge shows the new-results count of contacts/people. The test makes
        // it visible by notifying a count of 4 under the key QueryMgr generates for that feed.
        AppRunner app = started(app("<block type=\"image\" id=\"210\" imageSource=\"btn_next.png\" height=\"60\""
                + " badgeDataSource=\"contacts/people\" badgeValue=\"[[nds:contacts/people/_count]]\"/>" + tap("201", "seen"),
                view("1", top("210", "201")), script("seen", act("action", "db_reset_new", "feed", "contacts/people"))));
        BadgeView badge = find(app.top.getWindow().getDecorView(), BadgeView.class);
        ((AppViewControllerActivity) app.top).notifyKeyChanged(QueryMgr.generateNumResultsRetrieveKey("contacts", "people"), 4);
        // Gives the activity time to apply the notified count before the badge's visibility is
        // checked.
        app.idle(1000);
        assertEquals(View.VISIBLE, badge.getVisibility());
        click(app, "seen");
        assertEquals(View.GONE, badge.getVisibility());
    }
    // ---- favourites, locations, to-do items

    /** Home view 1 lists the people (a tap saves the row as favourite and opens view 2, which holds the given block). */
    private static AppRunner favorites(String favoritesBlock, String more) throws Exception {
        // Deletes all stored favourites so counts start at zero. The list's tap now runs "fave",
        // which saves the row and pushes view 2, and view 2 holds block 105.
        for (Object o : new Favorite().queryByExample()) ((Favorite) o).delete();
        return started(app(PEOPLE_LIST.replace("\"pick\"", "\"fave\"") + favoritesBlock,
                view("1", middle("104")) + view("2", middle("105")),
                script("fave", act("action", "fave_add", "feed", "contacts/people"), act("action", "view_change", "view", "2", "history", "push"))
                + more));
    }

    @Test
    public void faveAddSavesTheRowThatFavoritesList2Shows() throws Exception {
        // Rows of this block resolve [[fave:...]] templates against the saved favourites, and the
        // tap script reads the tapped favourite. Tapping row 2 saves Cid, so view 2 lists "Cid
        // 333" and picking its row 0 gives "Cid".
        AppRunner app = favorites("<block type=\"favoritesList2\" id=\"105\" dataSource=\"contacts/people\" rowHeight=\"50\" emptyResultText=\"No favourites\">"
                + "<setting item=\"[[fave:contacts/people/name]] [[fave:contacts/people/phone]]\" font=\"Arial 18 Bold #000000\"/>"
                + "<event name=\"tap\" method=\"pick\"/></block>",
                script("pick", act("action", "dict_add", "key", "picked", "value", "[[fave:contacts/people/name]]")));
        tapRow(app, 2);
        app.settle(AppViewControllerActivity.class, 5000);
        quiet(app);
        assertEquals(Arrays.asList("Cid 333"), rows(app));
        tapRow(app, 0);
        assertEquals("Cid", dict("picked"));
    }

    @Test
    public void faveAddKeepsOneFavouritePerRow() throws Exception {
        // Tapping the same row twice must leave exactly one stored Favorite.
        for (Object o : new Favorite().queryByExample()) ((Favorite) o).delete();
        AppRunner app = started(app(PEOPLE_LIST, view("1", middle("104")),
                script("pick", act("action", "fave_add", "feed", "contacts/people"))));
        tapRow(app, 1);
        tapRow(app, 1);
        assertEquals(1, new Favorite().queryByExample().size());
    }

    @Test
    public void favoritesListShowsTheHeadlineOfTheFavouriteRows() throws Exception {
        // Only the headline column, the name, is shown per favourite, so favouriting row 1 lists
        // "Bob".
        AppRunner app = favorites("<block type=\"favoritesList\" id=\"105\" dataSource=\"contacts/people\""
                + " headline=\"contacts/people/name\" font=\"Arial 18 Bold #000000\"/>", "");
        tapRow(app, 1);
        app.settle(AppViewControllerActivity.class, 5000);
        quiet(app);
        assertEquals(Arrays.asList("Bob"), rows(app));
    }

    @Test
    public void locAddSavesANamedLocation() throws Exception {
        // The name is expanded from a text template, and the test expects the padded latitude "
        // 51.5 " to be stored trimmed as "51.5".
        AppRunner app = started(app(tap("201", "here"), view("1", top("201")),
                script("here", act("action", "loc_add", "name", "[[text:Office]]", "latitude", " 51.5 ", "longitude", "-0.12"))));
        click(app, "here");
        ESLocation loc = (ESLocation) new ESLocation("Office", null, null).getByExample();
        assertEquals("51.5", loc.getLatitude());
        assertEquals("-0.12", loc.getLongitude());
    }

    @Test
    public void todoAddSavesOneItemPerPatternMatch() throws Exception {
        // Each match of the pattern becomes one item tagged "groceries". The test expects matches
        // to be trimmed and blank ones, the "  " piece and any empty match the star allows, to be
        // skipped, which leaves milk, eggs and bread in order.
        AppRunner app = started(app(tap("201", "shop"), view("1", top("201")),
                script("shop", act("action", "todo_add", "text", "milk, eggs,  ,bread", "pattern", "([^,]*)", "tag", "groceries"))));
        click(app, "shop");
        ToDoItem example = new ToDoItem();
        example.setTag("groceries");
        List<String> names = new ArrayList<String>();
        for (Object o : example.queryByExample()) names.add(((ToDoItem) o).getName());
        assertEquals(Arrays.asList("milk", "eggs", "bread"), names);
    }

    // ---- a source's metadata

    @Test
    public void launchSqlOfTheMetadataRunsWhenTheSourceOpens() throws Exception {
        // The __meta_data table holds launchSql: two statements separated by a newline, with
        // doubled single quotes as SQL string escapes. Once the source opens, Bob's phone is 999
        // and Cid is deleted.
        AppRunner app = app(PEOPLE_LIST, view("1", middle("104")), PICK).database("500",
                "create table __meta_data (key, value)",
                "insert into __meta_data values ('launchSql', 'update people set phone = ''999'' where name = ''Bob''\n"
                + "delete from people where name = ''Cid''')");
        started(app);
        assertEquals(Arrays.asList("Ann 111", "Bob 999"), rows(app));
    }

    // ---- templates

    @Test
    public void textTemplatesExpandDataDictionarySystemValuesAndFormatters() throws Exception {
        // For Ann, "upper" and then "left 2" give "AN", and age 30 with "add 5" gives 35. The mood
        // key starts empty, so ifEmpty yields "calm" until the script stores "glad".
        AppRunner app = started(app(text("200", "[[ds:contacts/people/name:upper|left 2]]-[[ds:contacts/people/age:add 5]]"
                + "-[[sys:os]]-[[sys:versionClean]]-[[dict:mood:ifEmpty calm]]") + tap("201", "happy"),
                view("1", top("200", "201")),
                script("happy", act("action", "dict_add", "key", "mood", "value", "glad"), REFRESH)));
        assertTrue(app.texts().contains("AN-35-android-1.1-calm"));
        click(app, "happy");
        assertTrue(app.texts().contains("AN-35-android-1.1-glad"));
    }

    @Test
    public void templateRulesForEscapesMissingPartsAndFormatterArguments() throws Exception {
        // Starts an app with an empty view so that Template.expand runs with a live app context.
        started(app("", view("1", ""), ""));
        // A doubled colon stands for a literal colon in the value, so "a::b" upper-cased gives
        // "A:B". A doubled pipe is likewise a literal pipe inside a formatter argument.
        assertEquals("A:B", Template.expand("[[text:a::b:upper]]"));
        assertEquals("a|b", Template.expand("[[dict:noSuchKey:ifEmpty a||b]]"));
        // A tag without a known prefix expands to nothing, so only the surrounding text remains.
        assertEquals("ab", Template.expand("a[[plain]]b"));
        // Formatters run left to right: (5 + 3) * 2 = 16. Division by zero gives "0", and 7 mod 3
        // gives 1.
        assertEquals("16", Template.expand("[[text:5:add 3|mul 2]]"));
        assertEquals("0", Template.expand("[[text:7:div 0]]"));
        assertEquals("1", Template.expand("[[text:7:mod 3]]"));
        // truncate 8 keeps five characters and adds "...", for 8 in total. Text already within the
        // limit is left unchanged.
        assertEquals("hello...", Template.expand("[[text:hello wide world:truncate 8]]"));
        assertEquals("short", Template.expand("[[text:short:truncate 8]]"));
        assertEquals("Big Red Dog", Template.expand("[[text:big red dog:capitalize]]"));
        assertEquals("ef", Template.expand("[[text:abcdef:right 2]]"));
        // No block in this app uses contacts/people, and the count is expected to be "0". A column
        // of an unknown source expands to "".
        assertEquals("0", Template.expand("[[ds:contacts/people/_count]]"));
        assertEquals("", Template.expand("[[ds:nosuch/table/col]]"));
    }

    // ---- thumbnails and image gallery

    private static HttpServer imageServer(final List<String> asked) throws Exception {
        // Every request, whatever its path, is answered with the same PNG from the assets, and the
        // request path is recorded in asked.
        final byte[] png = Files.readAllBytes(Paths.get("src/main/assets/btn_next.png"));
        // Port 0 makes the OS pick a free port, and backlog 0 uses the system default. The server
        // listens only on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                asked.add(ex.getRequestURI().getPath());
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                ex.close();
            }
        });
        server.start();
        return server;
    }

    @Test
    public void thumbnailsShowDownloadedImagesWithCaptionsAndTapMovesTheCursor() throws Exception {
        // The server's handler thread appends paths while the test thread reads them, hence a
        // thread-safe list.
        List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<String>();
        HttpServer server = imageServer(asked);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            AppRunner app = started(app("<block type=\"thumbnails\" id=\"106\" dataSource=\"contacts/people\" imagesAcross=\"3\""
                    + " imageSource=\"" + base + "[[ds:contacts/people/name]].png\" caption=\"[[ds:contacts/people/name]]\""
                    + " captionPosition=\"Bottom\"><event name=\"tap\" method=\"pick\"/></block>", view("1", middle("106")), PICK));
            GridView grid = find(app.top.getWindow().getDecorView(), GridView.class);
            // Position 2 is Cid's cell. Its image URL becomes base + "Cid.png", and the test then
            // polls up to 50 × 200 ms for the download.
            View cell = grid.getAdapter().getView(2, null, grid);
            ESImageView image = find(cell, ESImageView.class);
            for (int i = 0; i < 50 && !image.isImageSet(); i++) app.idle(200);
            assertTrue(asked.contains("/Cid.png"));
            assertTrue(image.isImageSet());
            assertNotNull(label(cell, "Cid"));
            grid.performItemClick(cell, 2, 2);
            app.idle(1000);
            assertEquals("Cid", dict("picked"));
        } finally {
            // Stops the server with no grace delay, even when an assertion has failed.
            server.stop(0);
        }
    }

    private static String shown(WebView web) {
        // Reads the HTML most recently passed to loadDataWithBaseURL, recorded by the Robolectric
        // shadow.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void imageGalleryShowsTheCurrentRowAndSwipesThroughTheRows() throws Exception {
        // Each image change fires imageChange, which stores the current row's name under "picked".
        AppRunner app = started(app("<block type=\"imageGallery\" id=\"107\" dataSource=\"contacts/people\""
                + " image=\"[[ds:contacts/people/name]].png\" caption=\"[[ds:contacts/people/name]]\" captionPosition=\"Bottom\">"
                + "<event name=\"imageChange\" method=\"pick\"/></block>", view("1", middle("107")), PICK));
        ViewFlipper flipper = find(app.top.getWindow().getDecorView(), ViewFlipper.class);
        assertTrue(shown((WebView) flipper.getCurrentView()).contains("Ann.png"));
        assertTrue(app.texts().contains("Ann"));
        // A leftward fling from x 300 to 50 moves to the next row, Bob. A rightward fling returns
        // to Ann, and another rightward fling on the first row leaves the gallery on Ann.
        fling(flipper, 300, 50);
        app.idle(1000);
        assertEquals("Bob", dict("picked"));
        assertTrue(shown((WebView) flipper.getCurrentView()).contains("Bob.png"));
        assertTrue(app.texts().contains("Bob"));
        fling(flipper, 50, 300);
        app.idle(1000);
        assertEquals("Ann", dict("picked"));
        fling(flipper, 50, 300);
        app.idle(1000);
        assertEquals("Ann", dict("picked"));
    }

    @Test
    public void imageGalleryTapHidesTheCaptionAndFiresTap() throws Exception {
        // The caption shows the phone number, so Ann's caption reads "111". A down and up at the
        // same point 50 ms apart counts as a tap, which fires the tap event and makes the caption
        // invisible.
        AppRunner app = started(app("<block type=\"imageGallery\" id=\"107\" dataSource=\"contacts/people\" tapToHideShowCaption=\"true\""
                + " image=\"[[ds:contacts/people/name]].png\" caption=\"[[ds:contacts/people/phone]]\">"
                + "<event name=\"tap\" method=\"pick\"/></block>", view("1", middle("107")), PICK));
        ViewFlipper flipper = find(app.top.getWindow().getDecorView(), ViewFlipper.class);
        long t = android.os.SystemClock.uptimeMillis();
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        app.idle(2000);
        assertEquals("Ann", dict("picked"));
        assertEquals(View.INVISIBLE, label(flipper, "111").getVisibility());
    }

    /**
     * Sends down, two moves and up 10 ms apart at a fixed y of 100. For fromX 300 and toX 50 the
     * moves land at about 216.7 and 133.3.
     */
    private static void fling(View v, float fromX, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX * 2 + toX) / 3, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX * 2) / 3, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void imageGallerySlideshowAdvancesOnItsOwn() throws Exception {
        // slideShowDelay is 1, and each automatic change fires imageChange, which sets "picked".
        AppRunner app = started(app("<block type=\"imageGallery\" id=\"107\" dataSource=\"contacts/people\" slideShowDelay=\"1\""
                + " image=\"[[ds:contacts/people/name]].png\"><event name=\"imageChange\" method=\"pick\"/></block>",
                view("1", middle("107")), PICK));
        // Clears "picked", then polls up to 40 × 200 ms until the first automatic change sets it.
        DictMgr.getInstance().removeDictValueForKey("picked");
        for (int i = 0; i < 40 && dict("picked") == null; i++) app.idle(200);
        // The activity is paused before asserting on the row, then resumed so the slideshow can
        // move on to the next row, Cid.
        new android.app.Instrumentation().callActivityOnPause(app.top);
        assertEquals("Bob", dict("picked"));
        new android.app.Instrumentation().callActivityOnResume(app.top);
        DictMgr.getInstance().removeDictValueForKey("picked");
        for (int i = 0; i < 40 && dict("picked") == null; i++) app.idle(200);
        new android.app.Instrumentation().callActivityOnPause(app.top);
        assertEquals("Cid", dict("picked"));
    }
}
