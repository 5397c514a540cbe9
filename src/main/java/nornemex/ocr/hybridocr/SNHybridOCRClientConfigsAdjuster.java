package nornemex.ocr.hybridocr;

import nornemex.control.activities.basescanner.view.ScannerView;

/**
 * Implementations get the ScannerView through init, and adjustView then changes that view.
 */
public interface SNHybridOCRClientConfigsAdjuster {
    /**
     * Initialize the adjuster with the given ScannerView
     */
    void init(ScannerView scannerView);

    /**
     * Adjust ScannerView
     */
    void adjustView();
}
