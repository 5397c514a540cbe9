package nornemex.control.models;

import androidx.annotation.Keep;

/**
 * API enum for the reason of aborting the OCR session in the client side.
 */

@Keep
public enum SNHybridOCRAbortReason {
    /**
     * Indicates that the app goes to the background in the middle of OCR.
     */
    AppGoesToBackground("app_goes_to_background"),

    /**
     * Indicates problem in opening camera.
     */
    CannotOpenCamera("can_not_open_camera"),

    /**
     * Indicates there are some problems with the connection.
     */
    ConnectionError("connection_error"),
    /**
     * Indicates that there is a server response, but specify that there is some error with it.
     */
    ServerError("server_error"),
    /**
     * Indicates that the OCR session has timed out.
     */
    SessionTimeout("session_timeout"),
    /**
     * Indicates that there is a system error in the application.
     */
    SystemError("system_error"),

    /**
     * Indicates that the API client has canceled the session
     */
    UserCanceled("user_canceled");

    String description;

    SNHybridOCRAbortReason(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
