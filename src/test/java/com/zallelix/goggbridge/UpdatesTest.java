/*
 * Checks how the app, from its first start, fetches and updates the database of local source 500.
 * Each test serves files from a RemoteDataTest.Server (held in the shared server field, stopped
 * after each test) or from a raw socket. Given a metaUrl, the app fetches /meta and, when the
 * metadata asks for it, the database file it names. Keys in the local database's __meta_data table
 * choose the path. createdAt with refuseAfter gives a required update, and createdAt with
 * checkAfter an optional one that is saved as 500.db.new. updatedAt with updateAfter and updateUrl
 * gives an SQL update. The tests then read the result back from the screen, the server's request
 * log and the database file.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Required downloads, required and optional database updates, SQL updates: each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Null in tests that serve nothing; stop() skips it then.
     */
    private RemoteDataTest.Server server;

    @After
    public void stop() {
        if (server != null) server.http.stop(0);
    }

    /**
     * The file the app keeps source 500 in under the runner's home folder; value() reads it back
     * after the app has run.
     */
    private static final File DB = new File(AppRunner.HOME, "databases/app/500.db");
    /**
     * Where an optional update is saved; the next start installs it in place of DB.
     */
    private static final File NEW = new File(AppRunner.HOME, "databases/app/500.db.new");

    /** Local source 500 "contacts" (table people) with the given metaUrl, listed on the home view. */
    private static AppRunner app(String metaUrl) throws Exception {
        AppRunner app = new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" hideSettingsMenu=\"true\">"
                + "<dataSource id=\"500\" name=\"contacts\" type=\"local\"" + (metaUrl == null ? "" : " metaUrl=\"" + metaUrl + "\"") + ">"
                + "<table name=\"people\" puk=\"name\"><field name=\"name\"/></table></dataSource>"
                + "<block type=\"list\" id=\"104\" dataSource=\"contacts/people\" rowHeight=\"50\">"
                + "<setting item=\"[[ds:contacts/people/name]]\" font=\"Arial 18 Bold #000000\"/></block>"
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\" fillColor=\"#FFFFFF\"><segment anchor=\"middle\"><block id=\"104\"/></segment></view>"
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]}}");
        // Made up front so tests can write NEW before the app runs. It also makes the folder
        // listing in the size-mismatch test return an empty array rather than null.
        new File(AppRunner.HOME, "databases/app").mkdirs();
        return app;
    }

    /** SQL for table people with the given names and a __meta_data table with the given key/value pairs. */
    private static String[] people(String[] names, String... meta) {
        // Allots one statement per name and one per key/value pair. For example, one name with two
        // pairs gives 2 + 1 + 2 = 5 statements.
        String[] sql = new String[2 + names.length + meta.length / 2];
        int i = 0;
        sql[i++] = "create table people (name)";
        sql[i++] = "create table __meta_data (key, value)";
        for (String n : names) sql[i++] = "insert into people values ('" + n + "')";
        for (int m = 0; m < meta.length; m += 2) sql[i++] = "insert into __meta_data values ('" + meta[m] + "', '" + meta[m + 1] + "')";
        return sql;
    }

    /** The bytes of a database file made from the SQL. */
    private static byte[] dbFile(String... sql) throws Exception {
        File f = File.createTempFile("remote", ".db");
        // The temporary file only provides a unique name. It is removed so SQLite creates the
        // database there, and after the bytes are read it is removed again.
        f.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        for (String s : sql) db.execSQL(s);
        db.close();
        byte[] bytes = Files.readAllBytes(f.toPath());
        f.delete();
        return bytes;
    }

    /** Serves /meta (the metadata XML) and /db (the database) for a database made from the SQL. */
    private void serveDatabase(String createdAt, String... sql) throws Exception {
        byte[] db = dbFile(sql);
        // byteSize is the exact length of the served database; the size-mismatch test relies on
        // this value.
        server.answer("/meta", 200, "<dataSource dataUrl=\"" + server.url("/db") + "\" byteSize=\"" + db.length
                + "\" createdAt=\"" + createdAt + "\"/>").answer("/db", 200, db);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String value(String key) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // A key in parentheses is run as an expression, for example "(select count(*) from
        // people)". Any other key is looked up in __meta_data. Either way the result is null when
        // no row comes back.
        Cursor c = key.startsWith("(") ? db.rawQuery("select " + key, null)
                : db.rawQuery("select value from __meta_data where key = ?", new String[] {key});
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return v;
    }

    @Test
    public void requiredDownloadFetchesMetadataThenTheDatabase() throws Exception {
        server = new RemoteDataTest.Server();
        serveDatabase("2024-01-01 00:00:00", people(new String[] {"Ann", "Bob"}));
        AppRunner app = app(server.url("/meta"));
        app.start();
        assertTrue(app.top instanceof AppViewControllerActivity);
        assertTrue(app.texts().containsAll(Arrays.asList("Ann", "Bob")));
        // With no local database, the download is required: the metadata comes first, then the
        // file it names.
        assertEquals(Arrays.asList("GET /meta", "GET /db"), server.requests);
        assertTrue(DB.exists());
    }

    @Test
    public void failedRequiredDownloadAlertsAndRetriesOnOk() throws Exception {
        server = new RemoteDataTest.Server().answer("/meta", 503, "Service unavailable");
        AppRunner app = app(server.url("/meta"));
        app.start(SplashScreenNew.class);
        assertTrue(RemoteDataTest.waitFor(app, () -> ShadowAlertDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // No database file may be left from the failed attempt. The server is then switched to
        // serve a real database before the retry.
        assertEquals(app.top.getString(R.string.required_download_failed_message), message(dialog));
        assertFalse(DB.exists());
        serveDatabase("2024-01-01 00:00:00", people(new String[] {"Ann"}));
        // The negative button is the one that retries here. The retry hits the now-working server
        // and the app goes on to its view.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle(AppViewControllerActivity.class, 20000);
        assertTrue(app.top instanceof AppViewControllerActivity);
        assertTrue(app.texts().contains("Ann"));
    }

    @Test
    public void downloadOfAnotherSizeThanTheMetadataSaysCountsAsFailed() throws Exception {
        server = new RemoteDataTest.Server();
        serveDatabase("2024-01-01 00:00:00", people(new String[] {"Ann"}));
        // The metadata keeps the real database's byteSize, but /db now serves 14 bytes of text, so
        // the sizes differ.
        server.answer("/db", 200, "not a database");
        AppRunner app = app(server.url("/meta"));
        app.start(SplashScreenNew.class);
        assertTrue(RemoteDataTest.waitFor(app, () -> ShadowAlertDialog.getLatestDialog() != null));
        assertEquals(app.top.getString(R.string.required_download_failed_message), message((AlertDialog) ShadowAlertDialog.getLatestDialog()));
        assertEquals(Arrays.asList("GET /meta", "GET /db"), server.requests);
        // Nothing is left in the folder: neither the mismatched file nor a .new copy.
        assertEquals(0, new File(AppRunner.HOME, "databases/app").list().length);
    }

    @Test
    public void emptyMetadataCountsAsAFailedRequiredDownload() throws Exception {
        // A 200 answer with an empty body fails the same way as an error status, and /db is never
        // requested.
        server = new RemoteDataTest.Server().answer("/meta", 200, "");
        AppRunner app = app(server.url("/meta"));
        app.start(SplashScreenNew.class);
        assertTrue(RemoteDataTest.waitFor(app, () -> ShadowAlertDialog.getLatestDialog() != null));
        assertEquals(app.top.getString(R.string.required_download_failed_message), message((AlertDialog) ShadowAlertDialog.getLatestDialog()));
        assertEquals(Arrays.asList("GET /meta"), server.requests);
        assertFalse(DB.exists());
    }

    @Test
    public void fourthFailedRequiredDownloadOffersOnlyToClose() throws Exception {
        server = new RemoteDataTest.Server().answer("/meta", 503, "Service unavailable");
        AppRunner app = app(server.url("/meta"));
        app.start(SplashScreenNew.class);
        AlertDialog dialog = null;
        for (int i = 1; i <= 4; i++) {
            // Copied into a final variable so the lambda can wait for a dialog other than the one
            // just handled.
            final AlertDialog previous = dialog;
            assertTrue(RemoteDataTest.waitFor(app, () -> ShadowAlertDialog.getLatestDialog() != previous));
            dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Each retry sends exactly one more /meta request, so the i-th dialog comes after i
            // requests.
            assertEquals(i, server.requests.size());
            // The first three failures offer a retry. The fourth dialog is checked after the loop.
            if (i == 4) break;
            assertEquals(app.top.getString(R.string.required_download_failed_message), message(dialog));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        assertEquals(app.top.getString(R.string.required_download_limit_failed_message), message(dialog));
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void failedRequiredDownloadWithoutANetworkAsksToStartAgain() throws Exception {
        server = new RemoteDataTest.Server().answer("/meta", 503, "Service unavailable");
        AppRunner app = app(server.url("/meta"));
        // With no active network the failure gets the no-network message instead of the retry
        // message.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        app.start(SplashScreenNew.class);
        assertTrue(RemoteDataTest.waitFor(app, () -> ShadowAlertDialog.getLatestDialog() != null));
        assertEquals(app.top.getString(R.string.no_network_failed_message), message((AlertDialog) ShadowAlertDialog.getLatestDialog()));
    }

    @Test
    public void requiredDownloadOutOfSpaceOffersOnlyToClose() throws Exception {
        // A redirect to a target the HTTP client refuses, quoting it in the error the download gets:
        // the text a full disk gives, which the update manager looks for.
        server = new RemoteDataTest.Server().answer("/meta", 302, "http://127.0.0.1/No space left on device");
        AppRunner app = app(server.url("/meta"));
        app.start(SplashScreenNew.class);
        assertTrue(RemoteDataTest.waitFor(app, () -> ShadowAlertDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.top.getString(R.string.required_download_out_of_space), message(dialog));
        // Running out of space offers no retry; the only button closes the app.
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void requiredUpdateReplacesTheDatabaseOnceRefuseAfterHasPassed() throws Exception {
        server = new RemoteDataTest.Server();
        serveDatabase("2024-01-01 00:00:00", people(new String[] {"New"}, "createdAt", "2024-01-01 00:00:00"));
        AppRunner app = app(server.url("/meta")).database("500",
                people(new String[] {"Old"}, "createdAt", "2020-01-01 00:00:00", "refuseAfter", "1"));
        app.start();
        assertTrue(app.texts().contains("New"));
        assertFalse(app.texts().contains("Old"));
        assertEquals(Arrays.asList("GET /meta", "GET /db"), server.requests);
    }

    @Test
    public void requiredUpdateWithNoNewerDataKeepsTheDatabase() throws Exception {
        server = new RemoteDataTest.Server();
        serveDatabase("2020-01-01 00:00:00", people(new String[] {"Same"}, "createdAt", "2020-01-01 00:00:00"));
        AppRunner app = app(server.url("/meta")).database("500",
                people(new String[] {"Old"}, "createdAt", "2020-01-01 00:00:00", "refuseAfter", "1"));
        app.start();
        assertTrue(app.texts().contains("Old"));
        // The server's createdAt equals the local one, so only the metadata is fetched and the
        // local rows stay.
        assertEquals(Arrays.asList("GET /meta"), server.requests);
    }

    @Test
    public void failedRequiredUpdateAlertsThenStartsWithTheCurrentData() throws Exception {
        server = new RemoteDataTest.Server();
        String closed = server.url("/meta");
        // The server is stopped at once, so its URL refuses connections and the required update
        // check fails.
        server.http.stop(0);
        AppRunner app = app(closed).database("500",
                people(new String[] {"Old"}, "createdAt", "2020-01-01 00:00:00", "refuseAfter", "1"));
        app.start(SplashScreenNew.class);
        assertTrue(RemoteDataTest.waitFor(app, () -> ShadowAlertDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.top.getString(R.string.required_update_failed_message), message(dialog));
        // Dismissing the alert lets the app start with the database it already has.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle(AppViewControllerActivity.class, 20000);
        assertTrue(app.texts().contains("Old"));
    }

    @Test
    public void optionalUpdateIsSavedAsNewWhileTheCurrentDataStays() throws Exception {
        server = new RemoteDataTest.Server();
        serveDatabase("2024-01-01 00:00:00", people(new String[] {"New"}, "createdAt", "2024-01-01 00:00:00"));
        AppRunner app = app(server.url("/meta")).database("500",
                people(new String[] {"Old"}, "createdAt", "2020-01-01 00:00:00", "checkAfter", "1"));
        app.start();
        assertTrue(app.texts().contains("Old"));
        assertTrue(RemoteDataTest.waitFor(app, () -> NEW.exists()));
        assertEquals(Arrays.asList("GET /meta", "GET /db"), server.requests);
        // The saved download doesn't replace the data during this run.
        assertTrue(app.texts().contains("Old"));
    }

    @Test
    public void savedOptionalUpdateIsInstalledAtTheNextStart() throws Exception {
        AppRunner app = app(null).database("500", people(new String[] {"Old"}));
        // A .new file is already waiting before the first start and has no metaUrl behind it; the
        // start moves it into place and removes it.
        Files.write(NEW.toPath(), dbFile(people(new String[] {"New"})));
        app.start();
        assertTrue(app.texts().contains("New"));
        assertFalse(NEW.exists());
    }

    @Test
    public void sqlUpdateRunsTheLinesFromUpdateUrlOnceUpdateAfterHasPassed() throws Exception {
        StringBuilder sql = new StringBuilder("BEGIN;\n");
        // 400 inserts after BEGIN, then a last statement with no trailing newline. Together with
        // the existing row that gives 1 + 400 + 1 = 402 rows, so each line, including the
        // unterminated last one, must be run.
        for (int i = 0; i < 400; i++) sql.append("insert into people values ('Added row number ").append(i).append("');\n");
        server = new RemoteDataTest.Server().answer("/sql", 200, sql.append("insert into people values ('Last, with no newline')"));
        AppRunner app = app(null).database("500", people(new String[] {"Old"},
                "updatedAt", "2020-01-01 00:00:00", "updateAfter", "1", "updateUrl", server.url("/sql")));
        app.start();
        assertTrue(app.texts().containsAll(Arrays.asList("Old", "Added row number 0")));
        assertEquals("402", value("(select count(*) from people)"));
        // A successful SQL update stamps a new updatedAt.
        assertFalse("2020-01-01 00:00:00".equals(value("updatedAt")));
    }

    @Test
    public void failedSqlUpdateAlertsThenStartsWithTheCurrentData() throws Exception {
        server = new RemoteDataTest.Server().answer("/sql", 500, "error");
        AppRunner app = app(null).database("500", people(new String[] {"Old"},
                "updatedAt", "2020-01-01 00:00:00", "updateAfter", "1", "updateUrl", server.url("/sql")));
        app.start(SplashScreenNew.class);
        assertTrue(RemoteDataTest.waitFor(app, () -> ShadowAlertDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.top.getString(R.string.sql_update_failed_message), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle(AppViewControllerActivity.class, 20000);
        assertTrue(app.texts().contains("Old"));
        // A failed SQL update leaves updatedAt as it was.
        assertEquals("2020-01-01 00:00:00", value("updatedAt"));
    }

    @Test
    public void sqlUpdateCutOffPartwayIsRolledBackAndAlerts() throws Exception {
        // Port 0 gives a free port on the loopback address.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Promises more than it sends: two complete lines, then the connection closes.
            new Thread(() -> {
                try (Socket s = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads the request headers up to the blank line that ends them before
                    // answering.
                    while (!in.readLine().isEmpty()) { }
                    // The Content-Length promises 100000 bytes but only about a hundred follow,
                    // then the socket closes at the end of the try block.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nBEGIN;\n"
                            + "insert into people values ('Partial 1');\ninsert into people values ('Partial 2');\n").getBytes("UTF-8"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
            AppRunner app = app(null).database("500", people(new String[] {"Old"}, "updatedAt", "2020-01-01 00:00:00",
                    "updateAfter", "1", "updateUrl", "http://127.0.0.1:" + socket.getLocalPort() + "/sql"));
            app.start(SplashScreenNew.class);
            assertTrue(RemoteDataTest.waitFor(app, () -> ShadowAlertDialog.getLatestDialog() != null));
            assertEquals(app.top.getString(R.string.sql_update_failed_message), message((AlertDialog) ShadowAlertDialog.getLatestDialog()));
            // Only the original row remains, so the two inserts that did arrive were rolled back
            // along with the rest.
            assertEquals("1", value("(select count(*) from people)"));
            assertEquals("2020-01-01 00:00:00", value("updatedAt"));
        }
    }
}
