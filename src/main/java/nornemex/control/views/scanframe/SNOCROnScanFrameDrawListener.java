/*
 * Callback through which a scan frame view reports its width when drawn.
 */
package nornemex.control.views.scanframe;

public interface SNOCROnScanFrameDrawListener {
    void onDraw(float scanFrameWidth);
}
