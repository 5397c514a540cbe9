/*
 * Holds fixed settings and string keys shared across the SDK: font paths, switches for the loader
 * and the liveness screen, the keys for result dates and intent extras, and an expiration check
 * switch with its date and date format.
 */
package sydedor.core.common;

import androidx.annotation.Keep;
import android.view.View;

@Keep
public class SNConstants {

    public static final boolean SHOW_LOADER_ANIMATED_DRAWABLE = true;

    public static final String TITLE_FONT_PATH = "fonts/Assistant-SemiBold.ttf";

    public static final String GLOBAL_FONT_PATH = "fonts/Assistant-SemiBold.ttf";


    /**
     * Liveness configuration.
     */

    public static class LivenessConfigurations {


        public static final boolean SHOW_LEVEL_VIEW_DIRECTING_ARROWS = true;
        /**
         * Visibility of the bottom line under the level view on Liveness screen
         */
        public static final int UNDERLINE_VISIBILITY = View.VISIBLE;

    }

    // General

    public static final String NEXT_LINE = "\n";

    // Result keys:

    public static final String SN_KEY_DAY = "DAY";
    public static final String SN_KEY_MONTH = "MONTH";
    public static final String SN_KEY_YEAR = "YEAR";
    public static final String SN_KEY_DATE_OF_BIRTH = "DATE_OF_BIRTH";
    public static final String SN_KEY_DATE_OF_ISSUE = "DATE_OF_ISSUE";
    public static final String SN_KEY_DATE_OF_EXPIRY = "DATE_OF_EXPIRY";

    // SDK related Keys:

    public static final String SN_KEY_INTENT_EXTRA = "SN_KEY_INTENT_EXTRA";

    public static final String SN_KEY_API_KEY = "SN_KEY_API_KEY";

    /**
     * The selfie and image byte-array keys are not part of the SNKey set.
     */
    public static final String SN_KEY_IS_SELFIE = "SN_KEY_IS_SELFIE";

    public static final String SN_KEY_RESULT_SINGLE_IMAGE_ACTIVITY_IMAGE_BYTE_ARRAY = "SN_KEY_RESULT_SINGLE_IMAGE_ACTIVITY_IMAGE_BYTE_ARRAY";

    // Expiration Configuration


    public static final boolean CHECK_EXPIRATION_DATE = false;
    /**
     * Written as day/month/four-digit year to match SDK_EXPIRATION_DATE_FORMAT.
     */
    public static final String SDK_EXPIRATION_DATE = "01/01/2999";
    public static final String SDK_EXPIRATION_DATE_FORMAT = "dd/MM/yyyy";



}
