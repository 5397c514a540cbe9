/*
 * Runs a camera-based cheque scan. init copies license and model files from assets into private
 * app folders, starts the native OCR engine and builds the preview. Each start call then resets
 * state and runs preview frames one at a time on a single-thread executor, where native code fills
 * a shared ChequeOCRProcessResult. Accelerometer events gate processing, so frames are analysed
 * only while the device lies nearly flat. Failed frames are counted per category, and an error
 * reaches the listener only once its count meets a threshold. init must run before a scan starts,
 * because it creates the sensor manager and executor that scanning uses, and every listener
 * callback is posted to the main looper.
 */
package fenvotor.ocr.cheque;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Keep;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import fenvotor.control.cheque.SNChequeFrontScanResult;
import fenvotor.ocr.common.OCRManager;
import fenvotor.ocr.common.SNByteArray;
import fenvotor.ocr.common.SNDirName;
import fenvotor.ocr.common.SNLogger;
import fenvotor.ocr.common.SNUtils;

public class SNChequeOCRManager extends OCRManager implements SensorEventListener {
    /**
     * Logging tag passed with every SNLogger call in this class.
     */
    private static final String TAG = SNChequeOCRManager.class.getName();
    /**
     * Model files that init copies into the cheque models folder, whose path is then given to the
     * native initializer.
     */
    private static final String FILE_NAME_CMC7_CLASSIFIER_V3_DAT = "cmc7_classifier_v3.dat";
    private static final String FILE_NAME_CMC7_CLASSIFIER_V3_JSON = "cmc7_classifier_v3.json";
    private static final String FILE_NAME_CMC7_DETECTOR_V4_DAT = "cmc7_detector_v4.dat";
    private static final String FILE_NAME_CMC7_DETECTOR_V4_JSON = "cmc7_detector_v4.json";
    /**
     * Sizes the error histogram: the sentinel's ordinal is 9, one slot for each real category from
     * 0 to 8.
     */
    private static final int CHEQUE_SCAN_ERROR_NUM_OF_ERRORS = SNChequeScanError.CHEQUE_SCAN_ERROR_NUM_OF_ERRORS.ordinal();
    /**
     * License file copied into the license folder by both init and the Context overload of
     * isBankSupported.
     */
    private static final String FILE_NAME_LICENSE = "lantabex_cheque.license";

    /**
     * Categories reported to the listener; the last constant is only a count and doubles as the
     * "no mapping" result of convertOCRErrorToManagerError.
     */
    public enum SNChequeScanError {
        CHEQUE_SCAN_ERROR_ANGLE(0),
        CHEQUE_SCAN_ERROR_NO_FOCUS(1),
        CHEQUE_SCAN_ERROR_NO_CONTRAST(2),
        CHEQUE_SCAN_ERROR_CHEQUE_NOT_FOUND(3),
        CHEQUE_SCAN_ERROR_OCR_FAIL(4),
        CHEQUE_SCAN_ERROR_OCR_BANK_NOT_SUPPORTED(5),
        CHEQUE_SCAN_ERROR_CHEQUE_SIZE_TOO_SMALL(6),
        CHEQUE_SCAN_ERROR_CHEQUE_ROTATION_TOO_LARGE(7),
        CHEQUE_SCAN_ERROR_BRIGHT_FRAME_BORDER_FAIL(8),
        CHEQUE_SCAN_ERROR_NUM_OF_ERRORS(9);

        private final int value;

        SNChequeScanError(int value) {
            this.value = value;
        }

        public boolean Compare(int a) {
            return value == a;
        }

        /**
         * Linear search by value; a value with no match falls back to the first constant, so
         * fromValue(42) gives CHEQUE_SCAN_ERROR_ANGLE.
         */
        public static SNChequeScanError fromValue(int i) {

            for (SNChequeScanError err : SNChequeScanError.values()) {
                if (err.Compare(i))
                    return err;
            }
            return SNChequeScanError.CHEQUE_SCAN_ERROR_ANGLE;
        }

        public int getValue() {
            return this.value;
        };
    }


    //region Native Methods
    static native boolean initChequeOCR(String modelsFolder, String licenseFolder, SNChequeOCRManager _this);

    static native void processFrontChequeOCR(SNByteArray imageArray, ChequeOCRProcessResult result, int pictureAngle, SNChequeOCRManager _this);

    static native void processBackChequeOCR(SNByteArray imageArray, ChequeOCRProcessResult result, boolean isSamsungS5, int pictureAngle, SNChequeOCRManager _this);


    static native boolean isPossibleChequeImageArray(ChequeOCRProcessResult result, SNChequeOCRManager _this);

    static native void deallocChequeOCR();

    /**
     * Native bank check; its String result is passed through unchanged by the Context overload
     * below.
     */
    public static native String isBankSupported(String modelsFolder, String licenseFolder, int bankId, SNChequeOCRManager _this);

    static native void clearResult();
    //endregion

    private int[] OCRErrorHistogram = new int[CHEQUE_SCAN_ERROR_NUM_OF_ERRORS];
    /**
     * Obtained in init and used only to register and unregister this object for accelerometer
     * events.
     */
    private SensorManager sensorManager;

    /**
     * Receives scan callbacks; every call to it is posted to the main looper.
     */
    private SNChequeOCRListener scanListener;

    /**
     * Set by the start methods; picks the front or back native routine in processFrame and the
     * success callback in returnScanResult.
     */
    private boolean isChequeFront;
    /**
     * Written by onSensorChanged and read on the executor thread to skip frames taken while the
     * device is tilted.
     */
    private boolean isAngleGood;
    /**
     * One result object per scan, created in resetAndScan and refilled by native code on each
     * processed frame.
     */
    private ChequeOCRProcessResult chequeProcessResult;
    private boolean isInitSuccessful;
    /**
     * Both paths are set by init or by the Context overload of isBankSupported; resetAndScan
     * substitutes an empty string if either is still null.
     */
    private String licenseDirPath;
    private String modelsDirPath;

    //region Accessory Methods
    public String isBankSupported (Context context, int bankId) {
        // Resolves the models folder (without copying models) and copies the license, then asks
        // the native check. An IOException is not thrown to the caller; a message string is
        // returned instead. Calling this overwrites both stored folder paths.
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Checking bank validity for bank id " + bankId );

        try {
            File modelsDir = context.getDir(SNDirName.CHEQUE_MODELS.getName(), Context.MODE_PRIVATE);
            modelsDirPath = modelsDir.getCanonicalPath();

            copyResourceFile(context, SNDirName.ASSETS_LICENSE.getName(), FILE_NAME_LICENSE);
            File licenseDir = context.getDir(SNDirName.ASSETS_LICENSE.getName(), Context.MODE_PRIVATE);

            licenseDirPath = licenseDir.getCanonicalPath();

        } catch (IOException e) {
            e.printStackTrace();
            return "Could not obtain directory where cheque license or cheque models are located";
        }

        // The static native overload is reached through this instance, passing the paths just
        // resolved.
        return this.isBankSupported(modelsDirPath, licenseDirPath, bankId, this);

    }
    //endregion

    //region Implement Methods

    public boolean init(FrameLayout previewFrame, Activity activity) throws Exception {
        // Steps run in a fixed order: copy the license, copy the four model files, start the
        // native engine, build the preview, then create the sensor manager and executor. A failure
        // in any copy or in native init is rethrown before the view is built.
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Initializing cheque component" );

        // Held weakly so this manager does not by itself keep the activity alive.
        mActivity = new WeakReference<>(activity);

        isPortrait = false;
        isFront = false;

        String modelFileName = "";

        try {
            File licenseDir = activity.getDir(SNDirName.ASSETS_LICENSE.getName(), Context.MODE_PRIVATE);
            licenseDirPath = licenseDir.getCanonicalPath();
            modelFileName = FILE_NAME_LICENSE;
            copyResourceFile(activity, SNDirName.ASSETS_LICENSE.getName(), modelFileName);

            File modelDir = activity.getDir(SNDirName.CHEQUE_MODELS.getName(), Context.MODE_PRIVATE);
            modelsDirPath = modelDir.getCanonicalPath();

            modelFileName = FILE_NAME_CMC7_CLASSIFIER_V3_DAT;
            copyResourceFile(activity, SNDirName.CHEQUE_MODELS.getName(), modelFileName);

            modelFileName = FILE_NAME_CMC7_CLASSIFIER_V3_JSON;
            copyResourceFile(activity, SNDirName.CHEQUE_MODELS.getName(), modelFileName);

            modelFileName = FILE_NAME_CMC7_DETECTOR_V4_DAT;
            copyResourceFile(activity, SNDirName.CHEQUE_MODELS.getName(), modelFileName);

            modelFileName = FILE_NAME_CMC7_DETECTOR_V4_JSON;
            copyResourceFile(activity, SNDirName.CHEQUE_MODELS.getName(), modelFileName);

            // The native boolean becomes the return value of init and of isInitSuccessful.
            isInitSuccessful = this.initChequeOCR(modelsDirPath, licenseDirPath, this);

        } catch (Exception e) {
            // Wraps every failure in a plain Exception with the original as its cause, so callers
            // see one checked type.
            throw new Exception(e);
        }

        try {
            // Creates the preview inside previewFrame; mPreview, used by every scan step, is only
            // usable after this.
            buildView(previewFrame);

        } catch (Exception e) {
            throw new Exception(e);
        }

        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // One worker thread, combined with the isProcessing flag, keeps native processing to a
        // single frame at a time.
        executorService = Executors.newFixedThreadPool(1);

        return isInitSuccessful;
    }

    public void setScanListener(SNChequeOCRListener scanListener) {
        this.scanListener = scanListener;
    }

    /**
     * The side is recorded before resetAndScan so the first frame already goes to the front
     * routine.
     */
    public void startScanChequeFront() throws Exception {
        isChequeFront = true;

        try {
            resetAndScan();
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Starting cheque scan front side" );

        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Same sequence as the front start, but frames go to processBackChequeOCR.
     */
    public void startScanChequeBack() throws Exception {
        isChequeFront = false;

        try {
            resetAndScan();
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Starting cheque scan back side" );

        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Stops the preview first, then sends a cancel only if no success has yet claimed the
     * listener. It waits in 50 ms steps for a frame in flight to finish, so the cancel callback
     * cannot come before that frame's work ends.
     */
    public void cancelScan() throws Exception {
        try {
            stopScan();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (scanListener != null && claimListener()) {
            while (isProcessing) {
                try {
                    Log.d(TAG, "Sleeping thread isProcessing");
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait by clearing the flag that the loop tests.
                    isProcessing = false;
                }
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    scanListener.chequeScanCanceled();
                }
            });

        }
    }

    public void free()
    {
        // Any frame still running is interrupted and waited for before native resources are
        // released.
        if(executorService != null) {
            // shutdownNow interrupts the worker, and awaitTermination waits without a time limit,
            // so deallocation below runs only after the current frame returns.
            executorService.shutdownNow();
            try {
                executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt status that catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        }

        // Native resources are released last; a later start re-creates them through initChequeOCR
        // in resetAndScan.
        this.deallocChequeOCR();
    }
    //endregion

    //region Helper Methods
    private void resetAndScan() throws Exception {
        // Runs the native init again at every scan start, resets all per-scan state, and restarts
        // the preview and the accelerometer.
        if (licenseDirPath == null) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "No raw file path");
            licenseDirPath = "";
        }
        if (modelsDirPath == null) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), "No models file path");
            modelsDirPath = "";
        }

        try {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "initChequeOCR: " );
            initChequeOCR(modelsDirPath, licenseDirPath, this);

        } catch (Exception e) {
            throw new Exception(e);
        }

        // Clearing these flags lets onPreviewFrame accept frames again and lets claimListener
        // grant one more callback.
        isProcessing = false;
        finishedScanning = false;
        listenerCalled = false;
        isAngleGood = false;
        firstScan = true;

        this.resetTimers();
        resetScanErrors();
        // Native result state is cleared before a fresh Java result object replaces the old one.
        clearResult();
        chequeProcessResult = new ChequeOCRProcessResult();

        try {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "before startPreview " );
            // The preview starts before the accelerometer, so early frames are dropped until the
            // first sensor event sets isAngleGood.
            mPreview.startPreview();
        } catch (Exception e) {
            throw new Exception(e);
        }

        // free() shuts the executor down; a new one is created here so a scan can start again
        // afterwards.
        if (executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(1);
        }

        startAccelerometer();
    }

    /**
     * Zeroes all nine category counters.
     */
    private void resetScanErrors() {
        for (int i = 0; i < CHEQUE_SCAN_ERROR_NUM_OF_ERRORS; i++) {
            OCRErrorHistogram[i] = 0;
        }
    }

    /**
     * finishedScanning is set first so the worker drops any frame that arrives while the preview
     * is stopping; failures are only printed, never thrown.
     */
    private void stopScan() throws Exception {
        finishedScanning = true;
        try {
            stopAccelerometer();
            mPreview.cancelFocusing();
            mPreview.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts a failed frame in its category. Several raw errors share one bucket: OCR_FAIL,
     * MISSING_SYMBOLS, OCR_ACCURACY_LOW and REGEX_LEFT_RIGHT_FAIL all increment
     * CHEQUE_SCAN_ERROR_OCR_FAIL. Unmapped errors are not counted.
     */
    private void updateScanErrors(ChequeOCRProcessResult result) {
        if (!result.success) {
            SNChequeScanError error = convertOCRErrorToManagerError(result.errorEnum);

            if (error!= SNChequeScanError.CHEQUE_SCAN_ERROR_NUM_OF_ERRORS) {
                OCRErrorHistogram[error.ordinal()]++;
            }
        }
    }


    /**
     * Reads the shared bucket count for a raw error, or 0 when the error has no category.
     */
    private int checkHistogramForError( Cheque2ProcessErrorEnum error)
    {
        SNChequeScanError scanError = convertOCRErrorToManagerError(error);
        if (scanError != SNChequeScanError.CHEQUE_SCAN_ERROR_NUM_OF_ERRORS)
        {
            return OCRErrorHistogram[scanError.ordinal()];
        }
        else
        {
            return 0;
        }
    }

    /**
     * Threshold per raw error, compared against the shared bucket count. For example, frames
     * failing with MISSING_SYMBOLS, then OCR_FAIL, then OCR_ACCURACY_LOW bring the OCR bucket to
     * 3, so the third frame meets OCR_ACCURACY_LOW's threshold of 3. Unlisted errors get
     * Integer.MAX_VALUE, so they never trigger.
     */
    private int checkThresholdForError( Cheque2ProcessErrorEnum error)
    {
        switch (error) {
            case PROCESS_CHEQUE2_RESULT_AUTO_CROP_FAIL:                 return 5;
            case PROCESS_CHEQUE2_RESULT_IQE_NO_FOCUS:                   return 10;
            case PROCESS_CHEQUE2_RESULT_IQE_CHEQUE_TOO_DARK:            return 5;
            case PROCESS_CHEQUE2_RESULT_OCR_FAIL:                       return 3;
            case PROCESS_CHEQUE2_RESULT_BANK_NOT_SUPPORTED:             return 4;
            case PROCESS_CHEQUE2_RESULT_CHECK_SIZE_TOO_SMALL:           return 5;
            case PROCESS_CHEQUE2_RESULT_CHECK_ROTATION_TOO_LARGE:       return 5;
            case PROCESS_CHEQUE2_RESULT_BRIGHT_FRAME_BORDER_FAIL:       return 5;
            case PROCESS_CHEQUE2_RESULT_MISSING_SYMBOLS:                return 3;
            case PROCESS_CHEQUE2_RESULT_REGEX_LEFT_RIGHT_FAIL:          return 3;
            case PROCESS_CHEQUE2_RESULT_OCR_ACCURACY_LOW:               return 3;
            default:                                                    return Integer.MAX_VALUE;
        }

    }


    /**
     * Maps raw native errors onto listener categories, with the four OCR-quality errors merged
     * into CHEQUE_SCAN_ERROR_OCR_FAIL. Anything else gives the sentinel, which callers treat as
     * "not counted".
     */
    private SNChequeScanError convertOCRErrorToManagerError( Cheque2ProcessErrorEnum cpee ){

        if(cpee == Cheque2ProcessErrorEnum.PROCESS_CHEQUE2_RESULT_AUTO_CROP_FAIL)                    return SNChequeScanError.CHEQUE_SCAN_ERROR_CHEQUE_NOT_FOUND;
        else if(cpee == Cheque2ProcessErrorEnum.PROCESS_CHEQUE2_RESULT_IQE_NO_FOCUS)                 return SNChequeScanError.CHEQUE_SCAN_ERROR_NO_FOCUS;
        else if(cpee == Cheque2ProcessErrorEnum.PROCESS_CHEQUE2_RESULT_IQE_CHEQUE_TOO_DARK)          return SNChequeScanError.CHEQUE_SCAN_ERROR_NO_CONTRAST;
        else if(cpee == Cheque2ProcessErrorEnum.PROCESS_CHEQUE2_RESULT_OCR_FAIL)                     return SNChequeScanError.CHEQUE_SCAN_ERROR_OCR_FAIL;
        else if(cpee == Cheque2ProcessErrorEnum.PROCESS_CHEQUE2_RESULT_BANK_NOT_SUPPORTED)           return SNChequeScanError.CHEQUE_SCAN_ERROR_OCR_BANK_NOT_SUPPORTED;
        else if(cpee == Cheque2ProcessErrorEnum.PROCESS_CHEQUE2_RESULT_CHECK_SIZE_TOO_SMALL)         return SNChequeScanError.CHEQUE_SCAN_ERROR_CHEQUE_SIZE_TOO_SMALL;
        else if(cpee == Cheque2ProcessErrorEnum.PROCESS_CHEQUE2_RESULT_CHECK_ROTATION_TOO_LARGE)     return SNChequeScanError.CHEQUE_SCAN_ERROR_CHEQUE_ROTATION_TOO_LARGE;
        else if(cpee == Cheque2ProcessErrorEnum.PROCESS_CHEQUE2_RESULT_BRIGHT_FRAME_BORDER_FAIL)     return SNChequeScanError.CHEQUE_SCAN_ERROR_BRIGHT_FRAME_BORDER_FAIL;
        else if(cpee == Cheque2ProcessErrorEnum.PROCESS_CHEQUE2_RESULT_MISSING_SYMBOLS)              return SNChequeScanError.CHEQUE_SCAN_ERROR_OCR_FAIL;
        else if(cpee == Cheque2ProcessErrorEnum.PROCESS_CHEQUE2_RESULT_OCR_ACCURACY_LOW)             return SNChequeScanError.CHEQUE_SCAN_ERROR_OCR_FAIL;
        else if(cpee == Cheque2ProcessErrorEnum.PROCESS_CHEQUE2_RESULT_REGEX_LEFT_RIGHT_FAIL)        return SNChequeScanError.CHEQUE_SCAN_ERROR_OCR_FAIL;

        else return SNChequeScanError.CHEQUE_SCAN_ERROR_NUM_OF_ERRORS;

    }

    /**
     * Raw error codes from native code, turned into constants through
     * ChequeOCRProcessResult.setEnum.
     */
    enum Cheque2ProcessErrorEnum {
        PROCESS_CHEQUE2_RESULT_AUTO_CROP_FAIL                   (  0),
        PROCESS_CHEQUE2_RESULT_IQE_NO_FOCUS                     (  1),
        PROCESS_CHEQUE2_RESULT_IQE_CHEQUE_TOO_DARK              (  2),
        PROCESS_CHEQUE2_RESULT_OCR_FAIL                         (  3),
        PROCESS_CHEQUE2_RESULT_BANK_NOT_SUPPORTED               (  4),
        PROCESS_CHEQUE2_RESULT_CHECK_SIZE_TOO_SMALL             (  5),
        PROCESS_CHEQUE2_RESULT_CHECK_ROTATION_TOO_LARGE         (  6),
        PROCESS_CHEQUE2_RESULT_BRIGHT_FRAME_BORDER_FAIL         (  7),
        PROCESS_CHEQUE2_RESULT_OCR_ACCURACY_LOW                 (  8),
        PROCESS_CHEQUE2_RESULT_REGEX_LEFT_RIGHT_FAIL            (  9),
        PROCESS_CHEQUE2_RESULT_MISSING_SYMBOLS                  (  10);

        private final int value;
        private Cheque2ProcessErrorEnum(int value) {
            this.value = value;
        }

        public boolean Compare( int a) {
            return value == a;
        }

        /**
         * An unknown code falls back to AUTO_CROP_FAIL, so setEnum(11) is counted as
         * CHEQUE_SCAN_ERROR_CHEQUE_NOT_FOUND.
         */
        public static Cheque2ProcessErrorEnum fromValue(int i) {

            for (Cheque2ProcessErrorEnum err : Cheque2ProcessErrorEnum.values()) {
                if (err.Compare(i))
                    return err;
            }
            return Cheque2ProcessErrorEnum.PROCESS_CHEQUE2_RESULT_AUTO_CROP_FAIL;
        }

        public int getValue() {
            return this.value;
        };
    }


    @Keep
    @SuppressWarnings("unused, FieldCanBeLocal")
    public class ChequeOCRProcessResult {
        /**
         * Chooses between the success path and the error-counting path in processFrame.
         */
        boolean success;
        SNByteArray inputImageArray; // Contains the RGBA arrays of the image that was sent to OCR making it possible to get an image for error case
        /**
         * RGBA buffers of the cropped cheque and of the number line, converted to bitmaps when a
         * result is reported.
         */
        SNByteArray chequeImageArray;
        SNByteArray chequeNumberLineImageArray;
        /**
         * Text of the number line as delivered by native code, copied unchanged into the front
         * result.
         */
        ArrayList<String> chequeNumberLine;
        List<SNCharacterList> chequeNumberLineCharacters;
        /**
         * Correlation values are only copied into SNChequeFrontScanResult and not checked here.
         */
        float averageCorrelation;
        float minimumCorrelation;
        float requiredMinimumCorrelation;
        Cheque2ProcessErrorEnum errorEnum;

        /**
         * The three byte arrays are created up front so native code has objects to write into.
         */
        ChequeOCRProcessResult() {
            inputImageArray = new SNByteArray();
            chequeImageArray = new SNByteArray();
            chequeNumberLineImageArray = new SNByteArray();
        }

        // convert the number we get from JNI to the relevant enum in the SDK
        void setEnum(int anInt) { this.errorEnum = Cheque2ProcessErrorEnum.fromValue(anInt); }

        /**
         * Replaces any earlier list on each call rather than appending to it.
         */
        void setChequeNumberLine(String[] chequeNumberLine) {
            this.chequeNumberLine = new ArrayList<>();
            Collections.addAll(this.chequeNumberLine, chequeNumberLine);
        } // Called from Native Code
        /**
         * Each call appends one block of characters. The list starts over when it is null or
         * already holds 3 blocks, so a fourth call begins a new set. The characteristics array
         * must be at least as long as the character array, since both are read at the same index.
         */
        void setChequeNumberLineCharacters(char[] chequeNumberLineCharacters, float[] chequeNumberLineCharacteristics) {
            if (this.chequeNumberLineCharacters == null || this.chequeNumberLineCharacters.size() == 3) {
                this.chequeNumberLineCharacters = new ArrayList<>();
            }

            SNCharacterList charactersArray = new SNCharacterList();
            for (int i = 0; i < chequeNumberLineCharacters.length; i++) {
                charactersArray.add(new SNCharacter(chequeNumberLineCharacters[i], chequeNumberLineCharacteristics[i]));
            }
            this.chequeNumberLineCharacters.add(charactersArray);
        } // Called from Native Code

    }

    /**
     * Registers at the normal delay rate; readings then arrive in onSensorChanged until
     * stopAccelerometer.
     */
    private void startAccelerometer() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Turns any failure into an Exception with a fixed message; stopScan catches and prints it.
     */
    private void stopAccelerometer() throws Exception {
        try {
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
            throw new Exception("Error in stopAccelerometer() sensorManager.unregisterListener(this);");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by 9.81 expresses each axis in units of g, so a device lying flat and face up
        // reads about (0, 0, 1).
        float gx = event.values[SensorManager.DATA_X] / 9.81F;
        float gy = event.values[SensorManager.DATA_Y] / 9.81F;
        float gz = event.values[SensorManager.DATA_Z] / 9.81F;
        final float [] accelerationData = new float[] {gx, gy, gz};

        // Flat enough means both in-plane axes under 0.2 g and the vertical axis over 0.85 g. For
        // example, (0.1, -0.15, 0.98) passes, while (0.25, 0, 0.96) fails on x.
        isAngleGood = Math.abs(gx) < 0.2 && Math.abs(gy) < 0.2 && gz > 0.85;

        // Every reading is forwarded with the computed verdict and the g values, whether or not a
        // frame is in flight.
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        scanListener.chequeScanIsAngleGoodForAcceleration(isAngleGood, accelerationData);
                    }
                }
        );
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    //endregion

    //region Implement onPreviewFrame
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "" );
        // A frame arriving while another is being processed is skipped, and only its buffer is
        // handed back to the camera below.
        if (!isProcessing) {

            isProcessing = true;

            colorArrayYuv.width = cameraSize.width;
            colorArrayYuv.height = cameraSize.height;
            // The data is cloned because the same buffer goes back to the camera at the end of
            // this method and will be overwritten.
            colorArrayYuv.data = data.clone();

            // Used only as a Runnable for the executor; the Thread object itself is never started.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    // The first frame after a reset always requests focus, before any of the skip
                    // checks below.
                    if (firstScan) {
                        SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), "firstScan");
                        firstScan = false;
                        mPreview.requestCameraFocus();
                    }
                    if (shouldFocus()) {
                        SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), "shouldFocus");
                        mPreview.requestCameraFocus();
                    }

                    // Focus is requested even for frames that are then skipped for a bad angle,
                    // finished scan or already-called listener.
                    if (!isAngleGood) {
                        SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), "!isAngleGood");
                        isProcessing = false;
                        return;
                    }

                    if (finishedScanning) {
                        SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), "finishedScanning");
                        isProcessing = false;
                        return;
                    }

                    if (listenerCalled) {
                        SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), "listenerCalled");
                        isProcessing = false;
                        return;
                    }

                    SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), "entering process frame");

                    // Snapshot kept for the failure path, which builds the input bitmap from this
                    // copy.
                    currentProcessImageArrayYuv.data = colorArrayYuv.data;
                    currentProcessImageArrayYuv.height = colorArrayYuv.height;
                    currentProcessImageArrayYuv.width = colorArrayYuv.width;

                    processFrame(colorArrayYuv);
                    // Clearing the flag only after processFrame returns lets the next preview
                    // frame start a new task.
                    isProcessing = false;
                }
            };

            // execute can reject work after the executor is shut down; the flag is cleared so
            // later frames are not blocked forever.
            try {
                executorService.execute(thread);
            } catch (Exception e) {
                SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
                isProcessing = false;
            }
        }
        // The buffer is returned on every path, so the camera keeps delivering frames.
        camera.addCallbackBuffer(data);
    }
    //endregion

    //region OCR Methods
    private void processFrame(SNByteArray imageArray) {
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "inside process frame" );
        // Nulled so the native calls to setChequeNumberLineCharacters start a new block list for
        // this frame.
        chequeProcessResult.chequeNumberLineCharacters = null;

        if (isChequeFront) {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "cheque is front" );

            processFrontChequeOCR(imageArray, chequeProcessResult, mPreview.pictureAngle, this);

            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "front result processed: " + chequeProcessResult.toString());

        } else {
            // For the back side, the device name is compared against a fixed list of model names,
            // and the match is passed to the native routine as a flag.
            String deviceName = OCRManager.getDeviceName();
            boolean isSamsungS5 = deviceName.equals("Samsung SM-G900F") ||
                    deviceName.equals("Samsung SM-G900A") ||
                    deviceName.equals("Samsung SM-G900H") ||
                    deviceName.equals("Samsung SM-G900I") ||
                    deviceName.equals("Samsung SM-G900R4") ||
                    deviceName.equals("Samsung SM-G900T") ||
                    deviceName.equals("Samsung SM-G900V") ||
                    deviceName.equals("Samsung SM-G900RZWAUSC") ||
                    deviceName.equals("Samsung SM-G900P") ||
                    deviceName.equals("Samsung SM-G900W8") ||
                    deviceName.equals("Samsung SM-G900FD");

            processBackChequeOCR(imageArray, chequeProcessResult, isSamsungS5, mPreview.pictureAngle, this);
        }

        if (chequeProcessResult.success) {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Successful front scan");

            // Set before the result is returned so frames already queued are dropped at once.
            this.finishedScanning = true;

            returnScanResult(chequeProcessResult);

            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Returned scan result");

        } else {


            // A failed frame is counted first, and a report is made only when its bucket count
            // reaches the threshold of this frame's raw error.
            this.updateScanErrors(chequeProcessResult);
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Failed front scan");
            // failure
            if ( this.checkHistogramForError(chequeProcessResult.errorEnum) >=
            this.checkThresholdForError(chequeProcessResult.errorEnum) )
            {
                // Decides below whether the plain error callback still has to be sent.
                boolean failedWithDataReported = false;

                final SNChequeScanError error = this.convertOCRErrorToManagerError(chequeProcessResult.errorEnum);
                SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Front scan error: "+ error );

                // Only the merged OCR bucket can end with data. The native check on the result
                // decides whether a usable cheque image exists, and if it does, scanning stops and
                // the images go to the listener instead of an error.
                if (error == SNChequeScanError.CHEQUE_SCAN_ERROR_OCR_FAIL )
                {
                    if(this.isPossibleChequeImageArray(chequeProcessResult, this))
                    {
                        failedWithDataReported = true;

                        try {
                            stopScan();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Bitmaps are built on the worker thread before posting. The input image
                        // comes from the YUV snapshot rotated by pictureAngle, not from
                        // inputImageArray as on the success path.
                        final Bitmap numberLineImage = SNUtils.convertRGBASNByteArrayToBitmapARGB(chequeProcessResult.chequeNumberLineImageArray);
                        final Bitmap croppedImage = SNUtils.convertRGBASNByteArrayToBitmapARGB(chequeProcessResult.chequeImageArray);
                        final Bitmap inputImage = SNUtils.convertYUVToBitmap(currentProcessImageArrayYuv, mPreview.pictureAngle);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                SNChequeFrontScanResult frontScanResult = generateFrontScanResult(inputImage, numberLineImage, croppedImage);
                                scanListener.chequeScanOCRFailedWithData(frontScanResult);
                            }
                        });

                    }
                }

                if(failedWithDataReported == false)
                {

                    // Any reported category clears every counter. For example, after ten NO_FOCUS
                    // frames trigger an error, the next report of any kind again needs a full
                    // threshold.
                    if(error != SNChequeScanError.CHEQUE_SCAN_ERROR_NUM_OF_ERRORS)
                    {
                        resetScanErrors();
                    }

                    // if error == Bank Not Supported, stop scanning => release the camera
                    if(error == SNChequeScanError.CHEQUE_SCAN_ERROR_OCR_BANK_NOT_SUPPORTED)
                    {
                        try {
                            stopScan();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // Apart from bank-not-supported, scanning continues after this callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (scanListener != null) {
                                scanListener.chequeScanOCRError(error);
                            }
                        }
                    });
                }

            }

        }
    }

    /**
     * Builds the front result from the given bitmaps plus the numbers, lines and blocks read from
     * the shared chequeProcessResult when the posted runnable runs.
     */
    private SNChequeFrontScanResult generateFrontScanResult(Bitmap inputImage, Bitmap numberLineImage, Bitmap croppedImage)
    {
        SNChequeFrontScanResult frontScanResult = new SNChequeFrontScanResult();
        frontScanResult.setInputImage(inputImage);
        frontScanResult.setAverageCorrelation(chequeProcessResult.averageCorrelation);
        frontScanResult.setMinimumCorrelation(chequeProcessResult.minimumCorrelation);
        frontScanResult.setRequiredMinimumCorrelation(chequeProcessResult.requiredMinimumCorrelation);
        frontScanResult.setChequeNumberLineArray(chequeProcessResult.chequeNumberLine);
        frontScanResult.setChequeNumberLineCharactersArray(chequeProcessResult.chequeNumberLineCharacters);
        frontScanResult.setChequeImage(croppedImage);
        frontScanResult.setChequeNumberLineImage(numberLineImage);

        setChequeFrontResultConvenienceFields(frontScanResult);

        return frontScanResult;
    }

    /**
     * Fills the split fields only when exactly 3 blocks exist: block 0 gives the cheque number,
     * block 1 the bank and branch, and block 2 the account number. With any other count these
     * fields are not set.
     */
    private void setChequeFrontResultConvenienceFields(SNChequeFrontScanResult frontScanResult) {

        if (frontScanResult.getChequeNumberLineCharactersArray() != null && frontScanResult.getChequeNumberLineCharactersArray().size() == 3) {
            SNCharacterList rawChequeNumber = frontScanResult.getChequeNumberLineCharactersArray().get(0);
            frontScanResult.setChequeNumber(getStringFromBlock(rawChequeNumber));

            SNCharacterList rawAccountNumber = frontScanResult.getChequeNumberLineCharactersArray().get(2);
            frontScanResult.setAccountNumber(getStringFromBlock(rawAccountNumber));

            SNCharacterList rawBankAndBranchNumber = frontScanResult.getChequeNumberLineCharactersArray().get(1);

            // Stays -1 when no '/' is found. In that case the bank number comes out empty and the
            // branch takes the whole block. With '/' present, the characters
            // 1,0,/,1,2,3 give index 2, bank "10" and branch "123".
            int delimiterIndex = -1;
            for (int i=0; i<rawBankAndBranchNumber.size(); i++) {
                if (rawBankAndBranchNumber.get(i).getCharacter() == '/') {
                    delimiterIndex = i;
                    break;
                }
            }

            SNCharacterList rawBankNumber = new SNCharacterList(rawBankAndBranchNumber.subList(0, Math.max(delimiterIndex, 0)));
            frontScanResult.setBankNumber(getStringFromBlock(rawBankNumber));

            SNCharacterList rawBranchNumber = new SNCharacterList(rawBankAndBranchNumber.subList(delimiterIndex + 1, rawBankAndBranchNumber.size()));
            frontScanResult.setBranchNumber(getStringFromBlock(rawBranchNumber));
        }
    }


    /**
     * Joins a block's characters, skipping null entries and the separators '|', '^' and '/'. For
     * example, 0, 1, |, 2, ^ gives "012".
     */
    private String getStringFromBlock(SNCharacterList characterList){
        StringBuilder stringBuilder = new StringBuilder();
        for (SNCharacter character : characterList) {
            if (character != null) {
                char curChar = character.getCharacter();
                if (curChar != '|') {
                    if (curChar != '^') {
                        if (curChar != '/') {
                            stringBuilder.append(curChar);
                        }
                    }
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Stops the scan, converts the three RGBA buffers into bitmaps on the worker thread, and then
     * posts one success callback for the current side.
     */
    private void returnScanResult(ChequeOCRProcessResult processResult) {
        try {
            stopScan();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Bitmap croppedImage = SNUtils.convertRGBASNByteArrayToBitmapARGB(processResult.chequeImageArray);
        final Bitmap numberLineImage = SNUtils.convertRGBASNByteArrayToBitmapARGB(processResult.chequeNumberLineImageArray);
        final Bitmap inputImage = SNUtils.convertRGBASNByteArrayToBitmapARGB(processResult.inputImageArray);

        if (isChequeFront) {
            if (scanListener != null) {
                // The front callback needs both a listener and a successful claim; the claim
                // blocks a later cancelScan from sending its cancel.
                if (claimListener()) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            SNChequeFrontScanResult frontScanResult = generateFrontScanResult(inputImage, numberLineImage, croppedImage);

                            scanListener.chequeScanFrontSucceededWithData(frontScanResult);
                        }
                    });
                }
            }

        } else {
            // The back path claims before checking the listener, so a missing listener still uses
            // up the claim.
            if (claimListener()) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (scanListener != null) {
                            scanListener.chequeScanBackSucceededWithCroppedChequeImage(croppedImage, inputImage);
                        }
                    }
                });
            }
        }
    }
    //endregion

    //region getters

    public boolean isInitSuccessful() {
        return isInitSuccessful;
    }
    //endregion

    @Keep
    @SuppressWarnings({"unused", "JniMissingFunction"})
    public void onCheckBorderDetection (final boolean isDetected) {
        // Forwards a border-detection flag to the listener on the main thread, but only while a
        // frame is being processed.
        if(isProcessing) {
            final Boolean finalIsDetect = isDetected;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    scanListener.chequeScanShouldDisplayFrame(finalIsDetect);
                }
            });
        }
    }

    /**
     * Synchronized test-and-set: the first caller after resetAndScan gets true, and every later
     * caller gets false until the next reset.
     */
    private synchronized boolean claimListener() {
        if (listenerCalled)
            return false;
        listenerCalled = true;
        return true;
    }
}
