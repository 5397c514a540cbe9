/*
 * Wraps an Android camera and a SurfaceView that shows its preview for scanning, with the camera
 * settings taken from a session manager. The constructor opens the camera and applies its
 * settings. startPreview opens the camera again if it was released, then sends every preview frame
 * to the session manager. stopPreview and free release the camera, while pausePreview only stops
 * the preview. The view centres itself and scales the preview so it covers its area.
 * Touch-to-focus uses the isFocusing and isFocused flags, which other classes can read.
 */
package nornemex.ocr.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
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

/**
 * Manages Camera and Preview for scanning
 * Needed for handling different camera device
 * Camera, and preview related issues
 */
@SuppressLint({"DrawAllocation", "NewApi"})
public class SNCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = SNCameraPreview.class.getName();
    // Null whenever no camera is held: createCameraParameters opens one when it is null, and
    // stopPreview and free release it and set it back to null.
    public Camera mCamera;
    // Display orientation in degrees from the last setCameraRotation call; it is also kept as is
    // when no rotation case matches.
    public int pictureAngle;
    // Parent view given through setListener; when it is a FrameLayout, onMeasure centres this view
    // in it and free removes its children.
    View holder;
    WeakReference<Activity> mActivity;
    SNAbstractSessionManager mSNAbstractSessionManager;
    String focusMode;
    // Preview size chosen by getOptimalPreviewSize, also copied to the session manager so it knows
    // the frame dimensions.
    public Camera.Size cameraSize = null;
    private boolean isFront;
    private SurfaceHolder mHolder;
    // True from an autoFocus request until its callback runs; requestCameraFocus uses it to refuse
    // a second request while one is running.
    public boolean isFocusing;
    // Defaults used until createCameraParameters replaces them with the chosen preview size;
    // onMeasure scales the view from these two values.
    private int previewWidth = 720;
    private int previewHeight = 1280;
    public boolean isFocused;

    // Opens the camera and applies its settings at once, so construction fails when the camera
    // cannot be opened; on failure the camera is released before rethrowing so the device is not
    // left locked.
    SNCameraPreview(SNAbstractSessionManager sessionManager) throws Exception {
        super(sessionManager.mActivity.get());
        this.mActivity = sessionManager.mActivity;
        this.isFront = sessionManager.isFront;
        this.mSNAbstractSessionManager = sessionManager;
        this.focusMode = sessionManager.focusMode;


        isFocusing = false;
        isFocused = false;
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        try {
            createCameraParameters();
        } catch (Exception e) {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            throw new Exception(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        if (holder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // A new holder is adopted and the parameters are applied again so the preview draws to the
        // current surface; errors in that step are ignored here.
        if (holder != mHolder) {
            mHolder = holder;
            mHolder.addCallback(this);
        }

        // reapply the camera parameters for the new surface
        try {
            createCameraParameters();

        } catch (Exception e) {
        }
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }

    // Calls createCameraParameters first, which opens the camera again after stopPreview released
    // it, then clears the focus flags and makes the session manager the receiver of every preview
    // frame before the preview starts.
    public void startPreview() throws Exception {
        try {
            createCameraParameters();
        } catch (Exception e) {
            throw new Exception(e);
        }
        isFocusing = false;
        isFocused = false;

        mCamera.setPreviewCallback(mSNAbstractSessionManager);
        try {
            mCamera.startPreview();
        } catch (Exception ex) {
            throw new Exception(ex);
        }

    }

    // Full teardown: cancels focusing, removes the frame callback, stops and releases the camera.
    // A null camera makes this a no-op, and the next startPreview opens the camera again.
    public void stopPreview() throws Exception {
        try {
            if (mCamera != null) {
                cancelFocusing();
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    // Unlike stopPreview this keeps the camera open, so it needs mCamera to be non-null.
    void pausePreview() {
        cancelFocusing();
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
    }

    // Order matters: open the camera if needed, attach the surface, set the rotation, then build
    // the size and focus mode into one Parameters object that is committed by a single
    // setParameters call.
    void createCameraParameters() throws Exception {
        if (mCamera == null) {
            // Camera id 1 is opened for the front camera and id 0 for the back camera.
            if (isFront) {
                try {
                    mCamera = Camera.open(1);
                } catch (Exception e) {
                    throw new Exception(e);
                }
            } else {
                try {
                    mCamera = Camera.open(0);
                } catch (Exception e) {
                    throw new Exception(e);
                }
            }
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception(e);
        }
        setCameraRotation();
        final Camera.Parameters parameters = mCamera.getParameters();
        // Set the preview size
        cameraSize = SNCameraPreview.getOptimalPreviewSize(parameters, mSNAbstractSessionManager.previewLongSide, mSNAbstractSessionManager.previewShortSide);
        previewWidth = cameraSize.width;
        previewHeight = cameraSize.height;
        parameters.setPreviewSize(cameraSize.width, cameraSize.height);
        mSNAbstractSessionManager.cameraSize = cameraSize;

        final List<String> modes = parameters.getSupportedFocusModes();

        // The focus mode is set only when the device lists it; otherwise the camera keeps its
        // current mode.
        boolean supported = parameters.getSupportedFocusModes().contains(focusMode);
        if (modes != null && supported) {
            parameters.setFocusMode(focusMode);
        }

        // Camera Parameters
        mCamera.setParameters(parameters);

    }

    // The case table works out to (camera orientation − display rotation in degrees + 360) % 360;
    // for example, a back camera with orientation 90 and display ROTATION_90 gives (90 − 90 + 360)
    // % 360 = 0.
    public void setCameraRotation() {
        int result;
        Camera.CameraInfo info = new Camera.CameraInfo();

        if (isFront)
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
        else
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

        int rotation = info.orientation;
        // keeps the previous angle if no case below matches
        int degrees = pictureAngle;

        int rotation_display = mActivity.get().getWindowManager().getDefaultDisplay().getRotation();

        if (rotation_display == Surface.ROTATION_0 && rotation == 0)
            degrees = 0;
        else if (rotation_display == Surface.ROTATION_90 && rotation == 90)
            degrees = 0;
        else if (rotation_display == Surface.ROTATION_180 && rotation == 180)
            degrees = 0;
        else if (rotation_display == Surface.ROTATION_270 && rotation == 270)
            degrees = 0;
        else if (rotation_display == Surface.ROTATION_0 && rotation == 90)
            degrees = 90;
        else if (rotation_display == Surface.ROTATION_90 && rotation == 180)
            degrees = 90;
        else if (rotation_display == Surface.ROTATION_180 && rotation == 270)
            degrees = 90;
        else if (rotation_display == Surface.ROTATION_270 && rotation == 0)
            degrees = 90;
        else if (rotation_display == Surface.ROTATION_0 && rotation == 180)
            degrees = 180;
        else if (rotation_display == Surface.ROTATION_90 && rotation == 270)
            degrees = 180;
        else if (rotation_display == Surface.ROTATION_180 && rotation == 0)
            degrees = 180;
        else if (rotation_display == Surface.ROTATION_270 && rotation == 90)
            degrees = 180;
        else if (rotation_display == Surface.ROTATION_0 && rotation == 270)
            degrees = 270;
        else if (rotation_display == Surface.ROTATION_90 && rotation == 0)
            degrees = 270;
        else if (rotation_display == Surface.ROTATION_180 && rotation == 90)
            degrees = 270;
        else if (rotation_display == Surface.ROTATION_270 && rotation == 180)
            degrees = 270;

        // Front camera: orientation 270 with ROTATION_0 gives 270, then (270 + 180) % 360 = 90.
        if (isFront) {
            result = (degrees + 180) % 360;
        } else {
            result = degrees;
        }

        pictureAngle = result;
        if (mCamera != null) {
            try {
                mCamera.setDisplayOrientation(result);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Picks the size whose width is closest to w, then among widths within 1.1 times that smallest
    // gap picks the height closest to h. Example with w=1280: widths 1200 and 1300 have gaps 80
    // and 20, the limit is 22, so only 1300-wide sizes are kept. If the camera lists no sizes, the
    // result is null.
    static Camera.Size getOptimalPreviewSize(Camera.Parameters cameraParameters, int w, int h) {
        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
        Camera.Size optimalSize = null;

        double minWidthDiff = Double.MAX_VALUE;
        List<Camera.Size> minSizeList = new ArrayList<Camera.Size>();
        double minHeightDiff = Double.MAX_VALUE;
        // find minWidth Size
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - w) < minWidthDiff) {
                minWidthDiff = Math.abs(size.width - w);
                optimalSize = size;
            }
        }
        // make tolerance to 1.1
        for (Camera.Size size : sizes) {
            // When some width matches exactly, the smallest gap is 0 and only exact widths pass
            // this test.
            if (Math.abs(size.width - w) <= 1.1 * minWidthDiff)
                minSizeList.add(size);
        }
        // fit Height
        if (minSizeList.size() > 0) {
            for (Camera.Size size : minSizeList) {
                if (Math.abs(size.height - h) < minHeightDiff) {
                    optimalSize = size;
                    minHeightDiff = Math.abs(size.height - h);
                }

            }
        }
        return optimalSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int previewSurfaceWidth = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int previewSurfaceHeight = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        float widthAsPercentOfPortrait = 0;
        float heightAsPercentOfPortrait = 0;

        if (previewWidth != 0)
            widthAsPercentOfPortrait = previewSurfaceWidth / (float) this.previewWidth;
        if (previewHeight != 0)
            heightAsPercentOfPortrait = previewSurfaceHeight / (float) previewHeight;

        // scale the preview by the larger ratio so it covers the surface
        int scaledWidth;
        int scaledHeight;
        if (widthAsPercentOfPortrait > heightAsPercentOfPortrait) {
            scaledWidth = (int) (this.previewWidth * widthAsPercentOfPortrait);
            scaledHeight = (int) (previewHeight * widthAsPercentOfPortrait);
        } else {
            scaledWidth = (int) (this.previewWidth * heightAsPercentOfPortrait);
            scaledHeight = (int) (previewHeight * heightAsPercentOfPortrait);
        }

        if (holder instanceof FrameLayout) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
            layoutParams.gravity = Gravity.CENTER;
            // Centring margins turn negative when the scaled size is larger than the surface:
            // (1080 − 1125) / 2 truncates to −22.
            layoutParams.topMargin = (previewSurfaceHeight - scaledHeight) / 2;
            layoutParams.leftMargin = (previewSurfaceWidth - scaledWidth) / 2;
            this.setLayoutParams(layoutParams);
        }

        setMeasuredDimension(scaledWidth, scaledHeight);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        // Returning true consumes every event, which is what lets the ACTION_UP arrive and start a
        // focus request.
        if (action == MotionEvent.ACTION_UP) {
            requestCameraFocus();
        }
        return true;
    }

    // Runs when the camera reports a result: it records whether focus succeeded and clears
    // isFocusing so the next request can go ahead.
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            isFocused = success;
            SNLogger.getInstance().d(TAG, SNUtils.getCurrentMethodName(), "isFocused " + isFocused);
            isFocusing = false;
        }
    };

    // Does nothing when the device lacks autofocus, when the mode is continuous-picture (the
    // camera focuses by itself) or when a request is already running.
    public void requestCameraFocus() {
        if (!mActivity.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
            return;

        if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            return;


        if (mCamera != null) {
            try {
                if (isFocusing)
                    return;
                else {
                    isFocusing = true;
                    // Stamps the request time on the session manager before focusing starts.
                    mSNAbstractSessionManager.focusTime = System.currentTimeMillis();
                    mCamera.autoFocus(mAutoFocusCallback);
                }

            } catch (Exception e) {
                Log.d("RequestFocus", e.getMessage());
                isFocusing = false;
            }
        }

    }

    // Clears isFocusing even when there is no camera, so the next request is not blocked.
    public void cancelFocusing() {
        if (mCamera != null)
            mCamera.cancelAutoFocus();
        isFocusing = false;
    }

    // Empties the parent FrameLayout, then stops the preview, detaches the callback and surface,
    // and releases the camera. Each failure is rethrown and stops the steps that follow.
    public void free() throws Exception {
        if (holder instanceof FrameLayout && ((FrameLayout) holder).getChildCount() > 0)
            ((FrameLayout) holder).removeAllViews();

        if (mCamera == null) {
            return;
        }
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

    public void setListener(SNCameraPreview mView) {
        this.holder = mView;
    }

    // Reads the current parameters, changes only the flash mode and writes them back; this needs
    // an open camera.
    public void turnOnTorch() {
        final Camera.Parameters p = mCamera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        mCamera.setParameters(p);
    }

    public void turnOffTorch() {
        final Camera.Parameters p = mCamera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(p);
    }
}
