/*
 * Drives one scripted app through AppRunner under Robolectric and checks what a tap on its text
 * block does when that tap runs device scripts: calls, messages, mail, sharing, calendar entries,
 * app launches, photo picking, image saving and hooks. Each test builds the same app with run,
 * which splices the scripts under test into the "tapped" script. tap then clicks block 101 and
 * returns the first intent the app started. Results that arrive later are read from the
 * process-wide dictionary, where the app's photo and save event scripts write fixed keys that
 * awaitDict polls. MediaStoreProvider is registered under the media authority by the tests that
 * insert images.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.zallelix.goggbridge.managers.DictMgr;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Scripts that hand the user to another app or the media store. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Runs before each test and removes every key the app's scripts or hooks write, so a value
     * left by an earlier test cannot satisfy awaitDict before this test's work has finished.
     */
    @Before
    public void mountStorage() {
        // The dictionary lives as long as the process, which the tests share.
        for (String key : new String[] {"photoEvent", "photo", "saveEvent", "snap", "hooked", "hookedWith"}) {
            DictMgr.getInstance().removeDictValueForKey(key);
        }
        // Each test starts with mounted storage; a test that needs it gone changes the state after
        // run, as the attachment test does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts an app whose home view shows an image block (102) and a text block (101) whose tap runs the given scripts. */
    private static AppRunner run(String tapScripts) throws Exception {
        // Block 101's tap calls "tapped", and image block 102 is declared 60 high. selectPhotoDone
        // and selectPhotoCancel write "done" or "cancel" under photoEvent, and imageSaveSuccess
        // and imageSaveFailure write "success" or "failure" under saveEvent. tapScripts goes
        // inside the JSON array as it is, so callers pass comma-separated script objects without
        // brackets.
        AppRunner app = new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" hideSettingsMenu=\"true\">"
                + "<block type=\"text\" id=\"101\" text=\"Go\" height=\"40\"><event name=\"tap\" method=\"tapped\"/></block>"
                + "<block type=\"image\" id=\"102\" image=\"btn_next.png\" height=\"60\"/>"
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\" fillColor=\"#FFFFFF\"><segment anchor=\"top\"><block id=\"101\"/><block id=\"102\"/></segment>"
                + "<event name=\"selectPhotoDone\" method=\"photoDone\"/><event name=\"selectPhotoCancel\" method=\"photoCancel\"/></view>"
                + "<event name=\"launch\" method=\"home\"/>"
                + "<event name=\"imageSaveSuccess\" method=\"saved\"/><event name=\"imageSaveFailure\" method=\"notSaved\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}],"
                + "\"photoDone\":[{\"action\":\"dict_add\",\"key\":\"photoEvent\",\"value\":\"done\"}],"
                + "\"photoCancel\":[{\"action\":\"dict_add\",\"key\":\"photoEvent\",\"value\":\"cancel\"}],"
                + "\"saved\":[{\"action\":\"dict_add\",\"key\":\"saveEvent\",\"value\":\"success\"}],"
                + "\"notSaved\":[{\"action\":\"dict_add\",\"key\":\"saveEvent\",\"value\":\"failure\"}],"
                + "\"tapped\":[" + tapScripts + "]}}");
        app.start();
        return app;
    }

    /** Taps the text block and returns the next intent the app started. */
    private static Intent tap(AppRunner app) {
        // Clearing the list first means index 0 is the first intent started by this tap, not one
        // left from the launch.
        app.started.clear();
        app.top.findViewById(101).performClick();
        app.idle(300);
        // Null when the tap started nothing, as when photo_select shows a source choice instead.
        return app.started.isEmpty() ? null : app.started.get(0);
    }

    private static String dict(String key) {
        return DictMgr.getInstance().getDictValueForKey(key);
    }

    /** Waits for a worker thread of the app to put a value under the key. */
    private static String awaitDict(AppRunner app, String key) {
        // Polls at most 50 rounds of idle(100) and then returns whatever is stored, which can
        // still be null. The calling assertEquals then fails rather than the test hanging.
        for (int i = 0; i < 50 && dict(key) == null; i++) app.idle(100);
        return dict(key);
    }

    @Test
    public void callDialsTheNumber() throws Exception {
        // The call script's number becomes a tel: URI on an ACTION_CALL intent.
        Intent call = tap(run("{\"action\":\"call\",\"number\":\"5550101\"}"));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:5550101"), call.getData());
    }

    @Test
    public void smsOpensTheMessagingAppWithNumberAndText() throws Exception {
        Intent sms = tap(run("{\"action\":\"sms\",\"number\":\"5550102\",\"message\":\"Hi there\"}"));
        // The message goes out as a typed intent, with the number under "address" and the text
        // under "sms_body".
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("5550102", sms.getStringExtra("address"));
        assertEquals("Hi there", sms.getStringExtra("sms_body"));
    }

    @Test
    public void emailAttachesASnapshotOfTheBlock() throws Exception {
        AppRunner app = run("{\"action\":\"email\",\"to\":\"a@b.c\",\"subject\":\"S\",\"body\":\"B\",\"block\":\"102\",\"filename\":\"pic\"}");
        // Mail is offered through a chooser, so the mail intent itself is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = tap(app);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("a@b.c", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment is a file URI, so its path is the snapshot's location on disk.
        File attachment = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The name is the script's filename, a hyphen, one or more digits and ".png", for example
        // pic-123.png.
        assertTrue(attachment.getName(), attachment.getName().matches("pic-\\d+\\.png"));
        Bitmap png = null;
        // The snapshot may be written after the intent has started, so decoding is retried up to
        // 50 times, 50 ms apart.
        for (int i = 0; i < 50 && png == null; i++) {
            Thread.sleep(50);
            png = BitmapFactory.decodeFile(attachment.getPath());
        }
        assertNotNull(png);
        // The picture is as high as block 102 as laid out on screen.
        assertEquals(app.top.findViewById(102).getHeight(), png.getHeight());
    }

    @Test
    public void emailWithoutStorageGoesWithoutAttachment() throws Exception {
        AppRunner app = run("{\"action\":\"email\",\"to\":\"a@b.c\",\"block\":\"102\"}");
        // Storage is removed after the app starts but before the tap, so only the attachment step
        // sees it missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Intent mail = tap(app).getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareOffersTheTextToAChosenApp() throws Exception {
        Intent chooser = tap(run("{\"action\":\"share\",\"subject\":\"Sub\",\"body\":\"Body\"}"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's title is "Share via", and the text and subject travel on the wrapped send
        // intent.
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Sub", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void eventAddOpensTheCalendarWithTheEvent() throws Exception {
        // The calendar's edit intent carries the title, location and notes under the extras
        // "title", "eventLocation" and "description".
        Intent edit = tap(run("{\"action\":\"event_add\",\"title\":\"Launch\",\"location\":\"Hall\",\"notes\":\"Bring cake\"}"));
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("Launch", edit.getStringExtra("title"));
        assertEquals("Hall", edit.getStringExtra("eventLocation"));
        assertEquals("Bring cake", edit.getStringExtra("description"));
    }

    @Test
    public void appLaunchStartsTheNamedAppOrElseThisOne() throws Exception {
        // Two scripts run in one tap: the first names "org.example/.Main", and the second names no
        // app.
        AppRunner app = run("{\"action\":\"app_launch\",\"identifier\":\"org.example/.Main\"},{\"action\":\"app_launch\"}");
        Intent other = tap(app);
        // The leading dot in the short form is expanded to the package-qualified class. On failure
        // the message lists every intent that was started.
        assertEquals(app.started.toString(), new ComponentName("org.example", "org.example.Main"), other.getComponent());
        assertTrue(other.hasCategory(Intent.CATEGORY_LAUNCHER));
        // The second script, which names no app, starts this app's own SplashScreen.
        Intent self = app.started.get(1);
        assertEquals(SplashScreen.class.getName(), self.getComponent().getClassName());
    }

    @Test
    public void photoSelectFromTheGalleryScalesAndSavesThePicture() throws Exception {
        // maxDimension caps the stored picture's size at 50.
        AppRunner app = run("{\"action\":\"photo_select\",\"selectedPhotoKey\":\"photo\",\"maxDimension\":\"50\"}");
        Intent pick = tap(app);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        // A 400 by 100 picture, so its larger side, the width, is the one brought down to 50.
        Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Hands the activity the picker's result as if the user had chosen this file.
        shadowOf(app.top).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("done", awaitDict(app, "photoEvent"));
        // The photo key holds the URI of the scaled copy the app saved, not of the picked file.
        Bitmap saved = BitmapFactory.decodeFile(Uri.parse(dict("photo")).getPath());
        assertEquals(50, saved.getWidth());
    }

    @Test
    public void photoSelectOfAFileThatIsNoPictureEndsAsACancel() throws Exception {
        // Robolectric's BitmapFactory otherwise decodes any bytes; turning that off makes the text
        // file fail as a picture.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        AppRunner app = run("{\"action\":\"photo_select\",\"selectedPhotoKey\":\"photo\",\"maxDimension\":\"50\"}");
        Intent pick = tap(app);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        FileOutputStream out = new FileOutputStream(picked);
        out.write("just some words, no picture".getBytes("UTF-8"));
        out.close();
        shadowOf(app.top).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A file that does not decode ends in the cancel event, stores no photo and leaves no
        // managed dialog showing.
        assertEquals("cancel", awaitDict(app, "photoEvent"));
        assertNull(dict("photo"));
        assertNull(shadowOf(app.top).getDialogById(shadowOf(app.top).getLastShownDialogId()));
    }

    @Test
    public void photoSelectWithACameraAsksForTheSourceAndKeepsTheShot() throws Exception {
        // With a camera reported, photo_select first asks for the source in a dialog, so the tap
        // itself starts no intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        AppRunner app = run("{\"action\":\"photo_select\",\"selectedPhotoKey\":\"photo\"}");
        assertEquals(null, tap(app));
        Dialog choice = ShadowDialog.getLatestDialog();
        // Choosing the camera button starts the capture intent.
        choice.findViewById(R.id.ButtonCamera).performClick();
        app.idle(200);
        Intent capture = app.started.get(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes the shot where the app looks for camera output: photoFromCamera.png in the
        // SD-card temp directory.
        File shot = new File(AppResource.getTempDirSDCard(), "photoFromCamera.png");
        shot.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(shot);
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The camera returns no data intent; the picture is taken from the file written above.
        shadowOf(app.top).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("done", awaitDict(app, "photoEvent"));
        // Without maxDimension the 30-wide shot is kept at 30, and its temp file is deleted once
        // it has been used.
        assertEquals(30, BitmapFactory.decodeFile(Uri.parse(dict("photo")).getPath()).getWidth());
        assertFalse(shot.exists());
    }

    @Test
    public void imageSaveWritesTheBlockIntoTheMediaStore() throws Exception {
        // The test keeps the provider to find the file that the app's insert created.
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        AppRunner app = run("{\"action\":\"image_save\",\"block\":\"102\"}");
        tap(app);
        assertEquals("success", awaitDict(app, "saveEvent"));
        // The image written into the store is as high as block 102 as laid out.
        assertEquals(app.top.findViewById(102).getHeight(), BitmapFactory.decodeFile(store.file.getPath()).getHeight());
    }

    @Test
    public void imageSaveOfAnUnknownBlockFails() throws Exception {
        // No block has id 999, so the save reports failure through imageSaveFailure.
        AppRunner app = run("{\"action\":\"image_save\",\"block\":\"999\"}");
        tap(app);
        assertEquals("failure", awaitDict(app, "saveEvent"));
    }

    @Test
    public void imageSnapshotSavesTheBlockAndKeepsItsPath() throws Exception {
        AppRunner app = run("{\"action\":\"image_snapshot\",\"block\":\"102\",\"imageLocationKey\":\"snap\"}");
        tap(app);
        // The snapshot's path is stored under the key named by imageLocationKey.
        String path = awaitDict(app, "snap");
        // The snapshot always goes to snapshot.png in the app's temp directory.
        assertEquals(AppResource.getTempDir() + "snapshot.png", path);
        // 60 is block 102's declared height.
        assertEquals(60, BitmapFactory.decodeFile(path).getHeight());
    }

    @Test
    public void hooksCallAMethodOfAScriptsClassByName() throws Exception {
        // pre_hook names a class and a method; post_hook also passes paramValue "after".
        tap(run("{\"action\":\"pre_hook\",\"class\":\"RecordingHooks\",\"method\":\"mark\"},"
                + "{\"action\":\"post_hook\",\"class\":\"RecordingHooks\",\"method\":\"mark\",\"paramValue\":\"after\"}"));
        // The values show that RecordingHooks.mark ran and recorded the calling activity's name
        // and the paramValue that post_hook passed.
        assertEquals("AppViewControllerActivity", dict("hooked"));
        assertEquals("after", dict("hookedWith"));
    }

    /** The device's media store, as far as an image insert needs it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Null until insert runs; openFile opens whatever insert last set.
         */
        File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Every insert uses the same media1.png in the cache directory and answers with the given
         * URI plus "/1".
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            file = new File(getContext().getCacheDir(), "media1.png");
            return Uri.withAppendedPath(uri, "1");
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens with create and read-write, so the app can write the image bytes into a file
            // that does not yet exist.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        }
        /**
         * Answers any method with a Bundle whose EXTRA_STREAM is the media URI ending in "/2".
         */
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/2"));
            return out;
        }
        /**
         * Queries return no cursor, and delete and update change nothing and report zero rows.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
