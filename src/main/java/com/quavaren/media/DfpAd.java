package com.quavaren.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An in-stream DFP ad, as the media service's playback state extras carry it: its ad tag.
 */
public class DfpAd implements Parcelable {
    private final String tag;

    public DfpAd(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The tag is the whole parcel, and a null tag reads back as null.
        parcel.writeString(tag);
    }

    public static final Creator<DfpAd> CREATOR = new Creator<DfpAd>() {
        @Override
        public DfpAd createFromParcel(Parcel parcel) {
            // This reads back exactly what writeToParcel wrote: one string.
            return new DfpAd(parcel.readString());
        }

        @Override
        public DfpAd[] newArray(int size) {
            return new DfpAd[size];
        }
    };
}
