/*
 * Tests the home-screen widget that the app builds from its widget-type view. place() binds widget
 * id 1 to the Widget provider and broadcasts an update. runServices() then drives each started
 * service intent through Widget.UpdateService, because Robolectric only records service starts.
 * After that the test reads the views that the host shadow applied for id 1. The local server
 * serves the logo image, or a 404 when a test swaps in its own handler. The cases cover data-bound
 * text and images, a tap script rebuilding the widget, connection reuse on an image error, a
 * widget with no data source, and a tap that launches the app.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.other.widget.Widget;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget built from the app's widget view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Host.class)
public class WidgetTest {
    /** The home screen applies a provider-wide update to each of the provider's widgets. */
    @Implements(AppWidgetManager.class)
    public static class Host extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Sends a provider-wide update to every id bound to that provider, which is where
            // getViewFor(1) looks for it.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private RemoteDataTest.Server server;

    @Before
    public void serve() throws Exception {
        // Serves a real PNG from the assets, so the widget's image block decodes it into a
        // drawable.
        server = new RemoteDataTest.Server().answer("/logo.png", 200, Files.readAllBytes(new File("src/main/assets/btn_next.png").toPath()));
    }

    @After
    public void stop() {
        server.http.stop(0);
    }

    /** Headlines in data source 500; widget view 9 shows the current one, a logo, a tap count, an open button and a next button. */
    private AppRunner app() throws Exception {
        // Table items holds two rows, "First" and "Second". The "next" script moves the feed
        // forward one row and sets taps to 1. The "open" script launches the app and records
        // from=widget. Block ids show up on the widget as R.id.b plus the id.
        return new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\">"
                + "<dataSource id=\"500\" name=\"news\" type=\"local\"><table name=\"items\" puk=\"title\"><field name=\"title\"/></table></dataSource>"
                + "<block type=\"text\" id=\"101\" text=\"Home\"/>"
                + "<block type=\"androidWidgetText\" id=\"142196\" text=\"[[ds:news/items/title]]\"/>"
                + "<block type=\"androidWidgetImage\" id=\"142197\" imageSource=\"" + server.url("/logo.png") + "\"/>"
                + "<block type=\"androidWidgetText\" id=\"142200\" text=\"[[dict:taps]]\"/>"
                + "<block type=\"androidWidgetButton\" id=\"142198\"><event name=\"tap\" method=\"open\"/></block>"
                + "<block type=\"androidWidgetButton\" id=\"142199\"><event name=\"tap\" method=\"next\"/></block>"
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\"><segment anchor=\"top\"><block id=\"101\"/></segment></view>"
                + "<view id=\"9\" name=\"widget\" type=\"widget\"><segment anchor=\"top\"><block id=\"142196\"/><block id=\"142197\"/>"
                + "<block id=\"142200\"/><block id=\"142198\"/><block id=\"142199\"/></segment></view>"
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}],"
                + "\"open\":[{\"action\":\"app_launch\"},{\"action\":\"dict_add\",\"key\":\"from\",\"value\":\"widget\"}],"
                + "\"next\":[{\"action\":\"db_goto_next\",\"feed\":\"news/items\"},{\"action\":\"dict_add\",\"key\":\"taps\",\"value\":\"1\"}]}}")
                .database("500", "create table items (title text)", "insert into items values ('First')", "insert into items values ('Second')");
    }

    /** Places the widget on the home screen: the host binds it and sends the provider its update broadcast. */
    private static View place() {
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // The widget id 1 bound here has to match the id in the broadcast's extras and the id
        // passed to getViewFor.
        host.bindAppWidgetId(1, new ComponentName(RuntimeEnvironment.getApplication(), Widget.class));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(RuntimeEnvironment.getApplication(), Widget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        // The broadcast only asks for an update; the widget is built by the service it starts, so
        // that service must run before the view is read.
        runServices();
        return host.getViewFor(1);
    }

    /** Runs each service the app started, the way the platform would, until none is pending. */
    private static void runServices() {
        // If no service ever starts, the loop waits the full 10 seconds. Each service that runs
        // pushes the deadline to 500 ms later, so a service at 1 s with nothing after it ends the
        // loop at about 1.5 s.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Draining the main looper delivers broadcasts and posted work, which is what queues
            // the service starts.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null) {
                // Each intent is run as Widget.UpdateService, whatever component it names, with
                // flags 0 and start id 1.
                Robolectric.buildService(Widget.UpdateService.class, next).create().startCommand(0, 1);
                end = System.currentTimeMillis() + 500;
            } else {
                // An interrupt ends the loop early rather than spinning on until the deadline.
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
        }
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsItsViewAndATapRunsTheBlockScriptsAndRebuildsIt() throws Exception {
        app().start();
        View widget = place();
        assertNotNull(widget);
        // The text binding shows the row at the feed's current position, which starts at "First",
        // and the taps key is still unset, so it shows "".
        assertEquals("First", text(widget, R.id.b142196));
        assertEquals("", text(widget, R.id.b142200));
        assertNotNull(((ImageView) widget.findViewById(R.id.b142197)).getDrawable());
        widget.findViewById(R.id.b142199).performClick();
        runServices();
        // The view is fetched again because the rebuild hands the host new views and the old
        // reference keeps the old content.
        widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(1);
        assertEquals("Second", text(widget, R.id.b142196));
        assertEquals("1", text(widget, R.id.b142200));
    }

    @Test
    public void widgetImageAnsweredWithAnErrorGivesItsConnectionBackForTheRetry() throws Exception {
        // The server's handler adds ports while the test thread reads them, so the list needs to
        // be thread-safe.
        final List<Integer> ports = new CopyOnWriteArrayList<Integer>();
        server.http.createContext("/logo.png", ex -> {
            ports.add(ex.getRemoteAddress().getPort());
            byte[] body = "not here".getBytes("UTF-8");
            ex.sendResponseHeaders(404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        app().start();
        place();
        // At least two requests show that the image was retried after the 404.
        assertTrue(ports.toString(), ports.size() >= 2);
        // A single client port across all requests means every retry came over the same
        // connection.
        assertEquals(ports.toString(), 1, new HashSet<Integer>(ports).size());
    }

    @Test
    public void widgetWhoseBlocksUseNoDataSourceIsBuiltWhenPlaced() throws Exception {
        // The dict value is set before the app is defined; the widget's only binding comes from
        // the dict, not from a data source.
        DictMgr.getInstance().setDictValue("greeting", "Hi there");
        new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\">"
                + "<block type=\"text\" id=\"101\" text=\"Home\"/>"
                + "<block type=\"androidWidgetText\" id=\"142196\" text=\"Plain words\"/>"
                + "<block type=\"androidWidgetText\" id=\"142200\" text=\"[[dict:greeting]]\"/>"
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\"><segment anchor=\"top\"><block id=\"101\"/></segment></view>"
                + "<view id=\"9\" name=\"widget\" type=\"widget\"><segment anchor=\"top\"><block id=\"142196\"/><block id=\"142200\"/></segment></view>"
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]}}").start();
        View widget = place();
        assertNotNull(widget);
        assertEquals("Plain words", text(widget, R.id.b142196));
        assertEquals("Hi there", text(widget, R.id.b142200));
    }

    /** The launch went on to the app's first view. */
    private static boolean opened(AppRunner app) {
        // Looks for an AppViewControllerActivity start whose "view" extra names view 1.
        for (Intent started : app.started) {
            if (started.getComponent().getClassName().endsWith(".AppViewControllerActivity") && "1".equals(started.getStringExtra("view"))) return true;
        }
        return false;
    }

    @Test
    public void widgetTapWithAppLaunchOpensTheAppThroughThatBlock() throws Exception {
        // This app is never started here, so the widget tap is what brings it up.
        AppRunner app = app();
        View widget = place();
        widget.findViewById(R.id.b142198).performClick();
        // Polls for up to 200 rounds until the first view has opened.
        for (int i = 0; i < 200 && !opened(app); i++) app.idle(100);
        // The launch goes through the splash screen first and carries the id of the tapped block
        // in widgetBlockId.
        assertTrue(app.started.get(0).toString(), app.started.get(0).getComponent().getClassName().endsWith(".SplashScreen"));
        assertEquals("142198", app.started.get(0).getStringExtra("widgetBlockId"));
        // The script's dict_add step runs after app_launch, so both steps of the tap take effect.
        assertEquals("widget", DictMgr.getInstance().getDictValueForKey("from"));
        assertTrue(app.started.toString(), opened(app));
    }
}
