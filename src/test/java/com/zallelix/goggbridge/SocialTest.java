/*
 * Robolectric tests for the social script actions. Each test starts an app whose tapped block runs
 * one action and whose view events write their own names into the dictionary key "event", so the
 * test can read which outcome ended the flow. tap and event clear that key, click, then poll until
 * it is filled; dialog polls for a dialog of a given class. The Twitter and Foursquare tests that
 * talk to the services open ServiceHosts in try-with-resources. ServiceHosts records posted
 * statuses and checkins for the asserts and serves the Twitter sign-in page that tapAndSignIn
 * follows. Singletons and static fields are reset wherever a test needs the state of a fresh
 * process.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.FacebookMgr;
import com.zallelix.goggbridge.managers.FoursquareMgr;
import com.zallelix.goggbridge.managers.TwitterMgr;
import com.zallelix.goggbridge.twitter.TwitterAuthorizationDialog;
import com.zallelix.goggbridge.twitter.TwitterPostDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import servicehosts.ServiceHosts;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * Starts an app whose home view has text blocks 101 and 103 that run the scripts "go" and "go2" when
     * tapped, an image block 102, and for each named view event a script list that records it in the
     * dictionary.
     */
    private static AppRunner run(String go, String... events) throws Exception {
        // Block 103 gets an empty script list.
        return runTwo(go, "", events);
    }

    /**
     * For each event name e, adds an event on view 1 with method e and a script e that sets
     * "event" to e. For example, the events "a" and "b" give scripts a and b, which write "a" and
     * "b". go and go2 are action objects joined into the JSON arrays that blocks 101 and 103 run
     * when tapped.
     */
    private static AppRunner runTwo(String go, String go2, String... events) throws Exception {
        StringBuilder xml = new StringBuilder(), json = new StringBuilder();
        for (String e : events) {
            xml.append("<event name=\"").append(e).append("\" method=\"").append(e).append("\"/>");
            json.append(",\"").append(e).append("\":[{\"action\":\"dict_add\",\"key\":\"event\",\"value\":\"").append(e).append("\"}]");
        }
        AppRunner app = new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" hideSettingsMenu=\"true\">"
                + "<block type=\"text\" id=\"101\" text=\"Go\" height=\"60\"><event name=\"tap\" method=\"go\"/></block>"
                + "<block type=\"image\" id=\"102\" imageSource=\"icon.png\" height=\"60\"/>"
                + "<block type=\"text\" id=\"103\" text=\"Go2\" height=\"60\"><event name=\"tap\" method=\"go2\"/></block>"
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\"><segment anchor=\"top\"><block id=\"101\"/><block id=\"102\"/><block id=\"103\"/></segment>" + xml + "</view>"
                + "<event name=\"launch\" method=\"home\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}],\"go\":[" + go + "],\"go2\":[" + go2 + "]" + json + "}}");
        app.start();
        return app;
    }

    /** Taps block 101 and returns the view event that ended the flow. */
    private static String tap(AppRunner app) {
        return tap(app, 101);
    }

    private static String tap(AppRunner app, int block) {
        // Cleared first so that event() waits for this tap's outcome instead of returning one left
        // by an earlier flow.
        DictMgr.getInstance().setDictValue("event", "");
        app.top.findViewById(block).performClick();
        return event(app);
    }

    /** Idles until a view event ends the flow, and returns it. */
    private static String event(AppRunner app) {
        // Polls up to 50 times at 200 ms each, about ten seconds, and returns "" if no event
        // arrived.
        for (int i = 0; i < 50 && DictMgr.getInstance().getDictValueForKey("event").isEmpty(); i++) app.idle(200);
        return DictMgr.getInstance().getDictValueForKey("event");
    }

    private static Dialog dialog(AppRunner app, Class<? extends Dialog> type) {
        // After a timeout this still returns the latest dialog, which may then be of another class
        // or null.
        for (int i = 0; i < 50 && !type.isInstance(ShadowDialog.getLatestDialog()); i++) app.idle(200);
        return ShadowDialog.getLatestDialog();
    }

    /** A new process starts signed out of Twitter. */
    @Before
    public void signedOutOfTwitter() throws Exception {
        // Nulls every static field that is not final, including the sign-in state. Final constants
        // such as CALLBACK_URL keep their values.
        for (Field field : TwitterMgr.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /**
     * Taps block 101 and, as the user, signs in on the service's page that the authorization dialog
     * shows: the page sends the browser on to the app's callback address, which the dialog catches.
     */
    private static void tapAndSignIn(AppRunner app, String screenName) throws Exception {
        DictMgr.getInstance().setDictValue("event", "");
        app.top.findViewById(101).performClick();
        Dialog dialog = dialog(app, TwitterAuthorizationDialog.class);
        // The WebView is the first child of the authorization dialog's content view.
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Opens the page the dialog loaded, adding the user's screen name as a further query
        // parameter, as a user signing in would.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&screen_name=" + screenName).openConnection();
        // Redirects are not followed, so the Location header can be read; it holds the address the
        // service sends the browser on to.
        signIn.setInstanceFollowRedirects(false);
        String callback = signIn.getHeaderField("Location");
        // The redirect must point to the app's callback address and carry a query.
        assertTrue(callback, callback.startsWith(TwitterMgr.CALLBACK_URL + "?"));
        // Passes the callback to the dialog's WebViewClient, as the WebView would when the browser
        // followed the redirect.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean sessionValid(AppRunner app) throws Exception {
        // Reads the manager's private Facebook object by reflection.
        Field field = FacebookMgr.class.getDeclaredField("mFacebook");
        field.setAccessible(true);
        return ((Facebook) field.get(FacebookMgr.getInstance(app.top))).isSessionValid();
    }

    @Test
    public void facebookLoginSignsInAndNamesTheUser() throws Exception {
        AppRunner app = run("{\"action\":\"facebook_login\"}", "facebookLoginSuccess", "facebookLoginFailure");
        assertEquals("facebookLoginSuccess", tap(app));
        // After login, the user's name reads "User".
        assertEquals("User", FacebookMgr.getInstance(app.top).getUserName());
        assertTrue(sessionValid(app));
    }

    @Test
    public void facebookLogoutEndsTheSession() throws Exception {
        AppRunner app = runTwo("{\"action\":\"facebook_login\"}", "{\"action\":\"facebook_logout\"}", "facebookLoginSuccess");
        assertEquals("facebookLoginSuccess", tap(app));
        assertTrue(sessionValid(app));
        // Block 103 runs facebook_logout; the loop waits up to about five seconds for the session
        // to become invalid.
        app.top.findViewById(103).performClick();
        for (int i = 0; i < 50 && sessionValid(app); i++) app.idle(100);
        assertFalse(sessionValid(app));
    }

    @Test
    public void facebookPostPublishesTheStory() throws Exception {
        AppRunner app = run("{\"action\":\"facebook_post\",\"prompt\":\"Look\",\"linkUrl\":\"http://127.0.0.1/a\",\"description\":\"<b>Hi</b>\"}",
                "facebookStatusUpdateSuccess", "facebookStatusUpdateFailure", "facebookLoginFailure");
        assertEquals("facebookStatusUpdateSuccess", tap(app));
    }

    @Test
    public void facebookUploadSendsTheBlockImage() throws Exception {
        AppRunner app = run("{\"action\":\"facebook_upload\",\"block\":\"102\",\"caption\":\"Mine\"}",
                "facebookStatusUpdateSuccess", "facebookStatusUpdateFailure", "facebookLoginFailure");
        assertEquals("facebookStatusUpdateSuccess", tap(app));
    }

    @Test
    public void facebookUploadOfATextBlockFailsAndLeavesLoginFree() throws Exception {
        AppRunner app = runTwo("{\"action\":\"facebook_upload\",\"block\":\"103\",\"caption\":\"Mine\"}", "{\"action\":\"facebook_login\"}",
                "facebookStatusUpdateSuccess", "facebookStatusUpdateFailure", "facebookLoginSuccess", "facebookLoginFailure");
        // Text block 103 holds no image, so the upload must fail; a login tapped on block 103
        // afterwards must still succeed.
        assertEquals("facebookStatusUpdateFailure", tap(app));
        assertEquals("facebookLoginSuccess", tap(app, 103));
    }

    /** Once the compose dialog shows, types the status and taps Post. */
    private static void postInTheDialog(AppRunner app, String text) {
        Dialog post = dialog(app, TwitterPostDialog.class);
        ((EditText) post.findViewById(R.id.twitter_edittext)).setText(text);
        // The status typed just before replaces the prefilled message when Post is tapped.
        post.findViewById(R.id.twitter_post).performClick();
    }

    @Test
    public void twitterLoginSignsInOnTheServicePageAndNamesTheUser() throws Exception {
        try (ServiceHosts hosts = new ServiceHosts()) {
            AppRunner app = run("{\"action\":\"twitter_login\"}", "twitterLoginSuccess", "twitterLoginFailure");
            tapAndSignIn(app, "ann");
            assertEquals("twitterLoginSuccess", event(app));
            // The screen name and the picture address are kept in TwitterMgr's static fields.
            assertEquals("ann", TwitterMgr.mScreenName);
            assertEquals("https://api.twitter.com/profile_images/ann.png", TwitterMgr.mPictureUrl);
        }
    }

    @Test
    public void twitterPostSignsInThenPostsTheEditedStatus() throws Exception {
        try (ServiceHosts hosts = new ServiceHosts()) {
            AppRunner app = run("{\"action\":\"twitter_post\",\"message\":\"Hello\"}", "twitterPostSuccess", "twitterPostFailure");
            tapAndSignIn(app, "ann");
            // The ampersand checks that the status reaches the service unaltered.
            postInTheDialog(app, "Hello & welcome");
            assertEquals("twitterPostSuccess", event(app));
            // The first recorded status holds the edited text, not the script's "Hello", together
            // with the signed-in screen name.
            assertEquals("Hello & welcome", hosts.statuses.get(0).get("status"));
            assertEquals("ann", hosts.statuses.get(0).get("screen_name"));
        }
    }

    @Test
    public void twitterPostAfterACancelledPostStillPostsWhileSignedIn() throws Exception {
        try (ServiceHosts hosts = new ServiceHosts()) {
            AppRunner app = run("{\"action\":\"twitter_post\",\"message\":\"Hello\"}", "twitterPostSuccess", "twitterPostFailure");
            tapAndSignIn(app, "ann");
            // Cancelling the compose dialog fails the post but keeps the user signed in.
            dialog(app, TwitterPostDialog.class).findViewById(R.id.twitter_cancel).performClick();
            assertEquals("twitterPostFailure", event(app));
            // Cleared by hand here, as tap() would do, before the second click.
            DictMgr.getInstance().setDictValue("event", "");
            app.top.findViewById(101).performClick();
            postInTheDialog(app, "Second try");
            assertEquals("twitterPostSuccess", event(app));
            assertEquals("Second try", hosts.statuses.get(0).get("status"));
            // The second post went straight to the compose dialog without another authorization.
            assertFalse(ShadowDialog.getLatestDialog() instanceof TwitterAuthorizationDialog);
        }
    }

    @Test
    public void twitterPostWithAnImageUploadsTheBlockImage() throws Exception {
        try (ServiceHosts hosts = new ServiceHosts()) {
            AppRunner app = run("{\"action\":\"twitter_post\",\"message\":\"Look\",\"block\":\"102\"}", "twitterPostSuccess", "twitterPostFailure");
            tapAndSignIn(app, "bob");
            postInTheDialog(app, "My picture");
            assertEquals("twitterPostSuccess", event(app));
            assertEquals("My picture", hosts.statuses.get(0).get("status"));
            // The recorded media[] value must parse as a positive integer.
            assertTrue(Integer.parseInt(hosts.statuses.get(0).get("media[]")) > 0);
        }
    }

    @Test
    public void twitterLoginCannotReachTheServiceAndFails() throws Exception {
        // No ServiceHosts is open here, so the service cannot be reached.
        AppRunner app = run("{\"action\":\"twitter_login\"}", "twitterLoginSuccess", "twitterLoginFailure");
        assertEquals("twitterLoginFailure", tap(app));
        // The failure also shows this alert text.
        assertEquals("Your Twitter account could not be accessed.", message(ShadowAlertDialog.getLatestDialog()));
    }

    @Test
    public void foursquareLoginSignsIn() throws Exception {
        AppRunner app = run("{\"action\":\"foursquare_login\"}", "foursquareLoginSuccess", "foursquareLoginFailure");
        assertEquals("foursquareLoginSuccess", tap(app));
    }

    @Test
    public void foursquareCheckinPostsTheEditedShout() throws Exception {
        try (ServiceHosts hosts = new ServiceHosts()) {
            AppRunner app = run("{\"action\":\"foursquare_checkin\",\"venue_name\":\"Cafe\",\"comment\":\"Here\"}",
                    "foursquareCheckinSuccess", "foursquareCheckinFailure");
            // tap() is not used here because the checkin first opens a dialog; the event key is
            // cleared just before Post.
            app.top.findViewById(101).performClick();
            app.idle(500);
            Dialog dialog = ShadowDialog.getLatestDialog();
            EditText edit = (EditText) dialog.findViewById(R.id.foursquare_edittext);
            // The edit field is prefilled with the script's comment, and the title shows 136
            // characters left.
            assertEquals("Here", edit.getText().toString());
            assertEquals("Foursquare Status: (136 characters left)", ((TextView) dialog.findViewById(R.id.foursquare_title)).getText().toString());
            edit.setText("Hello there");
            DictMgr.getInstance().setDictValue("event", "");
            dialog.findViewById(R.id.foursquare_post).performClick();
            assertEquals("foursquareCheckinSuccess", event(app));
            // Posting closes the dialog; the recorded checkin has the edited shout and the
            // script's venue name.
            assertFalse(dialog.isShowing());
            assertEquals("Hello there", hosts.checkins.get(0).get("shout"));
            assertEquals("Cafe", hosts.checkins.get(0).get("venue"));
        }
    }

    @Test
    public void foursquareCheckinCancelledInItsDialogFails() throws Exception {
        AppRunner app = run("{\"action\":\"foursquare_checkin\",\"venue_id\":\"v1\"}", "foursquareCheckinSuccess", "foursquareCheckinFailure");
        app.top.findViewById(101).performClick();
        app.idle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        DictMgr.getInstance().setDictValue("event", "");
        // Cancel must fail the checkin and close the dialog.
        dialog.findViewById(R.id.foursquare_cancel).performClick();
        app.idle(500);
        assertEquals("foursquareCheckinFailure", DictMgr.getInstance().getDictValueForKey("event"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void foursquareSilentCheckinBeforeLoginPostsNothing() throws Exception {
        // Clears the FoursquareMgr singleton so this test starts signed out.
        Field instance = FoursquareMgr.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions that no handler catches on any thread are collected here instead of lost; the
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try (ServiceHosts hosts = new ServiceHosts()) {
            AppRunner app = run("{\"action\":\"foursquare_checkin\",\"venue_name\":\"Cafe\",\"comment\":\"Here\",\"silent\":\"true\"}",
                    "foursquareCheckinSuccess", "foursquareCheckinFailure");
            app.top.findViewById(101).performClick();
            app.idle(1000);
            // A silent checkin while signed out must throw nothing on any thread and post no
            // checkin.
            assertEquals("[]", crashes.toString());
            assertTrue(hosts.checkins.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
