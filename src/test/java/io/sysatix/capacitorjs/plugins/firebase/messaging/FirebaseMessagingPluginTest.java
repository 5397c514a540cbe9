/*
 * Drives the Firebase messaging plugin with push lines and Capacitor addListener calls, then
 * checks the answers in the recorded output. The first test shows that a message pushed before any
 * listener is held until a messageReceived listener is added, while a later token and a later
 * notification reach the listeners already registered. The second test clears the plugin's static
 * instance, delivers a token before the plugin is loaded, and expects the first tokenReceived
 * listener after a restart to get it.
 */
package io.sysatix.capacitorjs.plugins.firebase.messaging;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.Start;
import start.StartDriver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class FirebaseMessagingPluginTest {

    @Rule
    public final StartDriver start = new StartDriver();

    @Test
    public void tokensAndMessagesReachTheListenersAndAMessageBeforeAnyListenerWaitsForOne() throws Exception {
        // Pushed before any listener exists, so listener 11 can only get it by the plugin holding
        // it.
        start.line("push message {\"data\":{\"transferId\":\"88\"}}");
        start.line("{\"callbackId\":\"11\",\"pluginId\":\"FirebaseMessaging\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"messageReceived\"}}");
        start.line("{\"callbackId\":\"10\",\"pluginId\":\"FirebaseMessaging\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"tokenReceived\"}}");
        start.line("push token fcm-token-1");
        start.line("push message {\"notification\":{\"title\":\"Transfer\",\"body\":\"received\"}}");
        String out = start.out();
        assertTrue(out, out.contains("\"callbackId\":\"11\",\"pluginId\":\"FirebaseMessaging\",\"methodName\":\"addListener\","
                + "\"success\":true,\"data\":{\"messageId\":\"push-1\",\"from\":\"100000000000\",\"data\":{\"transferId\":\"88\"}}"));
        assertTrue(out, out.contains("\"callbackId\":\"10\",\"pluginId\":\"FirebaseMessaging\",\"methodName\":\"addListener\","
                + "\"success\":true,\"data\":{\"token\":\"fcm-token-1\"}"));
        // A notification-only message still carries an empty data object next to its notification.
        assertTrue(out, out.contains("\"data\":{},\"notification\":{\"title\":\"Transfer\",\"body\":\"received\"}}"));
    }

    @Test
    public void aTokenThatCameBeforeThePluginLoadedReachesTheFirstListener() throws Exception {
        // Setting the static instance to null through reflection makes the plugin count as not
        // loaded, so the token takes the early path.
        Field loaded = FirebaseMessagingPlugin.class.getDeclaredField("instance");
        loaded.setAccessible(true);
        loaded.set(null, null);
        FirebaseMessagingPlugin.onNewToken("fcm-token-early");
        // The restart loads the plugin again, and the first tokenReceived listener receives the
        // token that was held.
        start.line("restart");
        start.line("{\"callbackId\":\"12\",\"pluginId\":\"FirebaseMessaging\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"tokenReceived\"}}");
        String out = start.out();
        assertTrue(out, out.contains("\"callbackId\":\"12\",\"pluginId\":\"FirebaseMessaging\",\"methodName\":\"addListener\","
                + "\"success\":true,\"data\":{\"token\":\"fcm-token-early\"}"));
    }
}
