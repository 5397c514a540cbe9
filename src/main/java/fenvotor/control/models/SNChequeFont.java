package fenvotor.control.models;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.FontRes;

/**
 * This class contains information about Cheque font. The class is parcelable,
 * therefore, it can be passed on a bundle.
 */

public class SNChequeFont implements Parcelable {

    @SuppressWarnings("unused")
    /** Font res to be used by the cheque screens. */
    @FontRes
    private int fontRes;

    /** Text size to be used by the cheque screens. */
    private int textSize;

    /** Default origin constructor with provided values. */
    public SNChequeFont(@FontRes int fontRes, int textSize) {
        // Values are stored as given, with no range check on the text size.
        this.fontRes = fontRes;
        this.textSize = textSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** This method is used to create instanse state capture as parcelable.
     * @param out Parcel instance which is the target of current capture.
     * @param flags Flags for the parcelable creation.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // fontRes is written before textSize, and the Parcel constructor must read them in that
        // same order.
        out.writeInt(fontRes);
        out.writeInt(textSize);
    }

    /**
     * Reads in the order writeToParcel writes: fontRes, then textSize.
     */
    protected  SNChequeFont(Parcel out){
        fontRes = out.readInt();
        textSize = out.readInt();
    }

    /** Parcelable creator that will be used to reconstruct current class instance.
     * This method will be used by Android to perform the serialization internally.
     */
    public static final Parcelable.Creator<SNChequeFont> CREATOR = new Parcelable.Creator<SNChequeFont>() {
        @Override
        public SNChequeFont createFromParcel(Parcel source){
            return new SNChequeFont(source);
        }

        @Override
        public SNChequeFont[] newArray(int i) {
            return new SNChequeFont[i];
        }
    };

    /** Getter of font res.
     * @return Font resource of the cheque font.
     */
    public int getFontRes() {
        return fontRes;
    }

    /** Getter of text size.
     * @return Text size of the cheque font.
     */
    public int getTextSize() {
        return textSize;
    }
}
