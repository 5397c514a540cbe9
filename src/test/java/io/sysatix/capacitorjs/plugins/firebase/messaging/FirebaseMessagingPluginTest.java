package io.sysatix.capacitorjs.plugins.firebase.messaging;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.Start;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class FirebaseMessagingPluginTest {

    @Test
    public void tokensAndMessagesReachTheListenersAndAMessageBeforeAnyListenerWaitsForOne() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Start start = new Start();
        start.launch(new PrintStream(printed, true, "UTF-8"));
        try {
            start.line("push message {\"data\":{\"transferId\":\"88\"}}");
            start.line("{\"callbackId\":\"11\",\"pluginId\":\"FirebaseMessaging\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"messageReceived\"}}");
            start.line("{\"callbackId\":\"10\",\"pluginId\":\"FirebaseMessaging\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"tokenReceived\"}}");
            start.line("push token fcm-token-1");
            start.line("push message {\"notification\":{\"title\":\"Transfer\",\"body\":\"received\"}}");
        } finally {
            start.close();
        }
        String out = printed.toString("UTF-8");
        assertTrue(out, out.contains("\"callbackId\":\"11\",\"pluginId\":\"FirebaseMessaging\",\"methodName\":\"addListener\","
                + "\"success\":true,\"data\":{\"messageId\":\"push-1\",\"from\":\"100000000000\",\"data\":{\"transferId\":\"88\"}}"));
        assertTrue(out, out.contains("\"callbackId\":\"10\",\"pluginId\":\"FirebaseMessaging\",\"methodName\":\"addListener\","
                + "\"success\":true,\"data\":{\"token\":\"fcm-token-1\"}"));
        assertTrue(out, out.contains("\"data\":{},\"notification\":{\"title\":\"Transfer\",\"body\":\"received\"}}"));
    }
}
