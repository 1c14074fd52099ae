package com.zallelix.goggbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the program as the host would: starts each activity the app asks for and idles the main looper. */
public class AppRunner {
    public Activity top;

    /** Starts the launcher activity and follows the launch chain until the first app view settles. */
    public Activity start() {
        top = Robolectric.buildActivity(SplashScreen.class).setup().get();
        return settle(AppViewControllerActivity.class, 20000);
    }

    /** Idles the main looper, starting each activity the app asks for, until one of the given class is on top and quiet. */
    public Activity settle(Class<? extends Activity> until, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    top = Robolectric.buildActivity(cls, next).setup().get();
                    quiet = 0;
                    continue;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (until == null || until.isInstance(top)) quiet++;
            try { Thread.sleep(20); } catch (InterruptedException e) { return top; }
        }
        return top;
    }

    public void idle(long millis) {
        settle(null, millis);
    }

    /** The texts the top activity shows, in view order. */
    public List<String> texts() {
        List<String> out = new ArrayList<String>();
        collect(top.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Draws the top activity's window into a PNG file. */
    public File savePng(File file) throws Exception {
        View decor = top.getWindow().getDecorView();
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
