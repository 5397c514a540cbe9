package fenvotor.control.models.uicustomization;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import fenvotor.control.models.SNChequeFont;
import fenvotor.scanovateimaging.R;

/**
 * Model class for Popup UI customization.
 */
public class SNChequePopupUICustomization implements Parcelable {

    /**
     * Fonts stay null unless set. A null is parceled as a null marker and read back as null, so
     * code using these fields must allow null.
     */
    private SNChequeFont titleFont;
    private SNChequeFont messageFont;
    private SNChequeFont buttonFont;

    /**
     * Default corner radius for the popup background drawable. Any float is stored and parceled
     * unchanged, with no range check.
     */
    private float cornerRadius = 20f;

    /**
     * All color fields hold color resource ids, not ARGB values, and they are parceled as plain
     * ints.
     */
    @ColorRes
    private int titleTextColor          = R.color.snChequeDefaultDialogsTextBlueColor;
    @ColorRes
    private int messageTextColor        = R.color.snChequeDefaultDialogsTextBlueColor;
    @ColorRes
    private int buttonTextColor         = R.color.snChequeDialogButtonTextTealColor;
    @ColorRes
    private int backgroundColor         = R.color.snWhite;
    @ColorRes
    private int successSignColor        = R.color.snWhite;
    @ColorRes
    private int successSignBackgroundColor  = R.color.snChequeSuccessSignBackgroundGreen;
    @ColorRes
    private int buttonBackgroundColor   = R.color.snWhite;
    @ColorRes
    private int buttonTopEdgeColor      = R.color.snChequePopupButtonTopEdgeColor;

    /**
     * This field has no default, so it stays 0 until set. Android never assigns 0 as a resource
     * id, so 0 marks that no image was set.
     */
    @DrawableRes
    private int successSignImage;

    /**
     * Constructor for model class. Prepares object with default values.
     */
    public SNChequePopupUICustomization() {
        //Do nothing
    }

    /**
     * Constructor used by CREATOR to instantiate object.
     *
     * @param in Parcel to be used for unserialization.
     */
    protected SNChequePopupUICustomization(Parcel in) {
        // Read order must match writeToParcel exactly: three fonts, the corner radius, eight
        // colors, then the image id. Adding, removing or swapping a field on one side only shifts
        // every later value, so for example a color id would be read as the image id.
        titleFont               = in.readParcelable(SNChequeFont.class.getClassLoader());
        messageFont             = in.readParcelable(SNChequeFont.class.getClassLoader());
        buttonFont              = in.readParcelable(SNChequeFont.class.getClassLoader());
        cornerRadius            = in.readFloat();
        titleTextColor          = in.readInt();
        messageTextColor        = in.readInt();
        buttonTextColor         = in.readInt();
        backgroundColor         = in.readInt();
        successSignColor        = in.readInt();
        successSignBackgroundColor   = in.readInt();
        buttonBackgroundColor   = in.readInt();
        buttonTopEdgeColor      = in.readInt();
        successSignImage        = in.readInt();
    }

    /**
     * Parcelable mandatory creator.
     */
    public static final Creator<SNChequePopupUICustomization> CREATOR = new Creator<SNChequePopupUICustomization>() {
        @Override
        public SNChequePopupUICustomization createFromParcel(Parcel in) {
            return new SNChequePopupUICustomization(in);
        }

        @Override
        public SNChequePopupUICustomization[] newArray(int size) {
            return new SNChequePopupUICustomization[size];
        }
    };

    /**
     * Parcelable mandatory method.
     *
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Method to flatten the object, must support the CREATOR array.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or
     *              PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each font is written with its class name so that readParcelable can pick the matching
        // CREATOR. The class loader passed on the read side must be able to load SNChequeFont.
        dest.writeParcelable(titleFont,                 flags);
        dest.writeParcelable(messageFont,               flags);
        dest.writeParcelable(buttonFont,                flags);
        // The radius sits between the fonts and the colors. It must be read back with readFloat,
        // because readInt would return its raw bits.
        dest.writeFloat(cornerRadius);
        dest.writeInt(titleTextColor);
        dest.writeInt(messageTextColor);
        dest.writeInt(buttonTextColor);
        dest.writeInt(backgroundColor);
        dest.writeInt(successSignColor);
        dest.writeInt(successSignBackgroundColor);
        dest.writeInt(buttonBackgroundColor);
        dest.writeInt(buttonTopEdgeColor);
        // This is written last, so a field added after it must also be read after successSignImage
        // in the Parcel constructor.
        dest.writeInt(successSignImage);
    }

    /**
     * Gets the font for popup title
     * @return Font information object.
     */
    public SNChequeFont getTitleFont() {
        return titleFont;
    }

    /**
     * Sets the font for popup title
     * @param titleFont Font information object
     */
    public void setTitleFont(SNChequeFont titleFont) {
        this.titleFont = titleFont;
    }

    /**
     * Gets the font for popup message text
     * @return Font information object.
     */
    public SNChequeFont getMessageFont() {
        return messageFont;
    }

    /**
     * Sets the font for popup message text
     * @param messageFont Font information object
     */
    public void setMessageFont(SNChequeFont messageFont) {
        this.messageFont = messageFont;
    }

    /**
     * Gets the font for popup button text
     * @return Font information object.
     */
    public SNChequeFont getButtonFont() {
        return buttonFont;
    }

    /**
     * Sets the font for popup button text
     * @param buttonFont Font information object
     */
    public void setButtonFont(SNChequeFont buttonFont) {
        this.buttonFont = buttonFont;
    }

    /**
     * Gets corner radius for drawable
     *
     * @return Corner radius
     */
    public float getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Set corner radius for drawable popup background.
     *
     * @param cornerRadius Corner radius
     */
    public void setCornerRadius(float cornerRadius) {
        // The value is stored as given, so zero or negative radii are accepted without a check.
        this.cornerRadius = cornerRadius;
    }

    /**
     * Gets color for popup title text
     * @return color resource id
     */
    @ColorRes
    public int getTitleTextColor() {
        return titleTextColor;
    }

    /**
     * Sets color for popup title text
     * @param titleTextColor color resource id
     */
    public void setTitleTextColor(@ColorRes int titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    /**
     * Gets color for popup message text
     * @return color resource id
     */
    @ColorRes
    public int getMessageTextColor() {
        return messageTextColor;
    }

    /**
     * Sets color for popup message text
     * @param messageTextColor color resource id
     */
    public void setMessageTextColor(@ColorRes int messageTextColor) {
        this.messageTextColor = messageTextColor;
    }

    /**
     * Gets color for popup button text
     * @return color resource id
     */
    public int getButtonTextColor() {
        return buttonTextColor;
    }

    /**
     * Sets color for popup button text
     * @param buttonTextColor color resource id
     */
    public void setButtonTextColor(@ColorRes int buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    /**
     * Gets color of popup background
     * @return color resource id
     */
    @ColorRes
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Sets color of popup background
     * @param popupBackgroundColor color resource id
     */
    public void setBackgroundColor(@ColorRes int popupBackgroundColor) {
        this.backgroundColor = popupBackgroundColor;
    }

    /**
     * Gets color for success sign
     * @return color resource id
     */
    @ColorRes
    public int getSuccessSignColor() {
        return successSignColor;
    }

    /**
     * Sets color for success sign
     * @param successSignColor color resource id
     */
    public void setSuccessSignColor(@ColorRes int successSignColor) {
        this.successSignColor = successSignColor;
    }

    /**
     * Gets background color for success sign
     * @return color resource id
     */
    @ColorRes
    public int getSuccessSignBackgroundColor() {
        return successSignBackgroundColor;
    }

    /**
     * Sets background color for success sign
     * @param successSignBackgroundColor color resource id
     */
    public void setSuccessSignBackgroundColor(@ColorRes int successSignBackgroundColor) {
        this.successSignBackgroundColor = successSignBackgroundColor;
    }

    /**
     * Gets color of popup buttons background
     * @return color resource id
     */
    @ColorRes
    public int getButtonBackgroundColor() {
        return buttonBackgroundColor;
    }

    /**
     * Sets color of popup buttons background
     * @param buttonBackgroundColor color resource id
     */
    public void setButtonBackgroundColor(@ColorRes int buttonBackgroundColor) {
        this.buttonBackgroundColor = buttonBackgroundColor;
    }

    /**
     * Gets color for top edge of button background.
     * @return Resource id of color value.
     */
    @ColorRes
    public int getButtonTopEdgeColor() {
        return buttonTopEdgeColor;
    }

    /**
     * Sets color for top edge of button background.
     * @param buttonTopEdgeColor Resource id of color value.
     */
    public void setButtonTopEdgeColor(@ColorRes int buttonTopEdgeColor) {
        this.buttonTopEdgeColor = buttonTopEdgeColor;
    }

    /**
     * Gets drawable for success sign image
     * @return drawable resource id
     */
    @DrawableRes
    public int getSuccessSignImage() {
        return successSignImage;
    }

    /**
     * Sets drawable for success sign image
     * @param successSignImage drawable resource id
     */
    public void setSuccessSignImage(@DrawableRes int successSignImage) {
        // Passing 0 is accepted and returns the field to its unset state.
        this.successSignImage = successSignImage;
    }
}
