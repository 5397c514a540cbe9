/*
 * Static helpers for converting scanner and camera images between SNByteArray buffers, Bitmaps,
 * NV21 frames and JPEG or PNG bytes, for styling views and setting their accessibility order, for
 * copying asset folders to private storage, and for packing scanner result maps into an Intent.
 * The pixel converters come in matching pairs, so an RGBA buffer turned into a Bitmap and back
 * gives the same byte layout. parseMapToIntent walks a result map and hands nested date maps to
 * addDateToIntent and parseMapToDate, and bitmaps to bitmapToJPEGByteArray. copyDir drives
 * copyFile once for each listed asset. The only shared state is the set of debug paths and the
 * session timestamp, which are fixed when the class loads.
 */
package sydedor.core.common;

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
import androidx.core.content.res.ResourcesCompat;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SNUtils {
    private static final String TAG = SNUtils.class.getName();

    //OCR Debugging directory params
    private static final String DEBUG_RESULTS_DIR_PATH = Environment.getExternalStorageDirectory() + File.separator + "OCRDebug/";
    /**
     * Holds the same root as DEBUG_RESULTS_DIR_PATH plus a Text_Files subfolder, and ends with a
     * slash so file names can be appended directly.
     */
    private static final String DEBUG_RESULTS_DIR_PATH_TEXT_FILES = DEBUG_RESULTS_DIR_PATH + "Text_Files/";
    private static final File OCR_DEBUG_DIR = new File(DEBUG_RESULTS_DIR_PATH);
    private static final String IMAGE_SAVE_DATE_FORMAT = "yyyy_MM_dd_HH_mm_ss";
    /**
     * The pattern yields underscore-separated fields from year down to seconds, so the stamp can
     * be used directly as a folder name.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat(IMAGE_SAVE_DATE_FORMAT);
    /**
     * Computed once when the class loads, so every session path built in the same process shares
     * this one timestamp.
     */
    private static final String sessionStartTime = dateFormat.format(new Date());
    /**
     * Unlike OCR_DEBUG_DIR_WITH_SESSION_TIME below, this string ends with a separator, so a file
     * name can be appended directly.
     */
    public static final String OCR_DEBUG_WITH_SESSION_TIME_PATH = Environment.getExternalStorageDirectory() + File.separator + "OCRDebug/" + sessionStartTime + "/";
    private static final File OCR_DEBUG_DIR_WITH_SESSION_TIME = new File(DEBUG_RESULTS_DIR_PATH + sessionStartTime);

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Only the first character is changed, for example "pixel" becomes "Pixel". A string that
     * already starts uppercase is returned as it is, and null or empty input gives "".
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
     * From API 21 this returns the full SUPPORTED_ABIS array, ordered by preference. Older devices
     * give a one-element array holding the os.arch system property.
     */
    public static String[] getDeviceArchitectures() {
        String[] architectures;
        if (Build.VERSION.SDK_INT >= 21) {

            architectures = Build.SUPPORTED_ABIS;
        } else {

            architectures = new String[]{System.getProperty("os.arch")};
        }
        return architectures;
    }

    public static boolean isActivityAvailable(Activity activity) {
        // isDestroyed exists only from API 17, so it is checked only on those versions. Older
        // devices rely on isFinishing alone.
        return !activity.isFinishing() && (Build.VERSION.SDK_INT < 17 || Build.VERSION.SDK_INT >= 17 && !activity.isDestroyed());
    }


    /**
     * Expects four bytes per pixel in R, G, B, A order and packs each group into one ARGB int. For
     * example, bytes 10,20,30,255 become 0xFF0A141E. Returns null for a null buffer. The width and
     * height must describe data.length/4 pixels, or Bitmap.createBitmap rejects the array.
     */
    public static Bitmap convertRGBASNByteArrayToBitmapARGB(SNByteArray snByteArray) {
        if (snByteArray == null)
            return null;
        byte[] RGB_array = snByteArray.data;
        int[] ARGB_array = new int[RGB_array.length / 4];
        int j = 0;
        for (int i = 0; i < ARGB_array.length; i++) {
            // Masking with 0xFF stops Java's signed bytes from sign-extending; without it, a byte
            // like 0x80 would fill the upper bits with ones.
            ARGB_array[i] = (0xFF & RGB_array[j + 3]) << 24 | (0xFF & RGB_array[j + 2]) | (0xFF & RGB_array[j + 1]) << 8 | (0xFF & RGB_array[j]) << 16;
            j += 4;
        }

        Bitmap img = Bitmap.createBitmap(ARGB_array, snByteArray.width, snByteArray.height, Bitmap.Config.ARGB_8888);
        return img;
    }

    /**
     * Inverse of convertRGBASNByteArrayToBitmapARGB: each ARGB pixel is split into four bytes in
     * R, G, B, A order, so the buffer is width*height*4 bytes long.
     */
    public static SNByteArray convertBitmapARGBtoRGBASNByteArray(Bitmap bitmapImage) {
        int[] ARGB_array = new int[bitmapImage.getWidth() * bitmapImage.getHeight()];
        bitmapImage.getPixels(ARGB_array, 0, bitmapImage.getWidth(), 0, 0, bitmapImage.getWidth(), bitmapImage.getHeight());

        SNByteArray snByteArray = new SNByteArray();
        snByteArray.width = bitmapImage.getWidth();
        snByteArray.height = bitmapImage.getHeight();
        snByteArray.data = new byte[ARGB_array.length * 4];
        int j = 0;

        for (int i : ARGB_array) {
            snByteArray.data[j++] = (byte) ((0xFF & (i >> 16)));
            snByteArray.data[j++] = (byte) ((0xFF & (i >> 8)));
            snByteArray.data[j++] = (byte) ((0xFF & (i)));
            snByteArray.data[j++] = (byte) ((0xFF & (i >> 24)));
        }
        return snByteArray;
    }

    /**
     * Each gray byte is copied into the R, G and B channels with full alpha. For example, 0x80
     * becomes 0xFF808080. The buffer must hold exactly width*height bytes.
     */
    public static Bitmap convertGraySNByteArraytoBitmapARGB(SNByteArray snByteArray) {
        byte[] gray_array = snByteArray.data;
        int[] RGB_array = new int[gray_array.length];
        for (int i = 0; i < RGB_array.length; i++) {
            int temp = 0xFF & gray_array[i];
            RGB_array[i] = 0xFF000000 | temp << 16 | temp << 8 | temp;
        }

        Bitmap img = Bitmap.createBitmap(RGB_array, snByteArray.width, snByteArray.height, Bitmap.Config.ARGB_8888);
        return img;
    }

    /**
     * Scale factors are computed per axis, so the aspect ratio is not kept. Scaling 200x100 to
     * 100x100 gives factors 0.5 and 1.0. Filtering is enabled for smoother results.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        float scaleWidth = (float) newWidth / bitmapToScale.getWidth();
        float scaleHeight = (float) newHeight / bitmapToScale.getHeight();
        // CREATE A MATRIX FOR THE MANIPULATION

        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP

        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, bitmapToScale.getWidth(), bitmapToScale.getHeight(), matrix, true);
        return resizedBitmap;
    }

    /**
     * Quality ranges from 0 to 100 and goes straight to Bitmap.compress. The whole encoded image
     * is held in memory.
     */
    public static byte[] bitmapToJPEGByteArray(Bitmap image, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        byte[] byte_arr = stream.toByteArray();
        return byte_arr;
    }

    /**
     * PNG is lossless, so the quality value of 100 passed to compress has no effect on the output.
     */
    public static byte[] bitmapToPNGByteArray(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byte_arr = stream.toByteArray();
        return byte_arr;
    }

    public static int androidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Decodes an NV21 frame by compressing it to JPEG at quality 100 and then decoding that JPEG
     * into a Bitmap. When angle is nonzero, the bitmap is rotated by 360 minus the angle. For
     * example, an angle of 90 gives a 270 degree rotation, which swaps width and height.
     */
    public static Bitmap convertYUVToBitmap(SNByteArray yuvScannedBitmap, int angle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuvImage = new YuvImage(yuvScannedBitmap.data, ImageFormat.NV21, yuvScannedBitmap.width, yuvScannedBitmap.height, null);
        yuvImage.compressToJpeg(new Rect(0, 0, yuvScannedBitmap.width, yuvScannedBitmap.height), 100, out);
        byte[] imageBytes = out.toByteArray();

        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        // rotate back by the given angle when one was supplied

        if (angle != 0) {
            Matrix matrix = new Matrix();
            // Math.abs keeps the rotation positive even for angles above 360. For example, 450
            // gives 90.
            matrix.postRotate(Math.abs(360 - angle));
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                    bitmap, yuvScannedBitmap.width, yuvScannedBitmap.height, true);
            bitmap = Bitmap.createBitmap(
                    resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(
                            ), matrix, true
            );

        }
        return bitmap;
    }


    /**
     * Logs the problem and returns null for null input. Otherwise, the result is whatever
     * BitmapFactory decodes, which may also be null for bytes it cannot decode.
     */
    public static Bitmap byteArrayToBitmap(byte[] byteFace) {

        Bitmap modBmp;
        if (byteFace != null) {
            modBmp = BitmapFactory.decodeByteArray(byteFace, 0, byteFace.length);
        } else {
            Log.e(TAG, "Null byte array was delivered to bitmap conversion");
            return null;
        }
        return modBmp;
    }

    /**
     * Sets a typeface to a TextView.
     *
     * @param typeface - the typeface to set
     * @param tv  - the textview to set the font to
     */
    public static void setFontInTv(Typeface typeface, View tv) {

        if (typeface == null) {//handle case of null typeface in order to avoid crashes.
            Log.i(TAG, "Null typeface font while assigning fontPath with path. leaving it with default fontPath");
            return;
        }
        try {
            if (tv instanceof TextView) {
                ((TextView) tv).setTypeface(typeface);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "RuntimeException while assigning fontPath with path: " + typeface.getStyle() + " leaving it with default fontPath");
        } catch (Exception e) {
            Log.w(TAG, "Unknown Error assigning fontPath with path: " + typeface.getStyle() + " leaving it with default fontPath");
        }
    }
    /**
     * Builds the typeface from an asset on every call. A missing or unreadable font asset raises a
     * RuntimeException, which is logged, and the view keeps its current font. Views that are not
     * TextViews are left unchanged.
     */
    public static void setFontInTv(String fontPath, View tv, AssetManager assets) {
        try {
            if (tv instanceof TextView) {
                ((TextView) tv).setTypeface(Typeface.createFromAsset(assets, fontPath));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG,"Error assigning fontPath with path: "+fontPath+" leaving it with default font");
        }
    }

    /**
     * Recolors only ShapeDrawable, GradientDrawable and ColorDrawable; any other drawable type is
     * left as it is.
     */
    private void setDrawableBackgroundColor(Drawable drawable, int stringColor) {
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(stringColor);
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(stringColor);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(stringColor);
        }
    }

    /**
     * Starts from the window's decor view, cast to ViewGroup, so that every TextView in the
     * window's hierarchy gets the asset font.
     */
    public static void setFontInViewGroup(Window window, AssetManager assetManager, String fontPath) {
        ViewGroup vGroup = (ViewGroup) window.getDecorView();
        setFontsInViewGroup(fontPath, vGroup, assetManager);
    }

    /**
     * Depth-first walk: nested ViewGroups are searched recursively, and each TextView leaf gets
     * the font through setFontInTv. Each leaf loads the typeface from assets separately.
     */
    private static void setFontsInViewGroup(String fontPath, ViewGroup vGroup, AssetManager assets) {
        for (int i = 0; i <= vGroup.getChildCount(); i++) {
            View v = vGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                // recursive call
                setFontsInViewGroup(fontPath, (ViewGroup) v, assets);
            } else if (v instanceof TextView) {
                setFontInTv(fontPath,  v,  assets);
            }
        }
    }

    /**
     * Converts an ARGB bitmap to an NV21 byte array.
     *
     * @param width  width of the region to read
     * @param height height of the region to read
     * @param src    bitmap of ARGB 8888 type
     * @return byte array NV21 encoded
     */
    public static byte[] getNV21(int width, int height, Bitmap src) {
        // The region starts at the bitmap's top-left corner and must fit inside the bitmap. The
        // output holds a full Y plane plus a half-size interleaved VU plane. For example, a 4x2
        // region gives 8 Y bytes and 4 VU bytes, 12 in all.
        int[] argb = new int[width * height];
        src.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        encodeYUV420SP(yuv, argb, width, height);
        return yuv;

    }

    /**
     * Writes Y values from offset 0 and VU pairs from offset frameSize, walking the ARGB pixels in
     * row order. Alpha is ignored.
     */
    private static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width,
                                       int height) {
        final int frameSize = width * height;

        int R, G, B, Y, U, V;
        int uvIndex = frameSize;
        int index = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {

                // Masking before shifting picks out one 8-bit channel. Red occupies bits 16 to 23
                // of the packed ARGB int.
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;

                // well known RGB to YUV algorithm
                Y = ((66 * R + 129 * G + 25 * B + 128) >>8) + 16;
                // Worked example for white (255,255,255): Y is 235, and the U and V terms cancel
                // to 0 before the offset, giving 128 each. Results are clamped to 0 to 255 before
                // being stored.
                U = ((-38 * R - 74 * G + 112 * B + 128) >>8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >>8) + 128;

                // NV21 has a plane of Y and interleaved planes of VU each
                // sampled by a factor of 2
                // meaning for every 4 Y pixels there are 1 V and 1 U. Note the
                // sampling is every other pixel AND every other scanline.

                yuv420sp[index] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // A VU pair is written only on even rows and at an even overall pixel index. For
                // an even width, that means even columns, so each 2x2 block contributes one pair.
                // V is written before U, as NV21 requires.
                if (y % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte)((V<0) ? 0 : ((V > 255) ? 255 : V));
                    yuv420sp[uvIndex++] = (byte)((U<0) ? 0 : ((U > 255) ? 255 : U));
                }
                index++;

            }
        }
    }

    /**
     * Copies all files from the assets directory of the host application to the internal directory the application is working in.
     *
     * @param assetsDirectoryName - the directory to copy from in assets
     * @param context             - the application's context
     */
    public static void copyDir(String assetsDirectoryName, Context context) {
        // The target is the private directory returned by Context.getDir under the same name. Each
        // entry listed in the asset folder is copied flat into it. An IOException from listing is
        // logged, and nothing more is copied.
        AssetManager assetManager = context.getAssets();

        String[] files = null;
        try {
            files = assetManager.list(assetsDirectoryName);
            String outputDirectoryName = context.getDir(assetsDirectoryName, Context.MODE_PRIVATE).toString();

            File dir = new File(outputDirectoryName);
            // Kept as a guard so that the per-file FileOutputStream calls have an existing
            // directory to write into.
            if (!dir.exists())
                dir.mkdirs();
            for (String fileName : files) {

                SNUtils.copyFile(context, outputDirectoryName, assetsDirectoryName, fileName);
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
        }
    }

    /**
     * Copies a single file from the assets directory of the host application to the internal directory the application is working in.
     * This method should be called within this class only in the {@code copyDir} method.
     *
     * @param context             - the application's context
     * @param outputDirectoryName - the directory to copy to
     * @param assetsDirectoryName - the directory to copy from in assets
     * @param fileName            - the file name to copy
     */
    private static void copyFile(Context context, String outputDirectoryName, String assetsDirectoryName, String fileName) {
        // Streams the asset in 1 KB chunks. An existing file with the same name is overwritten.
        // Any exception is logged instead of thrown, so copyDir moves on to the next file.
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try {
            in = assetManager.open(assetsDirectoryName + "/" + fileName);
            newFileName = outputDirectoryName + "/" + fileName;
            out = new FileOutputStream(newFileName);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Both streams are set to null after a normal close, so the finally block does not
            // close them a second time. That block only cleans up after a failure partway through.
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e("tag", "I/O Exception", e);
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e("tag", "I/O Exception", e);
            }
        }
    }

    /**
     * Picks the putExtra overload from each value's runtime type. Nested maps are either turned
     * into an SNDate or flattened into the same Intent, so inner keys share the top-level
     * namespace, and a later key with the same name overwrites an earlier one. Values of any other
     * type, null included, are removed from the caller's map.
     */
    public static void parseMapToIntent(Map<String, Object> inputMap, Intent intent) {
        Iterator iterator = inputMap.entrySet().iterator();
        Log.d(TAG, "Results received from scanner. begin parsing into intent");
        while (iterator.hasNext()) {
            Map.Entry<String, Object> pair = (Map.Entry) iterator.next();
            if (Integer.class.isInstance(pair.getValue())) {
                intent.putExtra(String.valueOf(pair.getKey()), (int) pair.getValue());
                System.out.println(pair.getValue() + " was inserted to intent as int");
            } else if (Float.class.isInstance(pair.getValue())) {
                intent.putExtra(String.valueOf(pair.getKey()), (Float) pair.getValue());
                System.out.println(pair.getValue() + " was inserted to intent as float");
            } else if (Double.class.isInstance(pair.getValue())) {
                intent.putExtra(String.valueOf(pair.getKey()), (Double) pair.getValue());
                System.out.println(pair.getValue() + " was inserted to intent as double");
            } else if (pair.getValue() instanceof String) {
                intent.putExtra(String.valueOf(pair.getKey()), (String) pair.getValue());
                System.out.println(pair.getValue() + " was inserted to intent as String");
            } else if (pair.getValue() instanceof Map) {
                if (!addDateToIntent(pair.getKey(), (Map) pair.getValue(), intent)) {
                    parseMapToIntent((Map) pair.getValue(), intent);
                    System.out.println(pair.getValue() + " is being parsed as map");
                } //date was inserted - nothing to do here;
            } else if (pair.getValue() instanceof Bitmap) {
                intent.putExtra(String.valueOf(pair.getKey()), bitmapToJPEGByteArray((Bitmap) pair.getValue(), 90));
                System.out.println(pair.getValue() + " was inserted to intent as JPEG byte array");
            } else if (pair.getValue() instanceof Parcelable) {
                intent.putExtra(String.valueOf(pair.getKey()), (Parcelable) pair.getValue());
                System.out.println(pair.getValue() + " was inserted to intent as Parcelable");
            } else if (pair.getValue() instanceof Serializable) {
                intent.putExtra(String.valueOf(pair.getKey()), (Serializable) pair.getValue());
                System.out.println(pair.getValue() + " was inserted to intent as Serializable");
            } else {
                // Removing through the iterator is the only way to drop an entry during this loop.
                // Calling inputMap.remove would throw ConcurrentModificationException on the next
                // call to next.
                iterator.remove(); // avoids a ConcurrentModificationException
            }
        }
    }

    /**
     * Matches by substring, so a key such as "HOLDER_DATE_OF_EXPIRY" also counts as a date.
     * Returns true only when an SNDate was stored, so the caller can tell whether to flatten the
     * map instead.
     */
    private static boolean addDateToIntent(String key, Map<String, Object> keyValueMap, Intent intent) {
        if (key.contains("DATE_OF_BIRTH")) {
            intent.putExtra(key, parseMapToDate(keyValueMap));
            System.out.println("DATE_OF_BIRTH is inserted to intent as date");
        } else if (key.contains("DATE_OF_ISSUE")) {
            intent.putExtra(key, parseMapToDate(keyValueMap));
            System.out.println("DATE_OF_ISSUE is inserted to intent as date");
        } else if (key.contains("DATE_OF_EXPIRY")) {
            intent.putExtra(key, parseMapToDate(keyValueMap));
            System.out.println("DATE_OF_EXPIRY is inserted to intent as date");
        } else {
            return false;
        }
        return true;
    }

    /**
     * All three of DAY, MONTH and YEAR must be present, or the no-argument SNDate is returned.
     * Values that are present must be Integers, or the cast throws ClassCastException.
     */
    private static SNDate parseMapToDate(Map<String, Object> keyValueMap) {
        Integer day = (Integer) keyValueMap.get("DAY");
        Integer month = (Integer) keyValueMap.get("MONTH");
        Integer year = (Integer) keyValueMap.get("YEAR");

        if (day == null || month == null || year == null) {
            return new SNDate();
        } else {
            return new SNDate(day, month, year);
        }
    }

    @Keep
    public static Bitmap getBitmapFromDrawable(Context context, int resourceId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /**
     * Decodes the JPEG or other encoded bytes and delegates to the Bitmap overload. The crop
     * rectangle is in pixels of the decoded image.
     */
    public static byte[] createCroppedImage(byte[] fullImage, int imageQuality, int x, int y, int width, int height) {
        //convert byte array to bitmap
        Bitmap sourceBitmap = byteArrayToBitmap(fullImage);
        byte[] croppedImage = createCroppedImage(sourceBitmap, imageQuality, x, y, width, height);
        return croppedImage;
    }

    /**
     * The rectangle from x,y with the given width and height must lie inside fullImage, or
     * Bitmap.createBitmap throws IllegalArgumentException. The crop is re-encoded as JPEG.
     */
    public static byte[] createCroppedImage(Bitmap fullImage, int imageQuality, int x, int y, int width, int height) {
        //crop image
        Bitmap croppedBitmap = Bitmap.createBitmap(fullImage, x, y, width, height);
        // convert image to byte array
        return bitmapToJPEGByteArray(croppedBitmap, imageQuality);
    }


    public static String findStringFromResource(Resources resources, int stringID) {
        return resources.getString(stringID);
    }

    /**
     * Both ends of the range are included: base "frame_" with 1 to 3 loads frame_1, frame_2 and
     * frame_3. A start index above the end index gives an empty list. Each name is resolved
     * through getIdentifier in this app's package.
     */
    public static List<Drawable> getAllDrawablesByBaseNameAndIndexes(Context context, String drawablesBaseName, int startIndex, int endIndex) {
        List<Drawable> drawables = new ArrayList<>();
        Resources resources = context.getResources();
        for (int i = startIndex; i <= endIndex; i++) {
            Drawable drawableTemp = resources.getDrawable(resources.getIdentifier(drawablesBaseName + i, "drawable", context.getPackageName()));
            drawables.add(drawableTemp);
        }
        return drawables;
    }

    /**
     * Sets the accessibility order to views
     *
     * @param views the views that will be scanned by accessibility features in the order received in 'views' param
     */
    public static void setAccessibilityViewsOrder(final View... views) {
        // Traversal ordering exists only from API 22, so on older devices the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            View prev = null;
            for (final View view : views) {
                // Each view is told to come after the previous entry's id. Because prev is also
                // updated when an entry is null, the view after a null is not linked to anything
                // before it.
                if (prev != null && view != null) {
                    view.setAccessibilityTraversalAfter(prev.getId());
                }
                prev = view;
            }
        }
    }

    /**
     * Tells accessibility focus to gets a {@code view}
     * @param view to focus on
     */
    public static void focusOnViewForAccessibility(final View view){
        // The Handler is bound to the calling thread's Looper, so this must be called from a
        // thread that has one, such as the main thread. The focus event fires after one second.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if(view == null){
                            Log.e(TAG,"Can't focus on view for accessibility because it's null");
                        }else {
                            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }

                    }
                },
                1000);
    }

    /**
     * Converts a YUV byte array to JPEG byte array
     * @param inputGrayImage A YUV byte array
     * @return A JPEG byte array
     */
    public static byte[] convertYuvByteArrayToJpegByteArray(SNByteArray inputGrayImage)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The buffer must hold an NV21 frame of the given width and height. The whole frame is
        // encoded as JPEG at quality 90.
        YuvImage yuvImage = new YuvImage(inputGrayImage.data, ImageFormat.NV21, inputGrayImage.width, inputGrayImage.height, null);
        yuvImage.compressToJpeg(new Rect(0, 0, inputGrayImage.width, inputGrayImage.height), 90, out);

        return out.toByteArray();
    }

    /**
     * Recycle {@code image} in order to release its memory
     * @param image to be disposed
     */
    public static void recycleImage(Bitmap image) {
        // Null is ignored. After recycling, the bitmap's pixels must not be used again.
        if(image != null) {
            image.recycle();
        }
    }

    @NonNull
    public static String inferStringFromIntent(@NonNull Intent intent, String key, @NonNull String defaultText) {
        // getStringExtra returns null both when the key is absent and when it holds a non-String
        // value, and either case falls back to defaultText.
        String textToShow = (intent.getStringExtra(key) != null ? intent.getStringExtra(key) : defaultText);
        return textToShow;
    }

    /**
     * Infer a font from resource id stored in Intent. If the extra key for the font's id does not exist, or if
     * loading the font fails, return a default typeface
     *
     * @param context        context for getting resources
     * @param intent         intent to be checked for extra key for font id
     * @param fontNameExtra  extra key of the font's resource id
     * @return requested Typeface or default typeface
     */
    public static Typeface inferFontFromIntent(@NonNull Context context, @NonNull Intent intent, String fontNameExtra){
        // The default font is loaded from assets before the extra is checked, so that asset must
        // exist even when a custom font is supplied.
        Typeface customTypeface = Typeface.createFromAsset(context.getAssets(),"fonts/Assistant-SemiBold.ttf");//default
        if (intent.hasExtra(fontNameExtra)) {//case of customized font given as extra to the intent
            // A missing or non-int value reads as 0, which is then passed to getFont as the
            // resource id.
            int fontResourceID = intent.getIntExtra(fontNameExtra, 0);

            try {
                customTypeface = ResourcesCompat.getFont(context, fontResourceID);//set new font
                Log.i(TAG,"Valid font resource found");
            } catch (RuntimeException e){//case we couldn't find this font. typeface remains default
                e.printStackTrace();
            }
            catch (Exception e) {//case we couldn't find this font. typeface remains default
                e.printStackTrace();
            }
        }
        return customTypeface;
    }

    public static String getCurrentMethodName()
    {
        // Frame 0 of a fresh stack trace is this method, so frame 1 is the caller. Called from
        // onResume, this returns "onResume".
        return new Throwable()
                .getStackTrace()[1]
                .getMethodName();
    }

    public static String getUserAgent(Context context) {
        String userAgent = "lantabex-mobile-android";
        // From API 17 the WebView default user agent is prepended, giving "<default>
        // lantabex-mobile-android"; otherwise only the fixed token is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            String defaultUserAgent = WebSettings.getDefaultUserAgent(context);
            // A null default leaves just the fixed token.
            if (defaultUserAgent != null){
                userAgent = defaultUserAgent + " " + userAgent;
            }
        }
        return userAgent;
    }
}
