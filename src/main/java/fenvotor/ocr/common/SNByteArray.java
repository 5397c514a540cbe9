package fenvotor.ocr.common;

import androidx.annotation.Keep;

/**
 * An image buffer with its size: NV21 camera frames, or RGBA pixels written by the native engine.
 */
@Keep
public class SNByteArray {
    public byte[] data;
    public int width;
    public int height;

    public SNByteArray() {
    }
}
