/*
 * Shows a live camera preview on a surface view and feeds each preview frame to the OCR manager it
 * was built from. The constructor, startPreview and surfaceChanged all go through
 * createCameraParameters. That method opens the front or back camera if none is held, binds it to
 * the surface, derives the display rotation and picks a preview size, which onMeasure then scales
 * to cover the view. A tap triggers autofocus unless continuous focus is configured, and
 * isFocusing blocks overlapping requests. stopPreview and free release the camera, while
 * pausePreview only stops frames and keeps it open.
 */
package fenvotor.ocr.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SNCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    View holder;
    private static final String TAG = "fenvotor." + "ocr." +
            "common." + SNCameraPreview.class.getSimpleName();
    /**
     * Clockwise display rotation in degrees (0, 90, 180 or 270), set by createCameraParameters and
     * readable by other classes.
     */
    public int pictureAngle;
    /**
     * Held camera, or null once stopPreview or free has released it; createCameraParameters opens
     * a new one only when this is null.
     */
    public Camera mCamera;
    private SurfaceHolder mHolder;
    private boolean isFront;
    WeakReference<Activity> mActivity;
    /**
     * Preview size in view orientation, already swapped for a quarter-turn display; onMeasure
     * scales from these, so the 720 by 1280 defaults apply only until createCameraParameters first
     * succeeds.
     */
    private int previewWidth = 720;
    private int previewHeight = 1280;
    private boolean isPortrait;
    public Camera.Size cameraSize = null;
    public Rect focusRect;

    OCRManager mOcrManager;
    String focusMode;
    /**
     * True while an autoFocus pass is pending; set in requestCameraFocus and cleared by the focus
     * callback, cancelFocusing, a failed request and startPreview.
     */
    public boolean isFocusing;
    /**
     * Outcome of the last completed autofocus pass, reset to false by startPreview.
     */
    public boolean isFocused;

    /**
     * Copies camera choice, orientation and focus mode from the manager, then opens and configures
     * the camera at once, so a failure surfaces here as an exception.
     */
    SNCameraPreview(OCRManager ocrManager) throws Exception {
        super(ocrManager.mActivity.get());
        this.mActivity = ocrManager.mActivity;
        this.isFront = ocrManager.isFront;
        this.isPortrait = ocrManager.isPortrait;
        this.mOcrManager = ocrManager;
        this.focusMode = ocrManager.focusMode;
        this.isFocusing = false;
        this.isFocused = false;

        //surface
        mHolder = getHolder();
        // Registers for surface events; createCameraParameters binds the camera to this holder
        // with setPreviewDisplay.
        mHolder.addCallback(this);
        try {
            createCameraParameters();
        } catch (Exception e) {
            // If the camera opened but a later step failed, it is released here so the device is
            // not left held by a preview that was never built.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            throw new Exception(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        if (holder.getSurface() == null) {
            return;
        }

        // Adopts a different holder if the system passes one and registers on it too, so the
        // camera is rebound to the current surface.
        if (holder != mHolder) {
            mHolder = holder;
            mHolder.addCallback(this);
        }

        try {
            // Rebinds the camera and recomputes rotation and preview size after a size or format
            // change; any failure is dropped, so surfaceChanged itself never throws.
            createCameraParameters();
        } catch (Exception ignored) {

        }

        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Configuration runs first, so this also works after stopPreview has released the camera: a
     * new camera is opened and bound before preview starts.
     */
    public void startPreview() throws Exception {

        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "starting  startPreview");


        try {
            createCameraParameters();
        } catch (Exception e) {
            throw new Exception(e);
        }

        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");

        // Clears focus state left over from a previous session so the first tap after a restart
        // can request focus.
        isFocusing = false;
        isFocused = false;

        // set Callback for every frame of preview
        mCamera.setPreviewCallback(mOcrManager);

        try {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "before native android camera.startPreview()");
            mCamera.startPreview();
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "after native android camera.startPreview()");
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Full teardown: cancels focus, detaches the frame callback before stopping so no further
     * frame reaches the manager, then releases the camera and clears the field; a second call does
     * nothing.
     */
    public void stopPreview() throws Exception {
        try {
            if (mCamera != null) {
                cancelFocusing();
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Stops frames but keeps the camera open, so the next startPreview reuses it; unlike
     * stopPreview, mCamera must be non-null here.
     */
    void pausePreview() {
        cancelFocusing();
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
    }

    /**
     * Shared setup step: it opens a camera only when none is held, so repeated calls reconfigure
     * the same device instead of opening it again.
     */
    void createCameraParameters() throws Exception {
        SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "");


        //open camera
        if (mCamera == null) {
            // Camera id 1 is used for the front camera and id 0 for the back; getCameraInfo below
            // uses the same ids.
            if (isFront) {
                try {
                    mCamera = Camera.open(1);
                } catch (Exception e) {
                    throw new Exception(e);
                }
            } else {
                try {
                    SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "trying to open camera");
                    mCamera = Camera.open(0);
                } catch (Exception e) {
                    throw new Exception(e);
                }
            }
        }
        //Sets the Surface to be used for live preview.
        try {
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "setting preview display");
            // Binds preview output to the current holder, which surfaceChanged may have replaced.
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException exception) {
            exception.printStackTrace();
            throw new Exception(exception);
        }

        //camera orientation
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (isFront) {
            Camera.getCameraInfo(1, info);
        } else {
            Camera.getCameraInfo(0, info);
        }
        /* Get the orientation of the sensor (clockwise to return back to
        natural device orientation)
        [0-> no rotation: Would serve if device in natural ( non-rotated )
        orientation]*/
        int deg = info.orientation;

        // The display rotation is a Surface.ROTATION_* constant (0 to 3), matched below against
        // the sensor's degree value.
        int rotation = mActivity.get(
        ).getWindowManager().getDefaultDisplay().getRotation();

        // The sixteen checks amount to pictureAngle = (deg - displayDegrees + 360) % 360; for
        // example ROTATION_90 with a 0 degree sensor gives (0 - 90 + 360) % 360 = 270. A sensor
        // value that is not a multiple of 90 leaves pictureAngle unchanged.
        if (rotation == Surface.ROTATION_0 && deg == 0) {
            pictureAngle = 0;
        } // Portrait, sensor offset: 0deg
        if (rotation == Surface.ROTATION_90 && deg == 90) {
            pictureAngle = 0;
        }// LEFT, sensor offset: 90deg
        if (rotation == Surface.ROTATION_180 && deg == 180) {
            pictureAngle = 0;
        }// Reverse Portrait, sensor offset: 180deg
        if (rotation == Surface.ROTATION_270 && deg == 270) {
            pictureAngle = 0;
        }// RIGHT, sensor offset: 270deg
        if (rotation == Surface.ROTATION_0 && deg == 90) {
            pictureAngle = 90;
        }
        if (rotation == Surface.ROTATION_90 && deg == 180) {
            pictureAngle = 90;
        }
        if (rotation == Surface.ROTATION_180 && deg == 270) {
            pictureAngle = 90;
        }
        if (rotation == Surface.ROTATION_270 && deg == 0) {
            pictureAngle = 90;
        }
        if (rotation == Surface.ROTATION_0 && deg == 180) {
            pictureAngle = 180;
        }
        if (rotation == Surface.ROTATION_90 && deg == 270) {
            pictureAngle = 180;
        }
        if (rotation == Surface.ROTATION_180 && deg == 0) {
            pictureAngle = 180;
        }
        if (rotation == Surface.ROTATION_270 && deg == 90) {
            pictureAngle = 180;
        }
        if (rotation == Surface.ROTATION_0 && deg == 270) {
            pictureAngle = 270;
        }
        if (rotation == Surface.ROTATION_90 && deg == 0) {
            pictureAngle = 270;
        }
        if (rotation == Surface.ROTATION_180 && deg == 90) {
            pictureAngle = 270;
        }
        if (rotation == Surface.ROTATION_270 && deg == 180) {
            pictureAngle = 270;
        }

        // The front camera adds a half turn: a computed 180 becomes (180 + 180) % 360 = 0.
        if (isFront) {
            pictureAngle = (pictureAngle + 180) % 360;
        }
        // set picture angle in camera
        mCamera.setDisplayOrientation(pictureAngle);

        //get camera parameters
        Camera.Parameters parameters = mCamera.getParameters();

        //Check orientation
        if (isPortrait) {
            // Camera sizes are in sensor orientation, so for a portrait layout with a quarter-turn
            // display the long side is requested first and the result is swapped for layout.
            // Example: a 1280x720 result gives previewWidth 720 and previewHeight 1280.
            if (pictureAngle != 0 && pictureAngle != 180) {
                cameraSize = getOptimalPreviewSize(parameters,
                        mOcrManager.previewLongSide,
                        mOcrManager.previewShortSide);
                previewWidth = cameraSize.height;
                previewHeight = cameraSize.width;

            } else {
                cameraSize = getOptimalPreviewSize(parameters,
                        mOcrManager.previewShortSide,
                        mOcrManager.previewLongSide);
                previewWidth = cameraSize.width;
                previewHeight = cameraSize.height;
            }
        } else {
            // Landscape reverses the request order; with a quarter-turn display the returned size
            // is again swapped into view orientation.
            if (pictureAngle != 0 && pictureAngle != 180) {
                cameraSize = getOptimalPreviewSize(parameters,
                        mOcrManager.previewShortSide,
                        mOcrManager.previewLongSide);
                previewWidth = cameraSize.height;
                previewHeight = cameraSize.width;

            } else {
                cameraSize = getOptimalPreviewSize(parameters,
                        mOcrManager.previewLongSide,
                        mOcrManager.previewShortSide);
                previewWidth = cameraSize.width;
                previewHeight = cameraSize.height;
            }
        }
        // The size is set in sensor order and the same object is also stored on the manager.
        parameters.setPreviewSize(cameraSize.width, cameraSize.height);
        mOcrManager.cameraSize = cameraSize;

        //autofocus
        List<String> focusModes = parameters.getSupportedFocusModes();
        boolean isSupportedFocusMode = parameters.getSupportedFocusModes(
        ).contains(focusMode);
        if (focusModes != null) {
            // The configured mode is applied only when the camera lists it as supported; otherwise
            // the camera's current focus mode stays.
            if (isSupportedFocusMode) {
                parameters.setFocusMode(focusMode);
            }
        }

        // None of the parameter changes above take effect until this single setParameters call.
        mCamera.setParameters(parameters);
    }

    /**
     * Selects the supported preview size whose width is closest to the first
     * requested side and, among those, whose height is closest to the second.
     */
    static Camera.Size getOptimalPreviewSize(Camera.Parameters parameters,
                                             int shortSide, int longSide) {
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();

        Camera.Size shortSideSize = null;
        Camera.Size longSideSize = null;
        double difference = Double.MAX_VALUE;
        double w_difference = Double.MAX_VALUE;

        //select short side range
        for (Camera.Size size : previewSizes) {
            // First pass finds the smallest width gap; on ties the earliest size wins because the
            // comparison is strict.
            if (Math.abs(size.width - shortSide) < w_difference) {
                w_difference = Math.abs(size.width - shortSide);
                shortSideSize = size;
            }
        }

        List<Camera.Size> shortList = new ArrayList<>();
        for (Camera.Size size : previewSizes) {
            // Second pass keeps every size whose width gap is at most 10% above the best; a best
            // gap of 0 admits only exact width matches, and a best gap of 40 admits gaps up to 44.
            if (Math.abs(size.width - shortSide)
                    <= (1.1 * w_difference)) {
                shortList.add(size);
            }
        }

        //select long side
        if (shortList.size() > 0) {
            // Among those, the height closest to the second side wins. Example: sizes 1280x720,
            // 1920x1080 and 1280x960 with sides 1280 and 720 keep the two 1280-wide sizes and
            // return 1280x720.
            for (Camera.Size size : shortList) {
                if (Math.abs(size.height - longSide) < difference) {
                    difference = Math.abs(size.height - longSide);
                    longSideSize = size;
                }
            }
        } else {
            // The best-width size always passes the second filter, so this branch is reached only
            // for an empty size list, and then it returns null.
            return shortSideSize;
        }
        return longSideSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = resolveSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        // The larger of the two ratios is applied to both preview sides, so the preview covers the
        // whole view without distortion and overflows along one axis.
        float widthRatio = (float) width / (float) previewWidth;
        float heightRatio = (float) height / (float) previewHeight;

        int modifiedWidth = 0;
        int modifiedHeight = 0;

        // Example: a 1080x2000 view with a 720x1280 preview gives ratios 1.5 and 1.5625, so the
        // else branch yields 1125x2000.
        if (widthRatio > heightRatio) {
            modifiedWidth = (int) (previewWidth * widthRatio);
            modifiedHeight = (int) (previewHeight * widthRatio);
        } else {
            modifiedWidth = (int) (previewWidth * heightRatio);
            modifiedHeight = (int) (previewHeight * heightRatio);
        }

        if (holder instanceof FrameLayout) {

            FrameLayout.LayoutParams frameParams =
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);

            frameParams.gravity = Gravity.CENTER;
            // Negative margins centre the oversized preview and crop it equally on both sides; in
            // the example leftMargin is (1080 - 1125) / 2 = -22 by integer division.
            frameParams.topMargin = (height - modifiedHeight) / 2;
            frameParams.leftMargin = (width - modifiedWidth) / 2;

            setLayoutParams(frameParams);
        }

        // Reports the enlarged size rather than the view's own size, which is what lets the
        // preview overflow.
        setMeasuredDimension(modifiedWidth, modifiedHeight);
    }

    /**
     * Starts one autofocus pass; it does nothing without the autofocus feature, in
     * continuous-picture mode, or with no camera.
     */
    public void requestCameraFocus() {

        if (!mActivity.get(
        ).getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {

            // Fail gracefully. If no auto-focus, then no need to
            // trigger this event anyway.
            return;
        }

        if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {

            //  If focus mode is Continuous, then no need to trigger. So return
        } else {
            if (mCamera != null) {
                try {
                    // The guard drops taps while a pass is pending, so requests do not pile up
                    // before the callback clears the flag.
                    if (!isFocusing) {
                        isFocusing = true;
                        // Request time is recorded on the manager just before the pass starts.
                        mOcrManager.focusTime = System.currentTimeMillis();
                        mCamera.autoFocus(mAutoFocusCallback);
                    }
                } catch (Exception e) {
                    Log.d("RequestFocus", e.getMessage());
                    // Cleared on failure so that the next tap can try again.
                    isFocusing = false;
                }
            }
        }
    }

    /**
     * Records the outcome and clears isFocusing, which allows the next request.
     */
    private Camera.AutoFocusCallback mAutoFocusCallback =
            new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean isFocused, Camera camera) {
                    SNCameraPreview.this.isFocused = isFocused;

                    isFocusing = false;
                }
            };

    /**
     * Cancels any pending pass, and clears the flag even when no camera is held.
     */
    public void cancelFocusing() {
        if (mCamera != null) {
            mCamera.cancelAutoFocus();
        }
        isFocusing = false;
    }

    /**
     * Removes the children of a FrameLayout holder, then, if a camera is held, stops it, detaches
     * the callback and the display, and releases it; each step's failure is rethrown wrapped and
     * skips the remaining steps.
     */
    public void free() throws Exception {

        if (holder instanceof FrameLayout && ((FrameLayout) holder).getChildCount() > 0)
            ((FrameLayout) holder).removeAllViews();

        if (mCamera
                == null)
            return;
        try {
            mCamera.stopPreview();
        } catch (Exception e) {
            throw new Exception(e);
        }

        try {
            mCamera.setPreviewCallback(null);
        } catch (Exception e) {
            throw new Exception(e);
        }

        try {
            mCamera.setPreviewDisplay(null);
        } catch (Exception e) {
            throw new Exception(e);
        }

        mCamera.release();
        mCamera = null;
    }

    /**
     * Needs a held camera; the read-modify-write of the parameters keeps all other settings as
     * they are.
     */
    public void turnOnTorch() {
        Camera.Parameters p = mCamera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        mCamera.setParameters(p);
    }

    public void turnOffTorch() {
        Camera.Parameters p = mCamera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Focus is requested when the finger lifts; returning true for every event, ACTION_DOWN
        // included, keeps the following events coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            requestCameraFocus();
        }
        return true;
    }

    /**
     * Stores the given view as holder, which onMeasure and free check for being a FrameLayout.
     */
    public void setListener(SNCameraPreview view) {
        this.holder = view;
    }

}
