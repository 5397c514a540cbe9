package nornemex.control.models;

/**
 * An API enum for dimensions ratio.
 */
public enum  SNDimensionsRatio {
    /**
     * Indicates portrait mode.
     */
    PORTRAIT("720:1280"),
    /**
     * Indicates landscape mode.
     */
    LANDSCAPE("1280:720");

    /**
     * Ratio string in width:height form, so 720:1280 is taller than wide.
     */
    String dimensionsValue;

    SNDimensionsRatio(String dimensionsValue) {
        this.dimensionsValue = dimensionsValue;
    }

    public String getValue() {
        return dimensionsValue;
    }
}
