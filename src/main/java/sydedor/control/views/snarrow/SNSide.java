/*
 * Names the two sides an arrow can point to and writes them into a Parcel as their ordinal.
 */
package sydedor.control.views.snarrow;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * defines which side is the target
 */

public enum SNSide implements Parcelable {

    /**
     * The left side
     */
    LEFT,
    /**
     * The right side
     */
    RIGHT;

    public static final Parcelable.Creator<SNSide> CREATOR = new Parcelable.Creator<SNSide>() {
        @Override
        public SNSide createFromParcel(Parcel source) {
            // Reads the index back into values(), so LEFT is 0 and RIGHT is 1; reordering the
            // constants would change how written parcels decode.
            return SNSide.values()[source.readInt()];
        }

        @Override
        public SNSide[] newArray(int size) {
            return new SNSide[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
