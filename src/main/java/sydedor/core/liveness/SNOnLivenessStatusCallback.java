/*
 * Receives liveness status codes, and face image bytes along with their dimensions.
 */
package sydedor.core.liveness;

public interface SNOnLivenessStatusCallback {

    void onStatusCallback(int status);

    public void setJavaFaceArray(byte[] img, int faceWidth, int faceHeight);
}
