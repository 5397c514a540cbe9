/*
 * Maps each server event to its name on the socket; handlers subscribe with
 * getStringRepresentation and emits pass the constant.
 */
package nornemex.ocr.hybridocr.network;

public enum SNServerEvent {
    CLIENT_CONFIGURATION("client_configuration"),
    /**
     * Shares the name "error" with the socket's own error event.
     */
    EVENT_ERROR("error"),
    ON_INIT_LIBRARY("onInitLibrary"),
    PROCESSING_FINISHED("processing_finished"),
    PROCESS_COMPLETED("process_completed"),
    FINAL_FRAME_RESPONSE("finalFrameResponse"),
    FRAME_REQUEST("frameRequest"),
    CARD_DETECTION("card_detection"),
    SERVER_ERROR("serverError"),
    REPORT_FAILURE("report_failure"),
    TIMEOUT("timeout");

    private final String stringRepresentation;

    private SNServerEvent(String stringRepresentation) {
        this.stringRepresentation = stringRepresentation;
    }

    public String getStringRepresentation() {
        return this.stringRepresentation;
    }
}
