/*
 * Lists the socket.io event names the liveness processor listens for or emits, each read through
 * getStringRepresentation. CONNECT and ON_INIT_LIBRARY carry the same wire name.
 */
package sydedor.core.liveness;

public enum SNLivenessServerEvent {
    CONNECT("onInitLibrary"),
    CONNECT_ERROR("connect_error"),
    EVENT_ERROR("error"),
    ON_INIT_LIBRARY("onInitLibrary"),
    ON_FRAME_UPDATE("onFrameUpdate"),
    ON_FACE_IMAGE("onFaceImage"),
    ON_PASSIVE_CHECK_PROGRESS("onPassiveCheckProgress"),
    FRAME_REQUEST("frameRequest"),
    FRAME_RECORD("plugin:frameRecorder:recordFrame"),
    ON_TARGET_UPDATE("onTargetUpdate"),
    STATUS("status"),
    PROCESS_COMPLETED("process_completed"),
    SERVER_ERROR("serverError");

    private final String stringRepresentation;

    SNLivenessServerEvent(String stringRep) {
        stringRepresentation = stringRep;
    }

    public String getStringRepresentation() {
        return stringRepresentation;
    }
}
