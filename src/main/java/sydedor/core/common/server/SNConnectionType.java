/*
 * Names the two ways of reaching the server and lets them travel in an Android Parcel by writing
 * each constant's ordinal, which createFromParcel maps back through values().
 */
package sydedor.core.common.server;

import android.os.Parcel;
import android.os.Parcelable;

public enum SNConnectionType implements Parcelable {
    /**
     * WebSockets streaming over HTTP
     */
    WEB_SOCKET,

    /**
     * Regular HTTP Polling
     */
    POLLING;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<SNConnectionType> CREATOR = new Parcelable.Creator<SNConnectionType>() {

        public SNConnectionType createFromParcel(Parcel in) {
            // The int read must be an ordinal written by writeToParcel; reordering the constants
            // changes what stored values mean.
            return SNConnectionType.values()[in.readInt()];
        }

        public SNConnectionType[] newArray(int size) {
            return new SNConnectionType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
