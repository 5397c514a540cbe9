/*
 * Restricts annotated String values, checked by lint only, to the date, intent-extra and API key
 * names from SNConstants.
 */
package sydedor.core.common;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The selfie and image keys are not members, so lint flags them where SNKey is required.
 */
@StringDef({
        SNConstants.SN_KEY_INTENT_EXTRA,
        SNConstants.SN_KEY_API_KEY,
        SNConstants.SN_KEY_DAY,
        SNConstants.SN_KEY_MONTH,
        SNConstants.SN_KEY_YEAR,
        SNConstants.SN_KEY_DATE_OF_BIRTH,
        SNConstants.SN_KEY_DATE_OF_ISSUE,
        SNConstants.SN_KEY_DATE_OF_EXPIRY,

})

@Retention(RetentionPolicy.SOURCE)
public @interface SNKey {
}
