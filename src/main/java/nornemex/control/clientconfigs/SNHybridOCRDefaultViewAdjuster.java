package nornemex.control.clientconfigs;

import android.content.res.Resources;

import nornemex.control.activities.basescanner.view.ScannerView;
import nornemex.ocr.hybridocr.SNHybridOCRClientConfigsAdjuster;

/**
 * A default implementation of the OCR client configs adjuster.
 */
public class SNHybridOCRDefaultViewAdjuster implements SNHybridOCRClientConfigsAdjuster {

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private Resources resources;

    /**
     * Creates a new adjuster object with the resources of the parent activity.
     *
     * @param resources The parent activity resources.
     */
    public SNHybridOCRDefaultViewAdjuster(Resources resources) {
        this.resources = resources;
    }

    /**
     * The default makes no change to the view.
     */
    @Override
    public void adjustView() {
    }

    /**
     * The default keeps no reference to the scanner view.
     */
    @Override
    public void init(ScannerView scannerView) {

    }
}
