package fenvotor.ocr.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import fenvotor.control.models.SNChequeFont;
import fenvotor.control.models.uicustomization.SNButtonUICustomization;

/**
 * Helpers of the cheque module: image conversions, colours, fonts, drawables and app state.
 */
public class SNUtils {
    private static final String TAG = SNUtils.class.getName();

    public static String getCurrentMethodName() {
        // Frame 0 is this method itself, so frame 1 is the method that called it.
        return new Throwable().getStackTrace()[1].getMethodName();
    }

    public static float convertDpToPixel(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Repacks RGBA bytes (R,G,B,A per pixel) into an ARGB_8888 bitmap of width x height.
     */
    public static Bitmap convertRGBASNByteArrayToBitmapARGB(SNByteArray rgba) {
        if (rgba == null || rgba.data == null) return null;

        int[] argb = new int[rgba.width * rgba.height];
        for (int i = 0, k = 0; i < argb.length; i++, k += 4) {
            argb[i] = (rgba.data[k + 3] & 0xFF) << 24 | (rgba.data[k] & 0xFF) << 16
                    | (rgba.data[k + 1] & 0xFF) << 8 | (rgba.data[k + 2] & 0xFF);
        }
        return Bitmap.createBitmap(argb, rgba.width, rgba.height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Decodes an NV21 frame through a JPEG and turns it back by the given clockwise angle.
     */
    public static Bitmap convertYUVToBitmap(SNByteArray nv21, int angle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new YuvImage(nv21.data, ImageFormat.NV21, nv21.width, nv21.height, null)
                .compressToJpeg(new Rect(0, 0, nv21.width, nv21.height), 100, out);
        byte[] jpeg = out.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(Math.abs(360 - angle));
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Converts the top-left width x height pixels of a bitmap to NV21 (BT.601).
     */
    public static byte[] getNV21(int width, int height, Bitmap bitmap) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);

        byte[] yuv = new byte[width * height * 3 / 2];
        int uvIndex = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[j * width + i];
                int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
                yuv[j * width + i] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (j % 2 == 0 && i % 2 == 0 && uvIndex + 1 < yuv.length) {
                    yuv[uvIndex++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    yuv[uvIndex++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Resolves a colour resource; a value that is no resource is taken as the colour itself.
     */
    public static int getAbsoluteColorFromResource(Resources resources, int colorResource) {
        try {
            return resources.getColor(colorResource);
        } catch (Resources.NotFoundException e) {
            return colorResource;
        }
    }

    /**
     * Applies the client font (its size, and its font resource if any); without a font resource
     * the view takes the font asset at defaultFontPath.
     */
    public static void applyFontAndSizeForTextView(Context context, SNChequeFont font, String defaultFontPath, TextView textView) {
        if (font != null && font.getTextSize() > 0) {
            textView.setTextSize(font.getTextSize());
        }
        try {
            if (font != null && font.getFontRes() != 0) {
                Typeface typeface = ResourcesCompat.getFont(context, font.getFontRes());
                if (typeface != null) {
                    textView.setTypeface(typeface);
                    return;
                }
            }
            textView.setTypeface(Typeface.createFromAsset(context.getAssets(), defaultFontPath));
        } catch (RuntimeException e) {
            Log.e(TAG, "Error assigning font, leaving the default font: " + e.getMessage());
        }
    }

    public static Drawable newDrawableWithBackgroundAndRadius(int backgroundColor, float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(backgroundColor);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    public static Drawable newDrawableWithBackgroundAndRadius(Resources resources, SNButtonUICustomization button) {
        GradientDrawable drawable = (GradientDrawable) newDrawableWithBackgroundAndRadius(
                getAbsoluteColorFromResource(resources, button.getBackgroundColor()), button.getCornerRadius());
        drawable.setStroke(button.getBorderWidth(), getAbsoluteColorFromResource(resources, button.getBorderColor()));
        return drawable;
    }

    /**
     * Sends the accessibility focus event one second later, once the view is laid out. Needs a
     * thread with a Looper.
     */
    public static void focusOnViewForAccessibility(final View view) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        }, 1000);
    }

    /**
     * True when this app's process is the one in the foreground.
     */
    public static boolean isAppInForeground(Context context, String tag) {
        boolean isAppInForeground = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(context.getPackageName())) {
                    isAppInForeground = true;
                }
            }
        }
        SNLogger.getInstance().d(TAG, getCurrentMethodName(), tag + " Is app in foreground? " + isAppInForeground);
        return isAppInForeground;
    }

    /**
     * Copies each entry of the map into the intent as an extra of its own type.
     */
    public static void parseMapToIntent(Map<String, Object> map, Intent intent) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                intent.putExtra(entry.getKey(), (Boolean) value);
            } else if (value instanceof Parcelable) {
                intent.putExtra(entry.getKey(), (Parcelable) value);
            } else if (value instanceof Serializable) {
                intent.putExtra(entry.getKey(), (Serializable) value);
            }
        }
    }

    /**
     * Tells the listener each time the soft keyboard shows or hides: the visible part of the
     * window shrinks by more than a quarter of the screen while it is up.
     */
    public static void setKeyboardVisibilityListener(Activity activity, final SNKeyboardVisibilityListener listener) {
        final View root = activity.findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean wasVisible;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int screenHeight = root.getRootView().getHeight();
                boolean isVisible = screenHeight - visible.height() > screenHeight / 4;
                if (isVisible != wasVisible) {
                    wasVisible = isVisible;
                    listener.onKeyboardVisibilityChanged(isVisible);
                }
            }
        });
    }
}
