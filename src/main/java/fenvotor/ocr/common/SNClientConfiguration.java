/*
 * Declares an empty marker annotation with default class-file retention.
 */
package fenvotor.ocr.common;

public @interface SNClientConfiguration {
}
