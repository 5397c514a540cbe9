/*
 * Interface that adds dev mode, an events listener, stopping the countdown timer and
 * session-failure reporting to SNSessionProcessor.
 */
package nornemex.ocr.hybridocr.network;

import nornemex.ocr.common.SNSessionProcessor;

public interface SNWebProcessor extends SNSessionProcessor {

    void setDevMode(boolean isDevMode);

    void setWebEventsListener(SNOCRWebEventsListener listener);

    void stopImagesCountdownTimer();

    void onSessionFailure(String message);
}
