/*
 * Commands reach the session callback from the system session or directly from in-process
 * controllers, which find the service by session token in a static map. A play command stores its
 * arguments as the current item, then start() releases any earlier player and ICY reader, builds a
 * new MediaPlayer and prepares it asynchronously, and the player's listeners drive the later state
 * changes. Every state or metadata change goes through publishState or publishMetadata, which
 * cache the value for the getters, set it on the session and post it to each registered callback
 * on the main looper. With capture on, a reader thread posts each new stream title back to the
 * main thread, where it becomes the published artist and song.
 */
package com.quavaren.media.service;

import static com.quavaren.media.service.MediaServiceController.*;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the app's audio: a media session whose commands, from the app's controller or any other,
 * play one stream or file, or a queue, with a MediaPlayer. A downloaded item plays from its local
 * file. It publishes the playback state, with position and speed, and the metadata of what plays;
 * for a live stream with metadata capture on, the song comes from the stream's ICY StreamTitle.
 */
public class MediaService extends Service {
    private static final String TAG = "MediaService";
    /**
     * Maps each session token to its service so an in-process controller can reach the service
     * directly; entries are added in onCreate and removed in onDestroy, so a token resolves only
     * while its service lives.
     */
    private static final Map<MediaSessionCompat.Token, MediaService> SERVICES = new HashMap<>();

    /**
     * Package-visible so the controller's transport controls call the same callback the session
     * uses, giving in-process commands the same handling as those from other controllers.
     */
    final MediaSessionCompat.Callback sessionCallback = new SessionCallback();
    /**
     * Updates to registered callbacks are posted through this main-looper handler, so callbacks
     * run on the main thread after the publishing call has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MediaControllerCompat.Callback> callbacks = new ArrayList<>();
    private MediaSessionCompat session;
    private MediaSessionDelegate mediaSessionDelegate;

    private MediaPlayer player;
    /**
     * True only between the prepared listener and the next release; position, seek and resume are
     * guarded by it, since an unprepared MediaPlayer rejects those calls.
     */
    private boolean prepared;
    /**
     * Whether playback begins once preparation ends; onPause clears it, so a pause while buffering
     * leaves the prepared player paused.
     */
    private boolean playWhenReady;
    /** What plays: a play command's arguments, or those of the current queue item. */
    private Bundle item;
    private List<QueueItem> queue;
    /**
     * Index into queue of the item that plays, also published as the active queue item ID.
     */
    private int queueIndex;
    /**
     * Set only by the auto-advance action and kept when a new queue is set; read at completion.
     */
    private boolean autoAdvance;
    private PlaybackStateCompat state;
    private MediaMetadataCompat metadata;
    /**
     * Milliseconds; nonzero only for stream type 1 once prepared, and 0 keeps it out of the
     * metadata.
     */
    private long duration;
    /**
     * Artist and title parsed from the ICY StreamTitle; while songTitle is null the item's own
     * title is published.
     */
    private String artist;
    private String songTitle;
    /**
     * The reader for the current item, or null; onStreamTitle compares against it to drop titles
     * posted by a reader halted since.
     */
    private IcyReader icyReader;

    /**
     * Starts the service so that it outlives its bindings; where the system allows no start from
     * the background, binding still creates it.
     */
    public static void safeStart(Context context) {
        // startService can throw when the app may not start services from the background; the
        // failure is only logged and the service is left to be created by binding.
        try {
            context.startService(new Intent(context, MediaService.class));
        } catch (IllegalStateException | SecurityException e) {
            Log.d(TAG, "Media service not started: " + e.getMessage());
        }
    }

    /**
     * Returns null when no live service owns that token, which the controller turns into a
     * RemoteException.
     */
    static MediaService forToken(MediaSessionCompat.Token token) {
        return SERVICES.get(token);
    }

    /**
     * Returned for each bind; gives the client the session token, from which a controller is built
     * through forToken, and lets it set the delegate.
     */
    public class LocalBinder extends Binder {
        public MediaSessionCompat.Token getMediaToken() {
            return session.getSessionToken();
        }

        public void setMediaSessionDelegate(MediaSessionDelegate delegate) {
            mediaSessionDelegate = delegate;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The token is registered only after the callback is set and the session is active, so a
        // controller that finds the service can command it at once.
        session = new MediaSessionCompat(this, TAG);
        session.setCallback(sessionCallback);
        session.setActive(true);
        SERVICES.put(session.getSessionToken(), this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: if the process is killed the system doesn't restart the service; a later
        // start or bind creates it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing first stops the player and halts the ICY reader before the session they
        // publish to is released.
        release();
        SERVICES.remove(session.getSessionToken());
        session.release();
        super.onDestroy();
    }

    /**
     * Callbacks stay until removed; adding the same one twice makes it receive each update twice.
     */
    void addCallback(MediaControllerCompat.Callback callback) {
        callbacks.add(callback);
    }

    void removeCallback(MediaControllerCompat.Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Null until the first publishState call.
     */
    PlaybackStateCompat getPlaybackState() {
        return state;
    }

    MediaMetadataCompat getMetadata() {
        return metadata;
    }

    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            // Set first so that a player still preparing starts playing when its prepared listener
            // runs.
            playWhenReady = true;
            // With no player, play restarts the current item from the beginning, such as after
            // stop, an error or a new queue; with no item it only sets the flag.
            if (player == null) {
                if (item != null) {
                    start();
                }
            } else if (prepared && !player.isPlaying()) {
                player.start();
                publishState(PlaybackStateCompat.STATE_PLAYING, null);
            }
        }

        @Override
        public void onPause() {
            playWhenReady = false;
            // prepared is checked first because player is null after a release and an unprepared
            // player can't be asked isPlaying.
            if (prepared && player.isPlaying()) {
                player.pause();
            }
            // With no item there is nothing to report as paused.
            if (item != null) {
                publishState(PlaybackStateCompat.STATE_PAUSED, null);
            }
        }

        @Override
        public void onStop() {
            // Stop drops the player but keeps item and queue, so a later play starts the same item
            // again from its beginning.
            release();
            publishState(PlaybackStateCompat.STATE_STOPPED, null);
        }

        @Override
        public void onSeekTo(long position) {
            // Seeks before preparation are dropped, not deferred; the seek-complete listener
            // republishes the state with the new position.
            if (prepared) {
                player.seekTo((int) position);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            switch (action) {
                // A single play command clears the queue, so the state carries no active queue
                // item and completion stops rather than advances.
                case ACTION_PLAY:
                    queue = null;
                    item = extras;
                    playWhenReady = true;
                    start();
                    break;
                // Setting a queue stops what plays and publishes the chosen item's metadata in the
                // stopped state; playback waits for a later play.
                case ACTION_SET_QUEUE:
                    queue = extras.getParcelableArrayList(KEY_QUEUE);
                    queueIndex = extras.getInt(KEY_POSITION);
                    item = itemOf(queue.get(queueIndex));
                    release();
                    resetSong();
                    publishMetadata();
                    publishState(PlaybackStateCompat.STATE_STOPPED, null);
                    break;
                case ACTION_AUTO_ADVANCE:
                    // Takes effect at the next completion only.
                    autoAdvance = extras.getBoolean(KEY_VALUE);
                    break;
                case ACTION_ERROR:
                    // Lets a client report a failure: playback is released and the state becomes
                    // an error carrying the given text.
                    release();
                    publishState(PlaybackStateCompat.STATE_ERROR, extras.getString(KEY_VALUE));
                    break;
                default:
                    Log.w(TAG, "Unknown action " + action);
            }
        }
    }

    /**
     * Gives a queue item the same Bundle shape as a play command, so start and publishMetadata
     * handle both alike. Stream type 1 marks it as a file, so its duration is published once
     * prepared; capture stays off because the bundle lacks that key and getBoolean defaults to
     * false.
     */
    private static Bundle itemOf(QueueItem queueItem) {
        Bundle result = new Bundle();
        result.putString(KEY_URI, queueItem.uri.toString());
        result.putString(KEY_LOCAL_URI, queueItem.localUri);
        result.putString(KEY_TITLE, queueItem.title);
        result.putString(KEY_IMAGE, queueItem.imageUrl);
        result.putString(KEY_MEDIA_ID, queueItem.getMediaId());
        result.putInt(KEY_STREAM_TYPE, 1);
        return result;
    }

    /** Prepares the current item, and plays it once prepared unless paused meanwhile. */
    private void start() {
        // Order matters: releasing first halts the old reader so its posted titles are ignored,
        // and resetSong before publishMetadata keeps the previous song's artist, title and
        // duration out of the new item's metadata.
        release();
        resetSong();
        publishMetadata();

        // A downloaded item plays from its local file; the remote URI is still what ICY capture
        // and the published metadata use.
        String localUri = item.getString(KEY_LOCAL_URI);
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            // Only stream type 1 gets a duration; an unknown duration comes back negative, e.g.
            // -1, and Math.max turns it into 0, which publishMetadata leaves out.
            duration = item.getInt(KEY_STREAM_TYPE) == 1 ? Math.max(mp.getDuration(), 0) : 0;
            publishMetadata();
            if (playWhenReady) {
                mp.start();
                publishState(PlaybackStateCompat.STATE_PLAYING, null);
            } else {
                publishState(PlaybackStateCompat.STATE_PAUSED, null);
            }
        });
        // Republishes the same state so its position and update time reflect the finished seek.
        mediaPlayer.setOnSeekCompleteListener(mp -> publishState(state.getState(), null));
        mediaPlayer.setOnCompletionListener(mp -> onCompletion());
        // Returning true marks the error handled, so MediaPlayer doesn't also call the completion
        // listener.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            release();
            publishState(PlaybackStateCompat.STATE_ERROR, "Playback error " + what + "/" + extra);
            return true;
        });
        // A bad URI or failed setup throws here; the player is then dropped, an error state
        // published and no reader started.
        try {
            mediaPlayer.setDataSource(this, Uri.parse(localUri != null ? localUri : item.getString(KEY_URI)));
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Can't play " + item.getString(KEY_URI), e);
            release();
            publishState(PlaybackStateCompat.STATE_ERROR, e.getMessage());
            return;
        }
        // Buffering lasts until the prepared listener publishes playing or paused.
        publishState(PlaybackStateCompat.STATE_BUFFERING, null);

        // The reader opens its own connection to the remote URI, apart from the player's.
        if (item.getBoolean(KEY_CAPTURE_METADATA)) {
            icyReader = new IcyReader(item.getString(KEY_URI));
            icyReader.start();
        }
    }

    private void onCompletion() {
        // E.g. three items at index 1 with auto-advance on: index 2 plays next; at index 2, 2 + 1
        // < 3 fails, so playback is released and stopped is published.
        if (queue != null && autoAdvance && queueIndex + 1 < queue.size()) {
            queueIndex++;
            item = itemOf(queue.get(queueIndex));
            start();
        } else {
            release();
            publishState(PlaybackStateCompat.STATE_STOPPED, null);
        }
    }

    /**
     * Resets prepared even with no player, so the guards fail until a new player is prepared;
     * item, queue and song data are left alone.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        if (icyReader != null) {
            // Halting disconnects the reader's connection, which ends its blocking read.
            icyReader.halt();
            icyReader = null;
        }
    }

    private void resetSong() {
        duration = 0;
        artist = null;
        songTitle = null;
    }

    private void publishState(int playbackState, String error) {
        // Every state offers the same actions. Position is the player's only when prepared, else
        // 0, and speed is 1 only while playing, so a controller can extrapolate position from the
        // update time while playing and sees it fixed otherwise.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_SEEK_TO)
                .setState(playbackState, prepared ? player.getCurrentPosition() : 0,
                        playbackState == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f, SystemClock.elapsedRealtime());
        if (error != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, error);
        }
        if (queue != null) {
            // The queue index doubles as the active item's ID; a single play command leaves it
            // off.
            builder.setActiveQueueItemId(queueIndex);
        }
        PlaybackStateCompat published = builder.build();
        // Stored before callbacks are posted, so a callback that calls getPlaybackState sees this
        // state or a later one.
        state = published;
        session.setPlaybackState(published);
        for (MediaControllerCompat.Callback callback : callbacks) {
            // Each callback gets its own post, captured now, so one removed before the post runs
            // still receives this update.
            handler.post(() -> callback.onPlaybackStateChanged(published));
        }
    }

    private void publishMetadata() {
        // Needs item set. The title is the parsed song title when there is one, else the item's;
        // the remote URI goes under the app's own key, read back by the controller's getRemoteUri,
        // even when a local file plays.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.getString(KEY_MEDIA_ID))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle != null ? songTitle : item.getString(KEY_TITLE))
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, item.getString(KEY_IMAGE))
                .putString(METADATA_KEY_REMOTE_URI, item.getString(KEY_URI));
        // Artist and duration are put only when known.
        if (artist != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
        }
        if (duration > 0) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }
        MediaMetadataCompat published = builder.build();
        metadata = published;
        session.setMetadata(published);
        for (MediaControllerCompat.Callback callback : callbacks) {
            handler.post(() -> callback.onMetadataChanged(published));
        }
    }

    /** Splits a stream title at the stream's delimiter into artist and title, in the stream's order. */
    private void onStreamTitle(IcyReader reader, String streamTitle) {
        // Drops titles posted by a reader halted since, such as one from the previous item.
        if (reader != icyReader) {
            return;
        }
        String delimiter = item.getString(KEY_DELIMITER);
        // A missing or empty delimiter falls back to " - "; an empty one would match at index 0.
        if (delimiter == null || delimiter.isEmpty()) {
            delimiter = " - ";
        }
        // E.g. "Band - Song" with the default delimiter: at is 4, first is "Band", second is
        // "Song"; only the first occurrence splits.
        int at = streamTitle.indexOf(delimiter);
        if (at < 0) {
            // Without the delimiter the whole text is the song title and any earlier artist is
            // cleared.
            artist = null;
            songTitle = streamTitle.trim();
        } else {
            String first = streamTitle.substring(0, at).trim();
            String second = streamTitle.substring(at + delimiter.length()).trim();
            // An unset flag reads as false, so the first part is taken as the title.
            boolean artistFirst = item.getBoolean(KEY_ARTIST_FIRST);
            artist = artistFirst ? first : second;
            songTitle = artistFirst ? second : first;
        }
        publishMetadata();
    }

    /** Reads a live stream's ICY metadata blocks and hands each new StreamTitle to the service. */
    private class IcyReader extends Thread {
        private final String url;
        /**
         * Volatile because halt runs on the main thread while run reads the flag and sets the
         * connection on the reader thread.
         */
        private volatile boolean halted;
        private volatile HttpURLConnection connection;

        IcyReader(String url) {
            super("IcyReader");
            this.url = url;
        }

        void halt() {
            // The flag comes first, so the IOException caused by the disconnect is recognised as
            // expected and not logged.
            halted = true;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                // Stored in the field before connecting, so a halt from here on can disconnect it.
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Asks the server to interleave metadata; the icy-metaint header gives the audio
                // byte count between blocks.
                connection.setRequestProperty("Icy-MetaData", "1");
                int interval = connection.getHeaderFieldInt("icy-metaint", 0);
                // A missing or non-positive interval means no metadata comes, so the reader ends
                // and the finally block disconnects.
                if (interval <= 0) {
                    return;
                }
                DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
                byte[] audio = new byte[interval];
                String last = null;
                while (!halted) {
                    // Skips exactly one interval of audio bytes to reach the next metadata block.
                    in.readFully(audio);
                    // The length byte counts units of 16 bytes, e.g. 2 gives a 32-byte block and 0
                    // an empty one.
                    byte[] block = new byte[in.readUnsignedByte() * 16];
                    in.readFully(block);
                    String text = new String(block, StandardCharsets.UTF_8);
                    // 13 is the length of "StreamTitle='", so the title runs from after the quote
                    // to the next "';".
                    int start = text.indexOf("StreamTitle='");
                    int end = start < 0 ? -1 : text.indexOf("';", start + 13);
                    // Holds only when both markers were found, since end is -1 when either is
                    // missing and start + 13 exceeds start otherwise.
                    if (end > start) {
                        String title = text.substring(start + 13, end);
                        // Only a title differing from the last one is posted, so repeated blocks
                        // don't republish metadata.
                        if (!title.equals(last)) {
                            last = title;
                            // Posted with this reader's identity, which onStreamTitle checks on
                            // the main thread.
                            handler.post(() -> onStreamTitle(this, title));
                        }
                    }
                }
            } catch (IOException e) {
                // An IOException after halt is the expected result of the disconnect; the end of
                // the stream also arrives here as an IOException.
                if (!halted) {
                    Log.d(TAG, "Stream metadata ended: " + e.getMessage());
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
