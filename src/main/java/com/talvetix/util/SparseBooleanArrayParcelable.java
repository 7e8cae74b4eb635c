/*
 * A SparseBooleanArray that can travel in a Parcel, for example inside a Bundle or saved state.
 * writeToParcel flattens the map into a count, a key array and a value array. CREATOR reads them
 * back in that same order and rebuilds the map with put.
 */
package com.talvetix.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {
    public SparseBooleanArrayParcelable() {
        super();
    }

    public SparseBooleanArrayParcelable(int capacity) {
        super(capacity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Index i of keys and values always refers to the same entry, which lets the reader pair
        // them back up.
        int[] keys = new int[size()];
        boolean[] values = new boolean[keys.length];

        for (int i = 0; i < keys.length; i++) {
            keys[i] = keyAt(i);
            values[i] = valueAt(i);
        }

        // The count goes first so the reader can size its arrays before filling them.
        parcel.writeInt(keys.length);
        parcel.writeIntArray(keys);
        parcel.writeBooleanArray(values);
    }

    public static final Creator<SparseBooleanArrayParcelable> CREATOR =
        new Creator<SparseBooleanArrayParcelable>() {
            @Override
            public SparseBooleanArrayParcelable createFromParcel(Parcel parcel) {
                // The read order must match the write order exactly: count, keys, then values. The
                // arrays are pre-sized from the count before readIntArray and readBooleanArray
                // fill them.
                final int size = parcel.readInt();
                int[] keys = new int[size];
                boolean[] values = new boolean[size];

                parcel.readIntArray(keys);
                parcel.readBooleanArray(values);

                SparseBooleanArrayParcelable result = new SparseBooleanArrayParcelable(size);

                for (int i = 0; i < size; i++) {
                    result.put(keys[i], values[i]);
                }

                return result;
            }

            @Override
            public SparseBooleanArrayParcelable[] newArray(int size) {
                return new SparseBooleanArrayParcelable[size];
            }
        };
}
