/*
 * Holds one button's look (corner radius, background, text and border colours, border width) and
 * carries it across a Parcel. Every field defaults to zero when a setter is not called. SNUtils
 * turns the colours and radius into a drawable and resolves each colour as a resource id first.
 */
package fenvotor.control.models.uicustomization;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model class for a button's UI customization: corner radius, colours (a colour resource id or
 * an ARGB value) and border width.
 */
public class SNButtonUICustomization implements Parcelable {

    private float cornerRadius;
    private int backgroundColor;
    private int textColor;
    private int borderColor;
    private int borderWidth;

    public SNButtonUICustomization() {
        //do nothing
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them: one float, then four ints.
     * Adding or moving a field means changing both methods the same way.
     */
    protected SNButtonUICustomization(Parcel in) {
        cornerRadius = in.readFloat();
        backgroundColor = in.readInt();
        textColor = in.readInt();
        borderColor = in.readInt();
        borderWidth = in.readInt();
    }

    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel, for example when
     * the object travels in an Intent extra.
     */
    public static final Creator<SNButtonUICustomization> CREATOR = new Creator<SNButtonUICustomization>() {
        @Override
        public SNButtonUICustomization createFromParcel(Parcel in) {
            return new SNButtonUICustomization(in);
        }

        @Override
        public SNButtonUICustomization[] newArray(int size) {
            return new SNButtonUICustomization[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, because nothing written to the Parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format that the Parcel constructor reads back.
        dest.writeFloat(cornerRadius);
        dest.writeInt(backgroundColor);
        dest.writeInt(textColor);
        dest.writeInt(borderColor);
        dest.writeInt(borderWidth);
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }
}
