/*
 * Robolectric tests of the app's remote data sources. Each test runs a local HttpServer that
 * answers canned bodies per URI and records every request it gets. It defines an app whose home
 * view 1 shows list or tap blocks over a remote "feed" source, and view 2 shows text 190 and list
 * 191 on that feed. Because the server answers on its own thread, waitFor checks a condition and
 * idles the app in turns until the expected rows appear. The test then asserts the exact request
 * lines to check placeholder filling, filter encoding, paging, secondary tables and error events.
 * Every test stores its server in a field so that the @After method stops it.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import android.view.View;

import com.sun.net.httpserver.HttpHandler;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteDataTest {
    /**
     * A server on 127.0.0.1: answers each URI (else its path) with the status and body put for it
     * (a negative status drops the connection unanswered, 302 redirects to the body), records each request.
     */
    static class Server implements HttpHandler {
        /**
         * The maps are filled by the test thread and read or appended to by the server's handler
         * thread, hence the concurrent collections.
         */
        final HttpServer http;
        final Map<String, Object[]> answers = new ConcurrentHashMap<String, Object[]>();
        final List<String> requests = new CopyOnWriteArrayList<String>();

        Server() throws Exception {
            // Port 0 lets the system pick a free port, which url() reads back; backlog 0 uses the
            // system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", this);
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        /**
         * A later answer for the same key replaces the earlier one. Returns this so that answers
         * can be chained.
         */
        Server answer(String path, int status, Object body) {
            answers.put(path, new Object[] {status, body});
            return this;
        }

        @Override
        public void handle(HttpExchange ex) {
            try {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Reads the whole request body, such as a POST form, so it can be recorded with
                // the request line.
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                // Records "METHOD URI[ body]" with the URI as sent, still percent-encoded, e.g.
                // "GET /search/New%20York?lang=en&q=a%26b".
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.size() > 0 ? " " + body : ""));
                // The lookup tries the full URI with its query first, then the decoded path, then
                // gives 404. For example, "/search/New%20York?lang=en" has no exact key, but its
                // path decodes to "/search/New York", which does.
                Object[] a = answers.get(ex.getRequestURI().toString());
                if (a == null) a = answers.get(ex.getRequestURI().getPath());
                if (a == null) a = new Object[] {404, "not found"};
                // A negative status sends nothing; the finally block closes the exchange, so the
                // client sees the connection drop without an answer.
                if ((Integer) a[0] < 0) return;
                if ((Integer) a[0] == 302) ex.getResponseHeaders().add("Location", a[1].toString());
                // byte[] bodies are sent as they are; anything else is sent as its UTF-8 text.
                byte[] out = a[1] instanceof byte[] ? (byte[]) a[1] : a[1].toString().getBytes("UTF-8");
                ex.sendResponseHeaders((Integer) a[0], out.length);
                ex.getResponseBody().write(out);
            } catch (Exception e) {
                // Errors are only printed, so a failing handler shows in a test as rows that never
                // appear.
                e.printStackTrace();
            } finally {
                ex.close();
            }
        }
    }

    private Server server;

    @After
    public void stop() {
        // Stops at once, with no delay for open exchanges.
        if (server != null) server.http.stop(0);
    }

    /** Idles the app until the condition holds (the server answers on other threads), at most 15 s. */
    static boolean waitFor(AppRunner app, Callable<Boolean> condition) throws Exception {
        // The deadline makes this return false instead of looping forever; callers wrap it in
        // assertTrue.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) return false;
            app.idle(200);
        }
        return true;
    }

    private static final String FONT = " font=\"Arial 18 Bold #000000\"";

    /**
     * An app whose home view 1 holds the given segments; blocks and data sources come first, then
     * the given app events and the app.json scripts besides "home".
     */
    private static AppRunner app(String defs, String home, String events, String scripts) throws Exception {
        // The app is defined but not started, so each test calls start() itself. View 2 refers to
        // blocks 190 and 191, so every definition includes second(...). hideSettingsMenu keeps
        // Settings out of the menu.
        AppRunner app = new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" hideSettingsMenu=\"true\">"
                + defs
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\" fillColor=\"#FFFFFF\">" + home + "</view>"
                + "<view id=\"2\" name=\"second\" fillColor=\"#FFFFFF\"><segment anchor=\"top\"><block id=\"190\"/></segment>"
                + "<segment anchor=\"middle\"><block id=\"191\"/></segment></view>"
                + "<event name=\"launch\" method=\"home\"/>" + events + "</app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]" + scripts + "}}");
        // Creates the "databases/app" folder and any missing parents under AppRunner.HOME before
        // the app starts.
        new File(AppRunner.HOME, "databases/app").mkdirs();
        return app;
    }

    /** A remote source "feed" (id 600) with the given attributes and table "items" (fields id and title) at the given path. */
    private static String remote(String path, String attrs, String more) {
        // The table's rows come from elements at path, and each row is keyed by its id field.
        // countPath names where a paged answer gives its total row count.
        return "<dataSource id=\"600\" name=\"feed\" type=\"remote\" " + attrs + ">"
                + "<table name=\"items\" path=\"" + path + "\" countPath=\"/rss/total\" puk=\"id\">"
                + "<field name=\"id\" path=\"id\"/><field name=\"title\" path=\"title\"/></table>" + more + "</dataSource>";
    }

    /** List block 104 on feed/table showing the title column. */
    private static String list(String table, String column) {
        // Each list row shows the given column through a [[ds:feed/table/column]] placeholder; "No
        // rows" is the text shown while no row is held.
        return "<block type=\"list\" id=\"104\" dataSource=\"feed/" + table + "\" rowHeight=\"50\" emptyResultText=\"No rows\">"
                + "<setting item=\"[[ds:feed/" + table + "/" + column + "]]\"" + FONT + "/></block>";
    }

    /** View 2's blocks: text 190 and list 191 on feed/items. */
    private static String second(String text) {
        // Defines text block 190 and list block 191 for view 2. The list is on feed/items, so
        // pushing view 2 starts a remote query.
        return "<block type=\"text\" id=\"190\" text=\"" + text + "\"" + FONT + "/>"
                + "<block type=\"list\" id=\"191\" dataSource=\"feed/items\" rowHeight=\"50\">"
                + "<setting item=\"[[ds:feed/items/title]]\"" + FONT + "/></block>";
    }

    private static final String MIDDLE_LIST = "<segment anchor=\"middle\"><block id=\"104\"/></segment>";

    /**
     * Item ids count up from 0. Paging tests strip the leading "<rss>", 5 characters, with
     * substring(5) so they can put a total element first.
     */
    private static String xmlItems(String... titles) {
        StringBuilder sb = new StringBuilder("<rss>");
        for (int i = 0; i < titles.length; i++) sb.append("<item><id>").append(i).append("</id><title>").append(titles[i]).append("</title></item>");
        return sb.append("</rss>").toString();
    }

    @Test
    public void remoteXmlListShowsRows() throws Exception {
        // A plain fetch with no filters requests exactly the configured URL, and does it only
        // once.
        server = new Server().answer("/items", 200, xmlItems("First", "Second"));
        AppRunner app = app(remote("/rss/item", "representation=\"xml\" url=\"" + server.url("/items") + "\"", "")
                + list("items", "title") + second(""), MIDDLE_LIST, "", "");
        app.start();
        assertTrue(waitFor(app, () -> app.texts().containsAll(Arrays.asList("First", "Second"))));
        assertEquals(Arrays.asList("GET /items"), server.requests);
    }

    /** Empty block 105 on the home view: a tap runs script list "go". */
    private static final String TAP = "<block type=\"empty\" id=\"105\" height=\"40\"><event name=\"tap\" method=\"go\"/></block>";
    /**
     * The tap block sits in view 1's top segment, so findViewById(105) finds it in the launched
     * activity.
     */
    private static final String TOP_TAP = "<segment anchor=\"top\"><block id=\"105\"/></segment>";

    /**
     * Each filter ends with a comma so that a chain of filters can be followed directly by
     * TO_SECOND.
     */
    private static String filter(String field, String criteria) {
        return "{\"action\":\"db_filter\",\"feed\":\"feed/items\",\"field\":\"feed/items/" + field + "\",\"criteria\":\"" + criteria + "\"},";
    }

    /**
     * Pushing view 2 shows list 191, and that display starts the query using the filters just set.
     */
    private static final String TO_SECOND = "{\"action\":\"view_change\",\"view\":\"2\",\"history\":\"push\"}";

    @Test
    public void jsonAnswerByPostFillsThePlaceholderAndSendsOtherFiltersAsForm() throws Exception {
        // The city filter fills [[city]] in the URL path. With method="post", the other filters go
        // in the form body instead: "red apple" becomes red+apple, and "a&b=" becomes a%26b%3D.
        server = new Server().answer("/search/Paris", 200,
                "{\"results\":[{\"id\":\"1\",\"title\":\"Louvre\"},{\"id\":\"2\",\"title\":\"Orsay\"}]}");
        AppRunner app = app(remote("/json/results", "representation=\"json\" method=\"post\" url=\"" + server.url("/search/[[city]]") + "\"", "")
                + TAP + second("Museums"), TOP_TAP, "",
                ",\"go\":[" + filter("city", "Paris") + filter("q", "red apple") + filter("tag", "a&b=") + TO_SECOND + "]");
        app.start();
        app.top.findViewById(105).performClick();
        assertTrue(waitFor(app, () -> app.texts().containsAll(Arrays.asList("Museums", "Louvre", "Orsay"))));
        assertEquals(Arrays.asList("POST /search/Paris q=red+apple&tag=a%26b%3D"), server.requests);
    }

    @Test
    public void getFillsThePlaceholderAndAppendsOtherFiltersEncodedAndReadsAJsonArray() throws Exception {
        // With GET, "New York" fills the path as New%20York. The other filters are added to the
        // URL's existing query with '&', encoded, so "a&b" becomes a%26b; the answer is a bare
        // JSON array.
        server = new Server().answer("/search/New York", 200, "[{\"id\":\"1\",\"title\":\"Met\"}]");
        AppRunner app = app(remote("/json/json", "representation=\"json\" url=\"" + server.url("/search/[[city]]?lang=en") + "\"", "")
                + TAP + second("Museums"), TOP_TAP, "",
                ",\"go\":[" + filter("city", "New York") + filter("q", "a&b") + TO_SECOND + "]");
        app.start();
        app.top.findViewById(105).performClick();
        assertTrue(waitFor(app, () -> app.texts().contains("Met")));
        assertEquals(Arrays.asList("GET /search/New%20York?lang=en&q=a%26b"), server.requests);
    }

    @Test
    public void emptyFilterValueFillsThePlaceholderWithNothing() throws Exception {
        // A city filter with an empty value fills [[city]] with nothing, giving
        // "/search/?lang=en".
        server = new Server().answer("/search/", 200, "[{\"id\":\"1\",\"title\":\"Met\"}]");
        AppRunner app = app(remote("/json/json", "representation=\"json\" url=\"" + server.url("/search/[[city]]?lang=en") + "\"", "")
                + TAP + second("Museums"), TOP_TAP, "",
                ",\"go\":[" + filter("city", "") + TO_SECOND + "]");
        app.start();
        app.top.findViewById(105).performClick();
        assertTrue(waitFor(app, () -> app.texts().contains("Met")));
        assertEquals(Arrays.asList("GET /search/?lang=en"), server.requests);
    }

    @Test
    public void pagingFetchesTheNextSetFromTheRowsHeldUntilTheTotal() throws Exception {
        // Sets of two rows: setOffset="item" makes [[setIndex]] and [[setEndIndex]] row indexes, 0
        // to 1 and then 2 to 3. The total of 3 read at /rss/total means a second set is needed,
        // and after C all 3 rows are held, so the loading row goes away. The &amp; in the
        // attribute becomes '&' in the URL.
        server = new Server()
                .answer("/page?from=0&to=1", 200, "<rss><total>3</total>" + xmlItems("A", "B").substring(5))
                .answer("/page?from=2&to=3", 200, "<rss><total>3</total>" + xmlItems("C").substring(5));
        AppRunner app = app(remote("/rss/item", "representation=\"xml\" setOffset=\"item\" setItemCount=\"2\" url=\""
                + server.url("/page?from=[[setIndex]]&amp;to=[[setEndIndex]]") + "\"", "") + list("items", "title") + second(""),
                MIDDLE_LIST, "", "");
        app.start();
        assertTrue(waitFor(app, () -> app.texts().containsAll(Arrays.asList("A", "B", "Loading\u2026"))));
        app.idle(2000); // the loading row animates: frames are laid out while the next set arrives
        // The "Loading…" row is found by its message view's id, and its parent row is clicked to
        // ask for the next set.
        View more = app.top.findViewById(R.id.splash_loading_msg);
        ((View) more.getParent()).performClick();
        assertTrue(waitFor(app, () -> app.texts().contains("C")));
        assertFalse(app.texts().contains("Loading\u2026"));
        assertEquals(Arrays.asList("GET /page?from=0&to=1", "GET /page?from=2&to=3"), server.requests);
    }

    @Test
    public void unauthorizedAnswerFiresRemoteQueryAuthFailure() throws Exception {
        // A 401 answer raises the app event remoteQueryAuthFailure, whose "auth" list opens view 2
        // with the sign-in text.
        server = new Server().answer("/items", 401, "<error/>");
        AppRunner app = app(remote("/rss/item", "representation=\"xml\" url=\"" + server.url("/items") + "\"", "")
                + list("items", "title") + second("Please sign in"), MIDDLE_LIST,
                "<event name=\"remoteQueryAuthFailure\" method=\"auth\"/>", ",\"auth\":[" + TO_SECOND + "]");
        app.start();
        assertTrue(waitFor(app, () -> app.texts().contains("Please sign in")));
    }

    @Test
    public void secondaryTableReadsItsRowsFromThePrimaryDocument() throws Exception {
        // The "tags" table is secondary to "items" and takes its rows from the same document at
        // /rss/tag, so the one GET fills both tables.
        server = new Server().answer("/items", 200, "<rss><item><id>1</id><title>T</title></item><tag><label>red</label></tag><tag><label>blue</label></tag></rss>");
        AppRunner app = app(remote("/rss/item", "representation=\"xml\" url=\"" + server.url("/items") + "\"",
                "<table name=\"tags\" type=\"secondary\" primary=\"items\" path=\"/rss/tag\"><field name=\"label\" path=\"label\"/></table>")
                + list("tags", "label") + second(""), MIDDLE_LIST, "", "");
        app.start();
        assertTrue(waitFor(app, () -> app.texts().containsAll(Arrays.asList("red", "blue"))));
        assertEquals(Arrays.asList("GET /items"), server.requests);
    }

    @Test
    public void failedPageFetchTurnsTheLoadingRowIntoTapToRetry() throws Exception {
        // setOffset="set" with setStartIndex="1" counts whole sets, so pages go p=1 and then p=2.
        // The second page's negative status drops the connection, which should turn the loading
        // row into "Tap to load more".
        server = new Server().answer("/page?p=1", 200, "<rss><total>3</total>" + xmlItems("A", "B").substring(5))
                .answer("/page?p=2", -1, "");
        AppRunner app = app(remote("/rss/item", "representation=\"xml\" setOffset=\"set\" setStartIndex=\"1\" url=\""
                + server.url("/page?p=[[setIndex]]") + "\"", "") + list("items", "title") + second(""), MIDDLE_LIST, "", "");
        app.start();
        assertTrue(waitFor(app, () -> app.texts().containsAll(Arrays.asList("A", "B", "Loading\u2026"))));
        View more = app.top.findViewById(R.id.splash_loading_msg);
        ((View) more.getParent()).performClick();
        assertTrue(waitFor(app, () -> app.texts().contains("Tap to load more")));
        assertEquals("GET /page?p=2", server.requests.get(1));
    }

    @Test
    public void urlGetRequestsTheExpandedUrl() throws Exception {
        // url_get only sends the request and shows nothing, so the test waits on the server's
        // request count. [[dict:_appIdentifier]] is expected to expand to "1", the id of the
        // defined app.
        server = new Server().answer("/ping", 200, "ok");
        AppRunner app = app(TAP + second(""), TOP_TAP, "",
                ",\"go\":[{\"action\":\"url_get\",\"url\":\"" + server.url("/ping?app=[[dict:_appIdentifier]]") + "\"}]");
        app.start();
        app.top.findViewById(105).performClick();
        assertTrue(waitFor(app, () -> server.requests.size() == 1));
        assertEquals(Arrays.asList("GET /ping?app=1"), server.requests);
    }
}
