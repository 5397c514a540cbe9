/*
 * Lists the OCR service kinds. toString returns the code given to each constant, so ISRAEL_ID
 * prints as "IL_ID".
 */
package nornemex.ocr.hybridocr.network;

public enum SNHybridOCRService {
    ISRAEL_ID("IL_ID"),
    ISRAEL_DRIVERS_LICENSE("IL_DL"),
    MRZ("MRZ"),
    CARD_DETECTOR("GENERAL_CARD_DETECTOR");

    private String name;

    SNHybridOCRService(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
