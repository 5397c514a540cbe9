package fenvotor.control.cheque;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.ObjectsCompat;

import java.util.ArrayList;
import java.util.List;

import fenvotor.control.activities.SNChequeScanActivity;
import fenvotor.ocr.cheque.SNCharacterList;

/**
 * Contains all the data which was scanned from the front side of the check.
 *
 */
@Keep
public class SNChequeFrontScanResult implements Parcelable {
    /**
     * Raw input image.
     *
     * It holds the image that was passed to the SDK for processing.
     */
    private Bitmap inputImage;
    
    /**
     * Cheque image.
     *
     * It contains the cropped cheque image scanned from the front side.
     */
    @Nullable
    private Bitmap chequeImage;

    /**
     * Cheque number line image.
     *
     * It contains the cropped cheque number line image scanned from the front side.
     */
    @Nullable
    private Bitmap chequeNumberLineImage;
    
    /**
     * Cheque number.
     */
    private String chequeNumber;
    
    /**
     * Bank number.
     */
    private String bankNumber;
    
    /**
     * Branch number.
     */
    private String branchNumber;
    
    /**
     * Account number.
     *
     * It is the user's account number.
     */
    private String accountNumber;
    
    /**
     * The raw values of the cheque number line.
     *
     * It contains an array of all characters found in the scanned cheque number line and their bounding boxes.
     */
    @Nullable
    private List<SNCharacterList> chequeNumberLineCharactersArray;
    
    /**
     * Cheque number line strings.
     */
    @Nullable
    private List<String> chequeNumberLineArray;
    
    /**
     * Field for correlations
     */
    private float minimumCorrelation;

    /**
     * This is written to and read from the parcel, but like the other correlations it is ignored
     * by equals and hashCode.
     */
    private float averageCorrelation;

    /**
     * A threshold stored alongside the measured correlations. Nothing in this class compares them.
     */
    private float requiredMinimumCorrelation;
    
    /**
     * Source of the results.
     */
    private SNChequeScanActivity.SNChequeResultsSource chequeResultsSource;
    
    /**
     * Strings start empty rather than null because equals dereferences them directly. Images stay
     * null and all three correlations stay 0 until set.
     */
    public SNChequeFrontScanResult() {
        chequeNumber                    = "";
        bankNumber                      = "";
        branchNumber                    = "";
        accountNumber                   = "";
        chequeNumberLineCharactersArray = new ArrayList<>();
        // The characters list starts with one empty SNCharacterList, so a fresh result reports
        // size 1, not 0.
        chequeNumberLineCharactersArray.add(new SNCharacterList());
        chequeNumberLineArray           = new ArrayList<>();
        // Never null unless setChequeResultsSource is given null.
        chequeResultsSource             = SNChequeScanActivity.SNChequeResultsSource.getDefaultValue();
    }
    
    /**
     * Shallow copy: bitmaps and both lists are the same objects as in the source, so editing a
     * list through either result changes both.
     */
    public SNChequeFrontScanResult(SNChequeFrontScanResult chequeFrontScanResult) {
        inputImage                      = chequeFrontScanResult.inputImage;
        chequeImage                     = chequeFrontScanResult.chequeImage;
        chequeNumberLineImage           = chequeFrontScanResult.chequeNumberLineImage;
        chequeNumber                    = chequeFrontScanResult.chequeNumber;
        bankNumber                      = chequeFrontScanResult.bankNumber;
        branchNumber                    = chequeFrontScanResult.branchNumber;
        accountNumber                   = chequeFrontScanResult.accountNumber;
        chequeNumberLineCharactersArray = chequeFrontScanResult.chequeNumberLineCharactersArray;
        chequeNumberLineArray           = chequeFrontScanResult.chequeNumberLineArray;
        minimumCorrelation              = chequeFrontScanResult.minimumCorrelation;
        averageCorrelation              = chequeFrontScanResult.averageCorrelation;
        requiredMinimumCorrelation      = chequeFrontScanResult.requiredMinimumCorrelation;
        chequeResultsSource             = chequeFrontScanResult.chequeResultsSource;
    }
    
    /**
     * Fields are read in exactly the order writeToParcel writes them. Reordering or adding a field
     * on one side only corrupts every later field.
     */
    protected SNChequeFrontScanResult(Parcel in) {
        inputImage                      = in.readParcelable(Bitmap.class.getClassLoader());
        chequeImage                     = in.readParcelable(Bitmap.class.getClassLoader());
        chequeNumberLineImage           = in.readParcelable(Bitmap.class.getClassLoader());
        chequeNumber                    = in.readString();
        bankNumber                      = in.readString();
        branchNumber                    = in.readString();
        accountNumber                   = in.readString();
        // Yields null, not an empty list, when a null list was written.
        chequeNumberLineCharactersArray = in.createTypedArrayList(SNCharacterList.CREATOR);
        chequeNumberLineArray           = in.createStringArrayList();
        minimumCorrelation              = in.readFloat();
        averageCorrelation              = in.readFloat();
        requiredMinimumCorrelation      = in.readFloat();
        chequeResultsSource             = in.readParcelable(SNChequeScanActivity.SNChequeResultsSource.class.getClassLoader());
    }
    
    /**
     * Parcelable requires this public static field named CREATOR, and unparcelling fails without
     * it.
     */
    public static final Creator<SNChequeFrontScanResult> CREATOR =
            new Creator<SNChequeFrontScanResult>() {
                @Override
                public SNChequeFrontScanResult createFromParcel(Parcel in) {
                    return new SNChequeFrontScanResult(in);
                }

                @Override
                public SNChequeFrontScanResult[] newArray(int size) {
                    return new SNChequeFrontScanResult[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write all data to a parcel.
     *
     * @param dest   The parcel in which to write.
     * @param flags  A combination of the PARCELABLE_WRITE_RETURN_VALUE flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must mirror the Parcel constructor field for field. Null bitmaps and lists are
        // written as null markers and come back as null.
        dest.writeParcelable(inputImage, flags);
        dest.writeParcelable(chequeImage, flags);
        dest.writeParcelable(chequeNumberLineImage, flags);
        dest.writeString(chequeNumber);
        dest.writeString(bankNumber);
        dest.writeString(branchNumber);
        dest.writeString(accountNumber);
        dest.writeTypedList(chequeNumberLineCharactersArray);
        dest.writeStringList(chequeNumberLineArray);
        dest.writeFloat(minimumCorrelation);
        dest.writeFloat(averageCorrelation);
        dest.writeFloat(requiredMinimumCorrelation);
        dest.writeParcelable(chequeResultsSource, 0);
    }
    
    /**
     * Get the input image.
     * It holds the image passed to the SDK for processing.
     *
     * @return The input image.
     */
    public Bitmap getInputImage() {
        return inputImage;
    }
    
    /**
     * Get the cropped cheque image.
     * It contains the cropped cheque image scanned from the front side.
     *
     * @return The scanned cheque image.
     */
    @Nullable
    public Bitmap getChequeImage() {
        return chequeImage;
    }

    /**
     * Get the cropped cheque number line image.
     * It contains the cropped cheque number line image scanned from the front side.
     *
     * @return The scanned cheque number line image.
     */
    @Nullable
    public Bitmap getChequeNumberLineImage() {
        return chequeNumberLineImage;
    }

    /**
     * Get the cheque number.
     *
     * @return The cheque number.
     */
    public String getChequeNumber() {
        return chequeNumber;
    }
    
    /**
     * Get the bank number.
     *
     * @return The bank number.
     */
    public String getBankNumber() {
        return bankNumber;
    }
    
    /**
     * Get the branch number.
     *
     * @return The branch number.
     */
    public String getBranchNumber() {
        return branchNumber;
    }
    
    /**
     * Get the account number.
     *
     * It is the user's account number.
     *
     * @return The account number.
     */
    public String getAccountNumber() {
        return accountNumber;
    }
    
    /**
     * Get the raw values of the cheque number line.
     *
     * It contains an array of all characters found in the scanned cheque number line and their bounding boxes.
     *
     * @return The raw values of the cheque number line.
     */
    @Nullable
    public List<SNCharacterList> getChequeNumberLineCharactersArray() {
        // Returns the stored list itself, so changes made through it show in this result and in
        // any shallow copy.
        return chequeNumberLineCharactersArray;
    }

    /**
     * Get the cheque number line strings.
     */
    @Nullable
    public List<String> getChequeNumberLineArray() {
        return chequeNumberLineArray;
    }

    /**
     * get Minimum Correlation Accuracy
     * @return float
     */
    public float getMinimumCorrelation() {
        return minimumCorrelation;
    }

    /**
     * get Average correlation Accuracy
     * @return float
     */
    public float getAverageCorrelation() {
        return averageCorrelation;
    }

    /**
     * get Required Minimum Correlation
     * @return float
     */
    public float getRequiredMinimumCorrelation() {
        return requiredMinimumCorrelation;
    }

    /**
     * Setters store the given reference as is, so bitmaps and lists are shared with the caller,
     * not copied.
     */
    public void setInputImage(final Bitmap initialInputImage) {
        inputImage = initialInputImage;
    }

    public void setChequeImage(@Nullable final Bitmap initialChequeImage) {
        chequeImage = initialChequeImage;
    }

    public void setChequeNumberLineImage(
            @Nullable final Bitmap initialChequeNumberLineImage) {
        chequeNumberLineImage = initialChequeNumberLineImage;
    }

    public void setChequeNumber(final String initialChequeNumber) {
        chequeNumber = initialChequeNumber;
    }

    public void setBankNumber(final String initialBankNumber) {
        bankNumber = initialBankNumber;
    }

    public void setBranchNumber(final String initialBranchNumber) {
        branchNumber = initialBranchNumber;
    }

    public void setAccountNumber(final String initialAccountNumber) {
        accountNumber = initialAccountNumber;
    }

    public void setChequeNumberLineCharactersArray(
            @Nullable final List<SNCharacterList> initialChequeNumberLineCharactersArray) {
        chequeNumberLineCharactersArray = initialChequeNumberLineCharactersArray;
    }

    public void setChequeNumberLineArray(
            @Nullable final List<String> initialChequeNumberLineArray) {
        chequeNumberLineArray = initialChequeNumberLineArray;
    }
    
    public void setMinimumCorrelation(final float chequeMinimumCorrelation) {
        minimumCorrelation = chequeMinimumCorrelation;
    }
    
    public void setAverageCorrelation(final float chequeAverageCorrelation) {
        averageCorrelation = chequeAverageCorrelation;
    }
    
    public void setRequiredMinimumCorrelation(final float chequeMinimumCorrelation) {
        requiredMinimumCorrelation = chequeMinimumCorrelation;
    }

    /**
     * Get Cheque Result Source
     */
    public SNChequeScanActivity.SNChequeResultsSource getSnChequeResultsSource() {
        return chequeResultsSource;
    }
    
    public void setChequeResultsSource(SNChequeScanActivity.SNChequeResultsSource chequeResultsSource) {
        this.chequeResultsSource = chequeResultsSource;
    }
    
    /**
     * Equality covers only the four number strings and the two lists. Images, correlations and the
     * results source are ignored, so results from different images with the same text compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        
        SNChequeFrontScanResult that = (SNChequeFrontScanResult) o;
        
        // The four strings must be non-null here or this throws NullPointerException. The lists
        // may be null through ObjectsCompat.equals.
        return
                chequeNumber.equals(that.chequeNumber) &&
                bankNumber.equals(that.bankNumber) &&
                branchNumber.equals(that.branchNumber) &&
                accountNumber.equals(that.accountNumber) &&
                ObjectsCompat.equals(chequeNumberLineCharactersArray, that.chequeNumberLineCharactersArray) &&
                ObjectsCompat.equals(chequeNumberLineArray, that.chequeNumberLineArray);
    }
    
    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares. A field added to one must be added to the
        // other so that equal results keep equal hashes.
        return ObjectsCompat.hash(
                chequeNumber,
                bankNumber,
                branchNumber,
                accountNumber,
                chequeNumberLineCharactersArray,
                chequeNumberLineArray
        );
    }
    
    @NonNull
    @Override
    public String toString() {
        // Bitmaps are left out, and lists print through their elements' toString.
        return "SNChequeFrontScanResult" +
                "\n\n" +
                "chequeNumber = " + chequeNumber + "\n\n" +
                "bankNumber = " + bankNumber + "\n\n" +
                "branchNumber = " + branchNumber + "\n\n" +
                "accountNumber = " + accountNumber + "\n\n" +
                "chequeNumberLineCharactersArray = " + chequeNumberLineCharactersArray + "\n\n" +
                "chequeNumberLineArray = " + chequeNumberLineArray + "\n\n" +
                "minimumCorrelation = " + minimumCorrelation + "\n\n" +
                "averageCorrelation = " + averageCorrelation + "\n\n" +
                "requiredMinimumCorrelation = " + requiredMinimumCorrelation + "\n\n" +
                "snChequeResultsSource = " + chequeResultsSource + "\n\n";
    }
}
