/*
 * Robolectric tests for the app's basic blocks. Each test builds an app definition whose launch
 * script stores who = Ann and shows view 1, starts it through AppRunner, and then acts on views
 * found by block id. The checks read the dictionary values the scripts write, the texts in the
 * window, or the dialogs shown. Local data sources get a prepared SQLite file. Remote feeds and
 * image URLs are served by a JDK HttpServer on a loopback port. Dictionary values are read
 * directly through DictMgr.getInstance().
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zallelix.goggbridge.managers.DictMgr;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zallelix.goggbridge.views.BadgeView;
import com.zallelix.goggbridge.views.ESImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import servicehosts.ServiceHosts;

@RunWith(RobolectricTestRunner.class)
public class BasicBlocksTest {
    /**
     * Uses a fresh install with no prepared databases.
     */
    private static AppRunner run(String blocks, String segment, String scripts) throws Exception {
        return run(new AppRunner(), blocks, segment, scripts);
    }

    private static AppRunner run(AppRunner app, String blocks, String segment, String scripts) throws Exception {
        return run(app, blocks, segment, "", scripts);
    }

    /**
     * Wraps the blocks, the home segment and any extra views into a one-section app whose launch
     * event runs the home script. The scripts argument is appended inside the JSON scripts object,
     * so each entry must begin with a comma.
     */
    private static AppRunner run(AppRunner app, String blocks, String segment, String views, String scripts) throws Exception {
        app.define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"7\" xv=\"1\" updateNoticePosition=\"0\" hideSettingsMenu=\"true\">"
                + blocks
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\" fillColor=\"#FFFFFF\"><segment anchor=\"top\">" + segment + "</segment></view>" + views
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"dict_add\",\"key\":\"who\",\"value\":\"Ann\"},{\"action\":\"view_change\",\"view\":\"1\"}]"
                + scripts + "}}");
        new File(AppRunner.HOME, "databases").mkdirs();
        app.start();
        return app;
    }

    /** A script list named name that stores value under key. */
    private static String put(String name, String key, String value) {
        // Example: put("up", "momentary", "up") yields
        // ,"up":[{"action":"dict_add","key":"momentary","value":"up"}], one more entry for the
        // scripts object.
        return ",\"" + name + "\":[{\"action\":\"dict_add\",\"key\":\"" + key + "\",\"value\":\"" + value + "\"}]";
    }

    private static String dict(String key) {
        return DictMgr.getInstance().getDictValueForKey(key);
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (1, 1) with equal down and event times; only the action
        // matters to these tests.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void textShowsTemplateTextScrollsAndAnswersTap() throws Exception {
        AppRunner app = run("<block type=\"text\" id=\"101\" text=\"Hello [[dict:who]]\" enableScroll=\"true\" font=\"Arial 20 Bold #000000\">"
                + "<event name=\"tap\" method=\"tapped\"/></block>", "<block id=\"101\"/>", put("tapped", "textTapped", "yes"));
        TextView label = (TextView) app.top.findViewById(101);
        // The template is filled from the value the launch script stored under who.
        assertEquals("Hello Ann", label.getText().toString());
        assertTrue(label.getMovementMethod() instanceof ScrollingMovementMethod);
        label.performClick();
        assertEquals("yes", dict("textTapped"));
    }

    @Test
    public void momentaryButtonFiresDownOnPressAndUpOnRelease() throws Exception {
        AppRunner app = run("<block type=\"button\" id=\"102\" upImage=\"btn_next.png\" downImage=\"icon.png\">"
                + "<event name=\"buttonDown\" method=\"down\"/><event name=\"buttonUp\" method=\"up\"/></block>", "<block id=\"102\"/>",
                put("down", "momentary", "down") + put("up", "momentary", "up"));
        ImageButton button = (ImageButton) ((ViewGroup) app.top.findViewById(102)).getChildAt(0);
        assertNotNull(button.getDrawable());
        // A momentary button fires buttonDown on the press itself, before any release.
        touch(button, MotionEvent.ACTION_DOWN);
        assertEquals("down", dict("momentary"));
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("up", dict("momentary"));
    }

    @Test
    public void toggleButtonFlipsItsImageAndFiresDownThenUp() throws Exception {
        AppRunner app = run("<block type=\"button\" id=\"102\" upImage=\"btn_next.png\" downImage=\"icon.png\" toggles=\"true\">"
                + "<event name=\"buttonDown\" method=\"on\"/><event name=\"buttonUp\" method=\"off\"/></block>", "<block id=\"102\"/>",
                put("on", "toggle", "on") + put("off", "toggle", "off"));
        ImageButton button = (ImageButton) ((ViewGroup) app.top.findViewById(102)).getChildAt(0);
        int upWidth = ((BitmapDrawable) button.getDrawable()).getBitmap().getWidth();
        touch(button, MotionEvent.ACTION_DOWN);
        // A toggle does nothing on press. It acts on release and alternates between the on and off
        // scripts.
        assertNull(dict("toggle"));
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("on", dict("toggle"));
        // The two images differ in width, so the bitmap width tells which one is shown.
        assertFalse(upWidth == ((BitmapDrawable) button.getDrawable()).getBitmap().getWidth());
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        assertEquals("off", dict("toggle"));
        assertEquals(upWidth, ((BitmapDrawable) button.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void buttonRowPassesATapToTheButtonsSetting() throws Exception {
        AppRunner app = run("<block type=\"buttonRow\" id=\"103\" buttonSpacing=\"Even\">"
                + "<setting image=\"btn_next.png\"><event name=\"tap\" method=\"first\"/></setting>"
                + "<setting image=\"icon.png\"><event name=\"tap\" method=\"second\"/></setting></block>", "<block id=\"103\"/>",
                put("first", "row", "first") + put("second", "row", "second"));
        ViewGroup row = (ViewGroup) app.top.findViewById(103);
        assertEquals(2, row.getChildCount());
        // Tapped in reverse order to show that each button is tied to its own setting.
        row.getChildAt(1).performClick();
        assertEquals("second", dict("row"));
        row.getChildAt(0).performClick();
        assertEquals("first", dict("row"));
    }

    @Test
    public void buttonRowPassesATapToTheSettingAfterOneWhoseImageFails() throws Exception {
        AppRunner app = run("<block type=\"buttonRow\" id=\"103\" buttonSpacing=\"Even\">"
                + "<setting image=\"missing.png\"><event name=\"tap\" method=\"first\"/></setting>"
                + "<setting image=\"icon.png\"><event name=\"tap\" method=\"second\"/></setting></block>", "<block id=\"103\"/>",
                put("first", "row", "first") + put("second", "row", "second"));
        ViewGroup row = (ViewGroup) app.top.findViewById(103);
        // The setting with the missing image gets no button. The only child must still run the
        // second setting's script, not the first.
        assertEquals(1, row.getChildCount());
        row.getChildAt(0).performClick();
        assertEquals("second", dict("row"));
    }

    @Test
    public void emptyBlockAnswersTapOnlyWhenItHandlesIt() throws Exception {
        AppRunner app = run("<block type=\"empty\" id=\"104\" fillColor=\"#FF0000\"><event name=\"tap\" method=\"tapped\"/></block>"
                + "<block type=\"empty\" id=\"105\"/>", "<block id=\"104\"/><block id=\"105\"/>", put("tapped", "emptyTapped", "yes"));
        // Without a tap event the block is not clickable.
        assertFalse(app.top.findViewById(105).isClickable());
        app.top.findViewById(104).performClick();
        assertEquals("yes", dict("emptyTapped"));
    }

    @Test
    public void nineCharacterFillColorPaintsTheBlockWithItsAlphaInFront() throws Exception {
        AppRunner app = run("<block type=\"empty\" id=\"104\" fillColor=\"#11223380\"/>", "<block id=\"104\"/>", "");
        // The expected ARGB value has the alpha byte first, followed by 11, 22 and 33 from the
        // colour.
        assertEquals("bf112233", Integer.toHexString(((ColorDrawable) app.top.findViewById(104).getBackground()).getColor()));
    }
    /** A PNG of the given size with noisy pixels, so its bytes do not shrink much. */
    private static byte[] png(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Seeding from the size makes each image's pixels the same on every run.
        Random r = new Random(w * 31 + h);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, 0xFF000000 | r.nextInt(0xFFFFFF));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String image(String id, String source, String extra) {
        return "<block type=\"image\" id=\"" + id + "\" imageSource=\"" + source + "\"" + extra + "/>";
    }

    /** The size of the bitmap an image block shows, as "WxH", or null when none is set. */
    private static String shown(AppRunner app, int id) {
        ESImageView view = (ESImageView) ((ViewGroup) app.top.findViewById(id)).getChildAt(0);
        if (!view.isImageSet()) return null;
        Bitmap b = ((BitmapDrawable) view.getBackground()).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void imageLoadsFromDrawableAssetFileAndBase64() throws Exception {
        File file = File.createTempFile("photo", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), png(33, 17));
        String base64 = Base64.getEncoder().encodeToString(png(41, 29));
        // The test depends on the Base64 source being long; the noisy pixels of a 41x29 image are
        // what keep it at this length.
        assertTrue(base64.length() >= 2000);
        AppRunner app = run(image("111", "icon.png", "") + image("112", "btn_next.png", "") + image("113", file.getPath(), "")
                + image("114", base64, "") + image("115", "missing.png", ""),
                "<block id=\"111\"/><block id=\"112\"/><block id=\"113\"/><block id=\"114\"/><block id=\"115\"/>", "");
        // Expected sizes are those of the bundled icon.png and btn_next.png.
        assertEquals("48x48", shown(app, 111));
        assertEquals("200x60", shown(app, 112));
        assertEquals("33x17", shown(app, 113));
        assertEquals("41x29", shown(app, 114));
        // A missing image leaves the view without an image, so shown returns null instead of the
        // test failing.
        assertNull(shown(app, 115));
    }

    @Test
    public void imageLoadsFromAnHttpUrl() throws Exception {
        HttpServer server = serve("/pic.png", png(23, 19), "image/png");
        try {
            AppRunner app = run(image("111", "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png", ""), "<block id=\"111\"/>", "");
            // The download is asynchronous, so this idles in 100 ms steps, at most 50 times, until
            // a bitmap appears.
            for (int i = 0; i < 50 && shown(app, 111) == null; i++) app.idle(100);
            assertEquals("23x19", shown(app, 111));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void imageShowsCaptionAndOverlayAndAnswersTap() throws Exception {
        AppRunner app = run("<block type=\"image\" id=\"111\" imageSource=\"btn_next.png\" caption=\"By [[dict:who]]\" captionPosition=\"bottom\""
                + " overlayImage=\"icon.png\" overlayImageCrop=\"scale\"><event name=\"tap\" method=\"tapped\"/></block>", "<block id=\"111\"/>",
                put("tapped", "imageTapped", "yes"));
        View block = app.top.findViewById(111);
        // captionPosition bottom selects the caption_bottom view.
        TextView caption = (TextView) block.findViewById(R.id.caption_bottom);
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertEquals("By Ann", caption.getText().toString());
        ImageView overlay = (ImageView) block.findViewById(R.id.img_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(overlay.getDrawable());
        block.findViewById(R.id.img).performClick();
        assertEquals("yes", dict("imageTapped"));
    }
    @Test
    public void titleBarShowsTitleAndButtonsThatFireTapLeftAndTapRight() throws Exception {
        AppRunner app = run("<block type=\"titleBar\" id=\"121\" titleText=\"Hi [[dict:who]]\" subtitleText=\"Sub\""
                + " leftButtonStyle=\"normal\" leftButtonText=\"Menu\" rightButtonStyle=\"normal\" rightButtonText=\"Edit\">"
                + "<event name=\"tapLeft\" method=\"left\"/><event name=\"tapRight\" method=\"right\"/></block>", "<block id=\"121\"/>",
                put("left", "titleTap", "left") + put("right", "titleTap", "right"));
        ViewGroup bar = (ViewGroup) app.top.findViewById(121);
        // Only presence is checked; the order of these texts in the window is not.
        assertTrue(app.texts().containsAll(Arrays.asList("Menu", "Hi Ann", "Sub", "Edit")));
        // Children 0 and 2 are the left and right buttons.
        Button left = (Button) bar.getChildAt(0);
        Button right = (Button) bar.getChildAt(2);
        left.performClick();
        assertEquals("left", dict("titleTap"));
        right.performClick();
        assertEquals("right", dict("titleTap"));
    }

    /**
     * Local data source 500, named contacts, with table people keyed by name. people() fills its
     * database with three rows: Ann, Bob and Cid.
     */
    private static final String PEOPLE = "<dataSource id=\"500\" name=\"contacts\" type=\"local\">"
            + "<table name=\"people\" puk=\"name\"><field name=\"name\"/><field name=\"phone\"/></table></dataSource>";

    private static AppRunner people() {
        // The database id must match the dataSource id, since AppRunner stores the file as
        // databases/app/<id>.db.
        return new AppRunner().database("500", "create table people (name text, phone text)",
                "insert into people values ('Ann', '1')", "insert into people values ('Bob', '2')", "insert into people values ('Cid', '3')");
    }

    @Test
    public void titleBarCursorButtonsStepThroughTheRows() throws Exception {
        AppRunner app = run(people(), PEOPLE + "<block type=\"text\" id=\"120\" text=\"[[ds:contacts/people/name]]\">"
                + "<event name=\"tap\" method=\"detail\"/></block>"
                + "<block type=\"titleBar\" id=\"121\" titleText=\"[[ds:contacts/people/name]]\""
                + " rightButtonStyle=\"Nav\" dataSource=\"contacts/people\"><event name=\"tapRight\" method=\"refresh\"/></block>",
                "<block id=\"120\"/>",
                "<view id=\"2\" name=\"detail\"><segment anchor=\"top\"><block id=\"121\"/></segment></view>",
                ",\"detail\":[{\"action\":\"view_change\",\"view\":\"2\",\"history\":\"push\"}]"
                + ",\"refresh\":[{\"action\":\"view_refresh\"}]");
        // Tapping the home text pushes view 2, which holds the title bar bound to contacts/people.
        app.top.findViewById(120).performClick();
        app.settle(AppViewControllerActivity.class, 3000);
        ViewGroup bar = (ViewGroup) app.top.findViewById(121);
        // In Nav style the cursor buttons are children 2 and 3.
        Button prev = (Button) bar.getChildAt(2);
        Button next = (Button) bar.getChildAt(3);
        assertEquals("<", prev.getText().toString());
        assertTrue(app.texts().contains("Ann"));
        // On the first row the previous button is disabled. After two steps forward, next is
        // disabled on the last row.
        assertFalse(prev.isEnabled());
        next.performClick();
        // Idling lets the newly selected row reach the screen before the texts are read.
        app.idle(300);
        // On failure the message shows the texts that were actually on screen.
        assertTrue(app.texts().toString(), app.texts().contains("Bob"));
        next.performClick();
        app.idle(300);
        assertTrue(app.texts().contains("Cid"));
        assertFalse(next.isEnabled());
        prev.performClick();
        app.idle(300);
        assertTrue(app.texts().contains("Bob"));
    }

    @Test
    public void fifteenFastTapsOnTheTitleBarOpenAbout() throws Exception {
        AppRunner app = run("<block type=\"titleBar\" id=\"121\" titleText=\"Title\"/>", "<block id=\"121\"/>", "");
        View bar = app.top.findViewById(121);
        // Fourteen quick presses show nothing; the fifteenth opens the chooser dialog.
        for (int i = 0; i < 14; i++) touch(bar, MotionEvent.ACTION_DOWN);
        assertNull(ShadowDialog.getLatestDialog());
        touch(bar, MotionEvent.ACTION_DOWN);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        // The content frame holds one group of buttons, with About first and Upload Log second.
        ViewGroup buttons = (ViewGroup) chooser.findViewById(android.R.id.content);
        buttons = (ViewGroup) buttons.getChildAt(0);
        assertEquals("About", ((Button) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(0).performClick();
        assertFalse(chooser.isShowing());
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        // The message starts with the version and build from the definition. The device id that
        // follows is not checked.
        assertTrue(message, message.startsWith("Version Name: 1\nBuild: 7\nDevice Id: "));
    }

    @Test
    public void uploadLogInTheTitleBarChooserSendsTheDeviceLogToTheBuilder() throws Exception {
        // ServiceHosts records the requests the app sends; try-with-resources closes it when the
        // test ends.
        try (ServiceHosts hosts = new ServiceHosts()) {
            AppRunner app = run("<block type=\"titleBar\" id=\"121\" titleText=\"Title\"/>", "<block id=\"121\"/>", "");
            // A known line that must reach the uploaded log data.
            Log.w("BasicBlocksTest", "a line for the log");
            View bar = app.top.findViewById(121);
            for (int i = 0; i < 15; i++) touch(bar, MotionEvent.ACTION_DOWN);
            ViewGroup buttons = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("Upload Log", ((Button) buttons.getChildAt(1)).getText().toString());
            buttons.getChildAt(1).performClick();
            // The upload runs in the background; this waits up to five seconds for it.
            for (int i = 0; i < 50 && hosts.uploads.isEmpty(); i++) Thread.sleep(100);
            Map<String, String> upload = hosts.uploads.get(0);
            // The upload must name the builder host, carry app id 1 from the definition, and
            // include the log line written above.
            assertEquals("builder.vendor.example", upload.get("host"));
            assertEquals("1", upload.get("app"));
            assertTrue(upload.get("data"), upload.get("data").contains("W/BasicBlocksTest: a line for the log"));
        }
    }

    @Test
    public void textListShowsItsRowsAndPassesATapToTheRowsSetting() throws Exception {
        AppRunner app = run("<block type=\"textList\" id=\"131\" height=\"300\">"
                + "<setting item=\"First [[dict:who]]\"><event name=\"tap\" method=\"first\"/></setting>"
                + "<setting item=\"Second\"><event name=\"tap\" method=\"second\"/></setting></block>", "<block id=\"131\"/>",
                put("first", "rowTapped", "first") + put("second", "rowTapped", "second"));
        ListView list = (ListView) app.top.findViewById(131);
        // Two settings give two rows, and both templates are filled.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(app.texts().containsAll(Arrays.asList("First Ann", "Second")));
        // Position 1 and id 1 select the second setting's row.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("second", dict("rowTapped"));
    }

    @Test
    public void textListTextDisclosureIndicatorPassesTapDisclosureToTheRowsSetting() throws Exception {
        AppRunner app = run("<block type=\"textList\" id=\"131\" height=\"300\" disclosureIndicators=\"true\">"
                + "<setting item=\"First\"><event name=\"tapDisclosure\" method=\"first\"/></setting>"
                + "<setting item=\"Second\"><event name=\"tapDisclosure\" method=\"second\"/></setting></block>", "<block id=\"131\"/>",
                put("first", "disclosed", "first") + put("second", "disclosed", "second"));
        ListView list = (ListView) app.top.findViewById(131);
        TextView indicator = (TextView) list.getChildAt(1).findViewById(R.id.disclosure_indicator_txt);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // With disclosureIndicators each row shows the " > " indicator. Tapping it runs that row's
        // tapDisclosure script.
        assertEquals(" > ", indicator.getText().toString());
        indicator.performClick();
        assertEquals("second", dict("disclosed"));
    }

    private static EditText input(AppRunner app, int id) {
        return (EditText) ((ViewGroup) app.top.findViewById(id)).getChildAt(0);
    }

    @Test
    public void textInputSavesItsValueUnderResultKeyAndFiresChangeAndDone() throws Exception {
        AppRunner app = run("<block type=\"textInput\" id=\"141\" resultKey=\"typed\" text=\"[[dict:who]]\" placeholder=\"Name\">"
                + "<event name=\"change\" method=\"changed\"/><event name=\"done\" method=\"done\"/></block>", "<block id=\"141\"/>",
                ",\"changed\":[{\"action\":\"dict_add\",\"key\":\"seen\",\"value\":\"[[dict:typed]]\"}]" + put("done", "inputDone", "yes"));
        EditText box = input(app, 141);
        assertEquals("Ann", box.getText().toString());
        assertEquals("Name", box.getHint().toString());
        // Typing alone does not save: without saveOnChange, resultKey is written only on done.
        box.setText("Zed");
        assertEquals(null, dict("typed"));
        // Done stores the text under typed and then runs the done script.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Zed", dict("typed"));
        assertEquals("yes", dict("inputDone"));
    }

    @Test
    public void textInputSavesOnEveryChangeWhenAsked() throws Exception {
        AppRunner app = run("<block type=\"textInput\" id=\"141\" resultKey=\"live\" saveOnChange=\"true\">"
                + "<event name=\"change\" method=\"changed\"/></block>", "<block id=\"141\"/>",
                ",\"changed\":[{\"action\":\"dict_add\",\"key\":\"liveSeen\",\"value\":\"[[dict:live]]\"}]");
        // With saveOnChange each change writes live before the change script runs, so liveSeen
        // already reads the new value.
        input(app, 141).setText("Q");
        assertEquals("Q", dict("live"));
        assertEquals("Q", dict("liveSeen"));
    }

    @Test
    public void emptyTextInputAsksForTextAndFiresNoDone() throws Exception {
        AppRunner app = run("<block type=\"textInput\" id=\"141\" resultKey=\"pin\" keyboardType=\"Numeric\" passwordInput=\"true\">"
                + "<event name=\"done\" method=\"done\"/></block>", "<block id=\"141\"/>", put("done", "pinDone", "yes"));
        EditText box = input(app, 141);
        // The Numeric keyboard type gives the number input class, and passwordInput adds the
        // masking transformation.
        assertEquals(InputType.TYPE_CLASS_NUMBER, box.getInputType());
        assertTrue(box.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Done on an empty box shows an alert and saves nothing, so neither key is set.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please input some text.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(dict("pinDone"));
        assertNull(dict("pin"));
    }

    @Test
    public void selectorShowsTheChildWhoseMatchValueMatches() throws Exception {
        AppRunner app = run("<block type=\"text\" id=\"201\" text=\"Child A\"/><block type=\"text\" id=\"202\" text=\"Child B\"/>"
                + "<block type=\"text\" id=\"203\" text=\"Fallback\"/>"
                + "<block type=\"selector\" id=\"151\" matchExpression=\"[[dict:who]]\" defaultBlock=\"203\">"
                + "<setting matchValue=\"Bob\" block=\"202\"/><setting matchValue=\"Ann\" block=\"201\"/></block>"
                + "<block type=\"button\" id=\"152\" upImage=\"btn_next.png\"><event name=\"buttonUp\" method=\"switch\"/></block>",
                "<block id=\"151\"/><block id=\"152\"/>",
                ",\"switch\":[{\"action\":\"dict_add\",\"key\":\"who\",\"value\":\"[[dict:next]]\"},{\"action\":\"block_refresh\",\"block\":\"151\"}]");
        // who is Ann from the launch script, so the Ann setting's child shows even though that
        // setting is listed second.
        assertTrue(app.texts().contains("Child A"));
        View button = ((ViewGroup) app.top.findViewById(152)).getChildAt(0);
        // The switch script copies next into who and refreshes the selector, so setting next here
        // decides the child.
        DictMgr.getInstance().setDictValue("next", "Bob");
        touch(button, MotionEvent.ACTION_UP);
        app.idle(300);
        assertTrue(app.texts().contains("Child B"));
        assertFalse(app.texts().contains("Child A"));
        // A value that matches no setting falls back to defaultBlock 203.
        DictMgr.getInstance().setDictValue("next", "Nobody");
        touch(button, MotionEvent.ACTION_UP);
        app.idle(300);
        assertTrue(app.texts().contains("Fallback"));
        assertFalse(app.texts().contains("Child B"));
    }
    @Test
    public void selectorFollowsItsDataSourceAfterAViewRefresh() throws Exception {
        AppRunner app = run(people(), PEOPLE + "<block type=\"text\" id=\"201\" text=\"Child A\"/><block type=\"text\" id=\"202\" text=\"Child B\"/>"
                + "<block type=\"selector\" id=\"151\" matchExpression=\"[[ds:contacts/people/name]]\" defaultBlock=\"201\">"
                + "<setting matchValue=\"Bob\" block=\"202\"/></block>"
                + "<block type=\"button\" id=\"152\" upImage=\"btn_next.png\"><event name=\"buttonUp\" method=\"refresh\"/></block>"
                + "<block type=\"button\" id=\"153\" upImage=\"btn_next.png\"><event name=\"buttonUp\" method=\"bob\"/></block>",
                "<block id=\"151\"/><block id=\"152\"/><block id=\"153\"/>", "",
                ",\"refresh\":[{\"action\":\"view_refresh\"}],\"bob\":[{\"action\":\"db_filter\",\"feed\":\"contacts/people\","
                + "\"field\":\"contacts/people/name\",\"criteria\":\"= 'Bob'\"},{\"action\":\"db_refresh\",\"feed\":\"contacts/people\"}]");
        // The first row is Ann, which matches no setting, so the default child A shows.
        assertTrue(app.texts().toString(), app.texts().contains("Child A"));
        // Button 152 refreshes the view. Button 153 then filters the table to Bob and refreshes
        // the feed, after which the selector must show child B.
        touch(((ViewGroup) app.top.findViewById(152)).getChildAt(0), MotionEvent.ACTION_UP);
        app.idle(300);
        touch(((ViewGroup) app.top.findViewById(153)).getChildAt(0), MotionEvent.ACTION_UP);
        app.idle(500);
        assertTrue(app.texts().contains("Child B"));
    }
    /** Serves body as text/xml on path from 127.0.0.1. */
    private static HttpServer serve(String path, final byte[] body, final String type) throws IOException {
        // Port 0 lets the system choose a free port, which callers read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.getResponseHeaders().add("Content-Type", type);
                // The length sent in the headers equals the body length, so the body must be
                // written in full before closing.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        return server;
    }

    @Test
    public void imageBadgeCountsTheNewRowsOfItsDataSource() throws Exception {
        // The feed has two items, so the badge should count 2 once it is loaded.
        HttpServer server = serve("/items", "<rss><item><id>3</id><title>C</title></item><item><id>2</id><title>B</title></item></rss>".getBytes("UTF-8"), "text/xml");
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
            AppRunner app = run(new AppRunner(), "<dataSource id=\"600\" name=\"feed\" type=\"remote\" representation=\"xml\" url=\"" + url + "\">"
                    + "<table name=\"items\" path=\"/rss/item\" puk=\"id\"><field name=\"id\" path=\"id\"/><field name=\"title\" path=\"title\"/></table></dataSource>"
                    + "<block type=\"text\" id=\"110\" text=\"[[ds:feed/items/title]]\"/>"
                    + image("111", "btn_next.png", " badgeDataSource=\"feed/items\""), "<block id=\"110\"/><block id=\"111\"/>", "");
            ViewGroup block = (ViewGroup) app.top.findViewById(111);
            // The badge is the block's last child.
            View badge = block.getChildAt(block.getChildCount() - 1);
            // The remote feed loads asynchronously; this waits up to five seconds for the badge to
            // appear.
            for (int i = 0; i < 50 && badge.getVisibility() != View.VISIBLE; i++) app.idle(100);
            assertTrue(badge instanceof BadgeView);
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals("2", ((TextView) ((ViewGroup) badge).getChildAt(0)).getText().toString());
        } finally {
            server.stop(0);
        }
    }
    @Test
    public void backStyleTitleBarTakesTheBackKey() throws Exception {
        AppRunner app = run(new AppRunner(), "<block type=\"text\" id=\"120\" text=\"Home\"><event name=\"tap\" method=\"detail\"/></block>"
                + "<block type=\"titleBar\" id=\"121\" titleText=\"Detail\" leftButtonStyle=\"Back\"><event name=\"tapLeft\" method=\"back\"/></block>",
                "<block id=\"120\"/>", "<view id=\"2\" name=\"detail\"><segment anchor=\"top\"><block id=\"121\"/></segment></view>",
                ",\"detail\":[{\"action\":\"view_change\",\"view\":\"2\",\"history\":\"push\"}]" + put("back", "titleBack", "yes"));
        app.top.findViewById(120).performClick();
        app.settle(AppViewControllerActivity.class, 3000);
        assertTrue(app.texts().contains("Detail"));
        // The back key's press and release go to the title bar's Back button: tapLeft runs its
        // script.
        app.top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("yes", dict("titleBack"));
        // The activity stays open, which shows the title bar consumed the key instead of it
        // closing the screen.
        assertFalse(app.top.isFinishing());
    }
}
