package com.quavaren.media.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quavaren.media.DfpAd;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of the {@link MediaService} session that a token names: its transport controls,
 * play commands, state and metadata. The service runs in the app's own process, so the controller
 * speaks to its session directly.
 */
public class MediaServiceController {
    /**
     * Action and key names shared with MediaService, which imports them statically.
     */
    static final String ACTION_PLAY = "com.quavaren.media.action.PLAY";
    static final String ACTION_SET_QUEUE = "com.quavaren.media.action.SET_QUEUE";
    static final String ACTION_AUTO_ADVANCE = "com.quavaren.media.action.AUTO_ADVANCE";
    static final String ACTION_ERROR = "com.quavaren.media.action.ERROR";

    static final String KEY_URI = "uri";
    static final String KEY_LOCAL_URI = "localUri";
    static final String KEY_TITLE = "title";
    static final String KEY_IMAGE = "defaultImageUrl";
    static final String KEY_MEDIA_ID = "mediaId";
    static final String KEY_STREAM_TYPE = "streamType";
    static final String KEY_CAPTURE_METADATA = "captureMetadata";
    static final String KEY_DELIMITER = "metadataDelimiter";
    static final String KEY_ARTIST_FIRST = "artistFirst";
    static final String KEY_QUEUE = "queue";
    static final String KEY_POSITION = "position";
    static final String KEY_VALUE = "value";

    static final String METADATA_KEY_REMOTE_URI = "com.quavaren.media.REMOTE_URI";
    /**
     * Keys in the playback state extras that getDfpAd and getTritonAd read.
     */
    static final String EXTRA_DFP_AD = "com.quavaren.media.DFP_AD";
    static final String EXTRA_TRITON_AD = "com.quavaren.media.TRITON_AD";

    /** Triton Digital's live stream address: the mount, then .mp3 or, for an AAC mount, .aac. */
    private static final String TRITON_LIVE_STREAM = "https://playerservices.streamtheworld.com/api/livestream-redirect/";

    private final MediaService service;
    private final MediaSessionCompat.Token token;

    /**
     * Throws when no live service in this process owns the token, for instance after it was
     * destroyed.
     */
    public MediaServiceController(Context context, MediaSessionCompat.Token token) throws RemoteException {
        this.service = MediaService.forToken(token);
        if (service == null) {
            throw new RemoteException("No media session for this token");
        }
        this.token = token;
    }

    public TransportControls getTransportControls() {
        // Commands run directly on the caller's thread, not through the session.
        return new TransportControls(service.sessionCallback);
    }

    public MediaSessionCompat.Token getSessionToken() {
        return token;
    }

    /**
     * Callbacks run on the main thread. The service holds each one until it is unregistered.
     */
    public void registerCallback(MediaControllerCompat.Callback callback) {
        service.addCallback(callback);
    }

    public void unregisterCallback(MediaControllerCompat.Callback callback) {
        service.removeCallback(callback);
    }

    public PlaybackStateCompat getPlaybackState() {
        return service.getPlaybackState();
    }

    public MediaMetadataCompat getMetadata() {
        return service.getMetadata();
    }

    /**
     * @return the URI of the remote media that is playing or was last played, or null
     */
    public String getRemoteUri() {
        MediaMetadataCompat metadata = getMetadata();
        // Null before the service has published any metadata.
        return metadata != null ? metadata.getString(METADATA_KEY_REMOTE_URI) : null;
    }

    public DfpAd getDfpAd() {
        Bundle extras = extras();
        return extras != null ? extras.getParcelable(EXTRA_DFP_AD) : null;
    }

    public Bundle getTritonAd() {
        Bundle extras = extras();
        return extras != null ? extras.getBundle(EXTRA_TRITON_AD) : null;
    }

    private Bundle extras() {
        PlaybackStateCompat state = getPlaybackState();
        Bundle extras = state != null ? state.getExtras() : null;
        if (extras != null) {
            // Without the app's class loader, reading the DfpAd out of the extras would fail.
            extras.setClassLoader(DfpAd.class.getClassLoader());
        }
        return extras;
    }

    /** Commands to the session, handled as the session handles them from any other controller. */
    public static class TransportControls {
        private final MediaSessionCompat.Callback session;

        TransportControls(MediaSessionCompat.Callback session) {
            this.session = session;
        }

        public void play() {
            session.onPlay();
        }

        public void pause() {
            session.onPause();
        }

        public void stop() {
            session.onStop();
        }

        public void seekTo(long position) {
            session.onSeekTo(position);
        }

        public void error(String description) {
            Bundle extras = new Bundle(1);
            extras.putString(KEY_VALUE, description);
            session.onCustomAction(ACTION_ERROR, extras);
        }

        /** Sets the queue and the item to play from; play() starts it. */
        public void setQueue(int position, List<QueueItem> queue) {
            Bundle extras = new Bundle(2);
            extras.putInt(KEY_POSITION, position);
            // The list is copied, so later changes to the caller's list do not reach the service.
            extras.putParcelableArrayList(KEY_QUEUE, new ArrayList<>(queue));
            session.onCustomAction(ACTION_SET_QUEUE, extras);
        }

        /** Whether the next queue item plays when one ends. */
        public void setQueueAutoAdvance(boolean autoAdvance) {
            Bundle extras = new Bundle(1);
            extras.putBoolean(KEY_VALUE, autoAdvance);
            session.onCustomAction(ACTION_AUTO_ADVANCE, extras);
        }

        void play(Bundle command) {
            session.onCustomAction(ACTION_PLAY, command);
        }
    }

    /** A command to play one stream or file, which replaces any queue. */
    public static class PlayCommandBuilder {
        private final Bundle command = new Bundle();
        private final Uri uri;

        public PlayCommandBuilder(Uri uri, String title) {
            this.uri = uri;
            command.putString(KEY_URI, uri.toString());
            command.putString(KEY_TITLE, title);
        }

        /** A Triton station, played from the live stream of its mount. */
        public PlayCommandBuilder(String broadcasterId, String station, String mount, String title, String distributor) {
            // Only a mount ending in uppercase "AAC" gets ".aac". For example, "STATIONAAC" with
            // distributor "d" becomes "…/STATIONAAC.aac?dist=d", and any other mount gets ".mp3".
            this(Uri.parse(TRITON_LIVE_STREAM + mount + (mount.endsWith("AAC") ? ".aac" : ".mp3")).buildUpon()
                    .appendQueryParameter("dist", distributor).build(), title);
            command.putString("broadcasterId", broadcasterId);
            command.putString("station", station);
        }

        public Uri getUri() {
            return uri;
        }

        public PlayCommandBuilder id(int id) {
            command.putInt("id", id);
            return this;
        }

        public PlayCommandBuilder mediaId(String mediaId) {
            command.putString(KEY_MEDIA_ID, mediaId);
            return this;
        }

        public PlayCommandBuilder defaultImageUrl(String imageUrl) {
            command.putString(KEY_IMAGE, imageUrl);
            return this;
        }

        /** 0 for a live stream, 1 for a file. */
        public PlayCommandBuilder streamType(int streamType) {
            command.putInt(KEY_STREAM_TYPE, streamType);
            return this;
        }

        /** Whether the song is read from the live stream's ICY metadata. */
        public PlayCommandBuilder captureMetadata(boolean captureMetadata) {
            command.putBoolean(KEY_CAPTURE_METADATA, captureMetadata);
            return this;
        }

        /** What stands between artist and title in the stream's title. */
        public PlayCommandBuilder metadataDelimiter(String delimiter) {
            // Null or empty falls back to " - ".
            command.putString(KEY_DELIMITER, delimiter);
            return this;
        }

        /**
         * Without this, the title is taken as first and the artist as second.
         */
        public PlayCommandBuilder isArtistFirstInMetadata(boolean artistFirst) {
            command.putBoolean(KEY_ARTIST_FIRST, artistFirst);
            return this;
        }

        public PlayCommandBuilder tuneGenieUrl(String tuneGenieUrl) {
            command.putString("tuneGenieUrl", tuneGenieUrl);
            return this;
        }

        public PlayCommandBuilder loadAlbumArt(boolean loadAlbumArt) {
            command.putBoolean("loadAlbumArt", loadAlbumArt);
            return this;
        }

        public void execute(TransportControls controls) {
            // A copy is sent, because the service keeps the bundle as its item and later builder
            // calls must not change it.
            controls.play(new Bundle(command));
        }
    }
}
