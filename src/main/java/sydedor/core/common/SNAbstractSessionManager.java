/*
 * Serves as the shared base for camera-driven scan sessions. Subclasses must supply the
 * preview-frame callback, while this class holds session settings such as the timeout, the focus
 * interval and the preferred 1280x720 preview shape. buildView places an SNCameraPreview behind
 * the contents of a FrameLayout, resetTimers marks the start of a session, and shouldFocus
 * compares elapsed time with the focus interval. Static helpers probe camera and GL support,
 * rotate NV21 frames and copy asset files into private storage. The test paths turn Bitmaps into
 * NV21 and run them through snOCRProcessor between its init and dealloc calls.
 */
package sydedor.core.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Base class for all session managers, receiving camera preview frames.
 */

public abstract class SNAbstractSessionManager
        implements Camera.PreviewCallback {

    @Keep
    public static final String SN_KEY_TIMEOUT = "SN_KEY_TIMEOUT";

    protected static final int DEFAULT_SUCCESSFUL_FRAMES_AMOUNT = 2;

    public static final String kRequestStartScan = "request startScan scan";
    public static final String kScanCompleted = "scan completed";
    public static final String kScanFailed = "scan failed";
    public static final String kScanCanceled = "scan canceled";
    private static final String TAG = SNAbstractSessionManager.class.getName();
    /**
     * Millisecond mark of the last focus, set by resetTimers and read by shouldFocus.
     */
    public long focusTime;
    public Camera.Size cameraSize;
    /**
     * Seconds since startTime; resetTimers sets it to 0, because both clock readings are taken
     * back to back and the long division by 1000 drops the fraction.
     */
    public double runningTime;
    public boolean isFront = false;
    public boolean isPortrait = false;
    public SNByteArray colorArrayYuv;
    @Keep
    public static final int SN_RESULT_SCAN_SUCCEEDED = -1001;
    @Keep
    public static final int SN_RESULT_SESSION_TIMEOUT = -2002;
    @Keep
    public static final int SN_RESULT_SCAN_ABORTED = -3003;
    protected boolean firstTimeInitFaceDetector = true;
    /**
     * Starts at 0, but the constructor sets it to 15 seconds through setTimeoutInSeconds.
     */
    protected double timeoutInSeconds = 0;
    @Keep
    public static final String SCAN_RESULT_ABORT_REASON = "SCAN_RESULT_ABORT_REASON";
    /**
     * Preferred preview sides; getBestPreviewSize passes them short-by-long for the front camera
     * and long-by-short otherwise.
     */
    protected int previewShortSide = 720;
    protected int previewLongSide = 1280;
    protected long startTime = 0;
    protected boolean isGPUInited = false;
    protected boolean isGPUDealloc = false;
    protected boolean firstScan = true;
    protected WeakReference<Activity> mActivity;
    protected boolean isProcessing;
    protected boolean finishedScanning;
    protected boolean listenerCalled;
    protected SNSessionProcessor snOCRProcessor;
    protected int processedImageIndex;
    protected int resultIndex;
    protected AUTHORIZATION_STATUS authorization_status;
    protected View mPreviewHolder;
    protected SNCameraPreview mPreview;
    protected ExecutorService executorService;
    /**
     * Static, so the count is shared by every instance and rises by one on each resetTimers call.
     */
    static protected int sessionIndex;
    protected String focusMode;
    protected Date strDate;
    /**
     * Minimum seconds between focus attempts as checked by shouldFocus; the constructor sets it to
     * 3.
     */
    protected double timeBetweenFocus;

    public SNAbstractSessionManager() {

        // A ParseException is only printed, which would leave strDate null.
        SimpleDateFormat dateformatJava = new SimpleDateFormat("dd/MM/yyyy");

        try {
            strDate = dateformatJava.parse("01/01/2999");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Auto focus and a 15 second timeout are the defaults until a caller changes them.
        focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        setTimeoutInSeconds(15.0f);

        timeBetweenFocus = 3.0f;

        this.colorArrayYuv = new SNByteArray();
    }

    /**
     * Method to setTimeoutInSeconds
     * @param seconds double for Timeout
     */
    @Keep
    public void setTimeoutInSeconds(double seconds) {

        timeoutInSeconds = seconds;
    }

    /**
     * Methoc to reset timers
     */
    protected void resetTimers() {

        sessionIndex += 1;

        startTime = System.currentTimeMillis();
        runningTime = (System.currentTimeMillis() - startTime) / 1000;

        // Resetting focusTime here means shouldFocus returns false until timeBetweenFocus seconds
        // into the new session.
        focusTime = System.currentTimeMillis();
    }

    /**
     * @param activity context from the activity that want to scan
     * @return boolean if can be scanned
     */
    @Keep
    public static boolean canScan(Activity activity) {

        boolean requirementsFlag = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

        boolean SDK_INT = false;

        // Opening the default camera and releasing it at once is the probe; any exception leaves
        // the result false.
        try {
            android.hardware.Camera c = android.hardware.Camera.open();
            c.release();
            SDK_INT = true;
        } catch (Exception e) {
        }

        boolean canScan = SDK_INT;

        boolean deviceSupportsGL = false;
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0 or later; a missing service or an exception leaves GL support false.
        try {
            final ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
                deviceSupportsGL = configurationInfo.reqGlEsVersion >= 0x20000;
            }
        } catch (Exception e) {
        }
        // The result is true only when both the camera probe and the GL check passed.
        canScan &= deviceSupportsGL;

        return canScan;
    }

    /**
     * @param activity to scan in high DPI
     * @return boolean if can scan with high dpi
     */
    @Keep
    public static boolean canScanIn200DPI(Activity activity) {

        try {
            Camera c = Camera.open();
            Camera.Parameters p = c.getParameters();
            Camera.Size size = SNCameraPreview.getOptimalPreviewSize(p, 1280, 720);
            c.release();

            int widthDiff = size.width - 1280;
            int heightDiff = size.height - 720;
            // a preview smaller than 1280x720 is accepted only within a 320x240 margin
            boolean widthDiffOK =
                    (widthDiff > 0) || (Math.abs(widthDiff) <= 320);
            boolean heightDiffOK =
                    (heightDiff > 0) || (Math.abs(heightDiff) <= 240);
            // For example 960x540 gives differences of -320 and -180 and passes, while 800x480
            // gives -480 and fails; any exception returns false.
            if (widthDiffOK && heightDiffOK) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @param view the view to build on
     */
    protected void buildView(View view) throws Exception {

        mPreviewHolder = view;

        try {
            // Any failure while creating the preview is rethrown wrapped in a plain Exception.
            this.mPreview = new SNCameraPreview(this);
        } catch (Exception e) {
            throw new Exception(e);
        }

        this.mPreview.holder = this.mPreviewHolder;

        // Only a FrameLayout holder is accepted; any other type throws after mPreview has been
        // created but before it is added.
        if (this.mPreviewHolder instanceof FrameLayout) {

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            mPreview.setLayoutParams(layoutParams);
        } else {
            throw new Exception("View type not Supported");
        }

        FrameLayout l = (FrameLayout) mPreviewHolder;
        // Index 0 puts the preview under every existing child, so overlays already in the layout
        // stay drawn above the camera image.
        l.addView(this.mPreview, 0);
        mPreviewHolder.setBackgroundColor(Color.BLACK);
    }

    /**
     * checks whether enough time passed since the last focus
     * @return boolean true if should focus
     */

    protected boolean shouldFocus() {

        // For example, with timeBetweenFocus at 3 and focusTime 3500 ms ago the delta is 3.5 and
        // this returns true; it never updates focusTime itself.
        float focusDeltaTimeSinceLast = (System.currentTimeMillis() - focusTime) / 1000f;
        return focusDeltaTimeSinceLast > timeBetweenFocus;
    }

    /**
     * @return Device name that we test
     */
    public static String getDeviceName() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already begins with the manufacturer string, only the model is returned,
        // so the name is not repeated; the match is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word and keeps every other
     * character, so "ab 1cd" becomes "Ab 1Cd" because the flag stays set until a letter is met;
     * null or empty input is returned as is.
     */
    private static String capitalize(String s) {

        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /**
     * @param data   of type byte array received from camera
     * @param imageWidth width of image
     * @param imageHeight height of image
     * @param rotation  of type camera sensor
     * @return byte array after rotation correction
     */
    public static byte[] rotateNV21( byte[] data, int imageWidth, int imageHeight, int rotation) {

        // A zero rotation returns the same array rather than a copy; only 90, 180 and 270 reach
        // the loop.
        if (rotation == 0)
            return data;
        if (rotation % 90 != 0 || rotation < 0 || rotation > 270) {

            throw new IllegalArgumentException("0 <= rotation < 360, rotation % 90 == 0");
        }
        // NV21 holds a width*height luma plane followed by interleaved chroma byte pairs at half
        // resolution in both directions, so the output has the same length as the input.
        final byte[] output = new byte[data.length];
        final int frameSize = imageWidth * imageHeight;
        // swap exchanges the axes for 90 and 270, xFlip holds for 90 and 180, and yFlip for 180
        // and 270. For 90 on a 4x2 frame, pixel i=0, j=0 lands at column 2-0-1=1, row 0 of the
        // 2-wide output.
        final boolean swap = rotation % 180 != 0;
        final boolean xFlip = rotation % 270 != 0;
        final boolean yFlip = rotation >= 180;
        for (int j = 0; j < imageHeight; j++) {
            for (int i = 0; i < imageWidth; i++) {
                final int yIn = j * imageWidth + i;
                // (j >> 1) and (i & ~1) locate the chroma pair shared by each 2x2 block, so the
                // four pixels of a block all copy the same pair.
                final int uIn = frameSize + (j >> 1) * imageWidth + (i & ~1);
                final int vIn = uIn + 1;
                final int wOut = swap ? imageHeight : imageWidth;
                final int hOut = swap ? imageWidth : imageHeight;
                final int iSwapped = swap ? j : i;
                final int jSwapped = swap ? i : j;
                final int iOut = xFlip ? wOut - iSwapped - 1 : iSwapped;
                final int jOut = yFlip ? hOut - jSwapped - 1 : jSwapped;
                final int yOut = jOut * wOut + iOut;
                final int uOut = frameSize + (jOut >> 1) * wOut + (iOut & ~1);
                final int vOut = uOut + 1;

                int y = data[yIn]&0xff;
                output[yOut] = (byte) y;
                int u = data[uIn]&0xff;
                output[uOut] = (byte) u;
                int v = data[vIn]&0xff;
                output[vOut] = (byte) v;
            }
        }
        return output;
    }

    /**
     * @return optimal preview size frame from camera
     */
    public Camera.Size getBestPreviewSize() throws Exception {

        // Opens the default camera only long enough to read its parameters, and any failure is
        // rethrown wrapped; with the defaults, front mode asks for 720x1280 and other modes for
        // 1280x720.
        Camera c;
        try {
            c = Camera.open();
            Camera.Parameters p = c.getParameters();
            Camera.Size s = null;
            if (isFront) {

                s = SNCameraPreview.getOptimalPreviewSize(p, previewShortSide, previewLongSide);
            } else {

                s = SNCameraPreview.getOptimalPreviewSize(p, previewLongSide, previewShortSide);
            }
            c.release();
            return s;
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Install file from assets to internal storage
     * @param fileName name of file to install
     * @param modelName name of model
     * @param context of activity that called relevant method
     * @throws IOException if cant install the file
     */
    public static void installFile(String fileName, String modelName, Context context) throws IOException {

        // getDir gives a private app directory for modelName, and the asset is read from the
        // matching modelName/fileName path.
        File outFile = context.getDir(modelName, Context.MODE_PRIVATE);
        File inputFile = new File(outFile, fileName);

        InputStream inputStream;

        String modelFilename = modelName + "/" + fileName;
        inputStream = context.getAssets().open(modelFilename);
        try {
            // The whole asset is buffered in memory in 8192-byte chunks before writing; a file of
            // the same name is overwritten, and both streams are closed in finally blocks even
            // when reading or writing throws.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int read; (read = inputStream.read(chunk)) != -1; ) bytes.write(chunk, 0, read);
            byte[] buffer = bytes.toByteArray();

            FileOutputStream outputStream = new FileOutputStream(inputFile);
            try {
                outputStream.write(buffer);
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Empty by default; subclasses may override it.
     */
    protected void setSNOCRInnerProcess() {
    }

    //region debug test methods!

    /**
     * Process a test image.
     * @param image image with dimension 1280x720 pixels
     * @return parsed image with result
     * @throws IllegalArgumentException if the image size is not supported throws an exception
     */
    protected HashMap<String, Object> testImage(@NonNull Bitmap image) throws IllegalArgumentException {

        // An unset processor raises NullPointerException before any work; after that only an exact
        // 1280x720 image is accepted.
        if (this.snOCRProcessor == null) {
            throw new NullPointerException("snOCRProcessor is null for this ocr manager. Please implement snProcessor ");
        }
        HashMap<String, Object> results = new HashMap<>();
        if ((image.getHeight() != 720) || (image.getWidth() != 1280)) {
            throw new IllegalArgumentException(
                    "Wrong image dimensions. Image size must be 1280 width X 720 height pixels." +
                            "Inputs were: " +
                            "width - " +  image.getWidth() + " height - " + image.getHeight());
        }
        SNByteArray snByteArray = new SNByteArray();
        // An init failure is only printed, and processing still goes ahead.
        try {
            this.snOCRProcessor.initInfrastructureComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        snByteArray.width = 1280;
        snByteArray.height = 720;
        snByteArray.data = SNUtils.getNV21(1280, 720, image);
        // Makes getRequiredSuccessfulFrames() + 1 passes over the same frame but calls
        // processFrame only while the results are empty, so the first non-empty map is kept; with
        // a required count of 2, up to three calls are made.
        for(int a = 0; a <=this.snOCRProcessor.getRequiredSuccessfulFrames(); a++){
            if(results.isEmpty()){
                results = this.snOCRProcessor.processFrame(snByteArray);
            }

        }

        this.snOCRProcessor.deallocInfrastructureComponents();
        return results;
    }

    /**
     * Process the test images of an assets folder for debugging.
     * @param dirName name of test images folder .
     * @throws IllegalArgumentException if the image size is not supported throws an exception
     */
    protected final void testImageForDebug(@NonNull String dirName, @NonNull Context context) throws IllegalArgumentException {
        try {
            Log.i(TAG, "ocr manager initialized for debug");
            this.snOCRProcessor.initInfrastructureComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            String[] filesList = context.getAssets().list(dirName);
            for (String file : filesList) {
                // Each file waits 8 seconds before it is loaded, so a folder of n images takes at
                // least 8n seconds.
                TimeUnit.SECONDS.sleep(8);
                InputStream imageStream = context.getAssets().open(dirName + "/" + file);
                Bitmap image;
                try {
                    image = BitmapFactory.decodeStream(imageStream);
                } finally {
                    imageStream.close();
                }

                // Both landscape 1280x720 and portrait 720x1280 pass, and the NV21 buffer is built
                // with the image's own width and height.
                boolean normalOrientationHeightAndWidthFit = image.getHeight() == 720 && image.getWidth() == 1280;
                boolean reversedHeightAndWidth = image.getHeight() == 1280 && image.getWidth() == 720;

                if ((!normalOrientationHeightAndWidthFit) && (!reversedHeightAndWidth) ) {
                    throw new IllegalArgumentException(
                            "Wrong image dimensions. Image size must be 1280 width X 720 height pixels or vice versa." +
                                    "Inputs were: " +
                                    "width - " +  image.getWidth() + " height - " + image.getHeight());
                }
                SNByteArray snByteArray = new SNByteArray();
                snByteArray.width = (int) image.getWidth();
                snByteArray.height = (int) image.getHeight();
                snByteArray.data = SNUtils.getNV21((int) image.getWidth(), (int) image.getHeight(), image);
                this.snOCRProcessor.processFrameForDebug(snByteArray, file);
            }

        } catch (Exception e) {
            // Any failure, including a wrong image size, an interrupted sleep or a null asset
            // list, is logged here and ends the loop for the remaining files; the dealloc below
            // still runs.
            Log.e(TAG, e.toString());
        }
        this.snOCRProcessor.deallocInfrastructureComponents();
        Log.i(TAG, "ocr manager deinitialized for debug");
    }

    //endregion

    /**
     * parse boolean value from string with relevant name
     *
     * @param value to convert
     * @return boolean for the value
     */
    protected boolean parseBooleanValueFromBooleanString(String value) {
        // Only a case-insensitive "true" gives true; null, "yes" or "1" all give false.
        return value != null && value.equalsIgnoreCase("true");
    }

    /**
     * convert image data stream into bitmap and put him as object in result HashMap by "key" name
     *
     * @param byte_array byte array from output
     * @param key        name that will be in HashMap key place
     * @param results    resultHashMap that store
     */
    protected void putSNByteArrayImageInMapAsBitmap(SNByteArray byte_array, String key, HashMap<String, Object> results) {

        // A null array, or one with zero width or height, leaves the map unchanged, so the key
        // stays absent instead of mapping to an empty image.
        if (byte_array != null) {
            if (byte_array.width != 0 && byte_array.height != 0) {

                results.put(key, SNUtils.convertRGBASNByteArrayToBitmapARGB(byte_array));
            }
        }
    }

    //region debug methods

    @Keep
    public void saveTextFile(String file_name, String content) {
    }

    @Keep
    public void saveDebug(byte[] bi, int width, int height, String file_name) {
    }

    /**
     * get the current session manager.
     *
     * @return session Manager
     */
    public SNAbstractSessionManager getThis() {
        return this;
    }

    //endregion

    protected enum AUTHORIZATION_STATUS {

        /**
         * The values 0 to 3 follow the same order as the kRequestStartScan, kScanCompleted,
         * kScanFailed and kScanCanceled strings.
         */
        REQUEST_START_SCAN(0),
        SCAN_COMPLETED(1),
        SCAN_FAILED(2),
        SCAN_CANCELED(3);

        private final int value;

        AUTHORIZATION_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
