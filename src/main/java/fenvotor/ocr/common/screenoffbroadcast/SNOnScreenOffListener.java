/*
 * Callback the screen-state receiver invokes when the screen turns off.
 */
package fenvotor.ocr.common.screenoffbroadcast;

public interface SNOnScreenOffListener {
    void onScreenOff();
}
