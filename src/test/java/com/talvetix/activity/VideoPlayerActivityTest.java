/*
 * Launches VideoPlayerActivity with a view intent for a video URL, with or without a button text
 * extra, and checks how it responds. The URI reaches the VideoView and playback starts. The extra
 * button appears only when text was given, and each way out sets a result and finishes.
 */
package com.talvetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import com.talvetix.webactivity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * A null buttonText leaves the extra out entirely, which is the case that hides the button;
     * setup runs the activity through resume, so playback has begun before any assertion.
     */
    private static Activity play(String buttonText) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cdn.example/ad.mp4"),
                RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        if (buttonText != null) intent.putExtra("com.talvetix.BUTTON_TEXT", buttonText);
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playsTheVideoAndItsButtonReturnsOne() {
        Activity activity = play("Visit us");
        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals("https://cdn.example/ad.mp4", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
        Button button = activity.findViewById(R.id.videoButton);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Visit us", button.getText().toString());
        // Clicking the button finishes with result code 1, distinct from the RESULT_OK that
        // completion returns.
        button.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void theEndReturnsOkAndAnErrorIsShown() {
        Activity activity = play(null);
        assertEquals(View.GONE, activity.findViewById(R.id.videoButton).getVisibility());
        // The listener is invoked directly through the shadow, with null in place of the media
        // player.
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        activity = play(null);
        // A fresh activity is used so the error path starts from one that is still playing; the
        // error shows a toast and finishes.
        shadowOf((VideoView) activity.findViewById(R.id.videoView)).getOnErrorListener().onError(null, 1, 0);
        assertEquals(activity.getString(R.string.video_player_error_during_playback), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
