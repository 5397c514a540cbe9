/*
 * Holds the style options and prompt texts for a liveness screen and carries them across Android
 * component boundaries as a Parcelable. The no-argument constructor fills every field with a
 * default, and the setters let a caller override any of them. writeToParcel and the Parcel
 * constructor flatten and restore the same fourteen values in one fixed order. That order is the
 * whole format, so the two methods must stay in step, and any new field needs a matching write and
 * read at the same position.
 */
package sydedor.core.liveness;

import android.os.Parcel;
import android.os.Parcelable;

import sydedor.control.views.snarrow.SNSide;
import sydedor.core.common.SNFont;

public class SNLivenessUICustomization implements Parcelable {


    /**
     * Rebuilds an instance written by writeToParcel, reading each value in exactly the order it
     * was written. A Parcel stores no field names, so one misplaced read shifts every later value
     * into the wrong field.
     */
    protected SNLivenessUICustomization(Parcel in) {

        // The SNSide class loader is passed so the parcel can resolve the concrete Parcelable type
        // while unmarshalling.
        backArrowSide = in.readParcelable(SNSide.class.getClassLoader());

        // The boolean travels as a single byte, and any nonzero byte reads back as true.
        showLevelerUI = in.readByte() != 0;

        font = in.readParcelable(SNFont.class.getClassLoader());


        // A string written as null reads back as null, so a null text set through a setter
        // survives the round trip unchanged.
        tiltDeviceText = in.readString();
        initialAlignFaceText = in.readString();
        ongoingAlignFaceText = in.readString();
        multipleFacesFoundText = in.readString();
        getFurtherText = in.readString();
        comeCloserText = in.readString();
        lookLeftText = in.readString();
        lookRightText = in.readString();
        lookAtCenterText = in.readString();
        processingDataText = in.readString();
        sessionEndedSuccessfullyText = in.readString();
    }

    /**
     * Android's Parcel machinery looks up this static CREATOR field to rebuild instances. newArray
     * only allocates an empty array of the requested size.
     */
    public static final Creator<SNLivenessUICustomization> CREATOR = new Creator<SNLivenessUICustomization>() {
        @Override
        public SNLivenessUICustomization createFromParcel(Parcel in) {
            return new SNLivenessUICustomization(in);
        }

        @Override
        public SNLivenessUICustomization[] newArray(int size) {
            return new SNLivenessUICustomization[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are forwarded so that nested Parcelables see the same write context.
        dest.writeParcelable(backArrowSide, flags);
        // Encodes true as 1 and false as 0 to match the nonzero check in the Parcel constructor.
        dest.writeByte((byte) (showLevelerUI ? 1 : 0));
        dest.writeParcelable(font, flags);
        // The eleven texts follow in the same order as the reads, from tiltDeviceText to
        // sessionEndedSuccessfullyText.
        dest.writeString(tiltDeviceText);
        dest.writeString(initialAlignFaceText);
        dest.writeString(ongoingAlignFaceText);
        dest.writeString(multipleFacesFoundText);
        dest.writeString(getFurtherText);
        dest.writeString(comeCloserText);
        dest.writeString(lookLeftText);
        dest.writeString(lookRightText);
        dest.writeString(lookAtCenterText);
        dest.writeString(processingDataText);
        dest.writeString(sessionEndedSuccessfullyText);
    }


    private SNSide backArrowSide;
    private boolean showLevelerUI;
    private SNFont font;

    // region Fields
    private String tiltDeviceText;
    private String initialAlignFaceText;
    private String ongoingAlignFaceText;
    private String multipleFacesFoundText;
    private String getFurtherText;
    private String comeCloserText;
    private String lookLeftText;
    private String lookRightText;
    private String lookAtCenterText;
    private String processingDataText;
    private String sessionEndedSuccessfullyText;

    // endregion

    // region initializer

    public SNLivenessUICustomization() {
        // The defaults are an arrow on the left, the leveler shown, and an SNFont built from 0 and
        // 20.
        backArrowSide = SNSide.LEFT;
        showLevelerUI = true;
        font = new SNFont(0, 20);

        // The default prompts are Hebrew strings, and an embedded \n breaks the message onto a
        // second line.
        this.tiltDeviceText = "נא להרים את הנייד אל גובה העיניים \n ולמקם את הפנים בתוך המסגרת";
        this.initialAlignFaceText = "יש לכוון את המכשיר מול הפנים";
        this.ongoingAlignFaceText = "יש לכוון את המכשיר מול חזית הפנים";
        this.multipleFacesFoundText = "ש לוודא שאין עוד פנים ברקע";
        this.getFurtherText = "קרוב מידי";
        this.comeCloserText = "רחוק מידי";
        this.lookLeftText = "יש להטות את הראש מעט שמאלה";
        this.lookRightText = "יש להטות את הראש מעט ימינה";
        // This default is the same string as initialAlignFaceText, but the two fields are
        // independent, so changing one leaves the other as it was.
        this.lookAtCenterText = "יש לכוון את המכשיר מול הפנים";
        this.processingDataText = "מעבד... \n יש להמתין";
        this.sessionEndedSuccessfullyText = "מעולה! סיימנו";
    }

    // endregion

    // region Style getters and setters

    public SNSide getBackArrowSide() {
        return backArrowSide;
    }

    public void setBackArrowSide(SNSide backArrowSide) {
        // None of the setters checks for null, so a null side or font is stored and later written
        // to the parcel as null.
        this.backArrowSide = backArrowSide;
    }

    public boolean isShowLevelerUI() {
        return showLevelerUI;
    }

    public void setShowLevelerUI(boolean showLevelerUI) {
        this.showLevelerUI = showLevelerUI;
    }

    public SNFont getFont() {
        return font;
    }

    public void setFont(SNFont font) {
        this.font = font;
    }

    // endregion

    // region text getters and setters

    public String getTiltDeviceText() {
        return tiltDeviceText;
    }

    public void setTiltDeviceText(String tiltDeviceText) {
        this.tiltDeviceText = tiltDeviceText;
    }

    public String getInitialAlignFaceText() {
        return initialAlignFaceText;
    }

    public void setInitialAlignFaceText(String initialAlignFaceText) {
        this.initialAlignFaceText = initialAlignFaceText;
    }

    public String getOngoingAlignFaceText() {
        return ongoingAlignFaceText;
    }

    public void setOngoingAlignFaceText(String ongoingAlignFaceText) {
        this.ongoingAlignFaceText = ongoingAlignFaceText;
    }

    public String getMultipleFacesFoundText() {
        return multipleFacesFoundText;
    }

    public void setMultipleFacesFoundText(String multipleFacesFoundText) {
        this.multipleFacesFoundText = multipleFacesFoundText;
    }

    public String getGetFurtherText() {
        return getFurtherText;
    }

    public void setGetFurtherText(String getFurtherText) {
        this.getFurtherText = getFurtherText;
    }

    public String getComeCloserText() {
        return comeCloserText;
    }

    public void setComeCloserText(String comeCloserText) {
        this.comeCloserText = comeCloserText;
    }

    public String getLookLeftText() {
        return lookLeftText;
    }

    public void setLookLeftText(String lookLeftText) {
        this.lookLeftText = lookLeftText;
    }

    public String getLookRightText() {
        return lookRightText;
    }

    public void setLookRightText(String lookRightText) {
        this.lookRightText = lookRightText;
    }

    public String getLookAtCenterText() {
        return lookAtCenterText;
    }

    public void setLookAtCenterText(String lookAtCenterText) {
        this.lookAtCenterText = lookAtCenterText;
    }

    public String getProcessingDataText() {
        return processingDataText;
    }

    public void setProcessingDataText(String processingDataText) {
        this.processingDataText = processingDataText;
    }

    public String getSessionEndedSuccessfullyText() {
        return sessionEndedSuccessfullyText;
    }

    public void setSessionEndedSuccessfullyText(String sessionEndedSuccessfullyText) {
        this.sessionEndedSuccessfullyText = sessionEndedSuccessfullyText;
    }

    // endregion
}
