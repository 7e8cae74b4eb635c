/*
 * Carries one queue entry from the controller to the service inside a Bundle, where the service
 * copies its fields into a play-command Bundle. The creator reads fields back in exactly the order
 * writeToParcel writes them, so both must change together.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item of the media service's play queue: its remote URI, a local file URI to play instead
 * when it has been downloaded, its title, image and media ID.
 */
public class QueueItem implements Parcelable {
    /**
     * Package-visible so the service reads them directly when converting the item.
     */
    final Uri uri;
    /**
     * Null when the item isn't downloaded, in which case the remote URI plays.
     */
    final String localUri;
    final String title;
    final String imageUrl;
    private final String mediaId;

    public QueueItem(Uri uri, String localUri, String title, String imageUrl, String mediaId) {
        this.uri = uri;
        this.localUri = localUri;
        this.title = title;
        this.imageUrl = imageUrl;
        this.mediaId = mediaId;
    }

    /**
     * For an item not downloaded: localUri is null.
     */
    public QueueItem(Uri uri, String title, String imageUrl, String mediaId) {
        this(uri, null, title, imageUrl, mediaId);
    }

    public String getMediaId() {
        return mediaId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Written as a Parcelable, so the creator reads it back with Uri's class loader.
        parcel.writeParcelable(uri, flags);
        parcel.writeString(localUri);
        parcel.writeString(title);
        parcel.writeString(imageUrl);
        parcel.writeString(mediaId);
    }

    public static final Creator<QueueItem> CREATOR = new Creator<QueueItem>() {
        @Override
        public QueueItem createFromParcel(Parcel parcel) {
            // Java evaluates arguments left to right, so the four strings come back as localUri,
            // title, imageUrl and mediaId, in writing order.
            return new QueueItem(parcel.readParcelable(Uri.class.getClassLoader()), parcel.readString(),
                    parcel.readString(), parcel.readString(), parcel.readString());
        }

        @Override
        public QueueItem[] newArray(int size) {
            return new QueueItem[size];
        }
    };
}
