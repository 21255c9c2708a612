/*
 * Lets a sparse key-to-boolean map travel in a Parcel or a Bundle. writeToParcel writes the entry
 * count, then a key and a 0 or 1 int for each entry in index order. CREATOR reads that same layout
 * back into a new instance, so the writer and the reader must change together.
 */
package com.meltabex.slowmo.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

/**
 * A SparseBooleanArray that can be put in a Bundle, holding a copy of the one it is built from.
 */
public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {

    public static final Creator<SparseBooleanArrayParcelable> CREATOR = new Creator<SparseBooleanArrayParcelable>() {
        @Override
        public SparseBooleanArrayParcelable createFromParcel(Parcel source) {
            // Starts from an empty copy and fills it with put, which keeps the keys sorted
            // whatever order the parcel holds.
            SparseBooleanArrayParcelable array = new SparseBooleanArrayParcelable(new SparseBooleanArray());
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                // The key is read before the value, matching writeToParcel. Any nonzero int reads
                // as true.
                array.put(source.readInt(), source.readInt() != 0);
            }
            return array;
        }

        @Override
        public SparseBooleanArrayParcelable[] newArray(int size) {
            return new SparseBooleanArrayParcelable[size];
        }
    };

    /**
     * Copies every entry into this instance, so later changes to the given array do not reach it.
     */
    public SparseBooleanArrayParcelable(SparseBooleanArray sparseBooleanArray) {
        for (int i = 0; i < sparseBooleanArray.size(); i++) {
            put(sparseBooleanArray.keyAt(i), sparseBooleanArray.valueAt(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (int i = 0; i < size(); i++) {
            dest.writeInt(keyAt(i));
            dest.writeInt(valueAt(i) ? 1 : 0);
        }
    }
}
