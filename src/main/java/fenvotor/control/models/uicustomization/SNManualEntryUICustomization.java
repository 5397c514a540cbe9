/*
 * Holds the look-and-feel settings for a screen where the user types or confirms cheque details:
 * five optional fonts, twenty-one display strings, nine colour values, and three nested objects
 * for the back button and two action buttons. The no-argument constructor fills the nested objects
 * and most colours with defaults, and the caller overrides them through setters. The object
 * crosses Android component boundaries as a Parcelable. writeToParcel and the Parcel constructor
 * must read and write the same fields in the same order, or every later value is read into the
 * wrong field.
 */
package fenvotor.control.models.uicustomization;

import android.os.Parcel;
import android.os.Parcelable;

import fenvotor.control.models.SNChequeFont;
import fenvotor.scanovateimaging.R;

public class SNManualEntryUICustomization implements Parcelable {

    /**
     * The Android framework uses this creator to rebuild instances from a Parcel, for example when
     * the object travels in an Intent extra or a saved Bundle.
     */
    public static final Parcelable.Creator<SNManualEntryUICustomization> CREATOR = new Parcelable.Creator<SNManualEntryUICustomization>() {
        @Override
        public SNManualEntryUICustomization createFromParcel(Parcel in) {
            // Delegates to the protected Parcel constructor, which reads fields in the order
            // writeToParcel wrote them.
            return new SNManualEntryUICustomization(in);
        }

        @Override
        public SNManualEntryUICustomization[] newArray(int size) {
            // Returns an array of nulls of the requested size, as the Parcelable contract expects;
            // the framework fills the elements itself.
            return new SNManualEntryUICustomization[size];
        }
    };

    /**
     * The five font fields have no default and stay null until a setter is called.
     * Parcel.writeParcelable writes a null marker for them, and readParcelable turns it back into
     * null, so null survives the round trip.
     */
    private SNChequeFont titleFont;
    private SNChequeFont messageFont;
    private SNChequeFont buttonFont;
    private SNChequeFont userInputTextFont;
    private SNChequeFont userInputTitlesFont;
    /**
     * The string defaults are Hebrew user-facing texts. A setter may replace any of them with
     * null; writeString and readString keep null as null.
     */
    private String titleText = "הקלדת מספר השיק";
    private String approveTitleText = "אישור סריקת השיק";
    private String messageText = "לא כל פרטי השיק זוהו, יש להקליד פרטים חסרים או לצלם שיק בשנית";
    private String approveMessageText = "יש לוודא שמספר השיק נסרק בהצלחה";
    private String retryButtonText = "צלם שיק בשנית";
    private String approveAndScanBackButtonText = "אישור, צלם גב שיק";
    private String validationFailPopupTitleText = "לא ניתן להפקיד שיק זה";
    private String invalidCharacterInChequeNumberText = "יש לתקן את מספר השיק";
    private String invalidCharacterInBankNumberText = "יש לתקן את מספר הבנק";
    private String invalidCharacterInBranchNumberText = "יש לתקן את מספר הסניף";
    private String invalidCharacterInAccountNumberText = "יש לתקן את מספר החשבון";
    /**
     * Digit counts such as 5 and 2 appear only inside these message texts. Nothing in this class
     * checks input length, so these strings do not change any validation rule when edited.
     */
    private String chequeNumberTooShortText = "יש להזין מספר שיק בן 5 ספרות לפחות";
    private String bankNumberTooShortText = "יש להזין מספר בנק בן 2 ספרות";
    private String bankNotSupportedText = "מספר הבנק שהוקלד אינו נתמך";
    private String branchNumberTooShortText = "יש להזין מספר סניף בן 5 ספרות";
    private String accountNumberTooShortText = "יש להזין מספר חשבון בן 5 ספרות לפחות";
    private String validationFailPopupButtonText = "אישור";
    private String userInputAccountNumberTitleText = "מספר חשבון";
    private String userInputBranchNumberTitleText = "מספר סניף";
    private String userInputBankNumberTitleText = "בנק";
    private String userInputChequeNumberTitleText = "מספר שיק";

    //region Back button UI Customization
    private SNChequeBackButtonViewUICustomization backButtonViewUICustomization = new SNChequeBackButtonViewUICustomization();;
    //</editor-fold>

    private int titleTextColor;
    /**
     * Every colour field here stores an Android colour resource ID taken from R.color, not a
     * packed ARGB value. Whoever reads them must resolve the ID against a Context before drawing.
     */
    private int titleBackgroundColor;
    private int messageTextColor;
    /**
     * The no-argument constructor does not assign this field, so it stays 0 unless
     * setBackgroundColor is called or a Parcel supplies a value.
     */
    private int backgroundColor;
    private int userInputUnderlineColor;
    private int userInputTextColor;
    private int userInputTitlesTextColor;
    private int imageBorderColor;
    private int buttonsContainerBackgroundColor;

    //region Button UI Customization
    private SNButtonUICustomization retryButtonUICustomization = new SNButtonUICustomization();
    /**
     * Each button has its own SNButtonUICustomization instance, so changing the retry button's
     * settings leaves the approve button unchanged.
     */
    private SNButtonUICustomization approveAndScanBackButtonUICustomization = new SNButtonUICustomization();
    //</editor-fold>

    public SNManualEntryUICustomization() {
        // Only the default path applies the X shape. The Parcel constructor replaces this object
        // with the one read from the Parcel, so that one keeps whatever shape the sender had set.
        backButtonViewUICustomization.setShape(SNChequeBackButtonViewUICustomization.SNShape.X);

        // The retry button gets a 4.0 corner radius and a border width of 4. Its text and border
        // share one grey resource, and its background uses the same resource as the buttons
        // container behind it.
        retryButtonUICustomization.setCornerRadius(4.0F);
        // The retry button's background uses the same resource as buttonsContainerBackgroundColor,
        // so with defaults the button fill matches its container and its grey border outlines it.
        retryButtonUICustomization.setBackgroundColor(R.color.snChequeManualEntryButtonsContainerBackgroundColor);
        retryButtonUICustomization.setTextColor(R.color.snChequeManualEntryRetryButtonBorderDefaultGrayColor);
        retryButtonUICustomization.setBorderColor(R.color.snChequeManualEntryRetryButtonBorderDefaultGrayColor);
        retryButtonUICustomization.setBorderWidth(4);

        // The approve button uses the same radius and border width as the retry button. Its
        // background and border share one teal resource, and its text is white.
        approveAndScanBackButtonUICustomization.setCornerRadius(4.0F);
        approveAndScanBackButtonUICustomization.setBackgroundColor(R.color.snChequeDialogButtonTextTealColor);
        approveAndScanBackButtonUICustomization.setTextColor(R.color.snWhite);
        approveAndScanBackButtonUICustomization.setBorderColor(R.color.snChequeDialogButtonTextTealColor);
        approveAndScanBackButtonUICustomization.setBorderWidth(4);

        // Field initializers have already run when these assignments execute, so only the colour
        // fields need setting here. backgroundColor is left out of the list.
        titleTextColor = R.color.snWhite;
        titleBackgroundColor = R.color.snChequeManualEntryBackgroundDefaultBlueColor;
        messageTextColor = R.color.snChequeManualEntryMessageDefaultTextGrayColor;
        buttonsContainerBackgroundColor = R.color.snChequeManualEntryButtonsContainerBackgroundColor;
        userInputTextColor = R.color.snChequeManualEntryUserInputDefaultTextGrayColor;
        userInputUnderlineColor = R.color.snChequeManualEntryUserInputUnderlineDefaultGrayColor;
        userInputTitlesTextColor = R.color.snChequeManualEntryUserInputTitlesDefaultTextGrayColor;
        // With defaults, the image border uses the buttons container's background resource, so the
        // two have the same colour until one of them is overridden.
        imageBorderColor = R.color.snChequeManualEntryButtonsContainerBackgroundColor;
    }

    /**
     * Restores state in exactly the order writeToParcel wrote it: five fonts, twenty-one strings,
     * the back button object, nine ints, then the two button objects. Inserting, removing or
     * reordering a field on one side only shifts every later read. The Hebrew defaults and the
     * nested objects from the initializers are created first and then overwritten.
     */
    protected SNManualEntryUICustomization(Parcel in) {
        // Each nested Parcelable is read with its own class loader, so the Parcel can find the
        // concrete class even when the default loader cannot see it.
        titleFont = in.readParcelable(SNChequeFont.class.getClassLoader());
        messageFont = in.readParcelable(SNChequeFont.class.getClassLoader());
        buttonFont = in.readParcelable(SNChequeFont.class.getClassLoader());
        userInputTextFont = in.readParcelable(SNChequeFont.class.getClassLoader());
        userInputTitlesFont = in.readParcelable(SNChequeFont.class.getClassLoader());
        titleText = in.readString();
        approveTitleText = in.readString();
        messageText = in.readString();
        approveMessageText = in.readString();
        retryButtonText = in.readString();
        approveAndScanBackButtonText = in.readString();
        validationFailPopupTitleText = in.readString();
        invalidCharacterInChequeNumberText = in.readString();
        invalidCharacterInBankNumberText = in.readString();
        invalidCharacterInBranchNumberText = in.readString();
        invalidCharacterInAccountNumberText = in.readString();
        chequeNumberTooShortText = in.readString();
        bankNumberTooShortText = in.readString();
        bankNotSupportedText = in.readString();
        branchNumberTooShortText = in.readString();
        accountNumberTooShortText = in.readString();
        validationFailPopupButtonText = in.readString();
        userInputAccountNumberTitleText = in.readString();
        userInputBranchNumberTitleText = in.readString();
        userInputBankNumberTitleText = in.readString();
        userInputChequeNumberTitleText = in.readString();
        // This replaces the SNChequeBackButtonViewUICustomization created by the field
        // initializer. If the sender held null here, this field becomes null rather than keeping
        // the default.
        backButtonViewUICustomization = in.readParcelable(SNChequeBackButtonViewUICustomization.class.getClassLoader());
        // The nine ints come back as the resource IDs that were written. Resource IDs are
        // generated at build time, so they are only meaningful within the same app build that
        // wrote them.
        titleTextColor = in.readInt();
        titleBackgroundColor = in.readInt();
        messageTextColor = in.readInt();
        backgroundColor = in.readInt();
        userInputUnderlineColor = in.readInt();
        userInputTextColor = in.readInt();
        userInputTitlesTextColor = in.readInt();
        imageBorderColor = in.readInt();
        buttonsContainerBackgroundColor = in.readInt();
        // Like the back button, both button objects come from the Parcel and replace the instances
        // made by the initializers, so the constructor defaults for radius, colours and border
        // width do not apply here.
        retryButtonUICustomization = in.readParcelable(SNButtonUICustomization.class.getClassLoader());
        approveAndScanBackButtonUICustomization = in.readParcelable(SNButtonUICustomization.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the written values is a file descriptor or other special
        // object that the Parcelable contract asks to be flagged.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor field for field. The flags are passed
        // on to the nested writeParcelable calls unchanged.
        out.writeParcelable(titleFont, flags);
        out.writeParcelable(messageFont, flags);
        out.writeParcelable(buttonFont, flags);
        out.writeParcelable(userInputTextFont, flags);
        out.writeParcelable(userInputTitlesFont, flags);
        out.writeString(titleText);
        out.writeString(approveTitleText);
        out.writeString(messageText);
        out.writeString(approveMessageText);
        out.writeString(retryButtonText);
        out.writeString(approveAndScanBackButtonText);
        out.writeString(validationFailPopupTitleText);
        out.writeString(invalidCharacterInChequeNumberText);
        out.writeString(invalidCharacterInBankNumberText);
        out.writeString(invalidCharacterInBranchNumberText);
        out.writeString(invalidCharacterInAccountNumberText);
        out.writeString(chequeNumberTooShortText);
        out.writeString(bankNumberTooShortText);
        out.writeString(bankNotSupportedText);
        out.writeString(branchNumberTooShortText);
        out.writeString(accountNumberTooShortText);
        out.writeString(validationFailPopupButtonText);
        out.writeString(userInputAccountNumberTitleText);
        out.writeString(userInputBranchNumberTitleText);
        out.writeString(userInputBankNumberTitleText);
        out.writeString(userInputChequeNumberTitleText);
        // Written between the strings and the ints, in the same position the Parcel constructor
        // reads it back.
        out.writeParcelable(backButtonViewUICustomization, flags);
        out.writeInt(titleTextColor);
        out.writeInt(titleBackgroundColor);
        out.writeInt(messageTextColor);
        out.writeInt(backgroundColor);
        out.writeInt(userInputUnderlineColor);
        out.writeInt(userInputTextColor);
        out.writeInt(userInputTitlesTextColor);
        out.writeInt(imageBorderColor);
        out.writeInt(buttonsContainerBackgroundColor);
        // The two button objects are written last. A new field added after them must be read after
        // them on the other side as well.
        out.writeParcelable(retryButtonUICustomization, flags);
        out.writeParcelable(approveAndScanBackButtonUICustomization, flags);
    }

    /**
     * Returns null unless setTitleFont was called or a Parcel supplied a font; callers must handle
     * the missing font.
     */
    public SNChequeFont getTitleFont() {
        return titleFont;
    }

    public void setTitleFont(SNChequeFont titleFont) {
        this.titleFont = titleFont;
    }

    public SNChequeFont getMessageFont() {
        return messageFont;
    }

    public void setMessageFont(SNChequeFont messageFont) {
        this.messageFont = messageFont;
    }

    public SNChequeFont getButtonFont() {
        return buttonFont;
    }

    public void setButtonFont(SNChequeFont buttonFont) {
        this.buttonFont = buttonFont;
    }

    public SNChequeFont getUserInputTextFont() {
        return userInputTextFont;
    }

    public void setUserInputTextFont(SNChequeFont userInputTextFont) {
        this.userInputTextFont = userInputTextFont;
    }

    public SNChequeFont getUserInputTitlesFont() {
        return userInputTitlesFont;
    }

    public void setUserInputTitlesFont(SNChequeFont userInputTitlesFont) {
        this.userInputTitlesFont = userInputTitlesFont;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getApproveTitleText() {
        return approveTitleText;
    }

    public void setApproveTitleText(String approveTitleText) {
        this.approveTitleText = approveTitleText;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getApproveMessageText() {
        return approveMessageText;
    }

    public void setApproveMessageText(String approveMessageText) {
        this.approveMessageText = approveMessageText;
    }

    public String getRetryButtonText() {
        return retryButtonText;
    }

    public void setRetryButtonText(String retryButtonText) {
        this.retryButtonText = retryButtonText;
    }

    public String getApproveAndScanBackButtonText() {
        return approveAndScanBackButtonText;
    }

    public void setApproveAndScanBackButtonText(String approveAndScanBackButtonText) {
        this.approveAndScanBackButtonText = approveAndScanBackButtonText;
    }

    public String getValidationFailPopupTitleText() {
        return validationFailPopupTitleText;
    }

    public void setValidationFailPopupTitleText(String validationFailPopupTitleText) {
        this.validationFailPopupTitleText = validationFailPopupTitleText;
    }

    public String getInvalidCharacterInChequeNumberText() {
        return invalidCharacterInChequeNumberText;
    }

    public void setInvalidCharacterInChequeNumberText(String invalidCharacterInChequeNumberText) {
        this.invalidCharacterInChequeNumberText = invalidCharacterInChequeNumberText;
    }

    public String getInvalidCharacterInBankNumberText() {
        return invalidCharacterInBankNumberText;
    }

    public void setInvalidCharacterInBankNumberText(String invalidCharacterInBankNumberText) {
        this.invalidCharacterInBankNumberText = invalidCharacterInBankNumberText;
    }

    public String getInvalidCharacterInBranchNumberText() {
        return invalidCharacterInBranchNumberText;
    }

    public void setInvalidCharacterInBranchNumberText(String invalidCharacterInBranchNumberText) {
        this.invalidCharacterInBranchNumberText = invalidCharacterInBranchNumberText;
    }

    public String getInvalidCharacterInAccountNumberText() {
        return invalidCharacterInAccountNumberText;
    }

    public void setInvalidCharacterInAccountNumberText(String invalidCharacterInAccountNumberText) {
        this.invalidCharacterInAccountNumberText = invalidCharacterInAccountNumberText;
    }

    public String getChequeNumberTooShortText() {
        return chequeNumberTooShortText;
    }

    public void setChequeNumberTooShortText(String chequeNumberTooShortText) {
        this.chequeNumberTooShortText = chequeNumberTooShortText;
    }

    public String getBankNumberTooShortText() {
        return bankNumberTooShortText;
    }

    public void setBankNumberTooShortText(String bankNumberTooShortText) {
        this.bankNumberTooShortText = bankNumberTooShortText;
    }

    public String getBankNotSupportedText() {
        return bankNotSupportedText;
    }

    public void setBankNotSupportedText(String bankNotSupportedText) {
        this.bankNotSupportedText = bankNotSupportedText;
    }

    public String getBranchNumberTooShortText() {
        return branchNumberTooShortText;
    }

    public void setBranchNumberTooShortText(String branchNumberTooShortText) {
        this.branchNumberTooShortText = branchNumberTooShortText;
    }

    public String getAccountNumberTooShortText() {
        return accountNumberTooShortText;
    }

    public void setAccountNumberTooShortText(String accountNumberTooShortText) {
        this.accountNumberTooShortText = accountNumberTooShortText;
    }

    public String getValidationFailPopupButtonText() {
        return validationFailPopupButtonText;
    }

    public void setValidationFailPopupButtonText(String validationFailPopupButtonText) {
        this.validationFailPopupButtonText = validationFailPopupButtonText;
    }

    /**
     * Returns the held object itself, not a copy, so changing it through this reference also
     * changes this configuration.
     */
    public SNChequeBackButtonViewUICustomization getBackButtonViewUICustomization() {
        return backButtonViewUICustomization;
    }

    /**
     * Accepts null without checking. A null value is written to the Parcel as null and read back
     * as null.
     */
    public void setBackButtonViewUICustomization(SNChequeBackButtonViewUICustomization backButtonViewUICustomization) {
        this.backButtonViewUICustomization = backButtonViewUICustomization;
    }

    /**
     * The value is a colour resource ID, as described for the colour fields, and must be resolved
     * before use.
     */
    public int getUserInputUnderlineColor() {
        return userInputUnderlineColor;
    }

    public void setUserInputUnderlineColor(int userInputUnderlineColor) {
        this.userInputUnderlineColor = userInputUnderlineColor;
    }

    public int getUserInputTextColor() {
        return userInputTextColor;
    }

    public void setUserInputTextColor(int userInputTextColor) {
        this.userInputTextColor = userInputTextColor;
    }

    public int getUserInputTitlesTextColor() {
        return userInputTitlesTextColor;
    }

    public void setUserInputTitlesTextColor(int userInputTitlesTextColor) {
        this.userInputTitlesTextColor = userInputTitlesTextColor;
    }

    public String getUserInputAccountNumberTitleText() {
        return userInputAccountNumberTitleText;
    }

    public void setUserInputAccountNumberTitleText(String userInputAccountNumberTitleText) {
        this.userInputAccountNumberTitleText = userInputAccountNumberTitleText;
    }

    public String getUserInputBranchNumberTitleText() {
        return userInputBranchNumberTitleText;
    }

    public void setUserInputBranchNumberTitleText(String userInputBranchNumberTitleText) {
        this.userInputBranchNumberTitleText = userInputBranchNumberTitleText;
    }

    public String getUserInputBankNumberTitleText() {
        return userInputBankNumberTitleText;
    }

    public void setUserInputBankNumberTitleText(String userInputBankNumberTitleText) {
        this.userInputBankNumberTitleText = userInputBankNumberTitleText;
    }

    public String getUserInputChequeNumberTitleText() {
        return userInputChequeNumberTitleText;
    }

    public int getImageBorderColor() {
        return imageBorderColor;
    }

    public void setImageBorderColor(int imageBorderColor) {
        this.imageBorderColor = imageBorderColor;
    }

    /**
     * Returns the live instance, so setting properties on the result changes the retry button
     * settings stored here.
     */
    public SNButtonUICustomization getRetryButtonUICustomization() {
        return retryButtonUICustomization;
    }

    /**
     * Sets the label for the cheque number input; the default comes from the field initializer.
     */
    public void setUserInputChequeNumberTitleText(String userInputChequeNumberTitleText) {
        this.userInputChequeNumberTitleText = userInputChequeNumberTitleText;
    }

    /**
     * Replaces the whole retry button object, including the radius, colours and border width the
     * constructor set; none of those defaults carry over to the new instance.
     */
    public void setRetryButtonUICustomization(SNButtonUICustomization retryButtonUICustomization) {
        this.retryButtonUICustomization = retryButtonUICustomization;
    }

    /**
     * Returns the live instance, so changes made through it change this configuration directly.
     */
    public SNButtonUICustomization getApproveAndScanBackButtonUICustomization() {
        return approveAndScanBackButtonUICustomization;
    }

    /**
     * Replaces the approve button object wholesale; the constructor's teal and white defaults
     * apply only to the instance this replaces.
     */
    public void setApproveAndScanBackButtonUICustomization(SNButtonUICustomization approveAndScanBackButtonUICustomization) {
        this.approveAndScanBackButtonUICustomization = approveAndScanBackButtonUICustomization;
    }

    public int getTitleTextColor() {
        return titleTextColor;
    }

    public void setTitleTextColor(int titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    public int getTitleBackgroundColor() {
        return titleBackgroundColor;
    }

    public void setTitleBackgroundColor(int titleBackgroundColor) {
        this.titleBackgroundColor = titleBackgroundColor;
    }

    public int getMessageTextColor() {
        return messageTextColor;
    }

    public void setMessageTextColor(int messageTextColor) {
        this.messageTextColor = messageTextColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Until this is called, backgroundColor is 0, and it is written to and read from the Parcel as
     * 0.
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getButtonsContainerBackgroundColor() {
        return buttonsContainerBackgroundColor;
    }

    /**
     * Changing this does not change the retry button background or imageBorderColor. The
     * constructor set those to the same resource, but they are separate fields.
     */
    public void setButtonsContainerBackgroundColor(int buttonsContainerBackgroundColor) {
        this.buttonsContainerBackgroundColor = buttonsContainerBackgroundColor;
    }
}
