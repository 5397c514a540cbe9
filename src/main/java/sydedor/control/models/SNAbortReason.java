/*
 * Reasons a session can end early. Each has a lowercase snake_case string returned by
 * getDescription. @Keep keeps the constants through code shrinking.
 */
package sydedor.control.models;

import androidx.annotation.Keep;

@Keep
public enum SNAbortReason {
    AppGoesToBackground("app_goes_to_background"),
    CannotOpenCamera("can_not_open_camera"),
    CannotOpenManager("can_not_open_manager"),
    ConnectionError("connection_error"),
    DemoExpired("demo_expired"),
    ServerError("server_error"),
    SessionTimeout("session_timeout"),
    SystemError("system_error"),
    UserCanceled("user_canceled");

    String description;

    SNAbortReason(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
