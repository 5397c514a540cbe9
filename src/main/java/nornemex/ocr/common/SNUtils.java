/*
 * Static helpers for an OCR flow. They convert pixel data among packed RGBA byte buffers in
 * SNByteArray, gray buffers, NV21 YUV frames, Android Bitmaps and JPEG or PNG bytes. They apply
 * typefaces to TextViews one at a time or across a window's view tree, copy an asset folder into
 * private app storage, and flatten a scanner result map into Intent extras, turning nested date
 * maps into SNDate. Most methods stand alone; the cropping and intent code reuse the JPEG encoder,
 * and the view-tree walk reuses the asset font setter. Shared state is limited to static final
 * fields computed once at class load, including a session timestamp that fixes the per-session
 * debug directory name.
 */
package nornemex.ocr.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebSettings;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import nornemex.control.models.SNHybridOCRFont;
import nornemex.control.models.SNUrlValidity;

/**
 * Utility class that handles various interactions and conversions in the program
 */

public class SNUtils {

    /**
     * Built by string concatenation on the external storage root File, so the File's toString path
     * is followed by a separator and the debug folder name with a trailing slash.
     */
    private static final String DEBUG_RESULTS_DIR_PATH = Environment.getExternalStorageDirectory() + File.separator + "OCRDebug/";
    private static final String DEBUG_RESULTS_DIR_PATH_TEXT_FILES = DEBUG_RESULTS_DIR_PATH + "Text_Files/";
    private static final File OCR_DEBUG_DIR = new File(DEBUG_RESULTS_DIR_PATH);
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    /**
     * Formatted once during class initialization, so every path derived from it in one process
     * names the same session folder, with year through second separated by underscores.
     */
    private static final String sessionStartTime = dateFormat.format(new Date());
    /**
     * Same directory as the File on the next line, but as a String with a trailing separator so
     * callers can append file names directly.
     */
    public static final String OCR_DEBUG_WITH_SESSION_TIME_PATH = Environment.getExternalStorageDirectory() + File.separator + "OCRDebug/" + sessionStartTime + "/";
    private static final File OCR_DEBUG_DIR_WITH_SESSION_TIME = new File(DEBUG_RESULTS_DIR_PATH + sessionStartTime);
    private static final String TAG = SNUtils.class.getName();
    private static final String IMAGE_SAVE_DATE_FORMAT = "yyyy_MM_dd_HH_mm_ss";

    public static String getDeviceName() {
        return android.os.Build.MODEL;
    }

    /**
     * Null or empty input gives "", a string whose first character is already uppercase comes back
     * unchanged, and otherwise only the first character is uppercased, so "pixel" becomes "Pixel".
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * From API 21 this returns every ABI the platform reports, in its preference order; older
     * devices get a one-element array holding the JVM os.arch property instead.
     */
    public static String[] getDeviceArchitectures() {
        String[] architectures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            architectures = Build.SUPPORTED_ABIS;
        else
            architectures = new String[]{System.getProperty("os.arch")};
        return architectures;
    }

    /**
     * Either check alone marks the activity unusable; isDestroyed exists only from API 17, so
     * older devices rely on isFinishing alone.
     */
    public static boolean isActivityAvailable(Activity activity) {
        boolean isActivityAvailable = true;
        if (activity.isFinishing()) {
            isActivityAvailable = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                isActivityAvailable = false;
            }
        }
        return isActivityAvailable;
    }

    /**
     * Null input yields null. The pixel count is the byte length divided by 4, so trailing bytes
     * beyond a multiple of 4 are ignored, and createBitmap throws if width times height exceeds
     * that count. Bytes 10, 20, 30, 255 in R, G, B, A order become the int 0xFF0A141E.
     */
    public static Bitmap convertRGBASNByteArrayToBitmapARGB(SNByteArray splitRGBAByteArray) {
        if(splitRGBAByteArray == null) return null;

        byte[] data = splitRGBAByteArray.data;

        int[] argbBuffer = new int[data.length / 4];
        int k = 0;


        final int numberOfPixels = argbBuffer.length;
        final int pixelEnd = numberOfPixels;

        for (int i = 0; i < pixelEnd; i++) {
            // Masking with 0xFF reads each signed byte as 0..255; without it a byte such as 0x80
            // would sign-extend and overwrite the higher channels after shifting.
            final int a = data[k+3] & 0xFF;
            final int b = data[k+2] & 0xFF;
            final int g = data[k+1] & 0xFF;
            final int r = data[k+0] & 0xFF;
            final int pixel = (a << 24) | (r << 16) | (g << 8) | b;

            argbBuffer[i] = pixel;

            k += 4;
        }

        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap bmp = Bitmap.createBitmap(argbBuffer, splitRGBAByteArray.width, splitRGBAByteArray.height, conf);

        return bmp;
    }

    /**
     * Inverse of the converter above: getPixels with stride equal to width copies the whole bitmap
     * row by row, then each ARGB int is split into four bytes in R, G, B, A order, so 0x80FF0010
     * becomes FF, 00, 10, 80. The bitmap must not be null.
     */
    public static SNByteArray convertBitmapARGBtoRGBASNByteArray(Bitmap bitmap){

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bufferSize = width * height * 4;
        int[] argbBuffer = new int[bufferSize/4];
        byte[] rgbaBuffer = new byte[bufferSize];

        // grab pixels
        bitmap.getPixels(argbBuffer, 0, width, 0, 0, width, height);
        int rgbaBufferIndex = 0;
        for (int i = 0; i < argbBuffer.length; i++) {
            rgbaBuffer[rgbaBufferIndex++] = (byte)((argbBuffer[i] >> 16) & 0xff);//r
            rgbaBuffer[rgbaBufferIndex++] = (byte)((argbBuffer[i] >> 8) & 0xff);//g
            rgbaBuffer[rgbaBufferIndex++] = (byte)((argbBuffer[i]) & 0xff);//b
            rgbaBuffer[rgbaBufferIndex++] = (byte)((argbBuffer[i] >> 24) & 0xff);//alpha

        }
        SNByteArray rgbaByteArray = new SNByteArray();
        rgbaByteArray.width = width;
        rgbaByteArray.height = height;
        rgbaByteArray.data = rgbaBuffer;

        return rgbaByteArray;
    }

    /**
     * One output pixel per input byte: the gray value is copied into red, green and blue with full
     * alpha, so 0x7F becomes 0xFF7F7F7F. Width times height must not exceed the byte count or
     * createBitmap throws.
     */
    public static Bitmap convertGraySNByteArraytoBitmapARGB(SNByteArray splitGrayByteArray) {

        byte[] in = splitGrayByteArray.data;
        int[] out = new int[in.length];

        for (int i = 0; i < out.length; i++) {

            final int g, r, b;

            final int a = 0xFF;


            g = 0xFF & in[i];
            r = 0xFF & in[i];
            b = 0xFF & in[i];

            out[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }

        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap bmp = Bitmap.createBitmap(out, splitGrayByteArray.width, splitGrayByteArray.height, conf);

        return bmp;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline; at 480 dpi, 10 dp gives 30 px. The float
     * cast keeps the ratio fractional, so 240 dpi gives 1.5 rather than 1.
     */
    public static float convertDpToPixel(Context context, float dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Exact inverse of convertDpToPixel: at 480 dpi, 30 px gives 10 dp.
     */
    public static float convertPixelsToDp(Context context, float px) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Resizes bitmap
     *
     * @param bitmap Original bitmap
     * @param dstWidth Target bitmap width
     * @param dstHeight Target bitmap height
     * @return Resized bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int dstWidth, int dstHeight) {
        // Each axis gets its own factor, so aspect ratio is not kept when they differ; a 200 by
        // 100 bitmap scaled to 100 by 100 uses 0.5 horizontally and 1.0 vertically. The final true
        // enables filtering while resampling.
        float scaleWidth = ((float) dstWidth) / bitmap.getWidth();
        float scaleHeight = ((float) dstHeight)/ bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Converts bitmap to JPEG encoded byte array.
     *
     * @param bitmap Bitmap to convert
     * @param compressionQuality Compression quality between 0 (worst) to 100 (best)
     * @return JPEG encoded byte array of the bitmap
     */
    public static byte[] bitmapToJPEGByteArray(Bitmap bitmap, int compressionQuality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The returned bytes are a complete JPEG file, ready to decode with BitmapFactory or to
        // send as is.
        bitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public static byte[] bitmapToPNGByteArray(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value of 100 here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public static int androidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Decodes an NV21 frame by round-tripping it through a quality-100 JPEG, then optionally
     * rotates. The rotation applied is 360 minus orientation, so an orientation of 90 turns the
     * image 270 degrees and 270 turns it 90. For 90 or 270 the result has width and height
     * swapped.
     */
    public static Bitmap convertYUVToBitmap(SNByteArray data, int orientation) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Null strides tell YuvImage to assume unpadded rows and derive row sizes from the NV21
        // format and the width.
        YuvImage yuv = new YuvImage(data.data, ImageFormat.NV21, data.width, data.height, null);
        yuv.compressToJpeg(new Rect(0, 0, data.width,data.height), 100, out);
        byte[] bytes = out.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        //Rotate NV21
        if (orientation != 0) {
            Matrix matrixNV21 = new Matrix();
            matrixNV21.postRotate(Math.abs(360-orientation));
            Bitmap scaledBmpBack = Bitmap.createScaledBitmap(bitmap, data.width, data.height, true);
            bitmap = Bitmap.createBitmap(scaledBmpBack, 0, 0, scaledBmpBack .getWidth(), scaledBmpBack .getHeight(), matrixNV21, true);
        }

        return bitmap;
    }


    /**
     * Convenience method converts byte array to Bitmap object at ARGB_8888 configuration
     *
     * @param imageData image data to convert
     * @return bitmap in ARGB_8888 configuration
     */
    public static Bitmap byteArrayToBitmap(byte[] imageData) {
        // Null input is logged and yields null; BitmapFactory also returns null when the bytes are
        // not a decodable image, so callers must handle null in both cases.
        Bitmap bitmap = null;
        if (imageData != null) {
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        } else {
            Log.e(TAG, "Null byte array was delivered to bitmap conversion");
        }
        return bitmap;
    }

    /**
     * A null typeface leaves the view unchanged. Views that are not TextViews are ignored, while
     * TextView subclasses such as buttons take the typeface.
     */
    public static void setFontInTv(Typeface typeface, View view) {
        if (typeface == null) {
            Log.i(TAG, "Null typeface font while assigning fontPath with path. leaving it with default fontPath");
            return;
        }

        try {
            if (view instanceof TextView)
                ((TextView) view).setTypeface(typeface);

        } catch (RuntimeException e) {
            Log.w(TAG, "RuntimeException while assigning fontPath with path: " + typeface.getStyle() + " leaving it with default fontPath");
        } catch (Exception e) {
            Log.w(TAG, "Unknown Error assigning fontPath with path: " + typeface.getStyle() + " leaving it with default fontPath");
        }
    }

    /**
     * Typeface.createFromAsset throws a RuntimeException when the asset is missing; that is caught
     * and logged, leaving the view's current font. A new Typeface is created on every call, so a
     * tree walk loads the asset once per TextView.
     */
    public static void setFontInTv(String fontPath, View view, AssetManager assetManager) {
        try {
            if (view instanceof TextView) {
                Typeface tf = Typeface.createFromAsset(assetManager, fontPath);
                ((TextView) view).setTypeface(tf);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, "Error assigning fontPath with path: " + fontPath + " leaving it with default font");
        }
    }

    /**
     * Gets a color from resources, falling back to the given value itself when it can't be resolved
     */
    public static int getAbsoluteColorFromResource(Resources resources, int colorResource) {
        // A real color resource ID resolves to its ARGB value; any other int makes getColor throw,
        // and the input is then returned as a literal color, so passing 0xFFFF0000 directly gives
        // back 0xFFFF0000.
        int color = colorResource;
        try {
            color = resources.getColor(colorResource);
        } catch (Resources.NotFoundException e) {
            color = colorResource;
        } catch (Exception e) {
            color = colorResource;
        }
        return color;
    }

    /**
     * Only shape, gradient and plain color drawables are recolored; any other drawable type is
     * left as it is.
     */
    private void setDrawableBackgroundColor(Drawable drawable, int color) {
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(color);
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(color);
        }
    }

    /**
     * Walks the whole window content, starting from the decor view, which is cast to ViewGroup.
     */
    public static void setFontInViewGroup(Window activityWindow, AssetManager assetManager, String path) {
        setFontsInViewGroup(path, ((ViewGroup) activityWindow.getDecorView()), assetManager);
    }

    /**
     * Depth-first recursion: nested ViewGroups are descended into and leaf TextViews get the asset
     * font through setFontInTv.
     */
    private static void setFontsInViewGroup(String path, ViewGroup vg, AssetManager assetManager) {
        for (int i = 0; i <= vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup) {
                setFontsInViewGroup(path, (ViewGroup) v, assetManager);
            } else if (v instanceof TextView) {
                setFontInTv(path, v, assetManager);
            }
        }
    }

    /**
     * The output holds a full-resolution Y plane followed by interleaved chroma at quarter
     * resolution, hence width times height times 3/2 bytes; a 4 by 2 image gives 8 luma bytes plus
     * 4 chroma bytes. The bitmap must be at least inputWidth by inputHeight or getPixels throws.
     */
    public static byte[] getNV21(int inputWidth, int inputHeight, Bitmap bitmap) {

        int[] argb = new int[inputWidth * inputHeight];

        bitmap.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);

        byte[] yuv = new byte[inputWidth * inputHeight * 3 / 2];
        encodeYUV420SP(yuv, argb, inputWidth, inputHeight);

        return yuv;
    }

    /**
     * Uses integer BT.601 coefficients scaled by 256, with 128 added for rounding before the
     * shift. For white (255, 255, 255), Y is ((220 times 255 plus 128) shifted right 8) plus 16,
     * which is 235, while U and V both come out at 128 because their coefficients sum to zero.
     */
    private static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {

        int U, V, R, G, B;
        final int frameSize = width * height;
        int yIndex = 0;
        // Chroma bytes are written right after the luma plane, which takes the first width times
        // height bytes.
        int uvIndex = frameSize;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int a = (argb[j * width + i] & 0xff000000) >> 24; // a is not used obviously
                R = (argb[j * width + i] & 0xff0000) >> 16;
                G = (argb[j * width + i] & 0xff00) >> 8;
                B = (argb[j * width + i] & 0xff) >> 0;

                int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // Clamping to 0..255 before the byte cast stops out-of-range results from wrapping
                // around to the opposite brightness.
                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // chroma is sampled on even rows at even overall pixel indexes
                if (j % 2 == 0 && (j * width + i) % 2 == 0) {
                    // V is written before U, the interleaving order NV21 uses.
                    yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }
            }
        }
    }

    /**
     * Copies one level of an asset folder into the app's private directory of the same name that
     * Context.getDir returns, creating it if needed. Each listed entry is opened as a file, so
     * subfolders are not copied, and existing files with the same name are overwritten. An
     * IOException from listing is logged and stops the copy.
     */
    public static void copyDir(String fromFile, Context context) {
        AssetManager assetManager = context.getAssets();
        String[] assets = null;
        try {
            assets = assetManager.list(fromFile);
            String toFile = context.getDir(fromFile,Context.MODE_PRIVATE).toString();

            File dir = new File(toFile);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            for (String asset : assets) {
                copyFile(context, toFile, fromFile, asset);
            }
        } catch (IOException e) {
            Log.e("tag", "I/O Exception", e);
        }
    }

    /**
     * Streams the asset in 1 KB chunks until read returns -1. On success both streams are closed
     * and nulled so the finally block skips them; on any failure the finally block closes
     * whichever stream is still open, and the output file may be left partly written.
     */
    private static void copyFile(Context context,String toFile, String fromFile, String asset) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fromFile + "/" + asset);
            String outFileName = toFile + "/" + asset;
            out = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
            in = null;
            out = null;
        } catch (Exception e)
        {
            Log.e("tag", e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }

    }

    /**
     * Type checks run in order and the order matters: a Bitmap is also Parcelable and a String or
     * Integer is also Serializable, so moving a branch changes how a value is stored. Nested maps
     * are flattened into the same intent under their own keys, so a nested key equal to an outer
     * key overwrites it. Values matching no branch, including null values, are removed from the
     * caller's map, which must therefore support iterator removal.
     */
    public static void parseMapToIntent(Map<String, Object> res, Intent intent) {
        Set<Map.Entry<String, Object>> allFieldsIterator = res.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = allFieldsIterator.iterator();
        Log.d(TAG,"Results received from scanner. begin parsing into intent");
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            if (Integer.class.isInstance(entry.getValue())) {
                intent.putExtra(String.valueOf(entry.getKey()), ((Integer) entry.getValue()).intValue());
                System.out.println(entry.getValue() + " was inserted to intent as int");
            } else if (Float.class.isInstance(entry.getValue())) {
                intent.putExtra(String.valueOf(entry.getKey()), (Float) entry.getValue());
                System.out.println(entry.getValue() + " was inserted to intent as float");
            } else if (Double.class.isInstance(entry.getValue())) {
                intent.putExtra(String.valueOf(entry.getKey()), (Double) entry.getValue());
                System.out.println(entry.getValue() + " was inserted to intent as double");
            } else if (entry.getValue() instanceof String) {
                intent.putExtra(String.valueOf(entry.getKey()), (String) entry.getValue());
                System.out.println(entry.getValue() + " was inserted to intent as String");
            } else if (entry.getValue() instanceof Map) {
                // A nested map whose key names a date becomes one SNDate extra; any other nested
                // map is parsed recursively.
                if (!addDateToIntent(entry.getKey(), (Map<String, Object>) entry.getValue(), intent)) {
                    parseMapToIntent((Map<String, Object>) entry.getValue(), intent);
                    System.out.println(entry.getValue() + " is being parsed as map");
                }
            } else if(entry.getValue() instanceof Bitmap) {
                // Bitmaps go in as JPEG bytes at quality 90, so the receiver decodes them with
                // BitmapFactory rather than reading a Parcelable.
                byte[] croppedImageByteArray = SNUtils.bitmapToJPEGByteArray((Bitmap)entry.getValue(),90);
                intent.putExtra(String.valueOf(entry.getKey()), croppedImageByteArray);
                System.out.println(entry.getValue() + " was inserted to intent as JPEG byte array");
            }
            else if (entry.getValue() instanceof Parcelable) {
                intent.putExtra(String.valueOf(entry.getKey()), (Parcelable) entry.getValue());
                System.out.println(entry.getValue() + " was inserted to intent as Parcelable");
            } else if (entry.getValue() instanceof Serializable) {
                intent.putExtra(String.valueOf(entry.getKey()), (Serializable) entry.getValue());
                System.out.println(entry.getValue() + " was inserted to intent as Serializable");
            }  else {
                iterator.remove();
            }
        }
    }



    /**
     * Matching is by substring, so a key like HOLDER_DATE_OF_BIRTH also counts. It returns true
     * only after an SNDate extra has been stored, and false tells the caller to treat the map as
     * ordinary nested fields.
     */
    private static boolean addDateToIntent(String fieldName, Map<String, Object> res, Intent intent) {
        if (fieldName.contains("DATE_OF_BIRTH")) {
            intent.putExtra(fieldName, parseMapToDate(res));
            System.out.println("DATE_OF_BIRTH is inserted to intent as date");
            return true;
        }
        if (fieldName.contains("DATE_OF_ISSUE")) {
            intent.putExtra(fieldName, parseMapToDate(res));
            System.out.println("DATE_OF_ISSUE is inserted to intent as date");

            return true;
        }
        if (fieldName.contains("DATE_OF_EXPIRY")) {
            intent.putExtra(fieldName, parseMapToDate(res));
            System.out.println("DATE_OF_EXPIRY is inserted to intent as date");

            return true;
        }
        return false;
    }


    /**
     * Each value is cast to Integer, so a non-Integer under DAY, MONTH or YEAR throws
     * ClassCastException. If all three keys are present the result is SNDate(day, month, year); if
     * any is missing, the no-argument SNDate is returned.
     */
    private static SNDate parseMapToDate(Map<String, Object> res) {
        int day, month, year;

        Integer dayObject = ((Integer) res.get("DAY"));
        Integer monthObject = ((Integer) res.get("MONTH"));
        Integer yearObject = ((Integer) res.get("YEAR"));

        if (dayObject != null && monthObject != null && yearObject != null) {
            day = (Integer) res.get("DAY");
            month = (Integer) res.get("MONTH");
            year = (Integer) res.get("YEAR");
            return new SNDate(day, month, year);
        } else
            return new SNDate();
    }

    /**
     * Returns null when the resource can't be decoded as a bitmap.
     */
    @Keep
    public static Bitmap getBitmapFromDrawable(Context context, int drawableId) {

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);

        return bitmap;
    }

    /**
     * Decodes, crops, then re-encodes as JPEG. The rectangle must lie inside the decoded image or
     * createBitmap throws; x=10, y=20, width=100, height=50 keeps columns 10 to 109 and rows 20 to
     * 69.
     */
    public static byte[] createCroppedImage(byte[] data,int compressionQuality, int x, int y, int width, int height) {
        Bitmap bitmap = byteArrayToBitmap(data);
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
        byte[] byteStream = bitmapToJPEGByteArray(croppedBitmap,compressionQuality);
        return byteStream;
    }

    /**
     * Same crop and encode as the byte-array overload, skipping the decode step.
     */
    public static byte[] createCroppedImage(Bitmap bitmap, int compressionQuality, int x, int y, int width, int height) {
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
        byte[] byteStream = bitmapToJPEGByteArray(croppedBitmap, compressionQuality);
        return byteStream;
    }

    public static String findStringFromResource(Resources resource, int stringId) {
        return resource.getString(stringId);
    }

    /**
     * Both indexes are inclusive: base "page" with 1 to 3 loads page1, page2 and page3, and start
     * greater than stop gives an empty list. A missing name yields ID 0 from getIdentifier, and
     * getDrawable then throws.
     */
    public static List<Drawable> getAllDrawablesByBaseNameAndIndexes(Context context, String baseResourceName, int startPageIndex, int stopPageIndex) {
        final List<Drawable> drawables = new ArrayList<>();
        final Resources resources = context.getResources();
        int resourceId;

        for (int i = startPageIndex; i <= stopPageIndex; ++i) {
            resourceId = resources.getIdentifier(baseResourceName + i, "drawable", context.getPackageName());
            drawables.add(resources.getDrawable(resourceId));
        }

        return drawables;
    }

    /**
     * Each view is made to follow the previous one in accessibility traversal, using the previous
     * view's ID. A null view is skipped but still becomes the previous view, so for (a, null, b)
     * view b gets no link. Below API 22 nothing happens.
     */
    public static void setAccessibilityViewsOrder(View...views) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            View previousView = null;
            for (View view : views){
                if(previousView != null && view != null)
                {
                    view.setAccessibilityTraversalAfter(previousView.getId());
                }
                previousView = view;
            }
        }
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
     * thread that has one. The null check runs only when the one-second delay has elapsed.
     */
    public static void focusOnViewForAccessibility(final View v) {
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(v == null) {
                    Log.e(TAG, "Can't focus on view for accessibility because it's null");
                    return;
                }
                v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 1000);
    }

    /**
     * Same NV21-to-JPEG step as convertYUVToBitmap, but with a caller-chosen quality and no
     * decoding or rotation.
     */
    public static byte[] convertYuvByteArrayToJpegByteArray(SNByteArray imageData,int compressionQuality){
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(imageData.data, ImageFormat.NV21, imageData.width, imageData.height, null);
        yuv.compressToJpeg(new Rect(0, 0, imageData.width, imageData.height), compressionQuality, out);
        return out.toByteArray();
    }

    /**
     * After recycle the bitmap's pixels are released and it must not be drawn or read again.
     */
    public static void recycleImage(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @NonNull
    public static String inferStringFromIntent(@NonNull Intent intent, String extraName, @NonNull String defaultReturnedValue) {
        // Returns the default when the extra is absent or not stored as a String, since
        // getStringExtra gives null in both cases.
        return (intent.getStringExtra(extraName) != null) ? intent.getStringExtra(extraName) : defaultReturnedValue;
    }

    /**
     * The bundled default asset font is loaded first on every call, even when the extra is
     * present. The extra is read as a font resource ID with 0 as fallback; if
     * ResourcesCompat.getFont throws for it, the exception is printed and the default font is
     * returned.
     */
    public static Typeface inferFontFromIntent(@NonNull Context context, @NonNull Intent intent, String fontFamilyExtraName) {

        // set the default font
        String defaultFontPath = "fonts/Rubik-Regular.ttf";
        Typeface defaultFont = Typeface.createFromAsset(context.getAssets(), defaultFontPath);

        if (intent.hasExtra(fontFamilyExtraName)) {
            int fontFamilyResourceId = intent.getIntExtra(fontFamilyExtraName, 0);
            try {
                Typeface font = ResourcesCompat.getFont(context, fontFamilyResourceId);

                // if no exception was thrown on above line then the font is valid
                defaultFont = font;
                Log.i(TAG, "Valid font resource found");
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultFont;
    }


    /**
     * Only this exact data-URI prefix is stripped. Base64 flag 0 is the default decoding mode.
     * Malformed Base64 is caught and yields null, and decodable Base64 that is not an image also
     * yields null from BitmapFactory. dataString must not be null.
     */
    @Nullable
    public static Bitmap parseBase64ImageStringToBitmap(String dataString) {
        //remove the following segment from the string
        dataString = dataString.replace("data:image/jpg;base64,", "");
        Bitmap bitmap = null;
        try {
            byte[] decodedBytes = Base64.decode(dataString, 0);
            bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static String getCurrentMethodName() {
        // Index 0 of the stack trace is this method itself, so index 1 names its caller; called
        // from isAppInForeground, it returns "isAppInForeground".
        return new Throwable().getStackTrace()[1].getMethodName();
    }

    /**
     * Adds our agent data to the default web user agent
     */
    public static String getUserAgent(Context context) {
        // From API 17 the fixed token is appended to the system's default web user agent after a
        // space; on older devices, or if that default is null, the token alone is returned.
        String defaultAgent = "lantabex-mobile-android";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String customAgent = WebSettings.getDefaultUserAgent(context);

            if (customAgent != null) {
                customAgent = customAgent + " " + defaultAgent;
                return customAgent;
            }
        }

        return defaultAgent;
    }

    public static boolean setFontResInTV(Context context,
                                         SNHybridOCRFont font,
                                         @NonNull TextView tvToModify) {

		// A null font returns false and leaves the view untouched.
		if(font == null)
		{
			return false;
		}

        // Any positive size is applied, in setTextSize's default sp unit, even when the font step
        // below fails and the method returns false.
        int textSize = font.getTextSize();

        if (textSize > 0) {
            tvToModify.setTextSize(textSize);
        }

        int fontFamilyResourceId = font.getFontRes();

        // True is returned only when the resource ID is non-zero and ResourcesCompat.getFont does
        // not throw.
        if (fontFamilyResourceId != 0) {
            try {
                Typeface customFont = ResourcesCompat.getFont(context, fontFamilyResourceId);

                setFontInTv(customFont, tvToModify);

                return true;
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Only null or empty URLs and out-of-range ports are rejected; scheme and host are not
     * examined. Rejections carry the URL text and a reason, while success uses the single-argument
     * constructor.
     */
    public static SNUrlValidity inferUrlValidity(URL url) {

        Log.i(TAG, "testing url: " + url);

        if(url == null || url.toString().isEmpty())
        {
            return new SNUrlValidity(false, "", "Null or empty url input");
        }

        // getPort returns -1 when the URL has no explicit port, so the accepted range is -1
        // through 65535.
        if(url.getPort() > 65535 || url.getPort() < -1)
        {
            return new SNUrlValidity(false, url.toString(), "Invalid port");
        }

        return new SNUrlValidity(true);
    }


    /**
     * Helper method that checks our foreground application status.
     *
     * @param tag     Caller tag for more readable logs
     */
    public static boolean isAppInForeground(Context context, String tag) {
        // execute(context).get() blocks the calling thread until the task finishes. An
        // ExecutionException or InterruptedException is logged and the method then reports false.
        boolean isAppInForeground = false;
        try {
            isAppInForeground = (Boolean) new SNForegroundCheckTask().execute(context).get();
        } catch (ExecutionException e) {
            SNLogger.getInstance().e(TAG, getCurrentMethodName(), e);
        } catch (InterruptedException e) {
            SNLogger.getInstance().e(TAG, getCurrentMethodName(), e);
        }

        SNLogger.getInstance().d(TAG, getCurrentMethodName(), tag + " " + "Is app in foreground? " + isAppInForeground);
        return isAppInForeground;
    }
}
