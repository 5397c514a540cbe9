/*
 * Holds the texts, colour and image resource IDs, fonts and frame-drawing settings for a cheque
 * scanning screen, and carries them between Android components as a Parcelable. Every field starts
 * with a default. Setters replace values one at a time, and getters return whatever was last
 * stored. The Parcel constructor and writeToParcel must handle the fields in exactly the same
 * order and with the same types, because a Parcel stores values by position and not by name. The
 * nested SNFrameShapeType enum parcels itself as its ordinal so it can travel inside this object.
 */
package fenvotor.control.models.uicustomization;

import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import fenvotor.control.models.SNChequeFont;
import fenvotor.scanovateimaging.R;

/**
 * A mutable holder with no validation. Whatever a setter receives, including null strings or
 * fonts, is stored and later parcelled as given.
 */
public class SNChequeUICustomization implements Parcelable {

    /**
     * Hebrew default texts for the instructions, real-time error messages and popups.
     * Parcel.writeString and readString keep null, so a text set to null arrives as null on the
     * other side rather than falling back to these defaults.
     */
    private String frontInstructionsText = "צילום חזית השיק";
    private String backInstructionsText = "צילום גב השיק";
    private String deviceTiltTooLargeText = "יש להחזיק את המכשיר במקביל לקרקע (מרכז את הכדור במטרה)";
    private String chequeOutOfFocusText = "יש לייצב את המצלמה בעת הצילום";
    private String lowContrastText = "תמונת השיק כהה מדי, יש לוודא שהשיק נמצא במקום מואר";
    private String chequeNotFoundText = "יש לוודא כי השיק נמצא בתוך המסגרת";
    private String chequeSizeTooSmallText = "יש לקרב את המכשיר אל השיק בגבולות המסגרת";
    private String chequeRotationTooLargeText = "יש ליישר את השיק בגבולות המסגרת";
    private String chequePlacedOnBrightSurfaceText = "יש להניח את השיק על משטח כהה";
    private String chequeFrontSuccessPopupTitleText = "השיק נסרק בהצלחה";
    private String chequeFrontSuccessScanBackButtonText = "צלם גב שיק";
    private String chequeBackSuccessPopupTitleText = "השיק נסרק בהצלחה";
    private String chequeBackSuccessPopupExitButtonText = "סיים";
    private String chequeOCRFailPopupTitleText = "לא הצלחנו לקרוא את פרטי השיק";
    private String chequeOCRFailWithManualEntryPopupMessageText = "באפשרותך לנסות שנית או להזין את פרטי השיק ידנית";
    private String chequeOCRFailWithoutManualEntryPopupMessageText = "באפשרותך לנסות שנית";
    private String chequeOCRFailPopupRetryButtonText = "נסה שנית";
    private String chequeOCRFailPopupPresentManualEntryButtonText = "עבור להקלדה ידנית";
    private String chequeOCRFailPopupExitButtonText = "ביטול";
    private String chequeBankNotSupportedPopupTitleText = "לא ניתן להפקיד שיק זה";
    private String chequeBankNotSupportedPopupMessageText = "השיק המוצג אינו שייך לבנקים הנתמכים בשירות זה";
    private String chequeBankNotSupportedPopupExitButtonText = "יציאה";

    /**
     * These ints are Android resource IDs taken from R, not colour or bitmap values. Resource IDs
     * are generated per build, so a parcelled ID only has meaning to the app build that wrote it.
     */
    private int frameColorForChequeMissing = R.color.snChequeOCRFrameRedColor;
    private int frameColorForChequeFound = R.color.snChequeOCRFrameGreenColor;
    /**
     * The found and OCR-succeeded states default to the same green resource. Unless one of them is
     * changed through its setter, the two states look identical.
     */
    private int frameColorForChequeOCRSucceeded = R.color.snChequeOCRFrameGreenColor;
    private int gyroBadAngleBackgroundImage = R.drawable.sn_gyroscope_background_bad;
    private int gyroBadAngleBallImage = R.drawable.sn_bad_angel_ball;
    private int gyroGoodAngleBackgroundImage = R.drawable.sn_gyroscope_background_good;
    private int gyroGoodAngleBallImage = R.drawable.sn_good_angel_ball;
    private int realTimeErrorBackgroundColor = R.color.snChequeToastBackgroundColor;

    /**
     * The fonts have no default and stay null until set. writeParcelable writes a null marker for
     * them, and readParcelable returns null, so an unset font round-trips as null.
     */
    private SNChequeFont instructionsFont;
    private SNChequeFont realTimeErrorFont;
    /**
     * Default frame geometry: width 4, length 75, corner radius 10.8. This class does not state or
     * convert the units.
     */
    private float frameLineWidth = 4;
    private float frameLineLength = 75;
    private float frameCornerRadius = 10.8f;
    /**
     * Defaults to RECTANGLE. The other value, CORNERS, is defined in the nested enum below.
     */
    private SNFrameShapeType frameShapeType = SNFrameShapeType.RECTANGLE;
    /**
     * Paint.Cap and Paint.Join are Android enums that do not implement Parcelable. They are
     * parcelled with writeSerializable, which works because every Java enum is Serializable.
     */
    private Paint.Cap frameLineCap = Paint.Cap.ROUND;
    private Paint.Join frameLineJoin = Paint.Join.ROUND;

    /**
     * Created eagerly so the getter returns a usable object by default. It only becomes null if
     * null is passed to its setter.
     */
    private SNChequeBackButtonViewUICustomization backButtonViewUICustomization = new SNChequeBackButtonViewUICustomization();

    /**
     * Defaults to false. It is written to the Parcel as a single byte, because the code stores it
     * with writeByte.
     */
    private boolean chequeFrontSuccessShowApproveView = false;

    /**
     * Keeps every field initializer, so a new instance carries the full set of defaults listed
     * above.
     */
    public SNChequeUICustomization() {
    }

    /**
     * Rebuilds an instance field by field, in the same order writeToParcel wrote them. Field
     * initializers run first and are then overwritten, so no default survives unparcelling. If one
     * read is missing or out of order, every later field receives the wrong bytes.
     */
    protected SNChequeUICustomization(Parcel in) {
        frontInstructionsText = in.readString();
        backInstructionsText = in.readString();
        deviceTiltTooLargeText = in.readString();
        chequeOutOfFocusText = in.readString();
        lowContrastText = in.readString();
        chequeNotFoundText = in.readString();
        chequeSizeTooSmallText = in.readString();
        chequeRotationTooLargeText = in.readString();
        chequePlacedOnBrightSurfaceText = in.readString();
        chequeFrontSuccessPopupTitleText = in.readString();
        chequeFrontSuccessScanBackButtonText = in.readString();
        chequeBackSuccessPopupTitleText = in.readString();
        chequeBackSuccessPopupExitButtonText = in.readString();
        chequeOCRFailPopupTitleText = in.readString();
        chequeOCRFailWithManualEntryPopupMessageText = in.readString();
        chequeOCRFailWithoutManualEntryPopupMessageText = in.readString();
        chequeOCRFailPopupRetryButtonText = in.readString();
        chequeOCRFailPopupPresentManualEntryButtonText = in.readString();
        chequeOCRFailPopupExitButtonText = in.readString();
        chequeBankNotSupportedPopupTitleText = in.readString();
        chequeBankNotSupportedPopupMessageText = in.readString();
        chequeBankNotSupportedPopupExitButtonText = in.readString();
        frameColorForChequeMissing = in.readInt();
        frameColorForChequeFound = in.readInt();
        frameColorForChequeOCRSucceeded = in.readInt();
        gyroBadAngleBackgroundImage = in.readInt();
        gyroBadAngleBallImage = in.readInt();
        gyroGoodAngleBackgroundImage = in.readInt();
        gyroGoodAngleBallImage = in.readInt();
        realTimeErrorBackgroundColor = in.readInt();
        // Passes SNChequeFont's class loader so readParcelable can find that class's CREATOR.
        // Without it, the framework's default loader may not locate app classes.
        instructionsFont = in.readParcelable(SNChequeFont.class.getClassLoader());
        realTimeErrorFont = in.readParcelable(SNChequeFont.class.getClassLoader());
        frameLineWidth = in.readFloat();
        frameLineLength = in.readFloat();
        frameCornerRadius = in.readFloat();
        // Goes through SNFrameShapeType.CREATOR, which turns the stored ordinal back into a
        // constant.
        frameShapeType = in.readParcelable(SNFrameShapeType.class.getClassLoader());
        // readSerializable returns Object, so the cast restores the enum type. A null that was
        // written comes back as null.
        frameLineCap = (Paint.Cap) in.readSerializable();
        frameLineJoin = (Paint.Join) in.readSerializable();
        backButtonViewUICustomization = in.readParcelable(SNChequeBackButtonViewUICustomization.class.getClassLoader());
        // Any non-zero byte reads back as true, which mirrors the 1/0 that writeToParcel stores.
        chequeFrontSuccessShowApproveView = in.readByte() != 0;
    }

    /**
     * The write order here is the contract shared with the Parcel constructor. A new field must be
     * added at the same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings first, then the resource-ID ints, the fonts, the geometry floats, the shape, cap
        // and join, the back-button settings and finally the boolean.
        dest.writeString(frontInstructionsText);
        dest.writeString(backInstructionsText);
        dest.writeString(deviceTiltTooLargeText);
        dest.writeString(chequeOutOfFocusText);
        dest.writeString(lowContrastText);
        dest.writeString(chequeNotFoundText);
        dest.writeString(chequeSizeTooSmallText);
        dest.writeString(chequeRotationTooLargeText);
        dest.writeString(chequePlacedOnBrightSurfaceText);
        dest.writeString(chequeFrontSuccessPopupTitleText);
        dest.writeString(chequeFrontSuccessScanBackButtonText);
        dest.writeString(chequeBackSuccessPopupTitleText);
        dest.writeString(chequeBackSuccessPopupExitButtonText);
        dest.writeString(chequeOCRFailPopupTitleText);
        dest.writeString(chequeOCRFailWithManualEntryPopupMessageText);
        dest.writeString(chequeOCRFailWithoutManualEntryPopupMessageText);
        dest.writeString(chequeOCRFailPopupRetryButtonText);
        dest.writeString(chequeOCRFailPopupPresentManualEntryButtonText);
        dest.writeString(chequeOCRFailPopupExitButtonText);
        dest.writeString(chequeBankNotSupportedPopupTitleText);
        dest.writeString(chequeBankNotSupportedPopupMessageText);
        dest.writeString(chequeBankNotSupportedPopupExitButtonText);
        dest.writeInt(frameColorForChequeMissing);
        dest.writeInt(frameColorForChequeFound);
        dest.writeInt(frameColorForChequeOCRSucceeded);
        dest.writeInt(gyroBadAngleBackgroundImage);
        dest.writeInt(gyroBadAngleBallImage);
        dest.writeInt(gyroGoodAngleBackgroundImage);
        dest.writeInt(gyroGoodAngleBallImage);
        dest.writeInt(realTimeErrorBackgroundColor);
        // The flags argument is passed on to nested Parcelables, so caller hints such as
        // PARCELABLE_WRITE_RETURN_VALUE reach them too.
        dest.writeParcelable(instructionsFont, flags);
        dest.writeParcelable(realTimeErrorFont, flags);
        dest.writeFloat(frameLineWidth);
        dest.writeFloat(frameLineLength);
        dest.writeFloat(frameCornerRadius);
        dest.writeParcelable(frameShapeType, flags);
        dest.writeSerializable(frameLineCap);
        dest.writeSerializable(frameLineJoin);
        dest.writeParcelable(backButtonViewUICustomization, flags);
        // Maps true to 1 and false to 0.
        dest.writeByte((byte) (chequeFrontSuccessShowApproveView ? 1 : 0));
    }

    /**
     * Returns 0 because no field holds a file descriptor, so CONTENTS_FILE_DESCRIPTOR is not set.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field by name when unparcelling, so it must keep
     * this name and signature.
     */
    public static final Creator<SNChequeUICustomization> CREATOR = new Creator<SNChequeUICustomization>() {
        @Override
        public SNChequeUICustomization createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, which does all the field reading.
            return new SNChequeUICustomization(in);
        }

        @Override
        public SNChequeUICustomization[] newArray(int size) {
            // Returns an array of the requested size with every slot null. The framework fills it
            // when reading typed arrays.
            return new SNChequeUICustomization[size];
        }
    };

    /**
     * Like every accessor pair in this class, this reads or writes the field directly, with no
     * copy, trimming or null check.
     */
    public String getFrontInstructionsText() {
        return frontInstructionsText;
    }

    /**
     * A value set here takes effect for any code that reads it afterwards, and it is carried
     * through parcelling as well.
     */
    public void setFrontInstructionsText(String frontInstructionsText) {
        this.frontInstructionsText = frontInstructionsText;
    }

    public String getBackInstructionsText() {
        return backInstructionsText;
    }

    public void setBackInstructionsText(String backInstructionsText) {
        this.backInstructionsText = backInstructionsText;
    }

    public String getDeviceTiltTooLargeText() {
        return deviceTiltTooLargeText;
    }

    public void setDeviceTiltTooLargeText(String deviceTiltTooLargeText) {
        this.deviceTiltTooLargeText = deviceTiltTooLargeText;
    }

    public String getChequeOutOfFocusText() {
        return chequeOutOfFocusText;
    }

    public void setChequeOutOfFocusText(String chequeOutOfFocusText) {
        this.chequeOutOfFocusText = chequeOutOfFocusText;
    }

    public String getLowContrastText() {
        return lowContrastText;
    }

    public void setLowContrastText(String lowContrastText) {
        this.lowContrastText = lowContrastText;
    }

    public String getChequeNotFoundText() {
        return chequeNotFoundText;
    }

    public void setChequeNotFoundText(String chequeNotFoundText) {
        this.chequeNotFoundText = chequeNotFoundText;
    }

    public String getChequeSizeTooSmallText() {
        return chequeSizeTooSmallText;
    }

    public void setChequeSizeTooSmallText(String chequeSizeTooSmallText) {
        this.chequeSizeTooSmallText = chequeSizeTooSmallText;
    }

    public String getChequeRotationTooLargeText() {
        return chequeRotationTooLargeText;
    }

    public void setChequeRotationTooLargeText(String chequeRotationTooLargeText) {
        this.chequeRotationTooLargeText = chequeRotationTooLargeText;
    }

    public String getChequePlacedOnBrightSurfaceText() {
        return chequePlacedOnBrightSurfaceText;
    }

    public void setChequePlacedOnBrightSurfaceText(String chequePlacedOnBrightSurfaceText) {
        this.chequePlacedOnBrightSurfaceText = chequePlacedOnBrightSurfaceText;
    }

    public String getChequeFrontSuccessPopupTitleText() {
        return chequeFrontSuccessPopupTitleText;
    }

    public void setChequeFrontSuccessPopupTitleText(String chequeFrontSuccessPopupTitleText) {
        this.chequeFrontSuccessPopupTitleText = chequeFrontSuccessPopupTitleText;
    }

    public String getChequeFrontSuccessScanBackButtonText() {
        return chequeFrontSuccessScanBackButtonText;
    }

    public void setChequeFrontSuccessScanBackButtonText(String chequeFrontSuccessScanBackButtonText) {
        this.chequeFrontSuccessScanBackButtonText = chequeFrontSuccessScanBackButtonText;
    }

    public String getChequeBackSuccessPopupTitleText() {
        return chequeBackSuccessPopupTitleText;
    }

    public void setChequeBackSuccessPopupTitleText(String chequeBackSuccessPopupTitleText) {
        this.chequeBackSuccessPopupTitleText = chequeBackSuccessPopupTitleText;
    }

    public String getChequeBackSuccessPopupExitButtonText() {
        return chequeBackSuccessPopupExitButtonText;
    }

    public void setChequeBackSuccessPopupExitButtonText(String chequeBackSuccessPopupExitButtonText) {
        this.chequeBackSuccessPopupExitButtonText = chequeBackSuccessPopupExitButtonText;
    }

    public String getChequeOCRFailPopupTitleText() {
        return chequeOCRFailPopupTitleText;
    }

    public void setChequeOCRFailPopupTitleText(String chequeOCRFailPopupTitleText) {
        this.chequeOCRFailPopupTitleText = chequeOCRFailPopupTitleText;
    }

    public String getChequeOCRFailWithManualEntryPopupMessageText() {
        return chequeOCRFailWithManualEntryPopupMessageText;
    }

    public void setChequeOCRFailWithManualEntryPopupMessageText(String chequeOCRFailWithManualEntryPopupMessageText) {
        this.chequeOCRFailWithManualEntryPopupMessageText = chequeOCRFailWithManualEntryPopupMessageText;
    }

    public String getChequeOCRFailWithoutManualEntryPopupMessageText() {
        return chequeOCRFailWithoutManualEntryPopupMessageText;
    }

    public void setChequeOCRFailWithoutManualEntryPopupMessageText(String chequeOCRFailWithoutManualEntryPopupMessageText) {
        this.chequeOCRFailWithoutManualEntryPopupMessageText = chequeOCRFailWithoutManualEntryPopupMessageText;
    }

    public String getChequeOCRFailPopupRetryButtonText() {
        return chequeOCRFailPopupRetryButtonText;
    }

    public void setChequeOCRFailPopupRetryButtonText(String chequeOCRFailPopupRetryButtonText) {
        this.chequeOCRFailPopupRetryButtonText = chequeOCRFailPopupRetryButtonText;
    }

    public String getChequeOCRFailPopupPresentManualEntryButtonText() {
        return chequeOCRFailPopupPresentManualEntryButtonText;
    }

    public void setChequeOCRFailPopupPresentManualEntryButtonText(String chequeOCRFailPopupPresentManualEntryButtonText) {
        this.chequeOCRFailPopupPresentManualEntryButtonText = chequeOCRFailPopupPresentManualEntryButtonText;
    }

    public String getChequeOCRFailPopupExitButtonText() {
        return chequeOCRFailPopupExitButtonText;
    }

    public void setChequeOCRFailPopupExitButtonText(String chequeOCRFailPopupExitButtonText) {
        this.chequeOCRFailPopupExitButtonText = chequeOCRFailPopupExitButtonText;
    }

    public String getChequeBankNotSupportedPopupTitleText() {
        return chequeBankNotSupportedPopupTitleText;
    }

    public void setChequeBankNotSupportedPopupTitleText(String chequeBankNotSupportedPopupTitleText) {
        this.chequeBankNotSupportedPopupTitleText = chequeBankNotSupportedPopupTitleText;
    }

    public String getChequeBankNotSupportedPopupMessageText() {
        return chequeBankNotSupportedPopupMessageText;
    }

    public void setChequeBankNotSupportedPopupMessageText(String chequeBankNotSupportedPopupMessageText) {
        this.chequeBankNotSupportedPopupMessageText = chequeBankNotSupportedPopupMessageText;
    }

    public String getChequeBankNotSupportedPopupExitButtonText() {
        return chequeBankNotSupportedPopupExitButtonText;
    }

    public void setChequeBankNotSupportedPopupExitButtonText(String chequeBankNotSupportedPopupExitButtonText) {
        this.chequeBankNotSupportedPopupExitButtonText = chequeBankNotSupportedPopupExitButtonText;
    }

    /**
     * Setters for the frame colours and gyro images accept any int, and this class does not check
     * that it is a valid resource ID.
     */
    public int getFrameColorForChequeMissing() {
        return frameColorForChequeMissing;
    }

    public void setFrameColorForChequeMissing(int frameColorForChequeMissing) {
        this.frameColorForChequeMissing = frameColorForChequeMissing;
    }

    public int getFrameColorForChequeFound() {
        return frameColorForChequeFound;
    }

    public void setFrameColorForChequeFound(int frameColorForChequeFound) {
        this.frameColorForChequeFound = frameColorForChequeFound;
    }

    /**
     * Shares its default with frameColorForChequeFound, so changing one leaves the other green.
     */
    public int getFrameColorForChequeOCRSucceeded() {
        return frameColorForChequeOCRSucceeded;
    }

    public void setFrameColorForChequeOCRSucceeded(int frameColorForChequeOCRSucceeded) {
        this.frameColorForChequeOCRSucceeded = frameColorForChequeOCRSucceeded;
    }

    /**
     * The four gyro image fields hold drawable resource IDs for the bad-angle and good-angle
     * background and ball images.
     */
    public int getGyroBadAngleBackgroundImage() {
        return gyroBadAngleBackgroundImage;
    }

    public void setGyroBadAngleBackgroundImage(int gyroBadAngleBackgroundImage) {
        this.gyroBadAngleBackgroundImage = gyroBadAngleBackgroundImage;
    }

    public int getGyroBadAngleBallImage() {
        return gyroBadAngleBallImage;
    }

    public void setGyroBadAngleBallImage(int gyroBadAngleBallImage) {
        this.gyroBadAngleBallImage = gyroBadAngleBallImage;
    }

    public int getGyroGoodAngleBackgroundImage() {
        return gyroGoodAngleBackgroundImage;
    }

    public void setGyroGoodAngleBackgroundImage(int gyroGoodAngleBackgroundImage) {
        this.gyroGoodAngleBackgroundImage = gyroGoodAngleBackgroundImage;
    }

    public int getGyroGoodAngleBallImage() {
        return gyroGoodAngleBallImage;
    }

    public void setGyroGoodAngleBallImage(int gyroGoodAngleBallImage) {
        this.gyroGoodAngleBallImage = gyroGoodAngleBallImage;
    }

    public int getRealTimeErrorBackgroundColor() {
        return realTimeErrorBackgroundColor;
    }

    public void setRealTimeErrorBackgroundColor(int realTimeErrorBackgroundColor) {
        this.realTimeErrorBackgroundColor = realTimeErrorBackgroundColor;
    }

    /**
     * May return null, because the instructions font has no default.
     */
    public SNChequeFont getInstructionsFont() {
        return instructionsFont;
    }

    public void setInstructionsFont(SNChequeFont instructionsFont) {
        this.instructionsFont = instructionsFont;
    }

    /**
     * May return null for the same reason as the instructions font.
     */
    public SNChequeFont getRealTimeErrorFont() {
        return realTimeErrorFont;
    }

    public void setRealTimeErrorFont(SNChequeFont realTimeErrorFont) {
        this.realTimeErrorFont = realTimeErrorFont;
    }

    /**
     * No range check: zero or negative widths, lengths and radii are stored and parcelled
     * unchanged.
     */
    public float getFrameLineWidth() {
        return frameLineWidth;
    }

    public void setFrameLineWidth(float frameLineWidth) {
        this.frameLineWidth = frameLineWidth;
    }

    public float getFrameLineLength() {
        return frameLineLength;
    }

    public void setFrameLineLength(float frameLineLength) {
        this.frameLineLength = frameLineLength;
    }

    public float getFrameCornerRadius() {
        return frameCornerRadius;
    }

    public void setFrameCornerRadius(float frameCornerRadius) {
        this.frameCornerRadius = frameCornerRadius;
    }

    /**
     * If null is set here, writeParcelable writes a null marker and the receiving side reads back
     * null instead of RECTANGLE.
     */
    public SNFrameShapeType getFrameShapeType() {
        return frameShapeType;
    }

    public void setFrameShapeType(SNFrameShapeType frameShapeType) {
        this.frameShapeType = frameShapeType;
    }

    public Paint.Cap getFrameLineCap() {
        return frameLineCap;
    }

    /**
     * A null cap passes through writeSerializable and readSerializable as null.
     */
    public void setFrameLineCap(Paint.Cap frameLineCap) {
        this.frameLineCap = frameLineCap;
    }

    public Paint.Join getFrameLineJoin() {
        return frameLineJoin;
    }

    public void setFrameLineJoin(Paint.Join frameLineJoin) {
        this.frameLineJoin = frameLineJoin;
    }

    /**
     * Parcels as its ordinal, so RECTANGLE travels as 0 and CORNERS as 1. Reordering the
     * constants, or inserting one before CORNERS, changes what already-written values mean.
     */
    public enum SNFrameShapeType implements Parcelable {
        RECTANGLE,
        CORNERS;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written. The constant's name is not stored.
            dest.writeInt(ordinal());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SNFrameShapeType> CREATOR = new Creator<SNFrameShapeType>() {
            @Override
            public SNFrameShapeType createFromParcel(Parcel in) {
                // Indexes values() with the stored int. For example, 1 yields CORNERS, while a
                // value outside 0..1 throws ArrayIndexOutOfBoundsException.
                return SNFrameShapeType.values()[in.readInt()];
            }

            @Override
            public SNFrameShapeType[] newArray(int size) {
                // Returns an array of nulls with the requested length.
                return new SNFrameShapeType[size];
            }
        };
    }

    /**
     * Returns the held instance itself, not a copy, so changes made to it also change this
     * customization.
     */
    public SNChequeBackButtonViewUICustomization getBackButtonViewUICustomization() {
        return backButtonViewUICustomization;
    }

    /**
     * Replaces the whole nested customization object. Passing null leaves nothing to return or
     * parcel except a null marker.
     */
    public void setBackButtonViewUICustomization(SNChequeBackButtonViewUICustomization backButtonViewUICustomization) {
        this.backButtonViewUICustomization = backButtonViewUICustomization;
    }

    /**
     * Uses the is-prefix getter form, as is usual for a boolean.
     */
    public boolean isChequeFrontSuccessShowApproveView() {
        return chequeFrontSuccessShowApproveView;
    }

    /**
     * Stored as is, and written as a single byte on parcelling.
     */
    public void setChequeFrontSuccessShowApproveView(boolean chequeFrontSuccessShowApproveView) {
        this.chequeFrontSuccessShowApproveView = chequeFrontSuccessShowApproveView;
    }
}
