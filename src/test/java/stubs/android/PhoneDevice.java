package stubs.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * Device stand-ins for the ID-document OCR and liveness screens, on Robolectric's shadows: a phone's back
 * and front cameras with autofocus (their sensors turned 90 and 270 degrees, as phones have them), a
 * speaker that plays any sound file (in 200 ms, the length of the app's own), camera frames taken from an
 * image file, and the phone held upright (gravity along the screen, none across it).
 */
public final class PhoneDevice {

    private PhoneDevice() {
    }

    public static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /**
     * Hands the open camera preview of the screen one frame, the image scaled to the preview size in the
     * camera's NV21 format, then ends a focus run that the app asked for, as the lens would. False when
     * the screen has no open camera.
     */
    public static boolean feedFrame(Activity screen, File image) throws IOException {
        View preview = cameraPreview(screen.getWindow().getDecorView());
        Camera camera = null;
        Camera.Size size = null;
        if (preview instanceof nornemex.ocr.common.SNCameraPreview) {
            camera = ((nornemex.ocr.common.SNCameraPreview) preview).mCamera;
            size = ((nornemex.ocr.common.SNCameraPreview) preview).cameraSize;
        } else if (preview instanceof sydedor.core.common.SNCameraPreview) {
            camera = ((sydedor.core.common.SNCameraPreview) preview).mCamera;
            size = ((sydedor.core.common.SNCameraPreview) preview).cameraSize;
        }
        if (camera == null || size == null) {
            return false;
        }
        BufferedImage picture = ImageIO.read(image);
        if (picture == null) {
            throw new IOException("not an image: " + image);
        }
        shadowOf(camera).invokePreviewCallback(nv21(picture, size.width, size.height));
        if (shadowOf(camera).hasRequestedAutoFocus()) {
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
        }
        return true;
    }

    /** A hundred readings of the phone held upright reach every listener of the motion sensors. */
    public static void holdUpright() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        for (int i = 0; i < 100; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[]{0f, SensorManager.GRAVITY_EARTH, 0f}).build());
        }
    }

    private static View cameraPreview(View view) {
        if (view instanceof nornemex.ocr.common.SNCameraPreview || view instanceof sydedor.core.common.SNCameraPreview) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cameraPreview(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static byte[] nv21(BufferedImage picture, int width, int height) {
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.getGraphics().drawImage(picture, 0, 0, width, height, null);
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = scaled.getRGB(x, y);
                int r = (rgb >> 16) & 0xff;
                int g = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;
                frame[y * width + x] = clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int chroma = width * height + (y / 2) * width + x;
                    frame[chroma] = clamp(0.5 * r - 0.419 * g - 0.081 * b + 128);
                    frame[chroma + 1] = clamp(-0.169 * r - 0.331 * g + 0.5 * b + 128);
                }
            }
        }
        return frame;
    }

    private static byte clamp(double value) {
        return (byte) Math.max(0, Math.min(255, (int) value));
    }
}
