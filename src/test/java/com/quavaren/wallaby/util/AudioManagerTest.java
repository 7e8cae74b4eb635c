/*
 * Drives AudioManager end to end under Robolectric against a real MediaService bound in-process,
 * with the shadow media player standing in for playback. Each test builds a Manager subclass whose
 * callbacks append strings to events. It then starts a stream, podcast episode, SoundCloud track
 * or file and idles the main looper so the service connection and session callbacks arrive before
 * asserting. The shadow player's info provider records every data source it is asked to open in
 * played, so assertPlayed checks the last URI actually handed to the player. The static media id
 * helpers are checked on their own for round trips.
 */
package com.quavaren.wallaby.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.appcompat.app.AppCompatActivity;

import com.quavaren.media.Song;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer.StreamQuality;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.SoundCloud;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {
    /**
     * Every data source the shadow player opened, in order; assertions look only at the most
     * recent one.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Callback log in arrival order, for example "state 3"; most tests check membership or counts,
     * and only the lifecycle test compares the whole list after clearing it.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Feature id 7 is the first number in the media ids asserted below, as in wallaby.stream.7.3.
     */
    private final Feature feature = new Feature(json("{id: 7}"));
    private ActivityController<AppCompatActivity> ownerLifecycle;
    private AppCompatActivity owner;

    /**
     * Records each overridden callback as a string so tests can check which notifications fired
     * and how often; a song without an artist logs as null/Title, as in song null/KJZZ.
     */
    private class Manager extends AudioManager {
        Manager() {
            super(owner, owner);
        }

        @Override protected void onConnected() { events.add("connected"); }
        @Override protected void onMediaIdChanged(String mediaId) { events.add("mediaId " + mediaId); }
        @Override protected void onNewSong(Song song) { events.add("song " + (song == null ? null : song.getArtist() + "/" + song.getTitle())); }
        @Override protected void onPlaybackStateChanged(int state) { events.add("state " + state); }
    }

    /**
     * Wraps the checked exception so fixtures can be built inline; org.json accepts the lenient
     * syntax used here, with unquoted keys and single quotes.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void bindServiceAsAndroidWould() {
        // Reports a 60,000 ms duration with no preparation delay; the podcast test relies on that
        // length to let each episode finish after idling 61 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60_000, 0);
        });
        MediaService service = Robolectric.setupService(MediaService.class);
        // Registering the service's binder makes bindService on the application deliver it, so a
        // Manager connects after one idle of the main looper.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaService.class), service.onBind(null));
        // setup drives the activity through to resumed, so the owner is started when managers are
        // created; the lifecycle test later stops and restarts it.
        ownerLifecycle = Robolectric.buildActivity(AppCompatActivity.class).setup();
        owner = ownerLifecycle.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Constructing alone is not enough, because the connection callback only arrives when the main
     * looper idles.
     */
    private Manager connected() {
        Manager manager = new Manager();
        idle();
        assertTrue(manager.isConnected());
        return manager;
    }

    private void assertPlayed(String uri) {
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(uri)), played.get(played.size() - 1));
    }

    /**
     * Parses the fixture, plays it and idles so the service applies it; isMatchingStream confirms
     * that the chosen URL belongs to that stream before the URL is returned for comparison.
     */
    private String playStream(AudioManager manager, String stream, boolean tuneGenie, StreamQuality quality) {
        Stream parsed = new Stream(json(stream));
        manager.playStream(feature, parsed, tuneGenie, quality);
        idle();
        assertTrue(manager.isMatchingStream(parsed, manager.getStreamUrl()));
        return manager.getStreamUrl();
    }

    @Test
    public void streamPlayedBeforeConnectingIsReplayedWithTheUrlItsQualityPicks() {
        String stream = "{id: 3, name: 'KJZZ', url: 'http://s.example/hi.mp3', aacUrl: 'http://s.example/hi.aac',"
                + " urlLowBandwidth: 'http://s.example/lo.mp3', aacUrlLowBandwidth: 'http://s.example/lo.aac', metadataDelimiter: '*NOMETADATA*'}";
        // Created but not yet connected: playStream is called before the first idle, so the
        // request must be kept and replayed once the connection arrives.
        Manager manager = new Manager();
        // The advertising id is later appended to the abacast URL.
        manager.setAdvertisingId("ad-1");
        manager.playStream(feature, new Stream(json(stream)), false, StreamQuality.AUTO);
        assertFalse(manager.isConnected());
        idle();
        assertTrue(manager.isConnected());
        assertTrue(manager.isPlaying());
        assertPlayed("http://s.example/lo.aac");
        assertEquals(1, manager.getMediaSource());
        // state 3 is PlaybackStateCompat.STATE_PLAYING.
        assertTrue(events.containsAll(List.of("connected", "mediaId wallaby.stream.7.3", "song null/KJZZ", "state 3")));

        // Once connected, AUTO with the tuneGenie flag resolves to the high AAC URL, while before
        // connecting AUTO gave the low one. LOW and HIGH pick their AAC variants, and with no AAC
        // URLs LOW falls back to urlLowBandwidth.
        assertEquals("http://s.example/hi.aac", playStream(manager, stream, true, StreamQuality.AUTO));
        assertEquals("http://s.example/lo.aac", playStream(manager, stream, true, StreamQuality.LOW));
        assertEquals("http://s.example/hi.aac", playStream(manager, stream, false, StreamQuality.HIGH));
        assertEquals("http://s.example/lo.mp3", playStream(manager, "{id: 3, urlLowBandwidth: 'http://s.example/lo.mp3', url: 'http://s.example/hi.mp3'}", false, StreamQuality.LOW));
        // Replaying stream 3 four more times produced no new media id or song event, so repeats of
        // the same stream are not announced again.
        assertEquals(1, Collections.frequency(events, "mediaId wallaby.stream.7.3"));
        assertEquals(1, Collections.frequency(events, "song null/KJZZ"));
        // The advertising id is added as L_ID, with the colon in GAID:ad-1 percent-encoded as %3A.
        assertEquals("http://live.abacast.net/kjzz?L_ID=GAID%3Aad-1", playStream(manager, "{id: 4, url: 'http://live.abacast.net/kjzz'}", false, StreamQuality.HIGH));
        // A stream with triton data and no url gets a livestream-redirect URL built from its
        // callSign.
        assertEquals("https://playerservices.streamtheworld.com/api/livestream-redirect/KJZZFMAAC.aac?dist=quavaren",
                playStream(manager, "{id: 5, name: 'KJZZ', metadataDelimiter: '*NOMETADATA*', triton: {broadcasterId: '1', callSign: 'KJZZFMAAC'}}", false, StreamQuality.HIGH));

        // Stopping a stream leaves it not playing yet still playable, unlike the error case in a
        // later test.
        manager.stop();
        idle();
        assertFalse(manager.isPlaying());
        assertTrue(manager.isPlayable());
    }

    /**
     * With 30 episodes, starting at 27 queues a 25-episode window; the asserted queue item id 22
     * matches a window of episodes 5 to 29, since 27 - 5 = 22.
     */
    @Test
    public void podcastQueuesAWindowOfTwentyFivePlaysDownloadsLocallyAndAdvances() throws Exception {
        AudioRssFeed podcast = new AudioRssFeed(json("{id: 9, defaultImage: 'http://img.example/show.png', titleTag: {isHtml: true}}"));
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            items.add(new FeedItem(json("{title: 'Episode <b>" + i + "</b>', mediaLink: 'http://pod.example/ep" + i + ".mp3'}")));
        }
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        // Both files exist on disk, but ep28 is also listed as an active download, so only ep27
        // should play from the local file and ep28 from its URL.
        Files.write(new File(folder, "ep27.mp3").toPath(), new byte[]{1});
        Files.write(new File(folder, "ep28.mp3").toPath(), new byte[]{1});
        Manager manager = connected();
        // Auto play lets the manager move on to the next episode when one completes.
        manager.setAutoPlay(true);
        manager.setActiveDownloads(Set.of("ep28.mp3"));

        manager.playPodcast(podcast, items.get(27), items);
        idle();
        assertPlayed(Uri.fromFile(new File(folder, "ep27.mp3")).toString());
        assertEquals(22, new MediaServiceController(owner, manager.getMediaSessionToken()).getPlaybackState().getActiveQueueItemId());
        // The title tag is marked as HTML, so the <b> markup is stripped from the title.
        assertEquals("Episode 27", manager.getSong().getTitle());
        // The episode has no image of its own and takes the podcast's defaultImage.
        assertEquals("http://img.example/show.png", manager.getSong().getImageUrl());
        assertEquals(2, manager.getMediaSource());
        assertTrue(events.contains("mediaId " + AudioManager.mediaIdForPodcast(podcast, items.get(27))));

        // 61 seconds outlasts the 60,000 ms duration, so episode 27 completes and auto play starts
        // ep28 from the network because its download is still active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertPlayed("http://pod.example/ep28.mp3");
        assertEquals("Episode 28", manager.getSong().getTitle());
        // Two more completions: ep28 ends and ep29 plays, then ep29, the last item, ends with
        // nothing after it, so playback stops with its title still current.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Episode 29", manager.getSong().getTitle());
        assertFalse(manager.isPlaying());
    }

    @Test
    public void soundCloudAndFilesPlayAndStopPausesThem() {
        Manager manager = connected();
        manager.playSoundCloud(new SoundCloud(json("{id: 2, clientId: 'abc'}")),
                new SoundCloudTrack(json("{title: 'Session', stream_url: 'https://api.sc.example/tracks/1/stream'}")), null);
        idle();
        // The SoundCloud clientId is appended to the track's stream_url as client_id.
        assertPlayed("https://api.sc.example/tracks/1/stream?client_id=abc");
        assertEquals(3, manager.getMediaSource());
        // For a SoundCloud track, stop leaves the player paused rather than fully stopped.
        manager.stop();
        idle();
        assertTrue(manager.isPaused());

        // playFile replaces the paused track; its 60,000 ms duration comes from the info provider.
        manager.playFile(Uri.parse("file:///music/show.mp3"), "Show", null);
        idle();
        assertPlayed("file:///music/show.mp3");
        assertTrue(manager.isPlaying());
        assertEquals(0, manager.getMediaSource());
        assertEquals(60_000, manager.getDuration());
    }

    @Test
    public void seekPositionAndErrorFollowTheService() {
        Manager manager = connected();
        manager.playFile(Uri.parse("file:///music/show.mp3"), "Show", null);
        idle();
        // The seek only reaches the player after idling.
        manager.seekTo(5000);
        idle();
        assertEquals(5000, manager.getPosition());
        // The shadow player's position advances with the looper clock, so two idled seconds after
        // seeking to 5000 ms read as 7000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(7000, manager.getPosition());

        manager.stop();
        idle();
        // After stop the position freezes, and three more idled seconds leave it unchanged.
        long paused = manager.getPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(paused, manager.getPosition());

        // error makes the item unplayable, and the last callback reported is STATE_ERROR.
        manager.error("Lost the stream");
        idle();
        assertFalse(manager.isPlayable());
        assertEquals("state " + PlaybackStateCompat.STATE_ERROR, events.get(events.size() - 1));
    }

    @Test
    public void stoppedOwnerHearsNothingAndOnRestartHearsEachChangeOnce() throws Exception {
        Manager manager = connected();
        manager.playFile(Uri.parse("file:///music/show.mp3"), "Show", null);
        idle();
        // These controls talk to the media session directly, so the pause below does not go
        // through the manager.
        MediaServiceController.TransportControls controls = new MediaServiceController(owner, manager.getMediaSessionToken()).getTransportControls();
        // With the owner stopped, the manager is not told about the pause and still does not
        // report paused.
        ownerLifecycle.pause().stop();
        controls.pause();
        idle();
        assertFalse(manager.isPaused());

        ownerLifecycle.start();
        idle();
        // Clearing after the restart idle drops whatever was delivered on restart, so the
        // assertion counts only what play causes: exactly one STATE_PLAYING event, not a
        // duplicate.
        events.clear();
        controls.play();
        idle();
        assertEquals(List.of("state " + PlaybackStateCompat.STATE_PLAYING), events);
    }

    @Test
    public void liveStreamTitleIsSplitIntoArtistAndTitle() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves an ICY stream: icy-metaint 8 means 8 audio bytes come before each metadata block,
        // and each block starts with one length byte counting 16-byte units. A second 8-byte chunk
        // ends with a zero length byte, meaning no metadata.
        server.createContext("/live", exchange -> {
            // Counts every request the server receives; the test expects exactly one, made while
            // the first stream plays.
            requests.incrementAndGet();
            byte[] title = "StreamTitle='Body and Soul ~ Coleman Hawkins';".getBytes();
            // Rounds up past the length: the 46-byte title becomes a 48-byte zero-padded block, so
            // the length byte written is 3.
            byte[] block = new byte[(title.length / 16 + 1) * 16];
            System.arraycopy(title, 0, block, 0, title.length);
            exchange.getResponseHeaders().set("icy-metaint", "8");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8]);
                out.write(block.length / 16);
                out.write(block);
                out.write(new byte[8]);
                out.write(0);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        try {
            Manager manager = connected();
            playStream(manager, "{id: 1, name: 'Live', url: '" + url + "', metadataDelimiter: ' ~ '}", false, StreamQuality.HIGH);
            // Metadata is read off the main thread, so this polls for up to 300 rounds of idle
            // plus 10 ms, about three seconds, until an artist appears.
            for (int i = 0; i < 300 && (manager.getSong() == null || manager.getSong().getArtist() == null); i++) {
                idle();
                Thread.sleep(10);
            }
            // With the ' ~ ' delimiter, the part before it becomes the title and the part after it
            // the artist.
            assertEquals("Coleman Hawkins", manager.getSong().getArtist());
            assertEquals("Body and Soul", manager.getSong().getTitle());
            assertTrue(events.contains("song Coleman Hawkins/Body and Soul"));

            // With the '*NOMETADATA*' delimiter, after switching, waiting and idling, the request
            // count is still 1 and the new song has no artist, so no metadata was fetched for this
            // stream.
            playStream(manager, "{id: 2, name: 'Quiet', url: '" + url + "', metadataDelimiter: '*NOMETADATA*'}", false, StreamQuality.HIGH);
            Thread.sleep(100);
            idle();
            assertEquals(1, requests.get());
            assertNull(manager.getSong().getArtist());
        } finally {
            // Stopping with zero delay releases the port even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void mediaIdsRoundTrip() {
        FeedItem first = new FeedItem(json("{mediaLink: 'http://pod.example/a.mp3'}"));
        FeedItem second = new FeedItem(json("{mediaLink: 'http://pod.example/b.mp3'}"));
        // Episode ids embed the feature id, so 7 can be recovered from an episode id as well as
        // from the podcast's own id.
        String episode = AudioManager.mediaIdForPodcast(feature, second);
        assertEquals(7, AudioManager.podcastIdFromMediaId(episode));
        assertEquals(7, AudioManager.podcastIdFromMediaId(AudioManager.mediaIdForPodcast(feature)));
        // Malformed ids give -1: a podcast id with an extra part, an episode id missing its item
        // part, and a stream id.
        assertEquals(-1, AudioManager.podcastIdFromMediaId("wallaby.podcast.7.1"));
        assertEquals(-1, AudioManager.podcastIdFromMediaId("wallaby.episode.7"));
        assertEquals(-1, AudioManager.podcastIdFromMediaId(AudioManager.mediaIdForStream(feature, new Stream(json("{id: 3}")))));
        // The lookup returns the very item instance, and an id whose last part matches no item
        // gives null.
        assertSame(second, AudioManager.findItemFromMediaId(episode, List.of(first, second)));
        assertNull(AudioManager.findItemFromMediaId("wallaby.episode.7.x", List.of(first, second)));
    }
}
