package fenvotor.ocr.common;

/**
 * base interface for all of the Scan Result classes
 */
public interface SNAbstractScanResult {
}
