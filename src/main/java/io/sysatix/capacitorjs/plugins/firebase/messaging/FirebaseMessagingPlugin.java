/*
 * Turns each new push token and incoming message into a JSObject and fires it to the plugin's web
 * listeners. Until Capacitor loads the plugin, the static methods buffer the events in static
 * fields, and load replays them. The class lock is shared by load and both static methods, so an
 * event can't be buffered after the flush has run. Only the latest buffered token is kept, while
 * every buffered message is replayed in arrival order.
 */
package io.sysatix.capacitorjs.plugins.firebase.messaging;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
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

    // Events that came before the plugin was loaded.
    private static JSObject pendingToken;
    private static final List<JSObject> pendingMessages = new ArrayList<>();

    @Override
    public void load() {
        // Locks the same class monitor that the static synchronized methods use, which keeps a new
        // event from landing between setting instance and clearing the buffers.
        synchronized (FirebaseMessagingPlugin.class) {
            instance = this;
            if (pendingToken != null) {
                // The true flag asks Capacitor to retain the event until a listener consumes it,
                // covering the gap before the web side adds listeners.
                notifyListeners(TOKEN_RECEIVED_EVENT, pendingToken, true);
                pendingToken = null;
            }
            for (JSObject pending : pendingMessages) {
                notifyListeners(MESSAGE_RECEIVED_EVENT, pending, true);
            }
            pendingMessages.clear();
        }
    }

    public static synchronized void onNewToken(String token) {
        JSObject result = new JSObject();
        result.put("token", token);
        if (instance == null) {
            // A later token overwrites an earlier one here, because only the newest token matters.
            pendingToken = result;
            return;
        }
        instance.notifyListeners(TOKEN_RECEIVED_EVENT, result, true);
    }

    public static synchronized void onMessageReceived(RemoteMessage message) {
        JSObject result = new JSObject();
        result.put("messageId", message.getMessageId());
        result.put("from", message.getFrom());
        JSObject data = new JSObject();
        // The data payload is copied key by key into a nested object. An empty map gives an empty
        // "data" object.
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }
        result.put("data", data);
        RemoteMessage.Notification notification = message.getNotification();
        // The "notification" key is present only for messages that carry a notification part.
        if (notification != null) {
            JSObject fields = new JSObject();
            fields.put("title", notification.getTitle());
            fields.put("body", notification.getBody());
            result.put("notification", fields);
        }
        if (instance == null) {
            // Messages queue without limit until load drains them.
            pendingMessages.add(result);
            return;
        }
        instance.notifyListeners(MESSAGE_RECEIVED_EVENT, result, true);
    }
}
