package nornemex.ocr.hybridocr;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import nornemex.control.models.SNHybridOCRFont;
import nornemex.hybridocr.R;

/**
 * Model class for UI customization properties.
 */
public class SNHybridOCRUICustomization implements Parcelable {
    /**
     * When unparceling, the platform looks up this field by the exact name CREATOR. It must stay
     * public static final, or reading this class from a parcel fails.
     */
    public static final Creator<SNHybridOCRUICustomization> CREATOR = new Creator<SNHybridOCRUICustomization>() {
        @Override
        public SNHybridOCRUICustomization createFromParcel(Parcel in) {
            return new SNHybridOCRUICustomization(in);
        }

        @Override
        public SNHybridOCRUICustomization[] newArray(int size) {
            // Returns an array of the given size filled with nulls.
            return new SNHybridOCRUICustomization[size];
        }
    };
    /**
     * The Parcel constructor assigns every field, so each default below is overwritten after
     * unparceling. These defaults only matter for instances created with the no-arg constructor.
     * All setters store their argument as given, with no null or range checks.
     */
    private BackButtonShape backButtonShape = BackButtonShape.ARROW_HEAD;
    private SNHybridOCRUICustomization.Side backButtonSide = SNHybridOCRUICustomization.Side.RIGHT;
    private int backButtonColor = R.color.snWhite;
    private boolean showLineAnimation = true;
    private int lineAnimationColor = R.color.snWhite;
    private Bitmap lineAnimationImage;
    /**
     * This is the only long field, parceled with writeLong and readLong. Changing its type means
     * changing both sides of the parcel code.
     */
    private long lineAnimationDuration = 1250l;
    private ScanFrameType scanFrameType = ScanFrameType.RECTANGLE;
    private float scanFrameLineWidth = 3;
    private float scanFrameLineLength = 75;
    private int scanFrameColorForCardInBounds = R.color.snOCRGreen;
    private int scanFrameColorForCardNotFound = R.color.snOCRRed;
    private int scanFrameColorForCardOutOfBounds = R.color.snOCRRed;
    private Paint.Join scanFrameLineJoin = Paint.Join.ROUND;
    private Paint.Cap scanFrameLineCap = Paint.Cap.ROUND;
    private float scanFrameCornerRadius = 14;
    /**
     * The default texts are Hebrew literals, not string resources, so they do not follow the
     * device locale. Callers that need another language must replace them through the setters.
     */
    private String scanInstructionsTextForCardInBounds = "סורק תעודה...";
    private String scanInstructionsTextForCardNotFound = "מקם תעודה במסגרת";
    private String scanInstructionsTextForCardOutOfBounds = "התעודה לא במסגרת";
    /**
     * This value is parceled as an int, unlike the long line animation duration. If its type
     * changes, keep the read and the write in sync.
     */
    private int scanInstructionsFadeAfter = 2000;
    /**
     * The fonts default to null because no font object is created here, and a null font
     * round-trips through the parcel as null.
     */
    private SNHybridOCRFont scanInstructionsFont;
    private int scanInstructionTextColor = R.color.snWhite;
    private int scanInstructionBackgroundColorForCardInBounds = R.color.snOCRGreen;
    private int scanInstructionBackgroundColorForCardNotFound = R.color.snOCRRed;
    private int scanInstructionBackgroundColorForCardOutOfBounds = R.color.snOCRRed;
    private int nativeLoaderColor = R.color.snWhite;
    private float nativeLoaderTransformScale = 1;
    @DrawableRes
    private int customLoaderImagesLayout;
    private int customLoaderImagesHeight = 60;
    private int moveToLandscapeAlertViewBackgroundColor = R.color.snWhite;
    private float moveToLandscapeAlertCornerRadius = 27;
    /**
     * Like the scan instruction texts, this message and the button text below default to Hebrew
     * literals.
     */
    private String moveToLandscapeAlertViewMessageText = "יש לסובב המכשיר למצב אופקי";
    private SNHybridOCRFont moveToLandscapeAlertViewMessageFont;
    private int moveToLandscapeAlertViewMessageTextColor = R.color.snBlack;
    private String moveToLandscapeAlertViewButtonText = "הבנתי";
    private int moveToLandscapeAlertViewButtonBackgroundColor = R.color.snButtonBlue;
    private int moveToLandscapeAlertViewButtonTextColor = R.color.snWhite;
    private SNHybridOCRFont moveToLandscapeAlertViewButtonFont;
    private float moveToLandscapeAlertViewButtonCornerRadius = 10;

    /**
     * Keeps every default declared in the field initializers.
     */
    public SNHybridOCRUICustomization() {

    }

    /**
     * Rebuilds an instance from a parcel produced by writeToParcel. Each read must match its write
     * in both type and position. Adding, removing or reordering a field on only one side shifts
     * every later read onto the wrong bytes. Values then come back garbled, or an enum ordinal
     * falls out of range. Nothing in the layout records a version, so a parcel only round-trips
     * between builds that share this exact order.
     */
    protected SNHybridOCRUICustomization(Parcel in) {
        // readParcelable needs a class loader that can see the enum so that its CREATOR can be
        // found by name. A null written by writeParcelable reads back as null, so a field set to
        // null stays null and does not fall back to its default.
        backButtonShape = in.readParcelable(BackButtonShape.class.getClassLoader());
        backButtonSide = in.readParcelable(SNHybridOCRUICustomization.Side.class.getClassLoader());
        backButtonColor = in.readInt();
        // The boolean travels as a single byte, 1 for true and 0 for false, and any nonzero byte
        // reads back as true.
        showLineAnimation = in.readByte() != 0;
        lineAnimationColor = in.readInt();
        // The Bitmap goes into the parcel through its own Parcelable implementation, so the size
        // of the parcel grows with the image's pixel data. A null image reads back as null.
        lineAnimationImage = in.readParcelable(Bitmap.class.getClassLoader());
        lineAnimationDuration = in.readLong();
        scanFrameType = in.readParcelable(ScanFrameType.class.getClassLoader());
        scanFrameLineWidth = in.readFloat();
        scanFrameLineLength = in.readFloat();
        scanFrameColorForCardInBounds = in.readInt();
        scanFrameColorForCardNotFound = in.readInt();
        scanFrameColorForCardOutOfBounds = in.readInt();
        // Paint.Join and Paint.Cap are Java enums, and Java serialization stores enums by constant
        // name. Unlike the nested enums in this class, their declaration order does not affect the
        // parcel. The cast fails if the stream holds a value of another type.
        scanFrameLineJoin = (Paint.Join) in.readSerializable();
        scanFrameLineCap = (Paint.Cap) in.readSerializable();
        scanFrameCornerRadius = in.readFloat();
        // A null string written by writeString reads back as null, not as the default text.
        scanInstructionsTextForCardInBounds = in.readString();
        scanInstructionsTextForCardNotFound = in.readString();
        scanInstructionsTextForCardOutOfBounds = in.readString();
        scanInstructionsFadeAfter = in.readInt();
        scanInstructionsFont = in.readParcelable(SNHybridOCRFont.class.getClassLoader());
        scanInstructionTextColor = in.readInt();
        scanInstructionBackgroundColorForCardInBounds = in.readInt();
        scanInstructionBackgroundColorForCardNotFound = in.readInt();
        scanInstructionBackgroundColorForCardOutOfBounds = in.readInt();
        nativeLoaderColor = in.readInt();
        nativeLoaderTransformScale = in.readFloat();
        customLoaderImagesLayout = in.readInt();
        customLoaderImagesHeight = in.readInt();
        moveToLandscapeAlertViewBackgroundColor = in.readInt();
        moveToLandscapeAlertCornerRadius = in.readFloat();
        moveToLandscapeAlertViewMessageText = in.readString();
        moveToLandscapeAlertViewMessageFont = in.readParcelable(SNHybridOCRFont.class.getClassLoader());
        moveToLandscapeAlertViewMessageTextColor = in.readInt();
        moveToLandscapeAlertViewButtonText = in.readString();
        moveToLandscapeAlertViewButtonBackgroundColor = in.readInt();
        moveToLandscapeAlertViewButtonTextColor = in.readInt();
        moveToLandscapeAlertViewButtonFont = in.readParcelable(SNHybridOCRFont.class.getClassLoader());
        moveToLandscapeAlertViewButtonCornerRadius = in.readFloat();
    }

    /**
     * Writes the fields in the same order the Parcel constructor reads them. Keep the two lists in
     * lockstep when adding a field, and keep each field's write and read methods the same type,
     * such as writeInt with readInt.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(backButtonShape, flags);
        dest.writeParcelable(backButtonSide, flags);
        dest.writeInt(backButtonColor);
        dest.writeByte((byte) (showLineAnimation ? 1 : 0));
        dest.writeInt(lineAnimationColor);
        // Passes the caller's flags through unchanged to the nested Parcelable's own
        // writeToParcel.
        dest.writeParcelable(lineAnimationImage, flags);
        dest.writeLong(lineAnimationDuration);
        dest.writeParcelable(scanFrameType, flags);
        dest.writeFloat(scanFrameLineWidth);
        dest.writeFloat(scanFrameLineLength);
        dest.writeInt(scanFrameColorForCardInBounds);
        dest.writeInt(scanFrameColorForCardNotFound);
        dest.writeInt(scanFrameColorForCardOutOfBounds);
        // Java serialization writes more bytes than an int ordinal would, but it keeps these
        // platform enums independent of their declaration order.
        dest.writeSerializable(scanFrameLineJoin);
        dest.writeSerializable(scanFrameLineCap);
        dest.writeFloat(scanFrameCornerRadius);
        dest.writeString(scanInstructionsTextForCardInBounds);
        dest.writeString(scanInstructionsTextForCardNotFound);
        dest.writeString(scanInstructionsTextForCardOutOfBounds);
        dest.writeInt(scanInstructionsFadeAfter);
        dest.writeParcelable(scanInstructionsFont, flags);
        dest.writeInt(scanInstructionTextColor);
        dest.writeInt(scanInstructionBackgroundColorForCardInBounds);
        dest.writeInt(scanInstructionBackgroundColorForCardNotFound);
        dest.writeInt(scanInstructionBackgroundColorForCardOutOfBounds);
        dest.writeInt(nativeLoaderColor);
        dest.writeFloat(nativeLoaderTransformScale);
        dest.writeInt(customLoaderImagesLayout);
        dest.writeInt(customLoaderImagesHeight);
        dest.writeInt(moveToLandscapeAlertViewBackgroundColor);
        dest.writeFloat(moveToLandscapeAlertCornerRadius);
        dest.writeString(moveToLandscapeAlertViewMessageText);
        dest.writeParcelable(moveToLandscapeAlertViewMessageFont, flags);
        dest.writeInt(moveToLandscapeAlertViewMessageTextColor);
        dest.writeString(moveToLandscapeAlertViewButtonText);
        dest.writeInt(moveToLandscapeAlertViewButtonBackgroundColor);
        dest.writeInt(moveToLandscapeAlertViewButtonTextColor);
        dest.writeParcelable(moveToLandscapeAlertViewButtonFont, flags);
        dest.writeFloat(moveToLandscapeAlertViewButtonCornerRadius);
    }

    /**
     * Gets the backButtonShape
     *
     * @return the backButtonShape
     */
    public BackButtonShape getBackButtonShape() {
        return backButtonShape;
    }

    /**
     * Sets the shape of the back button.
     *
     * @param backButtonShape the shape of the back button.
     */
    public void setBackButtonShape(BackButtonShape backButtonShape) {
        this.backButtonShape = backButtonShape;
    }

    /**
     * Gets the backButtonSide
     *
     * @return the backButtonSide
     */
    public SNHybridOCRUICustomization.Side getBackButtonSide() {
        return backButtonSide;
    }

    /**
     * Sets the side to place the back button.
     *
     * @param backButtonSide the backButtonSide
     */
    public void setBackButtonSide(SNHybridOCRUICustomization.Side backButtonSide) {
        this.backButtonSide = backButtonSide;
    }

    /**
     * Gets the backButtonColor
     *
     * @return the backButtonColor
     */
    public int getBackButtonColor() {
        // Returns the same color resource id that was stored, not a packed color value. Only the
        // setter carries the @ColorRes annotation.
        return backButtonColor;
    }

    /**
     * Sets the backButtonColor
     *
     * @param backButtonColor the backButtonColor
     */
    public void setBackButtonColor(@ColorRes int backButtonColor) {
        this.backButtonColor = backButtonColor;
    }

    /**
     * Gets showLineAnimation
     *
     * @return showLineAnimation
     */
    public boolean isShowLineAnimation() {
        return showLineAnimation;
    }

    /**
     * Sets showLineAnimation
     *
     * @param showLineAnimation showLineAnimation
     */
    public void setShowLineAnimation(boolean showLineAnimation) {
        this.showLineAnimation = showLineAnimation;
    }

    /**
     * Gets the lineAnimationColor
     *
     * @return the lineAnimationColor
     */
    public int getLineAnimationColor() {
        return lineAnimationColor;
    }

    /**
     * Sets the color of the line animation.
     *
     * @param lineAnimationColor the lineAnimationColor.
     */
    public void setLineAnimationColor(@ColorRes int lineAnimationColor) {
        this.lineAnimationColor = lineAnimationColor;
    }

    /**
     * Returns the image for the line animation shown in scan capture screen.
     *
     * @return the line animation image
     */
    public Bitmap getLineAnimationImage() {
        // Returns null when no image has been set, since no default image is provided.
        return lineAnimationImage;
    }

    /**
     * Sets the line animation image object.
     *
     * @param lineAnimationImage the line animation image.
     */
    public void setLineAnimationImage(Bitmap lineAnimationImage) {
        // Stores the caller's Bitmap reference as it is, and the getter returns that same object.
        // Changes the caller makes to the bitmap later are visible through this configuration.
        this.lineAnimationImage = lineAnimationImage;
    }

    /**
     * Gets the line animation duration.
     *
     * @return the line animation duration.
     */
    public long getLineAnimationDuration() {
        return lineAnimationDuration;
    }

    /**
     * Sets the line animation duration.
     *
     * @param lineAnimationDuration the line animation duration.
     */
    public void setLineAnimationDuration(long lineAnimationDuration) {
        this.lineAnimationDuration = lineAnimationDuration;
    }

    /**
     * Gets the scanFrameType
     *
     * @return the scanFrameType
     */
    public ScanFrameType getScanFrameType() {
        return scanFrameType;
    }

    /**
     * Sets the type of custom frame on the scan camera.
     *
     * @param scanFrameType the scanFrameType
     */
    public void setScanFrameType(ScanFrameType scanFrameType) {
        this.scanFrameType = scanFrameType;
    }

    /**
     * Gets the scanFrameLineWidth
     *
     * @return the scanFrameLineWidth
     */
    public float getScanFrameLineWidth() {
        return scanFrameLineWidth;
    }

    /**
     * Sets the stroke width of the frame on the scan camera.
     *
     * @param scanFrameLineWidth the scanFrameLineWidth
     */
    public void setScanFrameLineWidth(float scanFrameLineWidth) {
        this.scanFrameLineWidth = scanFrameLineWidth;
    }

    /**
     * Gets the scanFrameLineLength
     *
     * @return the scanFrameLineLength
     */
    public float getScanFrameLineLength() {
        return scanFrameLineLength;
    }

    /**
     * Sets the overall length of the custom frame.
     *
     * @param scanFrameLineLength the scanFrameLineLength
     */
    public void setScanFrameLineLength(float scanFrameLineLength) {
        this.scanFrameLineLength = scanFrameLineLength;
    }

    /**
     * Gets the color of the frame when the card is detected within bounds.
     *
     * @return the color of the frame when the card is detected within bounds.
     */
    public int getScanFrameColorForCardInBounds() {
        return scanFrameColorForCardInBounds;
    }

    /**
     * Sets the color of frame when the card is detected within bounds.
     *
     * @param scanFrameColorForCardInBounds the scanFrameColorForCardInBounds
     */
    public void setScanFrameColorForCardInBounds(@ColorRes int scanFrameColorForCardInBounds) {
        this.scanFrameColorForCardInBounds = scanFrameColorForCardInBounds;
    }

    /**
     * Gets the color of the frame when the card is not detected.
     *
     * @return the color of the frame when the card is not detected.
     */
    public int getScanFrameColorForCardNotFound() {
        return scanFrameColorForCardNotFound;
    }

    /**
     * Sets the color of frame when the card is not detected.
     *
     * @param scanFrameColorForCardNotFound the scanFrameColorForCardNotFound
     */
    public void setScanFrameColorForCardNotFound(@ColorRes int scanFrameColorForCardNotFound) {
        this.scanFrameColorForCardNotFound = scanFrameColorForCardNotFound;
    }

    /**
     * Gets the color of the frame when the card is detected out of bounds.
     *
     * @return the color of the frame when the card is detected out of bounds.
     */
    public int getScanFrameColorForCardOutOfBounds() {
        return scanFrameColorForCardOutOfBounds;
    }

    /**
     * Sets the color of frame when the card is detected out of bounds.
     *
     * @param scanFrameColorForCardOutOfBounds the scanFrameColorForCardOutOfBounds
     */
    public void setScanFrameColorForCardOutOfBounds(@ColorRes int scanFrameColorForCardOutOfBounds) {
        this.scanFrameColorForCardOutOfBounds = scanFrameColorForCardOutOfBounds;
    }

    /**
     * Gets the scanFrameLineJoin
     *
     * @return the scanFrameLineJoin
     */
    public Paint.Join getScanFrameLineJoin() {
        return scanFrameLineJoin;
    }

    /**
     * Sets the scanFrameLineJoin
     *
     * @param scanFrameLineJoin the scanFrameLineJoin
     */
    public void setScanFrameLineJoin(Paint.Join scanFrameLineJoin) {
        this.scanFrameLineJoin = scanFrameLineJoin;
    }

    /**
     * Gets the scanFrameLineCap
     *
     * @return the scanFrameLineCap
     */
    public Paint.Cap getScanFrameLineCap() {
        return scanFrameLineCap;
    }

    /**
     * Sets the scanFrameLineCap
     *
     * @param scanFrameLineCap the scanFrameLineCap
     */
    public void setScanFrameLineCap(Paint.Cap scanFrameLineCap) {
        this.scanFrameLineCap = scanFrameLineCap;
    }

    /**
     * Gets the scanFrameCornerRadius
     *
     * @return the scanFrameCornerRadius
     */
    public float getScanFrameCornerRadius() {
        return scanFrameCornerRadius;
    }

    /**
     * Sets scanFrameCornerRadius type frame corner radius.
     *
     * @param scanFrameCornerRadius the scanFrameCornerRadius.
     */
    public void setScanFrameCornerRadius(float scanFrameCornerRadius) {
        this.scanFrameCornerRadius = scanFrameCornerRadius;
    }

    /**
     * Gets the instruction text when the card is detected within bounds.
     *
     * @return the instruction text when the card is detected within bounds.
     */
    public String getScanInstructionsTextForCardInBounds() {
        return scanInstructionsTextForCardInBounds;
    }

    /**
     * Sets the instruction text when the card is detected within bounds.
     *
     * @param scanInstructionsTextForCardInBounds the scanInstructionsTextForCardInBounds
     */
    public void setScanInstructionsTextForCardInBounds(String scanInstructionsTextForCardInBounds) {
        this.scanInstructionsTextForCardInBounds = scanInstructionsTextForCardInBounds;
    }

    /**
     * Gets the instruction text when no card is detected on scan camera
     *
     * @return the instruction text when no card is detected on scan camera.
     */
    public String getScanInstructionsTextForCardNotFound() {
        return scanInstructionsTextForCardNotFound;
    }

    /**
     * Sets the instruction text when no card is detected on scan camera
     *
     * @param scanInstructionsTextForCardNotFound the instruction text when no card is detected on scan camera.
     */
    public void setScanInstructionsTextForCardNotFound(String scanInstructionsTextForCardNotFound) {
        this.scanInstructionsTextForCardNotFound = scanInstructionsTextForCardNotFound;
    }

    /**
     * Gets the instruction text when the card is detected out of bounds.
     *
     * @return the instruction text when the card is detected out of bounds.
     */
    public String getScanInstructionsTextForCardOutOfBounds() {
        return scanInstructionsTextForCardOutOfBounds;
    }

    /**
     * Sets the instruction text when the card is detected out of bounds.
     *
     * @param scanInstructionsTextForCardOutOfBounds the instruction text when the card is detected out of bounds.
     */
    public void setScanInstructionsTextForCardOutOfBounds(String scanInstructionsTextForCardOutOfBounds) {
        this.scanInstructionsTextForCardOutOfBounds = scanInstructionsTextForCardOutOfBounds;
    }

    /**
     * Gets the time after which the scan instruction label fades during scan.
     *
     * @return the time after which the scan instruction fades.
     */
    public int getScanInstructionsFadeAfter() {
        return scanInstructionsFadeAfter;
    }

    /**
     * Sets the time after which the scan instruction label fades during scan.
     *
     * @param scanInstructionsFadeAfter time after which the scan instruction should fade.
     */
    public void setScanInstructionsFadeAfter(int scanInstructionsFadeAfter) {
        this.scanInstructionsFadeAfter = scanInstructionsFadeAfter;
    }

    /**
     * Gets the scan instructions font
     *
     * @return the instruction font
     */
    public SNHybridOCRFont getScanInstructionsFont() {
        return scanInstructionsFont;
    }

    /**
     * Sets the scan instructions font
     *
     * @param scanInstructionsFont SNHybridOCRFont type.
     */
    public void setScanInstructionsFont(SNHybridOCRFont scanInstructionsFont) {
        this.scanInstructionsFont = scanInstructionsFont;
    }

    /**
     * Gets the scan instructions text color
     *
     * @return the scan instructions text color
     */
    public int getScanInstructionTextColor() {
        return scanInstructionTextColor;
    }

    /**
     * Sets the scan instructions text color
     *
     * @param scanInstructionTextColor the scan instructions text color
     */
    public void setScanInstructionTextColor(@ColorRes int scanInstructionTextColor) {
        this.scanInstructionTextColor = scanInstructionTextColor;
    }

    /**
     * Gets the background color for the instruction text when the card is detected in bounds.
     *
     * @return the background color for the instruction text when the card is detected in bounds.
     */
    public int getScanInstructionBackgroundColorForCardInBounds() {
        return scanInstructionBackgroundColorForCardInBounds;
    }

    /**
     * Sets the background color for the instruction text when the card is detected in bounds.
     *
     * @param scanInstructionBackgroundColorForCardInBounds the scanInstructionBackgroundColor
     */
    public void setScanInstructionBackgroundColorForCardInBounds(@ColorRes int scanInstructionBackgroundColorForCardInBounds) {
        this.scanInstructionBackgroundColorForCardInBounds = scanInstructionBackgroundColorForCardInBounds;
    }

    /**
     * Gets the background color for the instruction text when the card is not detected on the scan camera.
     *
     * @return the background color for the instruction text when the card is not detected on the scan camera.
     */
    public int getScanInstructionBackgroundColorForCardNotFound() {
        return scanInstructionBackgroundColorForCardNotFound;
    }

    /**
     * Sets the background color for the instruction text when the card is not detected on the scan camera.
     *
     * @param scanInstructionBackgroundColorForCardNotFound the scanInstructionBackgroundColor
     */
    public void setScanInstructionBackgroundColorForCardNotFound(@ColorRes int scanInstructionBackgroundColorForCardNotFound) {
        this.scanInstructionBackgroundColorForCardNotFound = scanInstructionBackgroundColorForCardNotFound;
    }

    /**
     * Gets the background color for the instruction text when the card is detected out of bounds.
     *
     * @return the background color for the instruction text when the card is detected out of bounds.
     */
    public int getScanInstructionBackgroundColorForCardOutOfBounds() {
        return scanInstructionBackgroundColorForCardOutOfBounds;
    }

    /**
     * Sets the background color for the instruction text when the card is detected out of bounds.
     *
     * @param scanInstructionBackgroundColorForCardOutOfBounds the scanInstructionBackgroundColor
     */
    public void setScanInstructionBackgroundColorForCardOutOfBounds(@ColorRes int scanInstructionBackgroundColorForCardOutOfBounds) {
        this.scanInstructionBackgroundColorForCardOutOfBounds = scanInstructionBackgroundColorForCardOutOfBounds;
    }

    /**
     * Gets the nativeLoaderColor
     *
     * @return the nativeLoaderColor
     */
    public int getNativeLoaderColor() {
        return nativeLoaderColor;
    }

    /**
     * Sets the color of native loader
     *
     * @param nativeLoaderColor the nativeLoaderColor
     */
    public void setNativeLoaderColor(@ColorRes int nativeLoaderColor) {
        this.nativeLoaderColor = nativeLoaderColor;
    }

    /**
     * Gets the nativeLoaderTransformScale
     *
     * @return the nativeLoaderTransformScale
     */
    public float getNativeLoaderTransformScale() {
        return nativeLoaderTransformScale;
    }

    /**
     * Sets the scale of the native loader
     *
     * @param nativeLoaderTransformScale the nativeLoaderTransformScale
     */
    public void setNativeLoaderTransformScale(float nativeLoaderTransformScale) {
        this.nativeLoaderTransformScale = nativeLoaderTransformScale;
    }

    /**
     * Get layout of custom loader.
     *
     * @return layout resource id of custom loader.
     */
    @DrawableRes
    public int getCustomLoaderImagesLayout() {
        return customLoaderImagesLayout;
    }

    /**
     * Set layout of the custom loader.
     *
     * @param customLoaderImages layout resource id of custom loader.
     */
    public void setCustomLoaderImagesLayout(@DrawableRes int customLoaderImages) {
        this.customLoaderImagesLayout = customLoaderImages;
    }

    /**
     * Get height of the custom loader.
     *
     * @return height of the custom loader.
     */
    public int getCustomLoaderImagesHeight() {
        return customLoaderImagesHeight;
    }

    /**
     * Set the height of the custom loader.
     *
     * @param customLoaderImagesHeight height of the custom loader.
     */
    public void setCustomLoaderImagesHeight(int customLoaderImagesHeight) {
        this.customLoaderImagesHeight = customLoaderImagesHeight;
    }

    /**
     * Gets background color for the view shown when device is in portrait mode.
     *
     * @return the background color for the view shown when device is in portrait mode.
     */
    public int getMoveToLandscapeAlertViewBackgroundColor() {
        return moveToLandscapeAlertViewBackgroundColor;
    }

    /**
     * Sets background color for the view shown when device is in portrait mode.
     *
     * @param moveToPortraitAlertViewBackgroundColor the background color for the view shown when device is in portrait mode.
     */
    public void setMoveToLandscapeAlertViewBackgroundColor(@ColorRes int moveToPortraitAlertViewBackgroundColor) {
        this.moveToLandscapeAlertViewBackgroundColor = moveToPortraitAlertViewBackgroundColor;
    }

    /**
     * Gets Move to Landscape Alert View Corner Radius.
     *
     * @return Move to Landscape Alert View Corner Radius.
     */
    public float getMoveToLandscapeAlertCornerRadius() {
        return moveToLandscapeAlertCornerRadius;
    }

    /**
     * Sets Move to Landscape Alert View Corner Radius.
     *
     * @param moveToLandscapeAlertCornerRadius Move to Landscape Alert View corner radius.
     */
    public void setMoveToLandscapeAlertCornerRadius(float moveToLandscapeAlertCornerRadius) {
        this.moveToLandscapeAlertCornerRadius = moveToLandscapeAlertCornerRadius;
    }

    /**
     * Gets message text for the view shown when device is in portrait mode.
     *
     * @return the message text for the view shown when device is in portrait mode.
     */
    public String getMoveToLandscapeAlertViewMessageText() {
        return moveToLandscapeAlertViewMessageText;
    }

    /**
     * Sets message text for the view shown when device is in portrait mode.
     *
     * @param moveToPortraitAlertViewMessageText the message text for the view shown when device is in portrait mode.
     */
    public void setMoveToLandscapeAlertViewMessageText(String moveToPortraitAlertViewMessageText) {
        this.moveToLandscapeAlertViewMessageText = moveToPortraitAlertViewMessageText;
    }

    /**
     * Gets message font for the view shown when device is in portrait mode.
     *
     * @return the message font for the view shown when device is in portrait mode.
     */
    public SNHybridOCRFont getMoveToLandscapeAlertViewMessageFont() {
        return moveToLandscapeAlertViewMessageFont;
    }

    /**
     * Sets message font for the view shown when device is in portrait mode.
     *
     * @param moveToPortraitAlertViewMessageFont the message font for the view shown when device is in portrait mode.
     */
    public void setMoveToLandscapeAlertViewMessageFont(SNHybridOCRFont moveToPortraitAlertViewMessageFont) {
        this.moveToLandscapeAlertViewMessageFont = moveToPortraitAlertViewMessageFont;
    }

    /**
     * Gets button text for move to Landscape Alert View.
     *
     * @return the button text for move to Landscape Alert View.
     */
    public String getMoveToLandscapeAlertViewButtonText() {
        return moveToLandscapeAlertViewButtonText;
    }

    /**
     * Sets button text for move to Landscape Alert View.
     *
     * @param moveToPortraitAlertViewButtonText the button text for move to Landscape Alert View.
     */
    public void setMoveToLandscapeAlertViewButtonText(String moveToPortraitAlertViewButtonText) {
        this.moveToLandscapeAlertViewButtonText = moveToPortraitAlertViewButtonText;
    }

    /**
     * Gets background color for button shown in move to Landscape Alert view.
     *
     * @return the background color for button shown in Move to Landscape Alert view.
     */
    public int getMoveToLandscapeAlertViewButtonBackgroundColor() {
        return moveToLandscapeAlertViewButtonBackgroundColor;
    }

    /**
     * Sets background color for button shown in Move to Landscape Alert view.
     *
     * @param moveToLandscapeAlertViewButtonBackgroundColor the background color for button shown in Move to Landscape Alert view.
     */
    public void setMoveToLandscapeAlertViewButtonBackgroundColor(@ColorRes int moveToLandscapeAlertViewButtonBackgroundColor) {
        this.moveToLandscapeAlertViewButtonBackgroundColor = moveToLandscapeAlertViewButtonBackgroundColor;
    }

    /**
     * Gets text color for button shown in Move to Landscape Alert view.
     *
     * @return the text color for button shown in Move to Landscape Alert view.
     */
    public int getMoveToLandscapeAlertViewButtonTextColor() {
        return moveToLandscapeAlertViewButtonTextColor;
    }

    /**
     * Sets text color for button shown in Move to Landscape Alert view.
     *
     * @param moveToLandscapeAlertViewButtonTextColor the text color for button shown in Move to Landscape Alert view.
     */
    public void setMoveToLandscapeAlertViewButtonTextColor(@ColorRes int moveToLandscapeAlertViewButtonTextColor) {
        this.moveToLandscapeAlertViewButtonTextColor = moveToLandscapeAlertViewButtonTextColor;
    }

    /**
     * Gets font for button shown in Move to Landscape Alert view.
     *
     * @return the font for button shown in Move to Landscape Alert view.
     */
    public SNHybridOCRFont getMoveToLandscapeAlertViewButtonFont() {
        return moveToLandscapeAlertViewButtonFont;
    }

    /**
     * Sets font for button shown in Move to Landscape Alert view.
     *
     * @param moveToLandscapeAlertViewButtonFont the font for button shown in Move to Landscape Alert view.
     */
    public void setMoveToLandscapeAlertViewButtonFont(SNHybridOCRFont moveToLandscapeAlertViewButtonFont) {
        this.moveToLandscapeAlertViewButtonFont = moveToLandscapeAlertViewButtonFont;
    }

    /**
     * Get Move to Landscape Alert View Button Corner Radius.
     *
     * @return corner radius of button shown in Move to Landscape Alert View.
     */
    public float getMoveToLandscapeAlertViewButtonCornerRadius() {
        return moveToLandscapeAlertViewButtonCornerRadius;
    }

    /**
     * Sets Move to Landscape Alert View Button Corner Radius.
     *
     * @param moveToLandscapeAlertViewButtonCornerRadius corner radius of button shown in Move to Landscape Alert View.
     */
    public void setMoveToLandscapeAlertViewButtonCornerRadius(float moveToLandscapeAlertViewButtonCornerRadius) {
        this.moveToLandscapeAlertViewButtonCornerRadius = moveToLandscapeAlertViewButtonCornerRadius;
    }

    /**
     * Gets message Text color for Move to Landscape Alert View.
     *
     * @return Move to Landscape Alert View message text color.
     */
    public int getMoveToLandscapeAlertViewMessageTextColor() {
        return moveToLandscapeAlertViewMessageTextColor;
    }

    /**
     * Sets move to Landscape Alert View message text color.
     *
     * @param moveToPortraitAlertViewMessageTextColor move to Landscape Alert View message text color.
     */
    public void setMoveToLandscapeAlertViewMessageTextColor(@ColorRes int moveToPortraitAlertViewMessageTextColor) {
        this.moveToLandscapeAlertViewMessageTextColor = moveToPortraitAlertViewMessageTextColor;
    }

    /**
     * Describes the contents of this Parcel
     *
     * @return An integer describing the contents of this Parcel
     */
    @Override
    public int describeContents() {
        // Returns 0 for every instance, so this class reports no special contents such as file
        // descriptors.
        return 0;
    }

    /**
     * Implementing Parcelable lets this enum go through writeParcelable like the other fields. The
     * parcel stores the class name and then whatever writeToParcel writes, which here is only the
     * ordinal.
     */
    public enum Side implements Parcelable {
        LEFT,
        RIGHT;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, not the name; see the CREATOR below for what that means
            // when the constants change.
            dest.writeInt(this.ordinal());
        }

        public static final Creator<Side> CREATOR = new Creator<Side>() {
            @Override
            public Side createFromParcel(Parcel source) {
                // The parcel holds only the ordinal, so the order of the constants is part of the
                // parcel format. Reordering constants, or inserting one before an existing one,
                // changes which constant a written value maps back to. For example, RIGHT is
                // written as 1; if a constant were inserted ahead of it, 1 would read back as that
                // new constant. An int outside 0..1 throws ArrayIndexOutOfBoundsException here.
                return Side.values()[source.readInt()];
            }

            @Override
            public Side[] newArray(int size) {
                return new Side[size];
            }
        };
    }

    public enum ScanFrameType implements Parcelable {
        RECTANGLE,
        CORNERS;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }


        public static final Creator<ScanFrameType> CREATOR = new Creator<ScanFrameType>() {
            @Override
            public ScanFrameType createFromParcel(Parcel source) {
                // The same ordinal rule applies as for Side. RECTANGLE is 0 and CORNERS is 1, and
                // any other int throws ArrayIndexOutOfBoundsException.
                return ScanFrameType.values()[source.readInt()];
            }

            @Override
            public ScanFrameType[] newArray(int size) {
                return new ScanFrameType[size];
            }
        };
    }

    public enum BackButtonShape implements Parcelable {
        ARROW_HEAD,
        ARROW_HEAD_AND_TAIL,
        X;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }


        public static final Creator<BackButtonShape> CREATOR = new Creator<BackButtonShape>() {
            @Override
            public BackButtonShape createFromParcel(Parcel source) {
                // Valid ordinals are 0..2, with ARROW_HEAD as 0 and X as 2. Appending a constant
                // at the end keeps existing values stable; inserting one or reordering does not.
                return BackButtonShape.values()[source.readInt()];
            }

            @Override
            public BackButtonShape[] newArray(int size) {
                return new BackButtonShape[size];
            }
        };
    }
}
