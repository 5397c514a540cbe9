package fenvotor.ocr.common;

/**
 * Three width:height preview pairs stored as strings and read through getValue; the landscape pair
 * reverses the wide portrait one.
 */
public enum SNDimensionsRatio
{
    PORTRAIT_WIDE ("720:1280"),
    PORTRAIT ("480:640"),
    LANDSCAPE ("1280:720");

    String dimensionsValue;

    SNDimensionsRatio(String dimensionsValue)
    {
        this.dimensionsValue =  dimensionsValue;
    }

    public String getValue ()
    {
        return dimensionsValue;
    }
}
