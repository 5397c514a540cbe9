package start;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class StartTest {

    @Test
    public void aPluginCallPostedAsTheWebSidePostsItIsAnsweredThroughTheBridge() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Start start = new Start();
        start.launch(new PrintStream(printed, true, "UTF-8"));
        try {
            start.line("{\"type\":\"cordova\",\"callbackId\":\"LantabexWebview1\",\"service\":\"LantabexWebview\","
                    + "\"action\":\"startWebview\",\"actionArgs\":\"[]\"}");
        } finally {
            start.close();
        }
        String out = printed.toString("UTF-8");
        assertTrue(out, out.contains("js: cordova.callbackFromNative('LantabexWebview1',false,9,"
                + "[{\"error\":{\"errorCode\":1101,\"errorMessage\":\"WrongArgs\"}}],true);"));
        assertTrue(out, out.contains("screen: io.ionic.nh.MainActivity"));
    }
}
