/*
 * Shows a live Android camera preview in a SurfaceView and feeds its frames to a session manager.
 * The constructor, surfaceChanged and startPreview all go through createCameraParameters. That
 * method opens the front or back camera once, binds it to the surface, works out the display
 * rotation and picks a preview size, which it copies to the session manager. startPreview then
 * registers the session manager as the preview callback. pausePreview stops frames but keeps the
 * camera, while stopPreview and free release it. Tap-to-focus runs from onTouchEvent through
 * requestCameraFocus, and isFocusing and isFocused are shared with the autofocus callback.
 */
package sydedor.core.common;

import android.annotation.SuppressLint;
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

@SuppressLint({"DrawAllocation", "NewApi"})
public class SNCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = SNCameraPreview.class.getName();

    // Null until createCameraParameters opens a camera, and null again after stopPreview or free
    // release it; pausePreview and the torch methods use it directly, so they need it open.
    public Camera mCamera;
    private SurfaceHolder mHolder;
    // Chooses which camera createCameraParameters opens and looks up, and adds a half turn to
    // pictureAngle.
    private boolean isFront;
    private boolean isPortrait;
    // Preview size in display orientation, read by onMeasure; these defaults hold until
    // createCameraParameters sets them from the chosen camera size, swapped when the picture is
    // turned 90 or 270 degrees.
    private int previewWidth = 720;
    private int previewHeight = 1280;

    String focusMode;
    // Set by the autofocus callback to its success result; isFocusing blocks a second autoFocus
    // call until that callback or cancelFocusing clears it.
    public boolean isFocused;
    public boolean isFocusing;
    // Clockwise display rotation in degrees passed to setDisplayOrientation; the sixteen cases
    // below only ever assign 0, 90, 180 or 270.
    public int pictureAngle;
    public Rect focusRect;
    public Camera.Size cameraSize = null;

    WeakReference<Activity> mActivity;
    SNAbstractSessionManager mSNAbstractSessionManager;

    // Takes the activity, facing, orientation and focus mode from the session manager, registers
    // for surface callbacks, and opens and configures the camera at once; if that fails, the
    // camera is released before the wrapped exception is thrown, so a failed construction leaves
    // no camera open.
    SNCameraPreview(SNAbstractSessionManager sessionManager) throws Exception {
        super(sessionManager.mActivity.get());
        this.mActivity = sessionManager.mActivity;
        this.isFront = sessionManager.isFront;
        this.isPortrait = sessionManager.isPortrait;
        this.mSNAbstractSessionManager = sessionManager;
        focusMode = mSNAbstractSessionManager.focusMode;
        isFocusing = false;
        isFocused = false;

        mHolder = getHolder();
        mHolder.addCallback(this);

        try {
            createCameraParameters();
        }
        catch (Exception e) {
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
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // With no surface there is nothing to bind the camera to yet.
        if (holder.getSurface() == null) {
            return;
        }
        // A new holder is adopted and listened to, so the setPreviewDisplay call in
        // createCameraParameters binds the camera to the current surface.
        if (holder != mHolder) {
            mHolder = holder;
            mHolder.addCallback(this);
        }

        // Re-applies rotation and preview size for the new surface; errors are logged, not thrown,
        // because this is a framework callback.
        try {
            createCameraParameters();
        } catch (Exception e) {
            SNLogger.getInstance().e(TAG, SNUtils.getCurrentMethodName(), e);
        }
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void startPreview() throws Exception {
        try {
            // Reopens the camera if stopPreview released it, since createCameraParameters opens
            // one whenever mCamera is null.
            createCameraParameters();
        }
        catch (Exception e) {
            throw new Exception(e);
        }

        isFocusing = false;
        isFocused = false;

        // From here on the session manager receives each preview frame.
        mCamera.setPreviewCallback(mSNAbstractSessionManager);

        try {
            mCamera.startPreview();
        }
        catch (Exception e) {
            throw new Exception(e);
        }
    }

    public void stopPreview() throws Exception {
        try {
            if (mCamera != null) {
                cancelFocusing();

                // The callback is removed before stopping so that no frame reaches the session
                // manager afterwards; release comes last, and nulling the field lets the next
                // startPreview open the camera again.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }
        catch (Exception e) {
            throw new Exception(e);
        }
    }

    // to freeze the preview image
    void pausePreview() {
        // Unlike stopPreview, the camera stays open and mCamera is kept, so startPreview can
        // resume without reopening.
        cancelFocusing();

        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
    }

    void createCameraParameters() throws Exception {

        // Opens a camera only when none is held, so repeated calls reuse the same one.
        if (mCamera == null) {
            if (isFront) {
                try {
                    mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                }
                catch (Exception e) {
                    throw new Exception(e);
                }
            }
            else {
                try {
                    mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                }
                catch (Exception e) {
                    throw new Exception(e);
                }
            }
        }

        try {
            // Binds the camera to the current holder; an IOException here aborts the rest of the
            // set-up.
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception(e);
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        if (isFront) {
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
        } else {
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        }
        // The sixteen cases below amount to pictureAngle = (orientation - rotation in degrees +
        // 360) % 360. For example, a camera mounted at 90 gives 90 at ROTATION_0 and 0 at
        // ROTATION_90. An orientation outside 0, 90, 180 and 270 matches no case and leaves
        // pictureAngle at its previous value.
        int rotation, degrees = 0;
        int orientation = info.orientation;
        rotation = mActivity.get().getWindowManager().getDefaultDisplay().getRotation();

        if (rotation == Surface.ROTATION_0 && orientation == 0) {
            degrees = 0;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_90 && orientation == 90) {
            degrees = 0;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_180 && orientation == 180) {
            degrees = 0;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_270 && orientation == 270) {
            degrees = 0;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_0 && orientation == 90) {
            degrees = 90;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_90 && orientation == 180) {
            degrees = 90;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_180 && orientation == 270) {
            degrees = 90;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_270 && orientation == 0) {
            degrees = 90;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_0 && orientation == 180) {
            degrees = 180;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_90 && orientation == 270) {
            degrees = 180;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_180 &&  0 == orientation) {
            degrees = 180;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_270 && orientation == 90) {
            degrees = 180;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_0 && orientation == 270) {
            degrees = 270;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_90 && orientation == 0) {
            degrees = 270;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_180 && orientation == 90) {
            degrees = 270;
            pictureAngle = degrees;
        }
        if (rotation == Surface.ROTATION_270 && orientation == 180) {
            degrees = 270;
            pictureAngle = degrees;
        }

        // A front camera is turned a further half turn, so for example 90 becomes 270.
        if (isFront)
            pictureAngle = (pictureAngle + 180) % 360;
        mCamera.setDisplayOrientation(pictureAngle);
        Camera.Parameters parameters = mCamera.getParameters();

        // In portrait with a 0 or 180 angle the short side is asked for as width, and in landscape
        // the long side; for 90 or 270 the request flips and the chosen size is swapped, so
        // previewWidth and previewHeight follow the display.
        if (isPortrait) {
            if (pictureAngle == 0 || pictureAngle == 180) {
                cameraSize = getOptimalPreviewSize(parameters, mSNAbstractSessionManager.previewShortSide, mSNAbstractSessionManager.previewLongSide);
                previewWidth = cameraSize.width;
                previewHeight = cameraSize.height;
            } else {
                cameraSize = getOptimalPreviewSize(parameters, mSNAbstractSessionManager.previewLongSide, mSNAbstractSessionManager.previewShortSide);
                previewWidth = cameraSize.height;
                previewHeight = cameraSize.width;
            }
        } else {
            if (pictureAngle == 0 || pictureAngle == 180) {
                cameraSize = getOptimalPreviewSize(parameters, mSNAbstractSessionManager.previewLongSide, mSNAbstractSessionManager.previewShortSide);
                previewWidth = cameraSize.width;
                previewHeight = cameraSize.height;
            } else {
                cameraSize = getOptimalPreviewSize(parameters, mSNAbstractSessionManager.previewShortSide, mSNAbstractSessionManager.previewLongSide);
                previewWidth = cameraSize.height;
                previewHeight = cameraSize.width;
            }
        }

        // The camera gets the unswapped size, and the session manager gets the same Camera.Size
        // object.
        parameters.setPreviewSize(cameraSize.width, cameraSize.height);
        mSNAbstractSessionManager.cameraSize = cameraSize;
        List<String> modes = parameters.getSupportedFocusModes();
        // The session manager's focus mode is applied only when the camera lists it; otherwise the
        // camera keeps its current mode.
        boolean bSupport = parameters.getSupportedFocusModes().contains(focusMode);

        if (modes != null && bSupport) {
            parameters.setFocusMode(focusMode);
        }
        mCamera.setParameters(parameters);
    }

    // Picks a size in two passes. The first finds the width nearest desiredWidth. The second keeps
    // sizes whose width is within 1.1 times that distance and takes the one whose height is
    // nearest desiredHeight, the first found winning ties. For 1280x720, 1280x960 and 1920x1080
    // with a target of 1280x720, the distance is 0, so only the two 1280-wide sizes qualify and
    // 1280x720 wins. Returns null when the camera lists no sizes.
    static Camera.Size getOptimalPreviewSize(
            Camera.Parameters parameters,
            int desiredWidth,
            int desiredHeight) {

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> secondarySizes = new ArrayList<>();

        // to find a list of optimal preview width
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - desiredWidth) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.width - desiredWidth);
            }
        }
        // to find all "similar" sizes with closest preview width (some has the same w but diff h)
        for (Camera.Size size : sizes) {
            // With a nearest distance of 0 the threshold is also 0, so only exact widths pass.
            double threshold = minDiff * 1.1;
            if (Math.abs(size.width - desiredWidth) <= threshold) {
                secondarySizes.add(size);
            }
        }
        // to find an optimal preview height from all closest sizes
        minDiff = Double.MAX_VALUE;
        if (secondarySizes.size() > 0) {
            for (Camera.Size size : secondarySizes) {
                if (Math.abs(size.height - desiredHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - desiredHeight);
                }
            }
        }

        return optimalSize;
    }

    // Scales the preview by the larger of the two ratios, so both measured sides reach at least
    // the view size and one side may overflow. A 1080x2000 view with a 720x1280 preview gives
    // ratios 1.5 and 1.5625, so it measures 1125x2000 with a left margin of (1080-1125)/2 = -22,
    // which centres it.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        float widthRatio = (float) width / previewWidth;
        float heightRatio = (float) height / previewHeight;
        int measuredWidth;
        int measuredHeight;
        if (widthRatio > heightRatio) {
            measuredWidth = (int) (previewWidth * widthRatio);
            measuredHeight = (int) (previewHeight * widthRatio);
        } else {
            measuredWidth = (int) (previewWidth * heightRatio);
            measuredHeight = (int) (previewHeight * heightRatio);
        }

        if (holder instanceof FrameLayout) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT
                    , FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            params.topMargin = (height - measuredHeight) / 2;
            params.leftMargin = (width - measuredWidth) / 2;
            setLayoutParams(params);
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Runs when a focus attempt ends and frees requestCameraFocus for the next tap.
            isFocused = success;
            isFocusing = false;
        }
    };

    public void requestCameraFocus() {
        // Skips focusing on devices without autofocus, in continuous-picture mode and with no open
        // camera.
        if (!(mActivity.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))) { // no necessary to focus
            return;
        }

        if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) { //  no necessary to focus
            return;
        }

        if (mCamera == null) {
            return;
        }

        try {
            // Keeps a second request from starting while one runs; the callback, cancelFocusing or
            // the catch below clears the flag.
            if (isFocusing)
                return;

            isFocusing = true;

            // Records when the request was made, on the session manager.
            mSNAbstractSessionManager.focusTime = System.currentTimeMillis();
            mCamera.autoFocus(mAutoFocusCallback);
        }
        catch (Exception e) {
            Log.d("RequestFocus", e.getMessage());
            isFocusing = false;
        }
    }

    // Clears isFocusing even with no camera, so a later request is not blocked.
    public void cancelFocusing() {
        if (mCamera != null)
            mCamera.cancelAutoFocus();

        isFocusing = false;
    }

    public void free() throws Exception {
        // get rid of the stack of views
        if (holder instanceof FrameLayout && ((FrameLayout) holder).getChildCount() > 0) {
            ((FrameLayout) holder).removeAllViews();
        }
        // With no camera open, only the view cleanup above is done.
        if (mCamera == null)
            return;

        // turn off the camera hardware
        try {
            // Each camera step's failure is rethrown wrapped, and the release below is then
            // skipped.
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
        // release() should be called last, only after all the other methods succeed
        mCamera.release();
        mCamera = null;
    }

    View holder;

    // Stores the given preview as holder, which onMeasure and free read.
    public void setListener(SNCameraPreview holder) {
        this.holder = holder;
    }

    public void turnOnTorch() {
        // Torch on and off both rewrite the whole parameter set and need an open camera.
        Camera.Parameters p = mCamera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        mCamera.setParameters(p);
    }

    public void turnOffTorch() {
        Camera.Parameters p = mCamera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(p);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift requests focus; returning true for every event keeps the gesture
        // coming to this view, so ACTION_UP arrives.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                requestCameraFocus();
                break;
        }
        return true;
    }
}
