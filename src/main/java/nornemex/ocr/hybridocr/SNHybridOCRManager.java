/*
 * Drives a camera scan whose preview frames are sent to a web processor, and turns that
 * processor's events into scan-listener callbacks on the main thread. The setters only store
 * values; init reads them to build and configure an SNProcessorWebImpl, so they must be called
 * before init, and startScan then starts the camera preview. Each preview frame is copied, rotated
 * if needed, and handed to a single-thread executor, unless a frame is already in flight, the
 * library is not ready or a result was already reported. The isProcessing, finishedScanning and
 * listenerCalled flags are shared by the camera callback, the worker and the web events.
 * claimListener lets at most one of success, cancel or completion reach the listener per scan.
 */
package nornemex.ocr.hybridocr;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import nornemex.control.models.SNHybridOCRAbortReason;
import nornemex.ocr.common.SNLogger;
import nornemex.ocr.common.SNSessionManager;
import nornemex.ocr.common.SNUtils;
import nornemex.ocr.hybridocr.network.SNHybridOCRService;
import nornemex.ocr.hybridocr.network.SNOCRWebEventsListener;
import nornemex.ocr.hybridocr.network.SNProcessorWebImpl;

public class SNHybridOCRManager  extends SNSessionManager {

    private static final String TAG = SNHybridOCRManager.class.getName();
    /**
     * Key under which the processor's JSON result is stored in the map handed to onScanSuccess.
     */
    public static final String SN_RESULT_KEY_HYBRID_OCR_MANAGER_JSON_RESULTS = "SN_RESULT_KEY_HYBRID_OCR_MANAGER_JSON_RESULTS";
    private URL clientUrl;
    private String clientToken;
    private boolean isSecure, devMode, forcePolling;
    private String caseId;
    private SNHybridOCRService snHybridOCRService;
    /**
     * One map for the manager's lifetime; each success overwrites the same key rather than adding
     * an entry.
     */
    private HashMap<String, Object> resultValues = new HashMap<>();
    /**
     * Lets freeWebComponents release the processor's infrastructure only once; onWebSessionFailure
     * also clears it, so no release happens after a reported failure.
     */
    private boolean isFreeWebComponentsAllowed;
    private SNOCRWebEventsListener ocrWebEventsListener;
    /**
     * Read only in init, so a later setProcessImageQuality takes effect on the next init; defaults
     * to 90.
     */
    private int processImageQuality;

    public SNHybridOCRManager() {
        super();
        // Built here so the listener already exists when init attaches it to the processor.
        setOcrWebEventsListener();
        isFreeWebComponentsAllowed = true;
        processImageQuality = 90;
    }

    private void setOcrWebEventsListener() {
        // Each listener call is posted to the main thread, and scanListener is checked again there
        // because it can change between posting and running.
        ocrWebEventsListener = new SNOCRWebEventsListener() {

            @Override
            public void onInitLibrary() {
                if (scanListener != null) {
                    ((Activity)mActivity.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (scanListener != null)
                                scanListener.onScanStart();
                        }
                    });
                }
            }

            @Override
            public void onCardDetection(JSONObject jsonObject) {
                if (scanListener != null) {
                    try {
                        // Expects {"detection": {"in_bounds": bool, "found": bool}}; a missing key
                        // or non-boolean value throws, and the frame's detection is only printed,
                        // with no callback.
                        JSONObject detection = jsonObject.getJSONObject("detection");
                        final Boolean isCardInBounds = detection.getBoolean("in_bounds");
                        final Boolean isCardFound = detection.getBoolean("found");

                        if (scanListener != null) {
                            ((Activity) mActivity.get()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (scanListener != null)
                                        scanListener.onScanCardDetection(isCardFound, isCardInBounds);
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onProcessingFinished() {
                // A failure while stopping the camera is printed, and the listener is still told
                // that processing finished.
                try {
                    stopScan();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (scanListener != null) {
                    ((Activity) mActivity.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (scanListener != null) {
                                finishedScanning = true;
                                scanListener.onProcessingFinished();
                            }
                        }
                    });
                }
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Stored before returnScanResult so the map is filled by the time onScanSuccess
                // reads it.
                resultValues.put(SN_RESULT_KEY_HYBRID_OCR_MANAGER_JSON_RESULTS, jsonObject);
                returnScanResult();
            }

            @Override
            public void onAbort(SNHybridOCRAbortReason abortReason, @Nullable JSONObject optionalTimeoutResults, @Nullable String errorDescription) {
                try {
                    callOnScanCanceled(abortReason, optionalTimeoutResults, errorDescription);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCompleted() {
                // Completion competes for the same claim as success and cancel, so onScanCompleted
                // is skipped if either was already reported.
                if(claimListener()) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (scanListener != null) {
                                scanListener.onScanCompleted();
                            }
                        }
                    });
                }
            }
        };
    }

    public void setClientUrl(URL clientUrl) {
        this.clientUrl = clientUrl;
    }

    public void setClientToken(String clientToken) {
        this.clientToken = clientToken;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public void setSecure(boolean secure) {
        isSecure = secure;
    }

    public void setSNHybridOCRService(SNHybridOCRService snHybridOCRService) {
        this.snHybridOCRService = snHybridOCRService;
    }

    /**
     * clientUrl must be set before this call because its toString is read; the processor is
     * configured fully, then given the events listener, before it is stored in snWebProcessor.
     */
    @Override
    public void init(FrameLayout camView, Activity act) throws Exception {
        //Save the parent activity reference
        mActivity = new WeakReference<>(act);
        //Set variables to default states
        isFront = false;
        // Preview size in pixels, short side by long side.
        previewShortSide = 720;
        previewLongSide = 1280;
        //Allocate resources for web processing
        SNProcessorWebImpl webImpl = new SNProcessorWebImpl(clientUrl.toString(), clientToken, caseId, isSecure,
                snHybridOCRService);
        webImpl.setProcessImageQuality(processImageQuality);
        webImpl.setForcePolling(forcePolling);
        webImpl.setDevMode(devMode);
        webImpl.setUserAgent(SNUtils.getUserAgent(act));
        webImpl.init();
        webImpl.setWebEventsListener(ocrWebEventsListener);
        snWebProcessor = webImpl;

        //Allocate infrastructure-specific resources
        try {
            snWebProcessor.initInfrastructureComponents();
        } catch (Exception ex) {
            // Rethrown wrapped, so callers get a plain Exception whose cause is the original
            // failure.
            throw new Exception(ex);
        }

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        SNLogger.getInstance().i(TAG, SNUtils.getCurrentMethodName(), " Trying to build view for camera");
        // The camera view is built later on the main thread; a failure there is only printed, so
        // init still returns normally.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    buildView(camView);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        //Allocate thread services
        executorService = Executors.newFixedThreadPool(1);
    }

    @Override
    public void startScan() throws Exception {
        //Reset status flags and start camera preview
        try {
            resetAndScan();
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    /**
     * Clearing listenerCalled re-arms claimListener, so every new scan can report one result
     * again.
     */
    private void resetAndScan() throws Exception {
        isProcessing = false;
        finishedScanning = false;
        listenerCalled = false;
        resetTimers();

        //Start camera
        try {
            mPreview.startPreview();
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Runs for every arriving frame, including frames that are skipped below.
        if (snWebProcessor != null)
            snWebProcessor.stopImagesCountdownTimer();
        //If we're not already processing a frame
        if (!isProcessing) {
            //Set isProcessing flag
            isProcessing = true;
            //Copy the frame data into colorArrayYuv, rotated as needed
            if (isPortrait) {
                // Portrait frames are rotated 270 degrees for the front camera and 90 for the
                // back, with width and height swapped; a 1280x720 frame becomes 720 wide and 1280
                // high.
                int rotateSize = 0;
                if (isFront) {
                    rotateSize = 270;
                } else {
                    rotateSize = 90;
                }
                byte[] rawData = rotateNV21(data, cameraSize.width, cameraSize.height, rotateSize);
                colorArrayYuv.width = cameraSize.height;
                colorArrayYuv.height = cameraSize.width;
                // The copy keeps the worker's data apart from the camera buffer, which is handed
                // back to the camera at the end of this method.
                colorArrayYuv.data = rawData.clone();
            } else if (mPreview.pictureAngle == 0) {
                colorArrayYuv.width = cameraSize.width;
                colorArrayYuv.height = cameraSize.height;
                colorArrayYuv.data = data.clone();

            } else {
                // Landscape frames with a non-zero pictureAngle are rotated by that angle, keeping
                // width and height as reported by the camera.
                byte[] rawData = rotateNV21(data, cameraSize.width, cameraSize.height, mPreview.pictureAngle);
                colorArrayYuv.width = cameraSize.width;
                colorArrayYuv.height = cameraSize.height;
                colorArrayYuv.data = rawData.clone();
            }

            if (firstScan) {
                SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "firstScan");
                firstScan = false;
                mPreview.requestCameraFocus();
            }

            if (shouldFocus()) {
                SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "shouldFocus");
                mPreview.requestCameraFocus();
            }

            // Each early return below clears isProcessing so a later frame can try again.
            if (!snWebProcessor.isLibraryInitialized()) { //Don't process the frame until the library is ready
                SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Rejecting frame process because library is not yet initialized");
                isProcessing = false;
                return;
            } else {
                if (finishedScanning) {
                    SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "finishedScanning");
                    isProcessing = false;
                    return;
                } else if (listenerCalled) {
                    SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "listenerCalled");
                    isProcessing = false;
                    return;
                } else {
                    // isProcessing is cleared only when processFrame returns, so frames arriving
                    // in the meantime are dropped, not queued.
                    Thread proc = new Thread() {
                        @Override
                        public void run() {
                            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "entering process frame");
                            snWebProcessor.processFrame(colorArrayYuv);
                            isProcessing = false;
                        }
                    };
                    try {
                        // If the executor refuses the task, for example after shutdownNow in
                        // freeNativeComponents, the flag is cleared so frames are not blocked for
                        // good.
                        executorService.execute(proc);
                    } catch (Exception ex) {
                        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Exception processing false");
                        isProcessing = false;
                    }

                }
            }
        }
        // Returns the preview buffer to the camera for reuse; only reached when the frame was
        // handed off or skipped because one was already in flight.
        camera.addCallbackBuffer(data);
    }

    private void returnScanResult() {
        // Set before the camera stops so onPreviewFrame rejects any frame still arriving.
        finishedScanning = true;
        try {
            stopScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the first of success, cancel or completion reaches the listener; resultValues is
        // read when the posted task runs.
        if (claimListener()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (scanListener != null)
                        scanListener.onScanSuccess(resultValues);
                }
            });
        }
    }

    /**
     * Synchronized so a web result and a user cancel racing on different threads cannot both see
     * false; the first caller gets true and later ones false until resetAndScan clears the flag.
     */
    private synchronized boolean claimListener() {
        if (listenerCalled)
            return false;
        listenerCalled = true;
        return true;
    }

    @Override
    public void rotate() {
        if (mPreview != null) {
            mPreview.setCameraRotation();
        }
    }

    /**
     * The camera is stopped first, and a failure there is rethrown before any callback is posted.
     */
    @Override
    public void cancelScan() throws Exception {
        try {
            stopScan();
        } catch (Exception e) {
            throw new Exception(e);
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {
                // If a result was already reported, or no listener is set, the cancel is neither
                // reported to the listener nor to the processor.
                if (scanListener != null && claimListener()) {
                    SNHybridOCRAbortReason abortReason = SNHybridOCRAbortReason.UserCanceled;
                    // Reported to the processor as a session failure, which also stops
                    // freeWebComponents from releasing its infrastructure.
                    onWebSessionFailure(abortReason.getDescription());
                    scanListener.onScanCanceled(abortReason, null, null);
                }
            }
        });
    }

    private void stopScan() throws Exception {
        if (snWebProcessor != null)
            snWebProcessor.stopImagesCountdownTimer();
        finishedScanning = true;
        double endTime = System.currentTimeMillis();
        // Elapsed seconds, e.g. a startTime of 1000 ms and an end time of 4500 ms give 3.5.
        runningTime = (endTime - startTime) / 1000;
        //stop the camera
        try {
            mPreview.cancelFocusing();
            mPreview.stopPreview();
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    /**
     * Posts the abort reason, any partial timeout results and the error text to the listener, if
     * this call wins the claim.
     */
    private void callOnScanCanceled(final SNHybridOCRAbortReason abortReason,
                                    final @Nullable JSONObject optionalTimeoutResults,
                                    final @Nullable String errorDescription) {
        //call back cancelled
        if (claimListener()) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (scanListener != null)
                        scanListener.onScanCanceled(abortReason, optionalTimeoutResults, errorDescription);
                }
            });

        }
    }

    /**
     * Frees the camera, waits for a pending frame to finish processing and stops the executor service.
     */
    @Override
    public void freeNativeComponents() throws Exception {
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "start freeing abstractSessionManager");
        // Set first so a frame arriving while resources are being freed is rejected.
        finishedScanning = true;

        //Free camera + session manager components
        try {
            mPreview.free();
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "Freed camera");
        } catch (Exception ex) {
            throw new Exception(ex);
        }

        //Wait for pending frames to process
        while (isProcessing) {
            // Polls every 50 ms until the worker clears isProcessing; an interrupt ends the wait
            // by clearing the flag here.
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                isProcessing = false;
            }
        }

        //Terminate executor service
        if (executorService != null)
            executorService.shutdownNow();
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "finished freeing abstractSessionManager");
    }

    @Override
    public void freeWebComponents() {
        // Releases the processor's infrastructure only on the first call, and never after
        // onWebSessionFailure.
        if (snWebProcessor != null && isFreeWebComponentsAllowed) {
            isFreeWebComponentsAllowed = false;
            snWebProcessor.deallocInfrastructureComponents();
        }
    }

    @Override
    public void onWebSessionFailure(String reason) {
        if (snWebProcessor != null) {
            // Cleared before notifying the processor, so freeWebComponents does nothing for this
            // manager afterwards.
            isFreeWebComponentsAllowed = false;
            snWebProcessor.onSessionFailure(reason);
        }
    }

    /**
     * Read only in init, like the other connection settings.
     */
    public void setForcePolling(boolean forcePolling) {
        this.forcePolling = forcePolling;
    }

    public void setProcessImageQuality(int imageQuality){
        processImageQuality = imageQuality;
    }
}
