package nornemex.control.models;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.FontRes;

/**
 * An API model that holds data about the font that the OCR should use.
 */
@SuppressWarnings("WeakerAccess")
public class SNHybridOCRFont implements Parcelable {

    /**
     * Both fields are written to and read from the parcel in the same order, fontRes then
     * textSize; changing one side alone swaps the values.
     */
    @FontRes
    int fontRes;
    int textSize;

    /**
     * Creates a new API model that holds font data.
     *
     * @param fontRes  The font resource.
     * @param textSize The text size of the font in this resource.
     */
    public SNHybridOCRFont(@FontRes int fontRes, int textSize) {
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
        // No file descriptors are held, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.fontRes);
        parcel.writeInt(this.textSize);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them.
     */
    protected SNHybridOCRFont(Parcel in) {
        this.fontRes = in.readInt();
        this.textSize = in.readInt();
    }

    public static final Creator<SNHybridOCRFont> CREATOR = new Creator<SNHybridOCRFont>() {
        @Override
        public SNHybridOCRFont createFromParcel(Parcel source) {
            return new SNHybridOCRFont(source);
        }

        @Override
        public SNHybridOCRFont[] newArray(int size) {
            return new SNHybridOCRFont[size];
        }
    };
}
