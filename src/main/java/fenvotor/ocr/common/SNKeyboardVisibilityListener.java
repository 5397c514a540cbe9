/*
 * Callback told true or false when keyboard visibility changes.
 */
package fenvotor.ocr.common;

public interface SNKeyboardVisibilityListener
{
    void onKeyboardVisibilityChanged(boolean visible);
}
