/*
 * Ties a lifecycle owner to the bound media service: onStart starts and binds the service, and
 * onStop unbinds it and resets every cached playback field. The service connection builds a
 * controller and transport controls, registers a controller callback, replays the current state
 * and metadata, then runs any play request that was made while unbound. Play methods build either
 * a single play command or a queue of at most 25 items; without transport controls they park it in
 * the *OnConnected fields, and each one clears the other kind, so only the latest request
 * survives. The callback caches state, song, duration and media ID, derives the media source from
 * the media ID prefix, and calls the overridable hooks only while connected.
 */
package com.quavaren.wallaby.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.media.service.MediaSessionDelegate;
import com.quavaren.media.service.QueueItem;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.SoundCloud;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Listens for {@link MediaService} state changes and provides audio related util functions.
 */
public abstract class AudioManager implements DefaultLifecycleObserver {

    private static final String TAG = "AudioManager";

    /**
     * Maximum length of a podcast or SoundCloud queue; longer lists are cut to a window of this
     * many entries around the selected one.
     */
    private static final int DEFAULT_PLAYLIST_SIZE = 25;

    /**
     * Limits int values to the source constants below; it is kept only in source, for lint checks.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NONE, STREAM, PODCAST, SOUNDCLOUD, PREROLL})
    public @interface MediaSource {
    }

    /**
     * Source kinds derived from the media ID prefix in onMediaIdChanged; NONE covers a null ID and
     * any prefix not listed there, including the feed-level podcast form.
     */
    private static final int NONE = 0;

    private static final int STREAM = 1;

    private static final int PODCAST = 2;

    private static final int SOUNDCLOUD = 3;

    private static final int PREROLL = 4;

    /**
     * Limits ints to the PlaybackStateCompat constants, which are the values passed to
     * onPlaybackStateChanged.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.STATE_STOPPED,
            PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_PAUSED,
            PlaybackStateCompat.STATE_FAST_FORWARDING, PlaybackStateCompat.STATE_REWINDING,
            PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_ERROR,
            PlaybackStateCompat.STATE_CONNECTING, PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS,
            PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM})
    public @interface PlaybackState {
    }

    private final Context context;

    private final DownloadManager downloadManager;

    /**
     * Kind of the current media item, recomputed on each media ID change and reset to NONE in
     * onStop; stop() uses it to choose between stop and pause.
     */
    @MediaSource
    private int mediaSource = NONE;

    /**
     * True only between a successful onServiceConnected and onStop or onServiceDisconnected. The
     * initial replay in onServiceConnected runs before this is set, so it fills the cached fields
     * without firing any hook.
     */
    private boolean connected;

    /**
     * Non-null while bound; onStart binds only when this is null, and setMediaSessionDelegate
     * forwards through it.
     */
    private MediaService.LocalBinder mediaServiceBinder;

    private MediaServiceController mediaServiceController;

    /**
     * Created on connect and cleared in onStop; while it is null the play methods park their
     * request instead of sending it.
     */
    private MediaServiceController.TransportControls transportControls;

    /**
     * Kept so it can also be applied to a binder obtained on a later connection.
     */
    private MediaSessionDelegate mediaSessionDelegate;

    /**
     * Added to matching stream URIs by createStreamUri; while it is null, URIs are left unchanged.
     */
    private String advertisingId;

    /**
     * Media ID from the latest metadata; on connect it is compared with the parked queue's
     * selected item to avoid restarting that item.
     */
    private String mediaId;

    /**
     * Passed as the queue auto-advance flag whenever a queue is set; it does not change a queue
     * already in the service.
     */
    private boolean autoPlay;

    /**
     * File names whose downloads are not used as local sources; null means no download is
     * excluded.
     */
    private Set<String> activeDownloads;

    /**
     * Last state from the callback, null before connecting and after onStop; the is* methods treat
     * null as STATE_NONE.
     */
    private PlaybackStateCompat playbackState;

    private Song song;

    /**
     * Duration in ms from metadata; 0 when metadata is null and after onStop.
     */
    private long duration;

    /**
     * Play command waiting for the service; onServiceConnected runs it once and then clears it.
     */
    private MediaServiceController.PlayCommandBuilder playCommandOnConnected;

    /**
     * Queue index to start from for playQueueOnConnected; single commands set it to 0.
     */
    private int playPositionOnConnected;

    /**
     * Queue waiting for the service; it is used only when no command is parked, because the
     * connect handler checks the command first.
     */
    private List<QueueItem> playQueueOnConnected;

    public AudioManager(Context context, LifecycleOwner lifecycleOwner) {
        this.context = context;
        this.downloadManager = DownloadManager.getInstance(context);
        // Adding the observer lets the owner's lifecycle drive binding; the lifecycle library
        // delivers the events up to the owner's current state, so onStart runs here if the owner
        // has already started.
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    /**
     * @return A media ID for a stream.
     */
    public static String mediaIdForStream(Feature feature, Stream stream) {
        // For example, feature ID 7 and stream ID 3 give wallaby.stream.7.3; onMediaIdChanged maps
        // this prefix to STREAM.
        return "wallaby.stream." + feature.getId() + '.' + stream.getId();
    }

    /**
     * @return A media ID for a preroll.
     */
    public static String mediaIdForPreroll(Feature feature, Stream stream) {
        // onMediaIdChanged maps this prefix to PREROLL.
        return "wallaby.preroll." + feature.getId() + '.' + stream.getId();
    }

    /**
     * @return A media ID for a podcast feed.
     */
    public static String mediaIdForPodcast(Feature feature) {
        // The feed-level form has no episode part; podcastIdFromMediaId reads the number after the
        // prefix, but onMediaIdChanged maps this prefix to NONE.
        return "wallaby.podcast." + feature.getId();
    }

    /**
     * @return A media ID for a podcast episode.
     */
    public static String mediaIdForPodcast(Feature feature, FeedItem item) {
        // The episode part is the String hashCode of the media link and may be negative, for
        // example wallaby.episode.7.-12345; findItemFromMediaId matches items on this hash.
        return "wallaby.episode." + feature.getId() + '.' + item.getMediaLink().hashCode();
    }

    /**
     * @return A media ID for a SoundCloud track.
     */
    public static String mediaIdForSoundcloud(SoundCloud feature, SoundCloudTrack track) {
        // The track part hashes the stream URL built with the client ID, so the ID depends on that
        // client ID as well as on the track.
        return "wallaby.soundcloud." + feature.getId() + '.' + track.getStreamUrl(feature.getClientId()).hashCode();
    }

    /**
     * Extract the podcast feature ID from a given media ID.
     *
     * @return The podcast feature ID or -1 if the given media ID is not valid.
     */
    @SuppressWarnings("WeakerAccess")
    public static int podcastIdFromMediaId(String mediaId) {
        // Both prefixes are 16 characters long, so substring(16) removes exactly the prefix. For
        // example, wallaby.episode.7.-12345 splits into 7 and -12345 and returns 7. mediaId must
        // be non-null, because startsWith is called on it directly.
        try {
            if (mediaId.startsWith("wallaby.podcast.")) {
                // In the feed-level form the whole remainder must parse as an int; any extra dot
                // makes parsing fail, and -1 is returned.
                return Integer.parseInt(mediaId.substring(16));
            } else if (mediaId.startsWith("wallaby.episode.")) {
                // The episode form needs exactly two dot-separated parts: the feature ID and the
                // link hash.
                String[] parts = mediaId.substring(16).split("\\.");
                if (parts.length == 2) {
                    return Integer.parseInt(parts[0]);
                } else {
                    Log.d(TAG, "Invalid number of parts in podcast media ID: " + mediaId);
                }
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, "Failed to get podcast ID from media ID: " + mediaId);
        }
        // Reached for other prefixes, wrong part counts, and numbers that fail to parse.
        return -1;
    }

    /**
     * Find the {@link FeedItem} from the list of given items with a media ID matching the given
     * media ID.
     *
     * @return The matching item or null if no matching item exists.
     */
    public static FeedItem findItemFromMediaId(String mediaId, List<FeedItem> items) {
        // Only the hash part is compared, and the feature ID part is ignored; the first item whose
        // media link hashes to that value is returned, and any other prefix gives null.
        if (mediaId.startsWith("wallaby.episode.")) {
            String[] parts = mediaId.substring(16).split("\\.");
            if (parts.length == 2) {
                try {
                    // parseInt accepts the leading minus sign of a negative hash.
                    final int episodeId = Integer.parseInt(parts[1]);
                    for (FeedItem item : items) {
                        if (episodeId == item.getMediaLink().hashCode()) {
                            return item;
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Failed to get episode ID from media ID: " + mediaId);
                }
            } else {
                Log.d(TAG, "Invalid number of parts in podcast episode media ID: " + mediaId);
            }
        }
        return null;
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onStart " + owner);

        // Binding happens only when no binder is held; setup finishes asynchronously in
        // onServiceConnected, and play calls made before then are parked.
        if (mediaServiceBinder == null) {
            MediaService.safeStart(context);
            context.bindService(new Intent(context, MediaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        Log.d(TAG, "onStop " + owner);

        // Cleared first, so callbacks that arrive during teardown fire no hooks.
        connected = false;

        if (mediaServiceBinder != null) {
            // The delegate is detached from this binder; onServiceConnected attaches the stored
            // delegate again on the next connection.
            mediaServiceBinder.setMediaSessionDelegate(null);
            mediaServiceBinder = null;
        }
        context.unbindService(serviceConnection);
        // The callback is registered again when onStart binds anew.
        if (mediaServiceController != null) {
            mediaServiceController.unregisterCallback(mediaControllerCallback);
        }
        this.mediaServiceController = null;
        transportControls = null;

        // Cached playback data is reset, so the getters report nothing until the next connection
        // replays state; parked play requests are not cleared and run on reconnect.
        playbackState = null;
        mediaSource = NONE;
        mediaId = null;
        song = null;
        duration = 0;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Set a set of file names as active downloads so their local files are not used when building queues.
     */
    @SuppressWarnings("unused")
    public void setActiveDownloads(Set<String> activeDownloads) {
        // The set is stored by reference and read each time playPodcast builds a queue.
        this.activeDownloads = activeDownloads;
    }

    @SuppressWarnings("WeakerAccess")
    public void setMediaSessionDelegate(MediaSessionDelegate mediaSessionDelegate) {
        this.mediaSessionDelegate = mediaSessionDelegate;
        // Applied now if already bound; otherwise onServiceConnected applies the stored value.
        if (mediaServiceBinder != null) {
            mediaServiceBinder.setMediaSessionDelegate(mediaSessionDelegate);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isBuffering() {
        boolean buffering = false;
        // Transitional states count as buffering: connecting, seeking and skipping as well as
        // buffering itself.
        switch (playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                buffering = true;
                break;
        }
        return buffering;
    }

    public boolean isPlaying() {
        boolean playing = false;
        // Every buffering state plus PLAYING counts as playing; PAUSED, STOPPED, ERROR, NONE and a
        // null state do not.
        switch (playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                playing = true;
                break;
        }
        return playing;
    }

    @SuppressWarnings("unused")
    public boolean isPaused() {
        return playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PAUSED;

    }

    public boolean isPlayable() {
        boolean playable = false;
        // Any active or paused state is playable; NONE and ERROR never are.
        switch (playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_REWINDING:
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                playable = true;
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                // A stopped player counts as playable only if the controller still holds a remote
                // URI.
                playable = mediaServiceController != null && mediaServiceController.getRemoteUri() != null;
                break;
        }
        return playable;
    }

    @Nullable
    public MediaSessionCompat.Token getMediaSessionToken() {
        // Null while unbound.
        return mediaServiceController != null ? mediaServiceController.getSessionToken() : null;
    }

    @MediaSource
    public int getMediaSource() {
        return mediaSource;
    }

    public String getStreamUrl() {
        // Remote URI reported by the controller, or null while unbound.
        return mediaServiceController != null ? mediaServiceController.getRemoteUri() : null;
    }

    public Song getSong() {
        return song;
    }

    /**
     * @return The best estimate of the current playback position in ms.
     */
    @SuppressWarnings("unused")
    public long getPosition() {
        // The position is extrapolated from the last reported position and the time elapsed since,
        // scaled by the playback speed, e.g. 10000 ms reported 2500 ms ago gives 12500 at speed 1;
        // the service reports speed 0 when not playing, so the position holds still while paused.
        return playbackState != null && playbackState.getPosition() != PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN ? (playbackState.getPosition() + (long) ((SystemClock.elapsedRealtime() - playbackState.getLastPositionUpdateTime()) * playbackState.getPlaybackSpeed())) : 0L;
    }

    /**
     * @return The duration in ms or 0 if not known.
     */
    @SuppressWarnings("unused")
    public long getDuration() {
        return duration;
    }

    /**
     * start playback
     */
    @SuppressWarnings("unused")
    public void play() {
        // Does nothing while unbound; unlike the play* methods, it parks no request.
        if (transportControls != null) {
            transportControls.play();
        }
    }

    /**
     * stop playback.
     */
    @SuppressWarnings("unused")
    public void stop() {
        // Clearing the parked command stops a play requested before connection from starting once
        // the service binds.
        playCommandOnConnected = null;
        if (transportControls != null) {
            // Only a STREAM source is stopped; every other source, including NONE, gets pause.
            if (mediaSource == STREAM) {
                transportControls.stop();
            } else {
                transportControls.pause();
            }
        }
    }

    /**
     * report an error.
     *
     * @param errorDescription A description of the error.
     */
    @SuppressWarnings("unused")
    public void error(String errorDescription) {
        // Dropped while unbound.
        if (transportControls != null) {
            transportControls.error(errorDescription);
        }
    }

    /**
     * seek to a specific position.
     *
     * @param position position to seek to
     */
    @SuppressWarnings("unused")
    public void seekTo(long position) {
        // Dropped while unbound.
        if (transportControls != null) {
            transportControls.seekTo(position);
        }
    }

    /**
     * Check if the given URL matches any of the URLs for the given stream.
     *
     * @return True if the given URL matches one of the stream's URLs.
     */
    @SuppressWarnings("unused")
    public boolean isMatchingStream(Stream stream, String url) {
        // Rebuilds the URI that playStream would build and compares the strings exactly, so
        // createStreamUri's advertising parameter must match too; changing advertisingId between
        // playing and checking makes an affected URL stop matching.
        if (stream.isTritonStream()) {
            final Stream.TritonValues value = stream.getTritonValues();
            // A trailing AAC is stripped for one argument while the unmodified call sign is also
            // passed; for example, ABCDAAC gives ABCD and ABCDAAC.
            final String callSign = value.callSign.replaceAll("AAC$", "");
            final MediaServiceController.PlayCommandBuilder builder = new MediaServiceController.PlayCommandBuilder(value.broadcasterId, callSign, value.callSign, stream.getName(), "quavaren");
            return builder.getUri().toString().equals(url);
        } else {
            // All four URLs are tried whatever the quality setting, in the order high AAC, high,
            // low AAC, low.
            if (stream.getAacUrl() != null && createStreamUri(stream.getAacUrl()).toString().equals(url)) {
                return true;
            } else if (stream.getUrl() != null && createStreamUri(stream.getUrl()).toString().equals(url)) {
                return true;
            } else if (stream.getAacUrlLowBandwidth() != null && createStreamUri(stream.getAacUrlLowBandwidth()).toString().equals(url)) {
                return true;
            } else {
                return stream.getUrlLowBandwidth() != null && createStreamUri(stream.getUrlLowBandwidth()).toString().equals(url);
            }
        }
    }

    /**
     * Play a stream.
     *
     * @param stream              stream object
     * @param tunegenieAvailable  whether TuneGenie is available; if so the high bandwidth stream is used unless low quality is requested
     * @param desiredStreamQuality follows desired stream quality
     */
    @SuppressWarnings("unused")
    public void playStream(@NonNull Feature feature, @NonNull Stream stream, boolean tunegenieAvailable, AudioPlayer.StreamQuality desiredStreamQuality) {
        MediaServiceController.PlayCommandBuilder builder;

        if (stream.isTritonStream()) {
            final Stream.TritonValues value = stream.getTritonValues();
            final String callSign = value.callSign.replaceAll("AAC$", "");
            builder = new MediaServiceController.PlayCommandBuilder(value.broadcasterId, callSign, value.callSign, stream.getName(), "quavaren");
        } else {
            String url = null;

            // if our options dictate that we should use low-bandwidth, use low-bandwidth stream if available
            if (desiredStreamQuality != AudioPlayer.StreamQuality.HIGH && (!tunegenieAvailable || desiredStreamQuality == AudioPlayer.StreamQuality.LOW)) {
                // Low bandwidth is tried when quality is not HIGH and either TuneGenie is
                // unavailable or LOW is explicit; any other quality with TuneGenie available skips
                // this branch.
                url = stream.getAacUrlLowBandwidth();
                // An empty string counts as missing, so the AAC URL falls back to the plain URL of
                // the same bandwidth.
                if (url == null || url.isEmpty()) {
                    url = stream.getUrlLowBandwidth();
                }
            }

            // otherwise, use the high bandwidth stream
            if (url == null || url.isEmpty()) {
                // Reached when no low-bandwidth URL applies or exists, again preferring AAC over
                // the plain URL.
                url = stream.getAacUrl();
                if (url == null || url.isEmpty()) {
                    url = stream.getUrl();
                }
            }

            // if we still don't have a url to play this is a problem
            if (url == null || url.isEmpty()) {
                Log.d(TAG, "No Stream Url");
                // Returns without parking anything, so a request parked earlier stays pending.
                return;
            }

            // Non-Triton streams pass through createStreamUri and get streamType 0, while
            // playPreroll and playFile use 1.
            builder = new MediaServiceController.PlayCommandBuilder(createStreamUri(url), stream.getName());
            builder.streamType(0);
        }
        builder.id(stream.getId());
        // This prefix lets onMediaIdChanged classify the item as STREAM once the service reports
        // it.
        builder.mediaId(mediaIdForStream(feature, stream));
        builder.defaultImageUrl(stream.getImageLink());
        builder.metadataDelimiter(stream.getMetadataDelimiter());
        builder.isArtistFirstInMetadata(stream.isArtistFirst());
        builder.tuneGenieUrl(stream.getTuneGenieLink());
        builder.loadAlbumArt(stream.isHasAlbumArt());
        // The sentinel delimiter turns off metadata capture; any other value, including null,
        // turns it on.
        builder.captureMetadata(!"*NOMETADATA*".equals(stream.getMetadataDelimiter()));

        if (transportControls != null) {
            builder.execute(transportControls);
        } else {
            // When unbound, the builder is parked and any parked queue is cleared, so only this
            // latest request runs on connect.
            playCommandOnConnected = builder;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
    }

    /**
     * Play a stream preroll.
     *
     * @param feature         The feature the preroll is for.
     * @param stream          The stream the preroll is for.
     * @param mediaLink       The preroll media link.
     * @param station         The station name.
     * @param defaultImageUrl The default station image to use instad of the preroll's.
     */
    @SuppressWarnings("unused")
    public void playPreroll(Feature feature, Stream stream, String mediaLink, String station, String defaultImageUrl) {
        // The media link is parsed directly, without createStreamUri, so no advertising parameter
        // is added.
        MediaServiceController.PlayCommandBuilder command = new MediaServiceController.PlayCommandBuilder(Uri.parse(mediaLink), station);
        command.mediaId(mediaIdForPreroll(feature, stream));
        command.defaultImageUrl(defaultImageUrl);
        command.streamType(1);
        command.captureMetadata(false);

        if (transportControls != null) {
            command.execute(transportControls);
        } else {
            // Parked like playStream's command, replacing any parked queue.
            playCommandOnConnected = command;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
    }

    /**
     * Play podcast episodes.
     *
     * @param podcast The podcast feature.
     * @param item    The episode to play.
     * @param items   Headlines from the current feed or null to play only the given episode.
     */
    @SuppressWarnings("unused")
    public void playPodcast(AudioRssFeed podcast, FeedItem item, List<FeedItem> items) {
        if (items == null) {
            // A null list becomes a one-item list, so the code below always has a list to index
            // into.
            items = Collections.singletonList(item);
        }

        // indexOf uses FeedItem.equals to find the selected episode.
        int position = items.indexOf(item);
        // An item missing from the list is prepended, so it plays first and the whole list
        // follows; for example, 10 items become 11 with position 0.
        if (position < 0) {
            final List<FeedItem> fixedItems = new ArrayList<>(items.size() + 1);
            fixedItems.add(item);
            fixedItems.addAll(items);
            items = fixedItems;
            position = 0;
        }

        int start = 0;
        int end = items.size();

        if (end > DEFAULT_PLAYLIST_SIZE) {
            // Limit the queue to a window of items starting around the selected one.
            end = Math.min(end, position + DEFAULT_PLAYLIST_SIZE);
            start = Math.max(0, end - DEFAULT_PLAYLIST_SIZE);
            position = position - start;
        }

        final List<QueueItem> queue = new ArrayList<>(end - start);

        // Read once for the feed and applied to every episode title.
        boolean htmlTitle = podcast.getTitleTag().isHtml;
        for (int i = start; i < end; i++) {
            FeedItem entry = items.get(i);
            DownloadManager.Download download = downloadManager.getDownload(entry);
            Uri uri = Uri.parse(entry.getMediaLink());
            Uri localUri = null;
            // A local file is used only if a download record exists and its file name is not in
            // activeDownloads; the remote URI is kept in either case.
            if (download != null && (activeDownloads == null || !activeDownloads.contains(download.fileName))) {
                localUri = Uri.fromFile(new File(download.filePath));
            }
            // HTML titles are rendered to plain text in legacy mode.
            String title = htmlTitle ? HtmlCompat.fromHtml(entry.getTitle(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString() : entry.getTitle();
            // Falls back to the podcast's default image when the episode image is null or empty.
            String imageUrl = entry.getImageLink() != null && !entry.getImageLink().isEmpty() ? entry.getImageLink() : podcast.getDefaultImage();

            queue.add(new QueueItem(uri, localUri != null ? localUri.toString() : null, title, imageUrl, mediaIdForPodcast(podcast, entry)));
        }

        if (transportControls != null) {
            // Sets auto-advance, replaces the service queue starting at position, then starts
            // playback.
            transportControls.setQueueAutoAdvance(autoPlay);
            transportControls.setQueue(position, queue);
            transportControls.play();
        } else {
            // Parked when unbound; clearing the command makes this queue the only pending request.
            playQueueOnConnected = queue;
            playPositionOnConnected = position;
            playCommandOnConnected = null;
        }
    }

    /**
     * Play SoundCloud tracks.
     *
     * @param soundcloud      The SoundCloud feature.
     * @param sound           The track to play.
     * @param soundsAvailable Headlines from the current list for queueing or null to play only the given sound.
     */
    @SuppressWarnings("unused")
    public void playSoundCloud(SoundCloud soundcloud, SoundCloudTrack sound, ArrayAdapter<SoundCloudTrack> soundsAvailable) {
        List<QueueItem> queue;
        int current;

        if (soundsAvailable == null) {
            // Without a list, a one-track queue with no image is played.
            queue = Collections.singletonList(new QueueItem(Uri.parse(sound.getStreamUrl(soundcloud.getClientId())), sound.getTitle(), null, mediaIdForSoundcloud(soundcloud, sound)));
            current = 0;
        } else {
            // getPosition returns -1 when the adapter does not hold the track.
            current = soundsAvailable.getPosition(sound);
            if (current < 0) {
                // Unlike playPodcast, a track missing from the list plays alone instead of being
                // prepended.
                queue = Collections.singletonList(new QueueItem(Uri.parse(sound.getStreamUrl(soundcloud.getClientId())), sound.getTitle(), null, mediaIdForSoundcloud(soundcloud, sound)));
                current = 0;
            } else {
                int start = 0;
                int end = soundsAvailable.getCount();

                if (end > DEFAULT_PLAYLIST_SIZE) {
                    // Limit the queue to a window of items starting around the selected one.
                    end = Math.min(end, current + DEFAULT_PLAYLIST_SIZE);
                    // Same window arithmetic as playPodcast, applied to the adapter count.
                    start = Math.max(0, end - DEFAULT_PLAYLIST_SIZE);
                    current = current - start;
                }

                queue = new ArrayList<>(end - start);

                for (int i = start; i < end; i++) {
                    SoundCloudTrack track = soundsAvailable.getItem(i);
                    // Only non-null adapter entries become queue items.
                    if (track != null) {
                        queue.add(new QueueItem(Uri.parse(track.getStreamUrl(soundcloud.getClientId())), track.getTitle(), null, mediaIdForSoundcloud(soundcloud, track)));
                    }
                }
            }
        }

        if (transportControls != null) {
            // Same order as playPodcast: auto-advance, queue, play.
            transportControls.setQueueAutoAdvance(autoPlay);
            transportControls.setQueue(current, queue);
            transportControls.play();
        } else {
            // Parked when unbound, replacing any parked command.
            playQueueOnConnected = queue;
            playPositionOnConnected = current;
            playCommandOnConnected = null;
        }
    }

    /**
     * Play a media file.
     *
     * @param uri      Media file URI.
     * @param title    The media title.
     * @param imageUrl Default image.
     */
    @SuppressWarnings("unused")
    public void playFile(Uri uri, String title, String imageUrl) {
        // No media ID is set on this command, unlike the stream and preroll commands.
        MediaServiceController.PlayCommandBuilder command = new MediaServiceController.PlayCommandBuilder(uri, title);
        command.streamType(1);
        command.captureMetadata(false);
        command.defaultImageUrl(imageUrl);

        if (transportControls != null) {
            command.execute(transportControls);
        } else {
            playCommandOnConnected = command;
            playPositionOnConnected = 0;
            playQueueOnConnected = null;
        }
    }

    /**
     * Completes, asynchronously, the binding started in onStart.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            try {
                // The service must return a MediaService.LocalBinder for this cast to succeed.
                mediaServiceBinder = (MediaService.LocalBinder) service;
                mediaServiceController = new MediaServiceController(context, mediaServiceBinder.getMediaToken());
                transportControls = mediaServiceController.getTransportControls();

                // Applies a delegate that was set while unbound.
                if (mediaSessionDelegate != null) {
                    mediaServiceBinder.setMediaSessionDelegate(mediaSessionDelegate);
                }

                // Registers for updates, then replays the current state and metadata by hand;
                // connected is still false, so this fills cached fields and mediaSource without
                // firing hooks.
                mediaServiceController.registerCallback(mediaControllerCallback);

                mediaControllerCallback.onPlaybackStateChanged(mediaServiceController.getPlaybackState());
                mediaControllerCallback.onMetadataChanged(mediaServiceController.getMetadata());

                // A parked command wins over a parked queue, and each is cleared after use.
                if (playCommandOnConnected != null) {
                    playCommandOnConnected.execute(transportControls);
                    playCommandOnConnected = null;
                    playPositionOnConnected = 0;
                    playQueueOnConnected = null;
                } else if (playQueueOnConnected != null) {
                    transportControls.setQueueAutoAdvance(autoPlay);

                    // Logs the current media ID next to the media ID of the parked queue's
                    // selected item.
                    Log.d(TAG, "playQueueOnConnected set: " + mediaId + " <> " + playQueueOnConnected.get(playPositionOnConnected).getMediaId());
                    // If the item to play is already the current media item, leave the queue alone.
                    if (mediaId == null || !mediaId.equals(playQueueOnConnected.get(playPositionOnConnected).getMediaId())) {
                        // Auto-advance is applied in both cases, but the queue is replaced and
                        // played only when the selected item differs from the current one or
                        // nothing is current.
                        transportControls.setQueue(playPositionOnConnected, playQueueOnConnected);
                        transportControls.play();
                    }

                    playPositionOnConnected = 0;
                    playQueueOnConnected = null;
                }

                // Set only after the replay and the parked request, so onConnected sees connected
                // as true and later callbacks fire their hooks.
                connected = true;
                onConnected();
            } catch (RemoteException e) {
                // connected stays false, so hooks stay silent, though fields assigned before the
                // exception keep their values.
                Log.e(TAG, "Error connecting to media service.", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");

            // Only the flag and the binder are cleared here; a later onStart sees the null binder
            // and binds again.
            connected = false;
            mediaServiceBinder = null;
        }
    };


    /**
     * Keeps the cached state and metadata current and turns changes into hook calls.
     */
    private final MediaControllerCompat.Callback mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            Log.d(TAG, "onPlaybackStateChanged: " + state);
            // Cached even when not connected, so the is* methods work during the initial replay.
            playbackState = state;
            if (!connected) {
                return;
            }

            // A null state is reported as STATE_NONE; otherwise the state is converted by
            // stateToPlaybackState.
            AudioManager.this.onPlaybackStateChanged(state != null ? stateToPlaybackState(state.getState()) : PlaybackStateCompat.STATE_NONE);

            // Ad data is read from the controller on every state change, so a hook can receive the
            // same ad more than once.
            if (mediaServiceController != null) {
                DfpAd dfpAd = mediaServiceController.getDfpAd();
                if (dfpAd != null) {
                    onDfpAd(dfpAd);
                }
                Bundle tritonAd = mediaServiceController.getTritonAd();
                if (tritonAd != null) {
                    onTritonAd(tritonAd);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Log.d(TAG, "onMetadataChanged: " + metadata);

            // Null metadata clears duration, song and media ID; a hook fires only for a value that
            // actually changes.
            if (metadata == null) {
                duration = 0;
                if (song != null) {
                    song = null;
                    if (connected) {
                        onNewSong(null);
                    }
                }
                if (mediaId != null) {
                    mediaId = null;
                    // Runs even while disconnected, to keep mediaSource current; the method itself
                    // checks connected before calling the hook.
                    onMediaIdChanged();
                }
            } else {
                // getLong returns 0 when the metadata carries no duration.
                duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);

                Song song = Song.createFromMediaMetadata(metadata);
                // Compared with Song.equals, so identical metadata repeated fires no onNewSong.
                if (!Objects.equals(AudioManager.this.song, song)) {
                    AudioManager.this.song = song;
                    if (connected) {
                        onNewSong(song);
                    }
                }
                // The media ID is tracked separately from the song, so a media ID change is
                // noticed even when the song compares equal.
                String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                if (!Objects.equals(AudioManager.this.mediaId, mediaId)) {
                    AudioManager.this.mediaId = mediaId;
                    onMediaIdChanged();
                }
            }
        }
    };

    private void onMediaIdChanged() {
        Log.d(TAG, "onMediaIdChanged");
        // Maps prefixes to sources, for example wallaby.episode.7.-12345 to PODCAST; a null ID,
        // the feed-level wallaby.podcast form and unknown prefixes all give NONE.
        @MediaSource int type = NONE;
        if (mediaId != null) {
            if (mediaId.startsWith("wallaby.stream.")) {
                type = STREAM;
            } else if (mediaId.startsWith("wallaby.episode.")) {
                type = PODCAST;
            } else if (mediaId.startsWith("wallaby.soundcloud.")) {
                type = SOUNDCLOUD;
            } else if (mediaId.startsWith("wallaby.preroll.")) {
                type = PREROLL;
            }
        }
        if (type != mediaSource) {
            mediaSource = type;
        }
        // The hook receives the new ID only while connected; mediaSource is updated in every case.
        if (connected) {
            onMediaIdChanged(mediaId);
        }
    }

    private Uri createStreamUri(String streamUrl) {
        Uri uri = Uri.parse(streamUrl);
        // Adds an L_ID parameter carrying the advertising ID with a fixed prefix, only when the ID
        // is known and the host contains one fixed host name (a substring test); all other URIs
        // are returned unchanged.
        if (advertisingId != null && uri.getHost() != null && uri.getHost().contains("abacast.net")) {
            uri = uri.buildUpon()
                    .appendQueryParameter("L_ID", "GAID:" + advertisingId)
                    .build();
        }
        return uri;
    }

    @PlaybackState
    private static int stateToPlaybackState(int state) {
        // Maps framework state values to the compat constants; connecting, skipping and any other
        // value become STATE_NONE, so the onPlaybackStateChanged hook only ever sees the eight
        // states listed here.
        switch (state) {
            case android.media.session.PlaybackState.STATE_STOPPED:
                return PlaybackStateCompat.STATE_STOPPED;
            case android.media.session.PlaybackState.STATE_PAUSED:
                return PlaybackStateCompat.STATE_PAUSED;
            case android.media.session.PlaybackState.STATE_PLAYING:
                return PlaybackStateCompat.STATE_PLAYING;
            case android.media.session.PlaybackState.STATE_FAST_FORWARDING:
                return PlaybackStateCompat.STATE_FAST_FORWARDING;
            case android.media.session.PlaybackState.STATE_REWINDING:
                return PlaybackStateCompat.STATE_REWINDING;
            case android.media.session.PlaybackState.STATE_BUFFERING:
                return PlaybackStateCompat.STATE_BUFFERING;
            case android.media.session.PlaybackState.STATE_ERROR:
                return PlaybackStateCompat.STATE_ERROR;
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    /**
     * Receive callback when the {@link MediaService} connects.
     */
    protected void onConnected() {}

    /**
     * Receive callback when the active media item changes.
     *
     * @param mediaId The new media ID.
     */
    @SuppressWarnings("unused")
    protected void onMediaIdChanged(String mediaId) {}

    /**
     * Receive callback when playback state changes.
     *
     * @param playbackState New playback state (STATE_NONE if no active media item).
     */
    protected void onPlaybackStateChanged(@PlaybackState int playbackState) {}

    /**
     * Receive callback for new song metadata.
     *
     * @param song New song metadata or null if no active media item.
     */
    protected void onNewSong(Song song) {}

    /**
     * Receive callback for new DFP ad metadata.
     *
     * @param ad DFP ad metadata.
     */
    @SuppressWarnings("unused")
    protected void onDfpAd(DfpAd ad) {}

    /**
     * Receive callback for new Triton ad extras.
     *
     * @param bundle Bundle of Triton ad metadata.
     */
    @SuppressWarnings("unused")
    protected void onTritonAd(Bundle bundle) {}
}
