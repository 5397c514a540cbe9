/*
 * compressToJpeg reads the real YuvImage's bytes and size, converts the requested rectangle pixel
 * by pixel from NV21 to RGB, and writes the result with an ImageIO JPEG writer at the given
 * quality. It returns false for other formats or when the write fails.
 */
package stubs.android;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Android's NV21-to-JPEG encoder, which Robolectric (the Android host here) lacks: its
 * YuvImage.compressToJpeg writes nothing. This one converts the NV21 bytes to RGB and writes them
 * with the JVM's JPEG writer, as the device would.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realYuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Formats other than NV21 write nothing to the stream.
        if (realYuvImage.getYuvFormat() != ImageFormat.NV21) {
            return false;
        }
        byte[] yuv = realYuvImage.getYuvData();
        int width = realYuvImage.getWidth();
        int height = realYuvImage.getHeight();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = yuv[y * width + x] & 0xff;
                // The chroma plane follows the width*height luma bytes, with one row of
                // interleaved V,U pairs for each two image rows. x&~1 picks the pair's even
                // offset: for width 4, height 2, pixel (3,1), luma is at 7 and chroma at 8+0+2=10,
                // with V at 10 and U at 11.
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (yuv[chroma] & 0xff) - 128;
                int u = (yuv[chroma + 1] & 0xff) - 128;
                // These are the full-range BT.601 inverse coefficients; clamp keeps each channel
                // within 0..255.
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344 * u - 0.714 * v);
                int b = clamp(luma + 1.772 * u);
                image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality runs from 0 to 100 here and from 0 to 1 for the writer, so 90 becomes 0.9.
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        // Clamps before the int cast, which then truncates toward zero.
        return (int) Math.max(0, Math.min(255, value));
    }
}
