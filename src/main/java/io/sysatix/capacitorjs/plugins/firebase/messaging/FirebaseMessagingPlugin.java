package io.sysatix.capacitorjs.plugins.firebase.messaging;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Hands the push token and incoming messages that MessagingService receives to the web side, through
 * this plugin's listeners. An event that comes while no listener is added is kept until one is.
 */
@CapacitorPlugin(name = "FirebaseMessaging")
public class FirebaseMessagingPlugin extends Plugin {
    public static final String TOKEN_RECEIVED_EVENT = "tokenReceived";
    public static final String MESSAGE_RECEIVED_EVENT = "messageReceived";

    // The loaded plugin; the service calls in statically.
    private static FirebaseMessagingPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    public static void onNewToken(String token) {
        if (instance == null) return;
        JSObject result = new JSObject();
        result.put("token", token);
        instance.notifyListeners(TOKEN_RECEIVED_EVENT, result, true);
    }

    public static void onMessageReceived(RemoteMessage message) {
        if (instance == null) return;
        JSObject result = new JSObject();
        result.put("messageId", message.getMessageId());
        result.put("from", message.getFrom());
        JSObject data = new JSObject();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }
        result.put("data", data);
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            JSObject fields = new JSObject();
            fields.put("title", notification.getTitle());
            fields.put("body", notification.getBody());
            result.put("notification", fields);
        }
        instance.notifyListeners(MESSAGE_RECEIVED_EVENT, result, true);
    }
}
