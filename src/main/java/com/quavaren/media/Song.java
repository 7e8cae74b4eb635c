package com.quavaren.media;

import android.support.v4.media.MediaMetadataCompat;

import java.util.Objects;

/**
 * The song that is playing: artist, title and image, as the media service's metadata gives them.
 */
public class Song {
    private final String artist;
    private final String title;
    private final String imageUrl;

    public Song(String artist, String title, String imageUrl) {
        this.artist = artist;
        this.title = title;
        this.imageUrl = imageUrl;
    }

    /**
     * @return the metadata's song, or null when it names neither an artist nor a title
     */
    public static Song createFromMediaMetadata(MediaMetadataCompat metadata) {
        String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
        String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        // A song with only an artist or only a title is still made, and the missing one stays
        // null.
        if (artist == null && title == null) {
            return null;
        }
        // The image URL may be null when the metadata has no art URI.
        return new Song(artist, title, metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Song)) return false;
        Song song = (Song) o;
        // The image takes part, so the same artist and title with new art is a different song.
        // Null fields equal each other.
        return Objects.equals(artist, song.artist) && Objects.equals(title, song.title) && Objects.equals(imageUrl, song.imageUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artist, title, imageUrl);
    }
}
