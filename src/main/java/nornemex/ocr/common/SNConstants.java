/*
 * Shared constants for the OCR code: result keys for the date parts and document dates, intent
 * extra keys, a newline, a loader flag, the expiration date with its dd/MM/yyyy pattern, and font
 * asset paths. @Keep stops code shrinking from removing or renaming the class.
 */
package nornemex.ocr.common;

import androidx.annotation.Keep;

@Keep
public class SNConstants {


    public static final String SN_KEY_DAY ="DAY";
    public static final String SN_KEY_MONTH ="MONTH";
    public static final String SN_KEY_YEAR ="YEAR";
    public static final String SN_KEY_DATE_OF_BIRTH ="DATE_OF_BIRTH";
    public static final String SN_KEY_DATE_OF_EXPIRY ="DATE_OF_EXPIRY";
    public static final String SN_KEY_DATE_OF_ISSUE ="DATE_OF_ISSUE";
    public static final String NEXT_LINE = "\n";
    public static final String SN_KEY_INTENT_EXTRA = "SN_KEY_INTENT_EXTRA";
    public static final String SN_KEY_IS_SELFIE = "SN_KEY_IS_SELFIE";
    public static final boolean SHOW_LOADER_ANIMATED_DRAWABLE = true;
    public static final String SDK_EXPIRATION_DATE = "01/01/2999";
    public static final String SDK_EXPIRATION_DATE_FORMAT = "dd/MM/yyyy";
    public static final String TITLE_FONT_PATH = "fonts/Rubik-Bold.ttf";
    public static final String GLOBAL_FONT_PATH = "fonts/Rubik-Regular.ttf";
}
