/*
 * Runs a front-camera liveness session: init configures the camera fields, builds the view on the
 * main thread and creates a one-thread executor, and start or resetAndScan registers a tilt
 * sensor, clears session state and starts the preview. Sensor events maintain isAngleGood and
 * angleGoodCounter, which onPreviewFrame uses together with focus state to decide which frames are
 * copied, rotated for portrait and handed to the processor. The processor reports back through
 * onStatusCallback, setJavaFaceArray, setJavaFaceBackupArray and onTargetPosition, and every
 * listener call is posted to the main looper. Terminal outcomes go through claimListener so only
 * one of success, fail, timeout or cancel reaches the listener per session. free releases the
 * camera and sensor, waits for any in-flight frame and then terminates the processor and the
 * executor.
 */
package sydedor.core.liveness;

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
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

import sydedor.control.activities.SNLivenessActivity;
import sydedor.core.common.SNByteArray;
import sydedor.core.common.SNLogger;
import sydedor.core.common.SNSessionManager;
import sydedor.core.common.SNUtils;

/**
 * This class shows a front camera preview and passes the frames to a
 * {@link SNLivenessProcessor} to run the liveness check
 */
public class SNLivenessManager extends SNSessionManager implements SensorEventListener, SNOnLivenessStatusCallback {
    public static String LIVENESS_MANAGER_VERSION = "1.0";

    private static final String TAG = SNLivenessManager.class.getName();

    private static boolean firstTimeInit = true;

    // used to receive and send back events regarding the liveness process
    private SNLivenessEventsListener livenessEventsListener;

    // processes the camera frames
    private SNLivenessProcessor livenessProcessor;

    // face image reported by the processor
    private SNByteArray faceArray;

    // backup face image reported by the processor
    private SNByteArray faceBackupArray;

    /**
     * Volatile because the SUCCESS branch of onStatusCallback polls it while setJavaFaceArray sets
     * it, possibly from another thread.
     */
    protected volatile boolean hasFaceImage = false;

    // Sensor manager needed to handle the phone's accelerometer
    private SensorManager sensorManager;

    /**
     * Set to false after the first accepted frame requests focus; resetAndScan does not reset it,
     * so a restarted session skips that first request.
     */
    private boolean firstTime = true;

    private boolean isNativeProcess = false;

    /**
     * Constructor that connects the given processor
     */
    public SNLivenessManager(SNLivenessProcessor processor) {
        processor.setEventsListener(livenessEventsListener);
        this.livenessProcessor = processor;

        // connect() runs at construction, before init or start are called.
        livenessProcessor.connect();
    }

    /**
     * Setter to pass eventsListener from client to flow
     *
     * @param listener SNLivenessEventsListener
     */
    public void setLivenessEventsListener(SNLivenessEventsListener listener) {
        this.livenessEventsListener = listener;
    }

    /**
     * Used to create and assign all class variables
     *
     * @param parentView
     * @param activity
     * @throws Exception
     */
    @Override
    public void init(final FrameLayout parentView, Activity activity) throws Exception {
        focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;

        // Must be set before resetAndScan, because registerSensorManager dereferences it without a
        // null check.
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        // A weak reference lets the activity be collected even while this manager is still held.
        mActivity = new WeakReference<>(activity);

        isFront = true;
        isPortrait = true;
        isAngleGood = false;

        setTimeoutInSeconds(9.9999999E07);

        previewShortSide = 480;
        previewLongSide = 640;

        // buildView runs later on the main looper, after init has returned; its exceptions are
        // only printed, so init itself does not fail when the view cannot be built.
        Handler handler = new Handler(Looper.getMainLooper());
        SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), " Trying to build liveness view for camera");
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    buildView(parentView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // One worker thread, together with isProcessing, means at most one processFrame call runs
        // at a time.
        executorService = Executors.newFixedThreadPool(1);
    }

    /**
     * Starts or Resumes camera when required
     *
     * @throws Exception
     */
    @Override
    public void start() throws Exception {
        try {
            resetAndScan();
        } catch (Exception ee) {
            throw new Exception(ee);
        }
    }

    /**
     * Used to reset all states and start scanning from initial state
     *
     * @throws Exception
     */
    public void resetAndScan() throws Exception {
        SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), " resetAndScan: Starting session, creating preview");

        // Registers the tilt listener on every call; free nulls sensorManager, so this must run
        // before free.
        registerSensorManager();

        isProcessing = false;
        finishedScanning = false;
        hasFaceImage = false;
        faceArray = null;
        processedImageIndex = 0;
        // Frames are dropped until a sensor reading marks the angle good again.
        isAngleGood = false;

        resetTimers();

        // A restarted session again needs a net count of 100 good tilt readings before frames are
        // sent.
        angleGoodCounter = 0;

        // Clearing this lets claimListener grant one terminal callback for the new session.
        listenerCalled = false;
        try {
            mPreview.startPreview();
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "angle in preview: " + mPreview.pictureAngle);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Counts frames that pass the early gates, including those still waiting on angleGoodCounter;
     * it is never reset, so the 40-frame focus bypass carries over between sessions.
     */
    private int framesCount;
    /**
     * Index handed to the processor, incremented per dispatched frame and reset to 0 by stopScan.
     */
    private int frameIndex;

    /**
     * Fired while frame is coming to processing
     */
    @Override
    public void onPreviewFrame(final byte[] data, final android.hardware.Camera camera) {
        // Taken on arrival, before any gate, so the processor receives the camera delivery time
        // rather than the later processing time.
        final long frameTimestamp = System.currentTimeMillis();
        if (isProcessing) {
            return;
        }

        if (!isAngleGood) {
            return;
        }

        if (finishedScanning) {
            return;
        }

        if (listenerCalled) {
            return;
        }

        if (mPreview == null) {
            return;
        }

        if (firstTime) {
            mPreview.requestCameraFocus();
            firstTime = false;
        }

        framesCount++;

        // The counter rises by one on each good reading and falls by one on each bad one, floored
        // at 0; for example 120 good and 20 bad readings give 100 and let frames through.
        if (angleGoodCounter < 100) {
            return;
        }

        // Before 40 counted frames a frame is sent only when focus has settled and at least 5
        // frames have been counted; for example framesCount 3 with focus done returns, while
        // framesCount 5 sends.
        if (framesCount >= 40) { // Enough frames waited, send without focus check

        } else { // Focus check, and focus before sending anything
            if (mPreview.isFocusing) {
                return;
            } else {
                if (!mPreview.isFocused) {
                    mPreview.requestCameraFocus();
                    return;
                } else if (framesCount < 5) { // Let exposure set before sending frame
                    return;
                }
            }
        }

        // Any pending focus is cancelled once a frame is accepted, both on the focused path and on
        // the forced path after 40 frames.
        mPreview.cancelFocusing();

        // Set before scheduling so later frames are dropped until the worker clears it.
        isProcessing = true;

        if (isPortrait) {
            // Front camera rotates by 360 minus pictureAngle, for example 270 gives 90; the back
            // camera always uses 90. Width and height are swapped for the rotated frame.
            int angle = isFront ? (360 - mPreview.pictureAngle) : 90;
            byte[] rotated_data = rotateNV21(data, cameraSize.width, cameraSize.height, angle);
            colorArrayYuv.width = cameraSize.height;
            colorArrayYuv.height = cameraSize.width;
            // colorArrayYuv is a shared object, rewritten only while no task holds it; the copy
            // keeps the frame independent of the camera buffer returned below.
            colorArrayYuv.data = rotated_data.clone();
        } else {
            colorArrayYuv.width = cameraSize.width;
            colorArrayYuv.height = cameraSize.height;
            colorArrayYuv.data = data.clone();
        }

        // Although a Thread, it is only run as a Runnable by the executor, so setPriority lowers
        // the executor's worker thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                if (livenessProcessor != null) {
                    // Post-increment makes the first frame of a session index 0.
                    livenessProcessor.processFrame(colorArrayYuv, frameTimestamp, frameIndex++);
                }

                isProcessing = false;
            }
        };

        try {
            executorService.execute(t);
        } catch (Exception e) {
            // execute throws after shutdownNow in free; clearing the flag here keeps later frames
            // from being blocked on a task that never ran.
            isProcessing = false;
        }

        // Returns the buffer to the camera's callback queue so it can be filled with a later
        // frame.
        camera.addCallbackBuffer(data);
    }

    /**
     * Used to stop the scanning using the external manager
     *
     * @throws Exception
     */
    @Override
    public void cancelScan() throws Exception {
        try {
            stopScan();
        } catch (Exception ee) {
            throw new Exception(ee);
        }

        // Only posts the user-cancel event if no success, fail or timeout callback has already
        // claimed the listener in this session.
        if (claimListener()) {

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (livenessEventsListener != null) {
                        livenessEventsListener.onProcessEndWithCancellationRationale(SNLivenessActivity.SNCancellationRationale.SNCancellationRationaleUserCanceled, null);
                    }
                }
            });
        }
    }

    /**
     * Used to stop scanning if program finished
     *
     * @throws Exception
     */
    private void stopScan() throws Exception {
        frameIndex = 0;

        // Elapsed seconds since the inherited startTime, for example 4500 ms gives 4.5.
        runningTime = ((double) (System.currentTimeMillis() - startTime)) / 1000.0;
        try {
            // Focus is cancelled before the preview stops.
            mPreview.cancelFocusing();
            mPreview.stopPreview();
        } catch (Exception ee) {
            throw new Exception(ee);
        }
    }

    private void freeCamera() {
        // free camera
        if (mPreview != null) {
            try {
                mPreview.free();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when free throws, so onPreviewFrame returns early on its null check
            // afterwards.
            mPreview = null;
            SNLogger.getInstance().v(TAG, SNUtils.getCurrentMethodName(), "Freed camera");
        } else {
            SNLogger.getInstance().v(TAG, SNUtils.getCurrentMethodName(), "tried to invoke free on a null camera preview (mPreview)");
        }
    }

    @Override
    public void free() throws Exception {
        try {
            SNLogger.getInstance().v(TAG, SNUtils.getCurrentMethodName(), "Starting free process");

            freeCamera();

            // Unregister activity sensor
            unregisterSensorManager();

            mActivity = null;

        } catch (Exception ee) {
            throw new Exception(ee);
        }

        // Waits in 50 ms steps for an in-flight frame task to clear isProcessing, so the processor
        // is not terminated mid-frame; an interrupt clears the flag and ends the wait.
        while (isProcessing) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
                isProcessing = false;
            }
        }

        if (livenessProcessor != null) {
            livenessProcessor.terminate();
        }

        // Runs after terminate; any later execute in onPreviewFrame is rejected and handled there.
        executorService.shutdownNow();
        SNLogger.getInstance().v(TAG, SNUtils.getCurrentMethodName(), "Free finished");
    }

    @Override
    @Keep
    public void setJavaFaceArray(byte[] data, int width, int height) {
        faceArray = new SNByteArray();
        faceArray.data = data;
        faceArray.width = width;
        faceArray.height = height;
        hasFaceImage = true;
    }

    @Keep
    public void setJavaFaceBackupArray(byte[] data, int width, int height) {
        // Backup image
        faceBackupArray = new SNByteArray();
        faceBackupArray.data = data;
        faceBackupArray.width = width;
        faceBackupArray.height = height;
    }

    /**
     * Handles a liveness status reported by the processor
     *
     * @param status
     */
    @Override
    @Keep
    public void onStatusCallback(int status) {
        // Maps by declaration order, so status 8 is LIVENESS_STATUS_TIMEOUT; a value outside 0 to
        // 10 throws ArrayIndexOutOfBoundsException, and reordering the enum changes every meaning.
        LIVENESS_STATUS livenessStatus = LIVENESS_STATUS.values()[status];

        // With no listener the status is dropped entirely, including terminal ones, so the scan is
        // not stopped here.
        if (livenessEventsListener == null) {
            return;
        }

        switch (livenessStatus) {
            case LIVENESS_STATUS_SUCCESS:
                // Blocks the reporting thread in 50 ms steps until setJavaFaceArray has run; an
                // interrupt restores the interrupt flag and returns without stopping the scan.
                while (!hasFaceImage) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        isProcessing = false;
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

                try {
                    stopScan();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The bitmap is built on the reporting thread before claiming, so the conversion
                // happens even when the claim fails.
                final Bitmap faceImage = SNUtils.convertRGBASNByteArrayToBitmapARGB(faceArray);

                if (livenessEventsListener != null) {
                    if (claimListener()) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                livenessEventsListener.onProcessSuccess(faceImage);
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }
                break;
            case LIVENESS_STATUS_FAIL:
                try {
                    stopScan();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (livenessEventsListener != null) {
                    // The backup image is converted only after the claim succeeds, unlike the
                    // success branch.
                    if (claimListener()) {

                        final Bitmap faceBackupImage = SNUtils.convertRGBASNByteArrayToBitmapARGB(faceBackupArray);
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (livenessEventsListener != null) {
                                    livenessEventsListener.onProcessFail(faceBackupImage);
                                }
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }
                break;
            case LIVENESS_STATUS_ALIGN_FACE:

                // Feedback statuses are posted on every report without claimListener, so they can
                // still arrive after a terminal callback.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (livenessEventsListener != null) {
                            livenessEventsListener.onProcessError(SNLIVENESS_ERROR.SNLIVENESS_ERROR_ALIGN_FACE);
                        }
                    }
                };
                mainHandler.post(myRunnable);
                break;

            case LIVENESS_STATUS_FACE_TOO_SMALL:
                Handler mainHandler2 = new Handler(Looper.getMainLooper());
                Runnable myRunnable2 = new Runnable() {
                    @Override
                    public void run() {
                        if (livenessEventsListener != null) {
                            livenessEventsListener.onProcessError(SNLIVENESS_ERROR.SNLIVENESS_ERROR_FACE_TOO_SMALL);
                        }
                    }
                };
                mainHandler2.post(myRunnable2);
                break;

            case LIVENESS_STATUS_FACE_TOO_LARGE:
                Handler mainHandler3 = new Handler(Looper.getMainLooper());
                Runnable myRunnable3 = new Runnable() {
                    @Override
                    public void run() {
                        if (livenessEventsListener != null) {
                            livenessEventsListener.onProcessError(SNLIVENESS_ERROR.SNLIVENESS_ERROR_FACE_TOO_LARGE);
                        }
                    }
                };

                mainHandler3.post(myRunnable3);
                break;

            case LIVENESS_STATUS_FACE_TOO_FAR_FROM_CENTER:
                Handler mainHandler4 = new Handler(Looper.getMainLooper());
                Runnable myRunnable4 = new Runnable() {
                    @Override
                    public void run() {
                        if (livenessEventsListener != null) {
                            livenessEventsListener.onProcessError(SNLIVENESS_ERROR.SNLIVENESS_ERROR_FACE_TOO_FAR_FROM_CENTER);
                        }
                    }
                };
                mainHandler4.post(myRunnable4);
                break;
            case LIVENESS_STATUS_TOO_MANY_FACES:
                Handler mainHandler5 = new Handler(Looper.getMainLooper());
                Runnable myRunnable5 = new Runnable() {
                    @Override
                    public void run() {
                        if (livenessEventsListener != null) {
                            livenessEventsListener.onProcessError(SNLIVENESS_ERROR.SNLIVENESS_ERROR_TOO_MANY_FACES);
                        }
                    }
                };
                mainHandler5.post(myRunnable5);
                break;
            case LIVENESS_STATUS_FACE_FOUND: //FACE FOUND but no feedback message
                // Posts an empty runnable, so FACE_FOUND has no visible effect on the listener.
                final Handler mh = new Handler(Looper.getMainLooper());
                Runnable myRun = new Runnable() {
                    @Override
                    public void run() {
                    }
                };
                mh.post(myRun);
                break;
            // LIVENESS_STATUS_FACE_NOT_FRONTAL has no case and is ignored.
            case LIVENESS_STATUS_TIMEOUT:
                try {
                    stopScan();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (livenessEventsListener != null) {
                    if (claimListener()) {

                        final Bitmap faceBackupImage1 = SNUtils.convertRGBASNByteArrayToBitmapARGB(faceBackupArray);

                        Handler mainHandle = new Handler(Looper.getMainLooper());
                        Runnable run = new Runnable() {
                            @Override
                            public void run() {
                                if (livenessEventsListener != null) {
                                    livenessEventsListener.onProcessTimeout(faceBackupImage1);
                                }
                            }
                        };

                        mainHandle.post(run);
                    }
                }
                break;
            // Stops the preview without claiming the listener, so a later success, fail or timeout
            // is still delivered.
            case LIVENESS_STATUS_START_PASSIVE_CHECK:
                try {
                    stopScan();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Handler handle = new Handler(Looper.getMainLooper());
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        if (livenessEventsListener != null) {
                            livenessEventsListener.onStartPassiveCheck();
                        }
                    }
                };
                handle.post(run);
                break;
        }
    }

    public boolean hasFaceImage() {
        return hasFaceImage;
    }

    /**
     * Converts the backup image, not the one behind hasFaceImage.
     */
    public Bitmap getFaceImage() {
        return SNUtils.convertRGBASNByteArrayToBitmapARGB(faceBackupArray);
    }

    /**
     * Receives the current target direction and progress from the processor
     *
     * @param direction
     * @param progress
     * @param waitProgress
     */
    @Keep
    public void onTargetPosition(final int direction, final float progress, final float waitProgress) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unknown direction values map to LIVENESS_TARGET_DOWN through fromValue.
                LIVENESS_TARGET livenessTarget = LIVENESS_TARGET.fromValue(direction);
                if (livenessEventsListener != null) {
                    livenessEventsListener.onNewProgressAndDirection(livenessTarget, progress, waitProgress);
                }
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GRAVITY || event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            handelPhoneMovementEvent(event);
        }
    }

    private int angleGoodCounter = 0;
    private boolean isAngleGood;

    private double smoothAccelerationDelta = 0.0;

    /**
     * Used to check whether the phone is held upright enough for scanning
     *
     * @param event
     */
    private void handelPhoneMovementEvent(SensorEvent event) {
        // values[2] is the z axis; dividing by 9.8 expresses it as a fraction of gravity.
        double rawValue = (double) event.values[2];
        double delta = rawValue / 9.8;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // low-pass filter on the raw acceleration
            smoothAccelerationDelta = (smoothAccelerationDelta * 0.8) + (rawValue * (1 - 0.8));

            delta = smoothAccelerationDelta / 9.8;
        }

        // Good when the z component is under 0.2 g; for example 1.5 gives 0.153, which is good,
        // while 2.5 gives 0.255, which is not.
        isAngleGood = Math.abs(delta) < 0.2;

        if (isAngleGood) {
            angleGoodCounter++;
        } else {
            if (angleGoodCounter > 0) {
                angleGoodCounter--;
            }
        }

        if (livenessEventsListener != null) {
            // The listener receives the negated fraction, so a raw z of 1.5 is reported as -0.153.
            livenessEventsListener.onAngleChanged(isAngleGood, -delta);
        }
    }

    public void setNativeProcess(boolean nativeProcess) {
        isNativeProcess = nativeProcess;
    }


    /**
     * Numeric codes for the errors passed to onProcessError; fromValue falls back to
     * SNLIVENESS_ERROR_ALIGN_FACE for unknown values, and SNLIVENESS_ERROR_CAMERA is not produced
     * in this class.
     */
    public enum SNLIVENESS_ERROR {

        SNLIVENESS_ERROR_ALIGN_FACE(0),
        SNLIVENESS_ERROR_FACE_TOO_SMALL(1),
        SNLIVENESS_ERROR_FACE_TOO_LARGE(2),
        SNLIVENESS_ERROR_FACE_TOO_FAR_FROM_CENTER(3),
        SNLIVENESS_ERROR_TOO_MANY_FACES(4),
        SNLIVENESS_ERROR_CAMERA(5);

        private final int value;

        SNLIVENESS_ERROR(int value) {
            this.value = value;
        }

        public boolean Compare(int value) {
            return this.value == value;
        }

        public static SNLIVENESS_ERROR fromValue(int value) {
            for (SNLIVENESS_ERROR type : SNLIVENESS_ERROR.values()) {
                if (type.Compare(value)) {
                    return type;
                }
            }
            return SNLIVENESS_ERROR_ALIGN_FACE;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * Directions decoded from the processor's int in onTargetPosition; unknown values fall back to
     * LIVENESS_TARGET_DOWN.
     */
    public enum LIVENESS_TARGET {

        LIVENESS_TARGET_CENTER(0),
        LIVENESS_TARGET_LEFT(1),
        LIVENESS_TARGET_RIGHT(2),
        LIVENESS_TARGET_UP(3),
        LIVENESS_TARGET_DOWN(4);

        private final int value;

        LIVENESS_TARGET(int value) {
            this.value = value;
        }

        public boolean Compare(int value) {
            return this.value == value;
        }

        public static LIVENESS_TARGET fromValue(int value) {
            for (LIVENESS_TARGET type : LIVENESS_TARGET.values()) {
                if (type.Compare(value)) {
                    return type;
                }
            }
            return LIVENESS_TARGET_DOWN;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Has no explicit codes: onStatusCallback uses the ordinal, so the declaration order is the
     * wire format.
     */
    public enum LIVENESS_STATUS {

        LIVENESS_STATUS_SUCCESS,
        LIVENESS_STATUS_FAIL,
        LIVENESS_STATUS_ALIGN_FACE,
        LIVENESS_STATUS_FACE_TOO_SMALL,
        LIVENESS_STATUS_FACE_TOO_LARGE,
        LIVENESS_STATUS_FACE_TOO_FAR_FROM_CENTER,

        LIVENESS_STATUS_TOO_MANY_FACES,
        LIVENESS_STATUS_FACE_FOUND, //Just face found no feedback message
        LIVENESS_STATUS_TIMEOUT,
        LIVENESS_STATUS_FACE_NOT_FRONTAL,
        LIVENESS_STATUS_START_PASSIVE_CHECK
    }

    private void registerSensorManager() {

        // Prefers the gravity sensor at the fastest rate; if that registration returns false, for
        // example with no gravity sensor, it falls back to the accelerometer at the normal rate,
        // whose readings are smoothed.
        boolean isEventRegistered = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_FASTEST);
        if (!isEventRegistered) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Used to free the acceleration manager
     */
    public void unregisterSensorManager() {
        if (sensorManager == null) {
            return;
        }

        sensorManager.unregisterListener(this);
        // Nulling makes repeated calls no-ops.
        sensorManager = null;

        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Freed sensor manager");
    }

    /**
     * Returns the latest isAngleGood flag, not angleGoodCounter.
     */
    public boolean getAngleGoodCounter() {
        return isAngleGood;
    }

    /**
     * Synchronized test-and-set, so only the first caller per session gets true until resetAndScan
     * clears listenerCalled; onPreviewFrame also reads the flag and drops frames once it is set.
     */
    private synchronized boolean claimListener() {
        if (listenerCalled)
            return false;
        listenerCalled = true;
        return true;
    }
}
