/*
 * Runs TwitterShareActivity against a local Twitter stub server shared by all tests in the class.
 * A test logs in by waiting for the authenticate page in the WebView, fetching the stub's redirect
 * and handing the callback URL to the WebView client. It waits for background work by polling with
 * the main looper idled. The token saved in "twitter_share_settings" carries login across
 * activities, and withRefusedToken seeds a placeholder token that leads to the no-connection path.
 * Assertions cover the stub's recorded posts, result codes and extras, toasts and dialogs.
 */
package com.talvetix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.talvetix.stubs.TwitterStubServer;
import com.talvetix.twittershare.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TwitterShareActivityTest {
    private static final String CALLBACK = "kjzz://twitter-callback";
    /**
     * Static because it is started once per class; its posts list grows across tests, so tests
     * compare against the size taken before posting.
     */
    private static TwitterStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The name passed here is what the activity later shows as the posting user.
        server = new TwitterStubServer("kjzz_listener");
        server.pointTwitter4j();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The consumer key, secret and callback URL are shared by every launch here, and tests add
     * their own extras on top.
     */
    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), TwitterShareActivity.class)
                .putExtra("_consumerKey", "key").putExtra("_consumerSecret", "secret").putExtra("callbackUrl", CALLBACK);
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
     * time so results posted from background threads are applied; the final assert fails the test
     * if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String savedToken() {
        // Returns an empty string when no token is stored, which the tests treat as logged out.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE).getString("token", "");
    }

    /** Waits for the authenticate page and then does what the login page does: redirects to the callback. */
    private static void logIn(Activity activity) throws Exception {
        WebView web = activity.findViewById(R.id.twitterWeb);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "oauth/authenticate?oauth_token="));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.twitterWebLayout).getVisibility());
        // Redirects are turned off so the stub's Location header, the callback URL with its query,
        // can be read instead of followed.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        assertTrue(location.startsWith(CALLBACK + "?"));
        // The WebView client receives the callback navigation just as a real page start would
        // deliver it.
        shadowOf(web).getWebViewClient().onPageStarted(web, location, null);
    }

    @Test
    public void logsInAndPostsTextMediaReplyAndSensitiveFlag() throws Exception {
        File media = File.createTempFile("photo", ".jpg");
        Files.write(media.toPath(), new byte[]{1, 2, 3, 4, 5});
        Activity activity = Robolectric.buildActivity(TwitterShareActivity.class, intent()
                .putExtra("message", "Listening now").putExtra("mediaUri", Uri.fromFile(media))
                .putExtra("inReplyToStatusId", 1234L).putExtra("possiblySensitive", true)).setup().get();

        logIn(activity);
        TextView postingAs = activity.findViewById(R.id.userTwit);
        // The user name is fetched after login, so the test waits for the label to fill.
        await(() -> postingAs.getText().length() > 0);
        assertEquals("Posting as kjzz_listener", postingAs.getText().toString());
        assertFalse(savedToken().isEmpty());
        // The login web layout is hidden again once the callback has been handled.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.twitterWebLayout).getVisibility());

        // Posts from earlier tests are already in the shared list.
        int before = server.posts.size();
        activity.findViewById(R.id.butPost).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isLoggedIn", false));
        assertEquals(activity.getString(R.string.share_twitter_sent), ShadowToast.getTextOfLatestToast());
        TwitterStubServer.Post post = server.posts.get(before);
        assertEquals("Listening now", post.params.get("status"));
        assertEquals("1234", post.params.get("in_reply_to_status_id"));
        assertEquals("true", post.params.get("possibly_sensitive"));
        // The stub recorded the attached file's name and its five bytes.
        assertEquals(media.getName(), post.mediaName);
        assertEquals(5, post.mediaSize);
    }

    @Test
    public void loginOnlyReturnsOkOnceLoggedInAndAtOnceWhenAlreadyLoggedIn() throws Exception {
        Activity activity = Robolectric.buildActivity(TwitterShareActivity.class, intent().putExtra("loginOnly", true)).setup().get();
        logIn(activity);
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isLoggedIn", false));

        // The token saved by the first login is still stored, so the second activity finishes
        // during setup with RESULT_OK without showing the login page.
        activity = Robolectric.buildActivity(TwitterShareActivity.class, intent().putExtra("loginOnly", true)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static Activity withRefusedToken() {
        // commit writes synchronously, so the token is in place before the activity reads it on
        // create.
        RuntimeEnvironment.getApplication().getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE)
                .edit().putString("token", "unknown").putString("secret", "unknown").commit();
        return Robolectric.buildActivity(TwitterShareActivity.class, intent().putExtra("inReplyToScreenName", "kjzz")).setup().get();
    }

    @Test
    public void tooLongMessageAlertsAndRefusedPostStaysOpen() throws Exception {
        Activity activity = withRefusedToken();
        EditText message = activity.findViewById(R.id.messageBody);
        // Replying to a screen name prefills "@kjzz " and places the cursor after it, at 6.
        assertEquals("@kjzz ", message.getText().toString());
        assertEquals(6, message.getSelectionStart());
        // The user lookup with this token fails, which leaves the user label invisible.
        await(() -> activity.findViewById(R.id.userTwit).getVisibility() == View.INVISIBLE);

        int before = server.posts.size();
        // 141 characters exceed the limit and raise an alert; 140 characters are let through to
        // the server below.
        message.setText("x".repeat(141));
        activity.findViewById(R.id.butPost).performClick();
        assertEquals(activity.getString(R.string.share_twitter_too_long),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        message.setText("x".repeat(140));
        activity.findViewById(R.id.butPost).performClick();
        // The post fails with the no-connection toast, the activity stays open and the stub
        // records nothing.
        await(() -> activity.getString(R.string.share_twitter_no_connection).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertEquals(before, server.posts.size());

        // Cancel finishes with RESULT_CANCELED.
        activity.findViewById(R.id.butCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void switchUserClearsTheTokenAndADeniedLoginCancels() throws Exception {
        Activity activity = withRefusedToken();
        activity.findViewById(R.id.switchUser).performClick();
        // Switching user clears the stored token at once and starts a new login in the web view.
        assertEquals("", savedToken());
        WebView web = activity.findViewById(R.id.twitterWeb);
        await(() -> shadowOf(web).getLastLoadedUrl() != null);

        // A callback carrying denied cancels the activity; the result says not logged in but still
        // returns the consumer key extra.
        shadowOf(web).getWebViewClient().onPageStarted(web, CALLBACK + "?denied=abc", null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("isLoggedIn", true));
        assertNotNull(shadowOf(activity).getResultIntent().getStringExtra("_consumerKey"));
    }
}
