/*
 * Empty marker annotation with source retention, discarded at compilation.
 */
package fenvotor.ocr.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SNJniCall
{
}
