package fenvotor.ocr.common;

//This enum represents the services that can be requested.
public enum SNService {
    /**
     * EUID OCR services.
     */
    EUID_OCR("euid_ocr"),
    EUID_FLOW("euid_flow"),

    FRENCH_ID_BACK("french_id_back_ocr"),

    PASSPORT_OCR ("passport_ocr"),

    /**
     * Document capture services.
     */
    DOCUMENT_CAPTURE("static_crop"),

    /**
     * Face services.
     */
    FACE("face"),

    /**
     * No service specified.
     */
    NOT_SPECIFIED("No service specified");

    /**
     * Name of the service.
     */
    private String name;

    /**
     * toString returns this string, not the constant name; for example, DOCUMENT_CAPTURE gives
     * "static_crop".
     */
    SNService(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
