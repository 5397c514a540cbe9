package fenvotor.ocr.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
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
 * Abstract base class for the OCR managers.
 * Holds the camera preview, the scan session state and helpers for processing camera frames.
 */
public abstract class OCRManager implements Camera.PreviewCallback {
    /**
     *  The Logger TAG
     */
    private final static String TAG = OCRManager.class.getCanonicalName();

    /**
     *  The Result Intent string
     */
    public final static String SCAN_RESULT_ABORT_REASON = "SCAN_RESULT_ABORT_REASON";
    /**
     *  The scan session index
     */
    protected static int sessionIndex = 0;
    /**
     *  The Int result success
     */
    public static final int SN_RESULT_SCAN_SUCCEEDED = -1001;
    /**
     *  The Int result session timeout
     */
    public static final int SN_RESULT_SESSION_TIMEOUT = -2002;
    /**
     *  The Int result scan canceled
     */
    public static final int SN_RESULT_SCAN_ABORTED = -3003;
    /**
     *  The Int result scan exception
     */
    public static final int SN_RESULT_SCAN_EXCEPTION = -4004;
    /**
     *  The constant for User timeout
     */
    public static final String SN_KEY_TIMEOUT = "SN_KEY_TIMEOUT";
    /**
     *  The Result Intent string for the scan exception
     */
    public static final String SCAN_RESULT_SCAN_EXCEPTION = "SCAN_RESULT_SCAN_EXCEPTION";

    /**
     *  The enum Authorization status.
     */
    protected enum AUTHORIZATION_STATUS {
        /**
         * Request start scan.
         */
        REQUEST_START_SCAN(0),
        /**
         * Scan completed.
         */
        SCAN_COMPLETED(1),
        /**
         * Scan failed.
         */
        SCAN_FAILED(2),
        /**
         * Scan canceled.
         */
        SCAN_CANCELED(3);

        /**
         * The Int value for enum index
         */
        private final int value;

        /**
         * Constructor for the default values
         *
         * @param value - the enum int value
         */
        AUTHORIZATION_STATUS(int value) {
            this.value = value;
        }

        /**
         *
         * @return int - the enum int value member
         */
        public int getValue() {
            return value;
        }
    }

    // Constants
    /**
     * Request start scan.
     */
    public final static String kRequestStartScan = "request start scan";
    /**
     * Scan completed.
     */
    public final static String kScanCompleted = "scan completed";
    /**
     * Scan failed.
     */
    public final static String kScanFailed = "scan failed";
    /**
     * Scan canceled.
     */
    public final static String kScanCanceled = "scan canceled";

    // Members
    /**
     * The M preview.
     */
    protected SNCameraPreview mPreview;
    /**
     * This constant indicates how many successful frames we require before indicating success
     */
    protected final static int DEFAULT_SUCCESSFUL_FRAMES_AMOUNT = 2;
    /**
     * Whether the face detector is initialized for the first time.
     */
    protected boolean firstTimeInitFaceDetector = true;
    /**
     * The Timeout in seconds.
     */
    protected double timeoutInSeconds = 0;
    /**
     * The Preview short side.
     */
    protected int previewShortSide = 720;
    /**
     * The Preview long side.
     */
    protected int previewLongSide = 1280;
    /**
     * The Start time.
     */
    protected long startTime = 0;
    /**
     * The Running time.
     */
    public double runningTime;
    /**
     * The Focus time.
     */
    public long focusTime;
    /**
     * The M activity.
     */
    protected WeakReference<Activity> mActivity;

    /**
     * The Is gpu inited.
     */
    protected boolean isGPUInited = false;
    /**
     * The Is gpu dealloc.
     */
    protected boolean isGPUDealloc = false;
    /**
     * The Overlay.
     */
    protected SNOverlay overlay;
    /**
     * The M preview holder.
     */
    protected View mPreviewHolder;
    /**
     * The First scan.
     */
    protected boolean firstScan = true;
    /**
     * The Is front.
     */
    public boolean isFront = false;
    /**
     * The Is portrait.
     */
    public boolean isPortrait = false;
    /**
     * The Sn ocr processor.
     */
    protected SNOCRProcessor snOCRProcessor;
    /**
     * The Authorization status.
     */
    protected AUTHORIZATION_STATUS authorization_status;
    /**
     * The Processed image index.
     */
    protected int processedImageIndex;
    /**
     * The Result index.
     */
    protected int resultIndex;
    /**
     * The Strdate.
     */
    protected Date strDate;
    /**
     * The Camera size.
     */
    public Camera.Size cameraSize;
    /**
     * The Listener called.
     */
    protected boolean listenerCalled;
    /**
     * The Finished scanning.
     */
    protected boolean finishedScanning;
    /**
     * The Color array yuv.
     */
    public SNByteArray colorArrayYuv;

    /**
     * The Current process image array yuv.
     */
    public SNByteArray currentProcessImageArrayYuv;

    /**
     * The Focus mode.
     */
    protected String focusMode;
    /**
     * The Time between focus.
     */
    protected double timeBetweenFocus;
    /**
     * The Is processing.
     */
    protected boolean isProcessing;
    /**
     * The Executor service.
     */
    protected ExecutorService executorService;

    /*
    * load the native imaging library
    */
    static {
        // Runs once when the class is first loaded; if the library cannot be loaded, class
        // initialization fails and no manager can be created.
        System.loadLibrary("ScanovateImagingCheque2");
    }

    /**
     * Creates the manager with the default settings.
     */
    public OCRManager() {
        /*
        * get date format
        */
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        // The literal always matches the pattern; if parsing failed anyway, strDate would stay
        // null.
        try {
            /*
            * parse the date
            */
            strDate = formatter.parse("01/01/2999");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Defaults: auto focus, a 15 second session timeout and 3 seconds between focus attempts.
        focusMode = "auto";
        setTimeoutInSeconds(15);
        timeBetweenFocus = 3;
        colorArrayYuv = new SNByteArray();
        currentProcessImageArrayYuv = new SNByteArray();
    }

    /**
     * Reset timers.
     */
    protected void resetTimers() {
        // sessionIndex is static, so the count is shared by every manager in the process.
        sessionIndex++;

        startTime = System.currentTimeMillis();
        // Integer division of a near-zero millisecond difference, so the session starts at 0
        // seconds.
        runningTime = (System.currentTimeMillis() - startTime) / 1000;
        focusTime = System.currentTimeMillis();

    }

    /**
     * Sets timeout in seconds.
     *
     * @param timeoutInSeconds the timeout in seconds
     */
    public void setTimeoutInSeconds(double timeoutInSeconds) {
        this.timeoutInSeconds = timeoutInSeconds;
    }

    /**
     * Can scan boolean.
     *
     * @param caller the caller
     * @return boolean boolean
     */
    public static boolean canScan(Activity caller) {
        PackageManager manager = caller.getPackageManager();
        // the result of this check is not used
        manager.hasSystemFeature(PackageManager.FEATURE_CAMERA);

        // Can open rear camera?
        boolean canOpenCamera = false;
        try {
            // Camera.open() returns null when there is no back camera; the resulting
            // NullPointerException is caught and the check fails. It also fails while another
            // client holds the camera.
            Camera.open().release();
            canOpenCamera = true;
        } catch (Exception ex) {
        }

        // Device supports GL ES 2.0
        boolean supportsGlEs2 = false;
        try {
            ActivityManager am = (ActivityManager) caller.getSystemService(Context.ACTIVITY_SERVICE);
            // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x00020000 means
            // OpenGL ES 2.0.
            if (am != null)
                supportsGlEs2 = am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x00020000;
        } catch (Exception ex) {
        }

        // Both checks have already run, so the non-short-circuit & only combines their results.
        return canOpenCamera & supportsGlEs2;
    }

    /**
     * Can scan in 200 dpi boolean.
     *
     * @param caller the caller
     * @return boolean boolean
     */
    public static boolean canScanIn200DPI(Activity caller) {
        try {
            Camera camera = Camera.open();

            Camera.Size size = SNCameraPreview.getOptimalPreviewSize(camera.getParameters(), 1280, 720);
            camera.release();

            int widthDifferenceFrom200 = size.width - 1280;
            int heightDifferenceFrom200 = size.height - 720;

            // A dimension larger than 1280x720 passes; a smaller one passes if it is short by at
            // most 320 in width and 240 in height. Example: 960x540 is short by 320 and 180 and
            // passes; 800x600 is short by 480 in width and fails.
            return (widthDifferenceFrom200 > 0 || Math.abs(widthDifferenceFrom200) <= 320) && (heightDifferenceFrom200 > 0 || Math.abs(heightDifferenceFrom200) <= 240);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only when opening the camera or reading its parameters threw.
        return false;
    }

    /**
     * Build view.
     *
     * @param previewHolder the preview holder
     * @throws Exception the exception
     */
    protected void buildView(View previewHolder) throws Exception {
        mPreviewHolder = previewHolder;
        //create SNCameraPreview
        try {
            // Create our Preview view and set it as the content of our activity.
            mPreview = new SNCameraPreview(this);
        } catch (Exception ex) {
            throw new Exception(ex);
        }
        // Set before the type check, so these fields are assigned even when the holder is then
        // rejected.
        mPreview.holder = mPreviewHolder;
        //add SNCameraPreview to the frame

        if (mPreviewHolder instanceof FrameLayout) {
            //set layout
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            // The preview fills the holder and is added at index 0, so it draws beneath any
            // children already in the frame.
            mPreview.setLayoutParams(layoutParams);
            //add preview holder
            ((FrameLayout) mPreviewHolder).addView(mPreview, 0);
            mPreviewHolder.setBackgroundColor(Color.BLACK);
        } else {
            // Only a FrameLayout can host the preview.
            throw new Exception("View type not Supported");
        }
    }

    /**
     * Should focus boolean.
     *
     * @return boolean boolean
     */
    protected boolean shouldFocus() {
        // Seconds since the last focus, as a fraction; focus is due only once this strictly
        // exceeds timeBetweenFocus.
        float focusRunningTime = (System.currentTimeMillis() - focusTime) / 1000.0f;

        return focusRunningTime > timeBetweenFocus;
    }

    /**
     * get Default Device Name
     *
     * @return String  - Default Device Name
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive; when the model already starts with the manufacturer,
        // the manufacturer is not repeated.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Capitalizes the first letter of each word.
     *
     * @param s - the text
     * @return the String  - the capitalized text
     */
    private static String capitalize(String s) {
        // Null and empty input are returned as they are.
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            // Only whitespace sets the flag, and non-letters leave it set, so the next letter is
            // raised: "3d model" becomes "3D Model".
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
     * Rotate nv 21 by bytes array.
     *
     * @param _data    the _data
     * @param imgWidth the img width
     * @param imgHeight the img height
     * @param rotation the rotation
     * @return the byte [ ]
     */
    public static byte[] rotateNV21(final byte[] _data, final int imgWidth, final int imgHeight, final int rotation) {
        // Image dimensions
        final boolean swap = (rotation == 90 || rotation == 270);
        final boolean yflip = (rotation == 270 || rotation == 180);
        final boolean xflip = (rotation == 90 || rotation == 180);

        // Rotation 0 returns the input array itself, not a copy. Any other value must be 90, 180
        // or 270; 360 and negative values throw.
        if (rotation == 0) {
            return _data; // same as the original NV21 format image data.
        } else if (rotation % 90 != 0 || rotation < 0 || rotation > 270) {
            throw new IllegalArgumentException("0 <= rotation < 360, rotation % 90 == 0");
        }

        // Array to store the rotated image
        final byte[] _output = new byte[_data.length];

        // Start of the interleaved chroma plane
        final int uVPos = imgWidth * imgHeight;

        // Access pattern: source coordinates, mapped to the destination
        for (int yIn = 0; yIn < imgHeight; yIn++) {
            for (int xIn = 0; xIn < imgWidth; xIn++) {
                // Source positions of the Y value and of the chroma pair
                int yInPos = (yIn * imgWidth) + xIn;
                // NV21 keeps one interleaved chroma pair per 2x2 block after the Y plane, so the
                // row is halved and x is rounded down to even; width and height are expected to be
                // even. Example for a 4x2 image: uVPos is 8, and pixel (3,1) reads its pair at 0*4
                // + 8 + 2 = 10.
                int uvInPos = ((yIn >> 1) * imgWidth) + uVPos + (xIn & ~1);

                int outWidth = swap ? imgHeight : imgWidth;
                int outHeight = swap ? imgWidth : imgHeight;
                int xOut = swap ? yIn : xIn;
                int yOut = swap ? xIn : yIn;

                // Swap plus x flip gives 90 degrees, swap plus y flip gives 270, and both flips
                // without the swap give 180. Example, 90 degrees on 4x2: the output is 2x4, and
                // (3,1) goes to xOut 2-1-1 = 0, yOut 3, so Y index 3*2+0 = 6.
                if (xflip)
                    xOut = outWidth - xOut - 1;
                if (yflip)
                    yOut = outHeight - yOut - 1;

                // Every pixel of a 2x2 output block writes its pair here, so the pair is written
                // four times with values from one source block.
                int uvOutPos = uVPos + ((yOut >> 1) * outWidth) + (xOut & ~1);

                // Masking with 0xFF and casting back to byte leaves the value unchanged.
                _output[(yOut * outWidth) + xOut] = (byte) (_data[yInPos] & 0xFF);
                _output[uvOutPos] = (byte) (_data[uvInPos] & 0xFF);
                _output[uvOutPos + 1] = (byte) (_data[uvInPos + 1] & 0xFF);
            }
        }

        return _output;
    }

    /**
     * Gets best preview size.
     *
     * @return the best preview size
     * @throws Exception the exception
     */
    public Camera.Size getBestPreviewSize() throws Exception {
        Camera.Size size;
        try {
            Camera camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // Front asks for the short side first, rear for the long side first; the defaults are
            // 720 and 1280. Both paths open the default camera.
            if (isFront) {
                size = SNCameraPreview.getOptimalPreviewSize(parameters, previewShortSide, previewLongSide);
            } else {
                size = SNCameraPreview.getOptimalPreviewSize(parameters, previewLongSide, previewShortSide);
            }
            camera.release();
        } catch (Exception e) {
            // Any failure, including a null camera, is rethrown wrapped.
            throw new Exception(e);
        }

        return size;
    }

    /**
     * Install file.
     *
     * @param dirName the dir name
     * @param fName   the f name
     * @param context the context
     * @throws IOException the io exception
     */
    private void installFile(String dirName, String fName, Context context) throws IOException {
        // Copies the asset at dirName/fName into the private app directory of the same name;
        // getDir creates that directory if it is missing.
        File dir = context.getDir(dirName, Context.MODE_PRIVATE); //Creating an internal dir;
        File fileWithinMyDir = new File(dir, fName); //Getting a file within the dir.
        InputStream is = context.getAssets().open(dirName + "/" + fName);  //Open your resource in assets .whatever the path
        byte[] buffer;
        try {
            // Read the entire resource into a local byte buffer.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int read; (read = is.read(chunk)) != -1; ) bytes.write(chunk, 0, read);
            buffer = bytes.toByteArray();
        } finally {
            is.close();
        }
        // An existing file of the same name is truncated and overwritten.
        FileOutputStream fos = new FileOutputStream(fileWithinMyDir); //write it out to internal directory
        try {
            fos.write(buffer);
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "file path: " + fileWithinMyDir.getAbsolutePath());
        } finally {
            fos.close();
        }
    }

    /**
     * Hook for subclasses to set up their SNOCRProcessor.
     */
    protected void setSNOCRInnerProcess() {
    }

    /**
     * Copy resource file string.
     *
     * @param context the context
     * @param dirName the dir name
     * @param fileName the file name
     * @return the string
     */
    protected String copyResourceFile(Context context, String dirName, String fileName) {
        // On failure this message is returned instead of a path, never null, so callers must tell
        // it apart from a real path.
        String outPath = "Error: could not create resource file";

        try {
            installFile(dirName, fileName, context);
        } catch (IOException ex) {
            ex.printStackTrace();
            return outPath;
        }

        // Same directory installFile wrote to, so the result points at the copied file.
        File dir = context.getDir(dirName, Context.MODE_PRIVATE); //Creating an internal dir;
        outPath = dir + "/" + fileName;

        return outPath;
    }

    /**
     * Test image
     *
     * @param bitmap    the bitmap
     * @return the hash map  - the resultMap
     * @throws IllegalArgumentException
     */
    protected HashMap<String, Object> testImage(Bitmap bitmap) throws IllegalArgumentException {
        /*
         * check initial condition
         */
        if (snOCRProcessor == null) {
            // Thrown before any work; subclasses are expected to set snOCRProcessor, for example
            // in setSNOCRInnerProcess.
            throw new NullPointerException("snOCRProcessor is null for this ocr manager. Please implement snProcessor ");
        }

        HashMap<String, Object> resultMap = new HashMap<>();

        // Only exactly 1280x720 is accepted; no scaling is done here.
        if (bitmap.getHeight() != 720 || bitmap.getWidth() != 1280) {
            throw new IllegalArgumentException("Wrong image dimensions. Image size must be 1280 width X 720 height pixels." +
                    "Inputs were: width - " + bitmap.getWidth() + " height - " + bitmap.getHeight());
        }

        SNByteArray buffer = new SNByteArray();
        /*
        * run init of the processor
        */
        try {
            // A failed init is only printed; processing continues anyway.
            snOCRProcessor.initInfrastructureComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        buffer.width = 1280;
        buffer.height = 720;
        buffer.data = SNUtils.getNV21(1280, 720, bitmap);
        // Runs getRequiredSuccessfulFrames() + 1 times, but the same frame is processed only until
        // a non-empty map comes back; later passes do nothing.
        for (int i = 0; i <= snOCRProcessor.getRequiredSuccessfulFrames(); i++) {
            if (resultMap.isEmpty()) {
                resultMap = snOCRProcessor.processFrame(buffer);
            }
        }
        // Called after the loop whether or not a result was found.
        snOCRProcessor.deallocInfrastructureComponents();
        return resultMap;
    }

    /**
     * Test image for Debug purpose
     *
     * @param pathToTest   the path to test
     * @param activity     for Context
     * @throws IllegalArgumentException
     */
    protected final void testImageForDebug(String pathToTest, Context activity) throws IllegalArgumentException {
        /*
        * run init of the processor
        */
        try {
            Log.i(TAG, "ocr manager initialized for debug");
            snOCRProcessor.initInfrastructureComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String[] files = activity.getAssets()
                    .list(pathToTest);
            SNByteArray buffer;

            for (String name : files) {
                // Waits 8 seconds before every file, blocking the calling thread.
                TimeUnit.SECONDS.sleep(8);
                InputStream imageStream = activity.getAssets().open(pathToTest + "/" + name);
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(imageStream);
                } finally {
                    imageStream.close();
                }

                // Both orientations of 1280x720 pass here, unlike testImage.
                boolean landscape = bitmap.getHeight() == 720 && bitmap.getWidth() == 1280;
                boolean portrait = bitmap.getHeight() == 1280 && bitmap.getWidth() == 720;
                if (!landscape && !portrait) {
                    // Throwing here ends the loop: the remaining files are skipped, the error is
                    // logged, and dealloc still runs.
                    throw new IllegalArgumentException("Wrong image dimensions. Image size must be 1280 width X 720 height pixels or vice " +
                            "versa.Inputs were: width - " + bitmap.getWidth() + " height - " + bitmap.getHeight());
                }

                buffer = new SNByteArray();
                buffer.width = bitmap.getWidth();
                buffer.height = bitmap.getHeight();
                buffer.data = SNUtils.getNV21(buffer.width, buffer.height, bitmap);
                snOCRProcessor.processFrameForDebug(buffer, name);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // Reached after a normal loop or after any caught error.
        snOCRProcessor.deallocInfrastructureComponents();
        Log.i(TAG, "ocr manager deinitialized for debug");
    }

    /**
     * Test image (old deprecated code)
     *
     * @param bitmap        the bitmap image
     * @param serialTester  see the SNImageTester class doc
     * @return the tester results
     * @throws IllegalArgumentException
     */
    @Deprecated
    protected final SNImageTesterResults testImage(Bitmap bitmap, SNImageTester serialTester) throws IllegalArgumentException {
        // changing the bitmap to the right size
        bitmap = Bitmap.createScaledBitmap(bitmap, 1280, 720, false);

        // createScaledBitmap with filter false resizes to exactly 1280x720 without filtering, so
        // the aspect ratio is not kept.
        if (bitmap.getHeight() != 720 || bitmap.getWidth() != 1280) {
            throw new IllegalArgumentException("Wrong image dimensions. Image size must be 1280 width X 720 height pixels." +
                    "Inputs were: width - " + bitmap.getWidth() + " height - " + bitmap.getHeight());
        }

        SNByteArray buffer = new SNByteArray();
        // Only the tester is initialized here; snOCRProcessor is not used.
        serialTester.initManager();

        buffer.width = 1280;
        buffer.height = 720;
        buffer.data = SNUtils.getNV21(1280, 720, bitmap);

        return serialTester.processImage(buffer);
    }

    /**
     * parse Boolean from Boolean String Value
     *
     * @param boolean_val     - Boolean String Value
     * @return boolean        - the parse result
     */
    protected boolean parseBooleanValueFromBooleanString(String boolean_val) {
        // Null, and any value other than "true" in any letter case, give false.
        return boolean_val != null && boolean_val.equalsIgnoreCase("true");
    }

    /**
     * Puts the image as a bitmap in the map under the given key, if the image is not empty.
     *
     * @param buffer         - a SNByteArray  (height and width and byte array)
     * @param key            - the String key
     * @param putHashMap - the hash map object for results
     */
    protected void putSNByteArrayImageInMapAsBitmap(SNByteArray buffer, String key, HashMap<String, Object> putHashMap) {
        // Null or zero-sized buffers leave the map unchanged, so the key may be absent.
        if (buffer != null && buffer.width != 0 && buffer.height != 0) {
            putHashMap.put(key, SNUtils.convertRGBASNByteArrayToBitmapARGB(buffer));
        }
    }

    /**
     * send the current OCRManager instance
     *
     * @return OCRManager - the class instance
     */
    public OCRManager getThis() {
        return this;
    }

    /**
     * Saves debug data (no implementation here)
     *
     * @param data       - the image byte array
     * @param pictureIndex - the picture index
     * @param testIndex  - the test index
     * @param testName   - the test name
     */
    public void saveDebug(byte[] data, int pictureIndex, int testIndex, String testName) {
    }

    public void saveTextFile(String text, String fileName) {
    }
}
