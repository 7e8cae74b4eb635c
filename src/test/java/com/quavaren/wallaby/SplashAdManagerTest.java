/*
 * Robolectric tests of SplashAdManager driven from a launched MainActivity. Each test builds
 * Settings from an inline JSON splash-ad entry, calls showSplashAd, and checks what the manager
 * starts, shows and reports. Completion is seen in two ways: the main content turning visible, and
 * callbacks queued with isActive counting into completions. Video ads go through
 * startActivityForResult and are ended by calling onActivityResult by hand; image ads run as a
 * PrerollDialogFragment on the main looper's clock.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavaren.wallaby.data.AppConfig;
import com.talvetix.activity.VideoPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SplashAdManagerTest {
    private ActivityController<MainActivity> launched;
    private MainActivity activity;
    private SplashAdManager manager;
    private final AtomicInteger completions = new AtomicInteger();

    @Before
    public void startApp() {
        // setup() takes the launcher through create, start and resume, so its own splash handling
        // runs before each test builds a separate manager on the same activity.
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        activity = launched.get();
        manager = new SplashAdManager(activity);
    }

    private static AppConfig.Settings settings(String splashAd) throws Exception {
        // org.json's tokenizer accepts the unquoted keys and single-quoted strings used here.
        // Colours are given without '#', as the config stores them.
        return new AppConfig.Settings(new JSONObject("{mainColor: '112233', mainText: 'FFEEDD', splashAd: " + splashAd + "}"));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View content() {
        return activity.findViewById(R.id.mainContent);
    }

    @Test
    public void launcherShowsTheShippedSplashAdThenItsContent() {
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        TextView splash = activity.findViewById(R.id.mainSplash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The expected colour is whatever the shipped config's mainColor parses to, fully opaque.
        assertEquals(0xFF00457C, ((ColorDrawable) splash.getBackground()).getColor());
        assertEquals(View.GONE, content().getVisibility());
        // Only after the queued main-looper work runs does the launcher's ad end and the content
        // replace the splash.
        idle();
        assertEquals(View.VISIBLE, content().getVisibility());
        assertEquals(View.GONE, splash.getVisibility());
    }

    private ShadowActivity.IntentForResult showVideoAd(String splashAd) throws Exception {
        // Hides the content first, so a later VISIBLE proves that this manager ended its ad.
        content().setVisibility(View.GONE);
        assertTrue(manager.showSplashAd(settings(splashAd), true));
        // isActive returns true while the ad runs and keeps the callback to run once when the ad
        // ends.
        assertTrue(manager.isActive(completions::incrementAndGet));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2455, started.requestCode);
        assertEquals(VideoPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        // Reading the for-result entry does not remove the intent from the started-activities
        // list, so it is taken from there too. Otherwise the later null check in the video test
        // would find this intent.
        assertEquals(started.intent, shadowOf(activity).getNextStartedActivity());
        return started;
    }

    @Test
    public void videoAdsCompleteOnThePlayersResultAndRunQueuedCallbacksOnce() throws Exception {
        Intent dfp = showVideoAd("{type: 'dfp', link: 'https://ads.example/tag'}").intent;
        // The player is started with the ad intent to show it finishes with RESULT_OK. Nothing
        // here delivers that result back, so the next step hands it to the manager by hand.
        Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, dfp).setup().get();
        idle();
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        manager.onActivityResult(2455, Activity.RESULT_OK);
        assertEquals(View.VISIBLE, content().getVisibility());
        // Once the ad is over, isActive returns false, and that callback never counts: completions
        // ends at 2 for two ads.
        assertFalse(manager.isActive(completions::incrementAndGet));

        // a button text without a link shows no button
        Intent video = showVideoAd("{type: 'quavaren', videoLink: 'https://cdn.example/ad.mp4', webLinkText: 'Visit'}").intent;
        assertEquals(Uri.parse("https://cdn.example/ad.mp4"), video.getData());
        assertFalse(video.hasExtra("com.talvetix.BUTTON_TEXT"));
        // Result 1 is the button's code, but with no web link it starts nothing and just completes
        // the ad.
        manager.onActivityResult(2455, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, content().getVisibility());
        assertEquals(2, completions.get());
    }

    private Intent openedByLinkButton(String webLink) throws Exception {
        Intent video = showVideoAd("{type: 'quavaren', videoLink: 'https://cdn.example/ad.mp4', webLink: '" + webLink + "', webLinkText: 'Visit'}").intent;
        assertEquals("Visit", video.getStringExtra("com.talvetix.BUTTON_TEXT"));
        manager.onActivityResult(2455, 1);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linkButtonResultOpensMailDialOrVideo() throws Exception {
        ComponentName handler = new ComponentName("com.example.handler", "com.example.handler.Handler");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("message/rfc822");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, send);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addDataScheme("tel");
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, dial);

        // The handler registered above declares filters matching these mail and dial intents.
        Intent mail = openedByLinkButton("mailto:news@kjzz.example?subject=Hi");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("news@kjzz.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent call = openedByLinkButton("tel:+16025551234");
        assertEquals(Intent.ACTION_DIAL, call.getAction());

        Intent video = openedByLinkButton("https://cdn.example/more.mp4");
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(Uri.parse("https://cdn.example/more.mp4"), video.getData());
        // Each of the three button results ended its ad exactly once.
        assertEquals(3, completions.get());
    }

    @Test
    public void imageAdShowsInTheConfigColoursUntilItsTimeout() throws Exception {
        content().setVisibility(View.GONE);
        assertTrue(manager.showSplashAd(settings("{type: 'quavaren', imageLink: 'http://127.0.0.1:9/ad.png', timeout: 5}"), true));
        manager.isActive(completions::incrementAndGet);
        idle();
        PrerollDialogFragment dialog = (PrerollDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("splash ad");
        assertEquals(0xFF112233, ((ColorDrawable) dialog.requireView().getBackground()).getColor());
        assertEquals(0xFFFFEEDD, ((Button) dialog.requireView().findViewById(R.id.prerollClose)).getCurrentTextColor());

        // With timeout 5, the dialog is still up after 4 s and gone at 5 s, when completions goes
        // from 0 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, completions.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("splash ad"));
        assertEquals(1, completions.get());
        assertEquals(View.VISIBLE, content().getVisibility());
    }

    @Test
    public void imageAdTimeoutAfterTheAppIsLeftStillEndsTheAd() throws Exception {
        assertTrue(manager.showSplashAd(settings("{type: 'quavaren', imageLink: 'http://127.0.0.1:9/ad.png', timeout: 5}"), true));
        idle();
        // The activity is paused and stopped before the timer fires, so the timeout ends the ad
        // with the activity in the background.
        launched.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(manager.isActive(completions::incrementAndGet));
    }

    @Test
    public void adWithNothingToShowIsNotShownAndQueuesNothing() throws Exception {
        // An unknown type, an own ad with neither image nor video, and an image ad passed false
        // all return false and queue no callback.
        assertFalse(manager.showSplashAd(settings("{type: 'banner'}"), true));
        assertFalse(manager.showSplashAd(settings("{type: 'quavaren'}"), true));
        assertFalse(manager.showSplashAd(settings("{type: 'quavaren', imageLink: 'http://127.0.0.1:9/ad.png'}"), false));
        assertFalse(manager.isActive(completions::incrementAndGet));
        // A stray result with the video request code then completes nothing.
        manager.onActivityResult(2455, Activity.RESULT_OK);
        assertEquals(0, completions.get());
    }
}
