package lantabex.webview.plugin;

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
public class LantabexWebviewPluginTest {
    private static final String START = "{\"type\":\"cordova\",\"callbackId\":\"%s\",\"service\":\"LantabexWebview\","
            + "\"action\":\"startWebview\",\"actionArgs\":\"[\\\"https://loader.test\\\",{\\\"customer\\\":\\\"42\\\"}]\"}";

    @Test
    public void afterThePermissionsThePageOpensWithItsParamsAndItsResultOrErrorAnswersTheWebSide() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Start start = new Start();
        start.launch(new PrintStream(printed, true, "UTF-8"));
        try {
            start.line(String.format(START, "W1"));
            start.line("permission grant");
            start.line("navigate https://loader.test/done?res={\"status\":\"approved\"}");
            start.line(String.format(START, "W2"));
            start.line("navigate https://loader.test/done?err={\"code\":\"E7\"}");
        } finally {
            start.close();
        }
        String out = printed.toString("UTF-8");
        assertTrue(out, out.contains("permission asked: android.permission.CAMERA android.permission.RECORD_AUDIO"));
        assertTrue(out, out.contains("screen: lantabex.webview.plugin.LantabexWebviewActivity\n"
                + "  [snWebView] web page: https://loader.test/?is_webview=true&params={\"customer\":\"42\"}"));
        assertTrue(out, out.contains("js: cordova.callbackFromNative('W1',true,1,[{\"status\":\"approved\"}],false);"));
        assertTrue(out, out.contains("js: cordova.callbackFromNative('W2',false,9,[{\"code\":\"E7\"}],false);"));
    }
}
