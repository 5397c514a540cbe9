package fenvotor.control.views.scanframe;

/**
 * This interface is notified when the scan frame is drawn.
 * Will be called once the scan frame bounds are calculated.
 */
public interface SNOCROnScanFrameDrawListener {

    /**
     * Will be called once the scan frame bounds are calculated
     * @param width - scanFrame width
     */
    void onDraw(float width);

}
