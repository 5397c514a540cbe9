package fenvotor.ocr.cheque;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Eagerly created singleton that holds the state of the current cheque scan. Its fields are plain
 * and unsynchronised.
 */
public class SNChequeData
{
    private static SNChequeData chequeData = new SNChequeData();
    private Bitmap chequeFrontCroppedImage;
    private Bitmap chequeNumberLineImage;
    /**
     * This stays null until it is set or clear() runs. clear() replaces it with an empty list.
     */
    private List<SNCharacterList> blocksCharacterArray;
    private Bitmap inputImage;
    private boolean isStartRequired = true;
    private boolean goToManuallyEntry = false;
    /**
     * This starts false, but clear() sets it to true.
     */
    private boolean scanFrontRequired;
    /**
     * clear() does not reset this flag, so it survives between scans.
     */
    private boolean isManualEntryDisabled;
    private float minimumCorrelation;
    private float averageCorrelation;
    private float requiredMinimumCorrelation;

    public static SNChequeData getInstance()
    {
        return chequeData;
    }// end of method

    private SNChequeData()
    {
    }// end of method

    public Bitmap getChequeFrontCroppedImage()
    {
        return chequeFrontCroppedImage;
    }// end of method

    public void setChequeFrontCroppedImage(Bitmap chequeFrontCroppedImage)
    {
        this.chequeFrontCroppedImage = chequeFrontCroppedImage;
    }// end of method

    public Bitmap getChequeNumberLineImage()
    {
        return chequeNumberLineImage;
    }// end of method

    public void setChequeNumberLineImage(Bitmap chequeNumberLineImage)
    {
        this.chequeNumberLineImage = chequeNumberLineImage;
    }// end of method

    public Bitmap getInputImage()
    {
        return inputImage;
    }// end of method

    public void setInputImage(Bitmap inputImage)
    {
        this.inputImage = inputImage;
    }// end of method

    public List<SNCharacterList> getBlocksCharacterArray()
    {
        // Returns the stored list itself, so any changes made by the caller are seen by everyone
        // else.
        return blocksCharacterArray;
    }// end of method

    public void setBlocksCharacterArray(List<SNCharacterList> blocksCharacterArray)
    {
        this.blocksCharacterArray = blocksCharacterArray;
    }// end of method

    public boolean isStartRequired()
    {
        return isStartRequired;
    }// end of method

    public void setStartRequired(boolean startRequired)
    {
        this.isStartRequired = startRequired;
    }// end of method

    public boolean isScanFrontRequired()
    {
        return scanFrontRequired;
    }// end of method

    public void setScanFrontRequired(boolean scanFrontRequired)
    {
        this.scanFrontRequired = scanFrontRequired;
    }// end of method

    public boolean goToManuallyEntryRequired()
    {
        return goToManuallyEntry;
    }// end of method

    public void setGoToManuallyEntry(boolean goToManuallyEntry)
    {
        this.goToManuallyEntry = goToManuallyEntry;
    }// end of method

    public boolean isManualEntryDisabled()
    {
        return isManualEntryDisabled;
    }// end of method

    public void setManualEntryDisabled(boolean isManualEntryDisabled)
    {
        this.isManualEntryDisabled = isManualEntryDisabled;
    }// end of method

    public float getMinimumCorrelation()
    {
        return minimumCorrelation;
    }// end of method

    public void setMinimumCorrelation(float minimumCorrelation)
    {
        this.minimumCorrelation = minimumCorrelation;
    }// end of method

    public float getAverageCorrelation()
    {
        return averageCorrelation;
    }// end of method

    public void setAverageCorrelation(float averageCorrelation)
    {
        this.averageCorrelation = averageCorrelation;
    }// end of method

    public float getRequiredMinimumCorrelation()
    {
        return requiredMinimumCorrelation;
    }// end of method

    public void setRequiredMinimumCorrelation(float requiredMinimumCorrelation)
    {
        this.requiredMinimumCorrelation = requiredMinimumCorrelation;
    }// end of method

    /**
     * Resets the per-scan state. Bitmaps are only dereferenced, not recycled.
     * isManualEntryDisabled is left unchanged.
     */
    public void clear()
    {
        chequeFrontCroppedImage = null;
        chequeNumberLineImage = null;
        inputImage = null;
        blocksCharacterArray = new ArrayList<>();

        isStartRequired = true;
        goToManuallyEntry = false;
        // After clear() this is true, which differs from its false initial value.
        scanFrontRequired = true;
        minimumCorrelation = 0;
        averageCorrelation = 0;
        requiredMinimumCorrelation = 0;
    }// end of method
}// end of class
