package nornemex.ocr.common;

/**
 * An image buffer with its size: NV21 camera frames, RGBA or gray pixels.
 */
public class SNByteArray {
    public byte[] data;
    public int width;
    public int height;

    public SNByteArray() {
    }
}
