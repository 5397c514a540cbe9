/*
 * Gathers shared string constants: asset paths for the Assistant font weights, keys for passing
 * values such as an API key, a selfie flag and date parts, and a newline separator.
 */
package fenvotor;

import androidx.annotation.Keep;

@Keep
public class SNConstants {
	// Fonts path
	public static final String TITLE_FONT_PATH       = "fonts/Assistant-Bold.ttf";
	public static final String SEMI_BOLD_FONT_PATH   = "fonts/Assistant-SemiBold.ttf";
	public static final String GLOBAL_FONT_PATH      = "fonts/Assistant-Regular.ttf";
	/**
	 * Buttons use the same semi-bold font file as SEMI_BOLD_FONT_PATH, but as a separate constant,
	 * so changing one path leaves the other as it is.
	 */
	public static final String BUTTON_FONT_PATH      = "fonts/Assistant-SemiBold.ttf";
	
	// Keys
	public static final String SN_KEY_API_KEY        = "SN_KEY_API_KEY";
	public static final String SN_KEY_IS_SELFIE      = "SN_KEY_IS_SELFIE";
	/**
	 * The date and day, month and year keys hold plain values without the SN_KEY_ prefix, so reads
	 * and writes must go through these constants.
	 */
	public static final String SN_KEY_DATE_OF_BIRTH  = "DATE_OF_BIRTH";
	public static final String SN_KEY_DATE_OF_EXPIRY = "DATE_OF_EXPIRY";
	public static final String SN_KEY_DATE_OF_ISSUE  = "DATE_OF_ISSUE";
	public static final String SN_KEY_MONTH          = "MONTH";
	public static final String SN_KEY_YEAR           = "YEAR";
	public static final String SN_KEY_DAY            = "DAY";

	public static final String SN_KEY_INTENT_EXTRA   = "SN_KEY_INTENT_EXTRA";
	
	// Miscellaneous
	public static final String NEXT_LINE = "\n";
}
