/*
 * Checks the webview plugin end to end. startWebview asks for the camera and microphone, then
 * opens the page with is_webview=true and the JSON params in the query. A later navigation to a
 * URL that carries res or err answers the callback of that call with success or failure.
 */
package lantabex.webview.plugin;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.Start;
import start.StartDriver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class LantabexWebviewPluginTest {
    private static final String START_ARGS = "[\"https://loader.test\",{\"customer\":\"42\"}]";

    @Rule
    public final StartDriver start = new StartDriver("LantabexWebview");

    @Test
    public void afterThePermissionsThePageOpensWithItsParamsAndItsResultOrErrorAnswersTheWebSide() throws Exception {
        start.cordova("W1", "startWebview", START_ARGS);
        start.line("permission grant");
        // The res value in the query becomes the payload of W1's answer.
        start.line("navigate https://loader.test/done?res={\"status\":\"approved\"}");
        start.cordova("W2", "startWebview", START_ARGS);
        start.line("navigate https://loader.test/done?err={\"code\":\"E7\"}");
        String out = start.out();
        assertTrue(out, out.contains("permission asked: android.permission.CAMERA android.permission.RECORD_AUDIO"));
        assertTrue(out, out.contains("screen: lantabex.webview.plugin.LantabexWebviewActivity\n"
                + "  [snWebView] web page: https://loader.test/?is_webview=true&params={\"customer\":\"42\"}"));
        assertTrue(out, out.contains("js: cordova.callbackFromNative('W1',true,1,[{\"status\":\"approved\"}],false);"));
        // An err navigation is answered with success false and status 9, where res was answered
        // with true and status 1.
        assertTrue(out, out.contains("js: cordova.callbackFromNative('W2',false,9,[{\"code\":\"E7\"}],false);"));
    }
}
