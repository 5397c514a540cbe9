package fenvotor.ocr.common;

/**
 * Folders of the cheque engine's files: the name is both the assets subfolder and the app's
 * private directory they are copied to.
 */
public enum SNDirName {
    CHEQUE_MODELS("chequemodels"),
    ASSETS_LICENSE("snlicense");

    private final String name;

    SNDirName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
