package io.sysatix.capacitorjs.plugins.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The <code>MessagingService</code> class forwards new tokens and incoming messages to the plugin.
 */
public class MessagingService extends FirebaseMessagingService {

    /**
     * Called when the FCM registration token is generated or updated.
     */
    @Override
    public void onNewToken(String token) {
        // Base handling runs first, then the token goes to the plugin's static handler.
        super.onNewToken(token);
        FirebaseMessagingPlugin.onNewToken(token);
    }

    /**
     * Called when a message is received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Same order as for tokens: base handling first, then forward.
        super.onMessageReceived(message);
        FirebaseMessagingPlugin.onMessageReceived(message);
    }
}
