package com.zallelix.goggbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the program as the host would: starts each activity the app asks for and idles the main looper. */
public class AppRunner {
    /** Where the app keeps its documents, as AppResource names it. */
    public static final File HOME = new File("/data/data/com.zallelix.goggbridge");

    /**
     * This is the activity started most recently by start() or settle().
     */
    public Activity top;

    /** Every intent the app started, in order (settle() consumes them from the shadow). */
    public final List<Intent> started = new ArrayList<Intent>();

    /** A fresh install: no documents, no version record, no databases. */
    public AppRunner() {
        // Every runner begins by wiping the documents folder, so no state carries over between
        // tests.
        delete(HOME);
        // The app's temp folder is made once per process, when a class first names it.
        new File(HOME, "tmp").mkdirs();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /**
     * Gives the app its own definition instead of the shipped one: the version record makes it a
     * normal launch, which reads app.xml and app.json from the documents path.
     */
    public AppRunner define(String appXml, String appJson) throws Exception {
        // The record is an empty file named after the installed versionName.
        new File(HOME, "Version").mkdirs();
        new File(HOME, "databases").mkdirs();
        new File(HOME, "Version/" + RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName).createNewFile();
        write(new File(HOME, "app.xml"), appXml);
        write(new File(HOME, "app.json"), appJson);
        return this;
    }

    /** Creates the local database of a data source, running the given SQL. */
    public AppRunner database(String id, String... sql) {
        // The data source id becomes the file name, for example databases/app/500.db.
        File file = new File(HOME, "databases/app/" + id + ".db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : sql) db.execSQL(statement);
        db.close();
        return this;
    }

    public static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    /** Starts the launcher activity and follows the launch chain until the first app view settles. */
    public Activity start() {
        return start(AppViewControllerActivity.class);
    }

    /** Starts the launcher activity and follows the launch chain until an activity of the given class settles. */
    public Activity start(Class<? extends Activity> until) {
        // setup() takes the splash screen through create, start and resume before the loop takes
        // over.
        top = Robolectric.buildActivity(SplashScreen.class).setup().get();
        return settle(until, 20000);
    }

    /** Idles the main looper, starting each activity the app asks for, until one of the given class is on top and quiet. */
    public Activity settle(Class<? extends Activity> until, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        // The loop ends on the time limit or after 20 quiet rounds in a row. A round is 100 ms of
        // looper time plus a 20 ms real sleep.
        while (System.currentTimeMillis() < end && quiet < 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The shadow hands the newest intent out first: collect them in the order they were started.
            List<Intent> batch = new ArrayList<Intent>();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // Inserting at the front undoes the newest-first order.
                batch.add(0, next);
            }
            started.addAll(batch);
            boolean startedOne = false;
            for (Intent next : batch) {
                // Only intents for this app's own package get an activity; the others are just
                // recorded.
                if (next.getComponent() != null
                        && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    try {
                        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                        top = Robolectric.buildActivity(cls, next).setup().get();
                        startedOne = true;
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            if (startedOne) {
                // A newly started activity makes the app busy again, so the quiet count starts
                // over.
                quiet = 0;
                continue;
            }
            // With until null, any activity counts, so idle() only waits for quiet or for the time
            // limit.
            if (until == null || until.isInstance(top)) quiet++;
            // The real sleep gives background threads time to post their results to the main
            // looper.
            try { Thread.sleep(20); } catch (InterruptedException e) { return top; }
        }
        return top;
    }

    public void idle(long millis) {
        // This returns after 20 quiet rounds, even if millis has not run out.
        settle(null, millis);
    }

    /** The texts the top activity shows, in view order. */
    public List<String> texts() {
        List<String> out = new ArrayList<String>();
        collect(top.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Hidden subtrees are skipped entirely, so texts() only lists what is visible.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Draws the top activity's window into a PNG file. */
    public File savePng(File file) throws Exception {
        View decor = top.getWindow().getDecorView();
        // Before layout the decor may be 0 wide. createBitmap rejects a zero size, so 1 is the
        // minimum.
        int w = Math.max(1, decor.getWidth()), h = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
