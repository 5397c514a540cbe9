/*
 * Base for camera scanning sessions that receive preview frames through Camera.PreviewCallback. It
 * attaches an SNCameraPreview to a FrameLayout holder, tracks session and focus timers, and checks
 * whether a device can scan. Static helpers pick a preview size, rotate NV21 frames and copy
 * assets to private storage. Its test paths convert bitmaps to NV21 and feed them to an
 * SNWebProcessor, which subclasses must supply. They run a fixed order: init infrastructure,
 * process, dealloc.
 */
package nornemex.ocr.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import nornemex.ocr.hybridocr.network.SNWebProcessor;

public abstract class SNAbstractSessionManager implements Camera.PreviewCallback {
    @Keep
    public static final String SCAN_RESULT_ABORT_REASON = "SCAN_RESULT_ABORT_REASON";
    @Keep
    public static final int SN_RESULT_SCAN_SUCCEEDED = -1001;
    @Keep
    public static final int SN_RESULT_SESSION_TIMEOUT = -2002;
    @Keep
    public static final int SN_RESULT_SCAN_ABORTED = -3003;
    @Keep
    public static final int SN_RESULT_SCAN_COMPLETED = -4004;

    @Keep
    public static final String SN_KEY_TIMEOUT = "SN_KEY_TIMEOUT";

    private static final String TAG = SNAbstractSessionManager.class.getName();

    protected static final int DEFAULT_SUCCESSFUL_FRAMES_AMOUNT = 2;
    private static final String SAMSUNG_S5_MODEL_NAME = "Samsung SM-G900F";
    public static final String kRequestStartScan = "request startScan scan";
    public static final String kScanCompleted = "scan completed";
    public static final String kScanFailed = "scan failed";
    public static final String kScanCanceled = "scan canceled";

    public Camera.Size cameraSize;
    public boolean isFront = false;
    public boolean isPortrait = false;
    public double runningTime;
    /**
     * The YUV buffer is allocated once in the constructor and reused across frames.
     */
    public SNByteArray colorArrayYuv;
    public long focusTime;
    protected int processedImageIndex;
    protected SNWebProcessor snWebProcessor;
    protected int resultIndex;
    protected SNCameraPreview mPreview;
    protected WeakReference<Activity> mActivity;
    protected boolean firstTimeInitFaceDetector = true;
    protected View mPreviewHolder;
    protected ExecutorService executorService;
    private Set<String> s5Models = new HashSet<>();
    protected Date strDate;
    protected String focusMode;
    protected double timeBetweenFocus;
    protected boolean isProcessing;
    protected boolean listenerCalled;
    /**
     * These dimensions feed getBestPreviewSize, which swaps them for the front camera.
     */
    protected int previewShortSide = 720;
    protected int previewLongSide = 1280;
    protected long startTime = 0;
    /**
     * The index is static, so it counts sessions across all instances and increases by one in each
     * resetTimers.
     */
    protected static int sessionIndex;
    protected boolean isGPUInited = false;
    protected boolean isGPUDealloc = false;
    protected boolean finishedScanning;
    protected boolean firstScan = true;
    protected AUTHORIZATION_STATUS authorization_status;

    public SNAbstractSessionManager() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        try {
            // A fixed far-future date is parsed into strDate; a parse failure is only logged and
            // leaves the field null.
            strDate = formatter.parse("01/01/2999");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        timeBetweenFocus = 3.0;
        colorArrayYuv = new SNByteArray();
        fillS5Models();
    }

    // Galaxy S5 model names; autofocus is skipped on these devices
    private void fillS5Models(){
        s5Models.add("SM-G900F");
        s5Models.add("SM-G900I");
        s5Models.add("SM-G900M");
        s5Models.add("SM-G900T");
        s5Models.add("SM-G900W8");
        s5Models.add("SM-G900K");
        s5Models.add("SM-G900L");
        s5Models.add("SM-G900S");
    }

    //region Initialisations
    protected void resetTimers() {
        sessionIndex++;
        startTime = System.currentTimeMillis();
        // The start time was just set, so the elapsed milliseconds are near zero and long division
        // by 1000 gives 0.
        runningTime = (System.currentTimeMillis() - startTime) / 1000L;
        // Resetting focusTime makes shouldFocus wait a full interval before the first refocus.
        focusTime = System.currentTimeMillis();

    }

    /**
     * The result is true only when the default camera can be opened and released and the device
     * reports OpenGL ES 2.0 or higher. Any exception counts as unavailable.
     */
    @Keep
    public static boolean canScan(Activity context) {
        PackageManager packageManager = context.getPackageManager();
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        boolean _hasCarema2 = false;
        try {
            Camera.open().release();
            _hasCarema2 = true;
        } catch (Exception e) {
        }
        boolean _hasOpenGL = false;
        try {
            Object activityService = context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityService != null) {
                ActivityManager activityManager = (ActivityManager) activityService;
                ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
                // reqGlEsVersion packs the major version in the high 16 bits, so 0x00020000 is
                // version 2.0.
                if (configurationInfo.reqGlEsVersion >= 0x00020000 /*FEATURE_OPENGL_ES_20*/) {
                    _hasOpenGL = true;
                }
            }
        } catch (Exception e) {
        }
        return _hasCarema2 & _hasOpenGL;
    }

    /**
     * The check asks for the preview size closest to 1280x720 and rejects it if it falls short by
     * more than 320 px in width or 240 px in height. For example, 960x540 passes while 800x480
     * fails. Sizes larger than the target always pass, and any camera error returns false.
     */
    @Keep
    public static boolean canScanIn200DPI(Activity activity) {
        try {
            Camera camera = Camera.open();
            Camera.Size optimalSize = SNCameraPreview.getOptimalPreviewSize(camera.getParameters(), 1280, 720);
            camera.release();

            int widthDiff = optimalSize.width - 1280;
            int heightDiff = optimalSize.height - 720;

            boolean isS6Diff = true;

            if (widthDiff <= 0){
                if (Math.abs(widthDiff) > 1280 / 4){
                    isS6Diff = false;
                }
            }

            if (heightDiff <= 0){
                if (Math.abs(heightDiff) > 720 / 3){
                    isS6Diff = false;
                }
            }

            return isS6Diff;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The preview is created and asked to focus before the holder type is checked. A holder that
     * is not a FrameLayout still throws after that work.
     */
    protected void buildView(@NonNull View holder) throws Exception {
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");
        mPreviewHolder = holder;

        try {
            mPreview = new SNCameraPreview(this);
            mPreview.requestCameraFocus();
        } catch (Exception e) {
            throw new Exception(e);
        }

        mPreview.holder = mPreviewHolder;

        if (mPreviewHolder instanceof FrameLayout) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            mPreview.setLayoutParams(layoutParams);
            ((FrameLayout) mPreviewHolder).addView(mPreview, 0);
        } else {
            throw new Exception("View type not Supported");
        }
        mPreviewHolder.setBackgroundColor(Color.BLACK);
    }

    protected boolean shouldFocus() {
        // Listed S5 devices never refocus. On other devices this only compares elapsed seconds
        // with timeBetweenFocus and does not reset focusTime. For example, 3500 ms since the last
        // focus gives 3.5 > 3.0, so it returns true.
        String deviceName = SNUtils.getDeviceName().toUpperCase();
        if(s5Models.contains(deviceName))
            return false;
        else {
            return ((System.currentTimeMillis() - this.focusTime) / 1e3f) > this.timeBetweenFocus;
        }
    }

    /**
     * The frame is a Y plane of width*height bytes followed by interleaved chroma pairs, one pair
     * per 2x2 block. Rotation 0 returns the input array itself. For 90 the axes swap and x flips,
     * so pixel (i, j) moves to (height-1-j, i), a clockwise turn. Flags: 180 sets flipx and flipy,
     * 270 sets swap and flipy.
     */
    public static byte[] rotateNV21(byte[] input, int width, int height, int rotation) {
        if (rotation == 0)
            return input;

        if (rotation % 90 != 0 || rotation < 0 || rotation > 270) {
            throw new IllegalArgumentException("0 <= rotation < 360, rotation % 90 == 0");
        }

        byte[] output = new byte[input.length];
        int frameSize = width * height;
        boolean swap = rotation % 180 != 0;
        boolean flipx = rotation % 270 != 0;
        boolean flipy = rotation >= 180;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int yIn = j * width + i;
                // Clearing the low bit of i points to the even-aligned chroma pair shared by each
                // two columns. Every pixel of a 2x2 block rewrites the same output pair.
                int uIn = frameSize + (j >> 1) * width + (i & ~1);
                int vIn = uIn + 1;

                int wOut = swap ? height : width;
                int hOut = swap ? width : height;
                int iSwapped = swap ? j : i;
                int jSwapped = swap ? i : j;
                int iOut = flipx ? wOut - iSwapped - 1 : iSwapped;
                int jOut = flipy ? hOut - jSwapped - 1 : jSwapped;

                int yOut = jOut * wOut + iOut;
                int uOut = frameSize + (jOut >> 1) * wOut + (iOut & ~1);
                int vOut = uOut + 1;

                output[yOut] = (byte) (0xff & input[yIn]);
                output[uOut] = (byte) (0xff & input[uIn]);
                output[vOut] = (byte) (0xff & input[vIn]);
            }
        }
        return output;
    }

    public Camera.Size getBestPreviewSize() throws Exception {
        try {
            Camera camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // The back camera is asked for long-by-short dimensions and the front camera for
            // short-by-long.
            Camera.Size optimalSize = isFront ? SNCameraPreview.getOptimalPreviewSize(parameters, previewShortSide, previewLongSide) : SNCameraPreview.getOptimalPreviewSize(parameters, previewLongSide, previewShortSide);
            camera.release();
            return optimalSize;
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * The asset at destinationFolder/filename is copied into the private app directory of the same
     * name, overwriting any existing file. The nested finally blocks close both streams even when
     * a read or write fails.
     */
    public static void installFile(String filename, String destinationFolder, Context context) throws IOException {
        File dir = context.getDir(destinationFolder, Context.MODE_PRIVATE);
        File weightsProto = new File(dir, filename);
        InputStream inputStream = context.getAssets().open(destinationFolder + "/" + filename);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(weightsProto);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, read);
                }
            } finally {
                fileOutputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    //endregion

    protected HashMap<String,Object> testImage(@NonNull Bitmap bitmap) throws IllegalArgumentException {
        // Subclasses must assign snWebProcessor before any test run.
        if(snWebProcessor == null)
            throw new NullPointerException("snWebProcessor is null for this ocr abstractSessionManager. Please implement snProcessor ");

        HashMap<String,Object> result = new HashMap<>();
        // Only 1280x720 landscape bitmaps are accepted.
        if(bitmap.getHeight() != 720 || bitmap.getWidth() != 1280){
            throw new IllegalArgumentException("Wrong image dimensions. Image size must be 1280 width X 720 height pixels." +
                    "Inputs were: width - " + bitmap.getWidth() + " height - "+bitmap.getHeight());

        } else {
            SNByteArray byteArray = new SNByteArray();
            try {
                // A failed init is only logged, and processing still goes ahead.
                snWebProcessor.initInfrastructureComponents();
            } catch (Exception e){
                e.printStackTrace();
            }
            byteArray.width = 1280;
            byteArray.height = 720;
            byteArray.data = SNUtils.getNV21(1280, 720, bitmap);
            int successfulFrames = 0;
            // The loop runs getRequiredSuccessfulFrames()+1 times, but processFrame is only called
            // while the result is empty. With 2 required frames there are three passes; if the
            // first pass returns data, the last two only count. The map stays empty if every call
            // returns nothing.
            while (successfulFrames <= snWebProcessor.getRequiredSuccessfulFrames()){
                if(result.isEmpty())
                    result = snWebProcessor.processFrame(byteArray);
                successfulFrames++;
            }

            // Deallocation is skipped if processFrame throws.
            snWebProcessor.deallocInfrastructureComponents();
        }

        return result;
    }

    /**
     * Each asset file is tried in turn after an 8 second pause. It is decoded, converted to NV21
     * in either 1280x720 orientation, and passed to the processor with its filename. A wrong size
     * or an undecodable file throws into the outer catch, which logs it and stops the remaining
     * files. Deallocation still runs at the end.
     */
    protected final void testImageForDebug(@NonNull String assetDirName, @NonNull Context context) throws IllegalArgumentException {
        try {
            SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(),"ocr abstractSessionManager initialized for debug");
            snWebProcessor.initInfrastructureComponents();
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            String[] dirList = context.getAssets().list(assetDirName);
            for (String filename: dirList){
                TimeUnit.SECONDS.sleep(8);

                InputStream assetStream = context.getAssets().open(assetDirName + "/" + filename);
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(assetStream);
                } finally {
                    assetStream.close();
                }
                boolean isLandscape = bitmap.getHeight() == 720 && bitmap.getWidth() == 1280;
                boolean isPortrate = bitmap.getHeight() == 1280 && bitmap.getWidth() == 720;

                if(isLandscape || isPortrate){
                    SNByteArray byteArray = new SNByteArray();
                    byteArray.width = bitmap.getWidth();
                    byteArray.height = bitmap.getHeight();
                    byteArray.data = SNUtils.getNV21(bitmap.getWidth(), bitmap.getHeight(), bitmap);
                    snWebProcessor.processFrameForDebug(byteArray, filename);
                }else {
                    throw new IllegalArgumentException("Wrong image dimensions. Image size must be 1280 width X 720 height pixels or vice versa." +
                            "Inputs were: width - " + bitmap.getWidth() + " height - "+bitmap.getHeight());
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        snWebProcessor.deallocInfrastructureComponents();
        SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(),"ocr abstractSessionManager deinitialized for debug");
    }

    protected boolean parseBooleanValueFromBooleanString(String input){
        // Only a case-insensitive "true" gives true; null and any other text give false.
        return input != null && input.equalsIgnoreCase("true") ;
    }

    protected void putSNByteArrayImageInMapAsBitmap(SNByteArray byteArray, String key, HashMap<String,Object> machineResult){
        // Null or zero-sized arrays are skipped, so the map gets no entry for that key.
        if(byteArray != null && byteArray.width != 0 && byteArray.height != 0){
            machineResult.put(key, SNUtils.convertRGBASNByteArrayToBitmapARGB(byteArray));
        }
    }

    public SNAbstractSessionManager getThis() {
        return this;
    }

    @Keep
    public void saveDebug(byte[] data, int w, int h, String cameraId) {

    }

    @Keep
    public void saveTextFile(String data, String fileName){

    }

    protected void setSNOCRInnerProcess() {

    }


    protected enum AUTHORIZATION_STATUS{
        /**
         * getValue exposes each status as a numeric code from 0 to 3.
         */
        REQUEST_START_SCAN(0), SCAN_COMPLETED(1), SCAN_FAILED(2), SCAN_CANCELED(3);

        private final int value;

        AUTHORIZATION_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
