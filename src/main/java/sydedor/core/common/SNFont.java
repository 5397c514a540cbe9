/*
 * Pairs a font resource id with a text size and lets the pair travel between Android components as
 * a Parcelable.
 */
package sydedor.core.common;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.FontRes;

public class SNFont implements Parcelable {
    @FontRes int fontRes;
    int textSize;
    public SNFont(@FontRes int fontRes, int textSize) {
        this.fontRes = fontRes;
        this.textSize = textSize;
    }

    public int getFontRes() {
        return fontRes;
    }

    public int getTextSize() {
        return textSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The font is written first, then the size; the Parcel constructor reads them in the same
        // order, and the two must stay matched.
        dest.writeInt(this.fontRes);
        dest.writeInt(this.textSize);
    }

    protected SNFont(Parcel in) {
        this.fontRes = in.readInt();
        this.textSize = in.readInt();
    }

    public static final Creator<SNFont> CREATOR = new Creator<SNFont>() {
        @Override
        public SNFont createFromParcel(Parcel source) {
            return new SNFont(source);
        }

        @Override
        public SNFont[] newArray(int size) {
            return new SNFont[size];
        }
    };
}
