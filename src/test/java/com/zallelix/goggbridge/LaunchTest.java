/*
 * Robolectric launch tests that start an app through AppRunner and check which activity ends on
 * top, which texts it shows, and which files the launch leaves under AppRunner.HOME. homeApp
 * builds a minimal definition whose launch event runs a script that opens a view with one text
 * block. One test sends the launch through SplashScreenNew with external storage set to no free
 * blocks, and expects a dialog instead of the home view.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.zallelix.goggbridge.util.SDCardBroadcastReceiver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensTheHomeViewOfTheShippedApp() {
        // A bare AppRunner with no define call launches the shipped app, not a test definition.
        AppRunner app = new AppRunner();
        app.start();
        assertTrue(app.top instanceof AppViewControllerActivity);
        assertTrue(app.texts().contains("Hello from home"));
        // Both paths are relative to AppRunner.HOME, so the shipped app's database and version
        // marker must be written there during start.
        assertTrue(new File(AppRunner.HOME, "databases/app/500.db").exists());
        assertTrue(new File(AppRunner.HOME, "Version/1.0").exists());
    }

    /** An app whose launch opens a home view with one text; the attributes go on its app element. */
    private static AppRunner homeApp(String attributes, String text) throws Exception {
        return new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\"" + attributes + ">"
                + "<block type=\"text\" id=\"101\" text=\"" + text + "\"/>"
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\"><segment anchor=\"top\"><block id=\"101\"/></segment></view>"
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]}}");
    }

    @Test
    public void nineCharacterFocusAndSelectionColoursStillOpenTheHomeView() throws Exception {
        // Both colours have eight hex digits after the hash, one pair more than the six-digit
        // colours the other tests use.
        AppRunner app = homeApp(" focusColor=\"#11223380\" selectionColor=\"#44556680\"", "Welcome");
        app.start();
        // The message prints the top activity, so a failure shows which screen opened instead of
        // the home view.
        assertTrue(String.valueOf(app.top), app.top instanceof AppViewControllerActivity);
        assertTrue(app.texts().contains("Welcome"));
    }

    @Test
    public void missingExpansionFileWithoutRoomStopsTheLaunch() throws Exception {
        AppRunner app = homeApp(" expansionBaseUrl=\"http://127.0.0.1:9/main.obb\" expansionBaseSize=\"2048\"", "Home");
        // Robolectric's registerStats takes block count, free blocks and available blocks, so this
        // storage has 100 blocks and none free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        // The media-mounted broadcast reaches the receiver before the splash screen starts, so the
        // launch sees mounted storage with no room.
        new SDCardBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MEDIA_MOUNTED));
        app.start(SplashScreenNew.class);
        assertFalse(app.top instanceof AppViewControllerActivity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The expected text is the app's own no-space string formatted with "2", for an expansion
        // file declared at 2048.
        assertEquals(String.format(app.top.getString(R.string.expansionExternalNoSpace), "2"), message);
    }
}
