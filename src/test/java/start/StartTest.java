/*
 * Runs one Cordova plugin call through the StartDriver rule, which launches the start command
 * before the test and closes it after. The test posts the JSON line the web side would send, then
 * checks the printed bridge answer and the screen that was shown.
 */
package start;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class StartTest {

    @Rule
    public final StartDriver start = new StartDriver();

    @Test
    public void aPluginCallPostedAsTheWebSidePostsItIsAnsweredThroughTheBridge() throws Exception {
        // The action gets an empty argument array, so the expected answer is the plugin's
        // WrongArgs error (1101) with a false status.
        start.line("{\"type\":\"cordova\",\"callbackId\":\"LantabexWebview1\",\"service\":\"LantabexWebview\","
                + "\"action\":\"startWebview\",\"actionArgs\":\"[]\"}");
        String out = start.out();
        // The answer is matched as printed text, so the JSON has to match character for character.
        assertTrue(out, out.contains("js: cordova.callbackFromNative('LantabexWebview1',false,9,"
                + "[{\"error\":{\"errorCode\":1101,\"errorMessage\":\"WrongArgs\"}}],true);"));
        assertTrue(out, out.contains("screen: io.ionic.nh.MainActivity"));
    }
}
