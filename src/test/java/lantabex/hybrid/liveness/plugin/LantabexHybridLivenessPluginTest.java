package lantabex.hybrid.liveness.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.Start;

/** Liveness checks as the web side asks for them, through the start command against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class LantabexHybridLivenessPluginTest {

    private static final String[] HOLD_AND_FILM = {"upright", "frame stubs/camera/face.png", "wait 200"};

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Start start = new Start();

    @Before
    public void launch() throws Exception {
        start.launch(new PrintStream(printed, true, "UTF-8"));
    }

    @After
    public void close() {
        start.close();
    }

    @Test
    public void aCheckFollowsTheServersGuidanceWithTheSetTextsAndAnswersTheFaceImage() throws Exception {
        start.line("server success");
        call("Liveness0", "setTiltDeviceText", "[\"Raise the phone\"]");
        call("Liveness0", "setLookLeftText", "[\"Now look left\"]");
        call("Liveness1", "startLivness", "[\"" + url() + "\",false,\"token\",\"case 7\"]");
        start.line("permission grant");
        assertTrue(out(), out().contains("[snLivenessToastTV] Raise the phone"));

        JSONObject answer = answer("Liveness1", true, HOLD_AND_FILM);
        assertTrue(out(), out().contains("[snLivenessToastTV] Now look left"));
        assertEquals("succeeded", answer.getString("status"));
        byte[] face = Base64.decode(answer.getString("faceImage"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(face, 0, face.length);
        assertEquals(480, image.getWidth());
        assertEquals(640, image.getHeight());
    }

    @Test
    public void aFailingEndAnswersLivenessFailedAndATimeoutLivenessTimeout() throws Exception {
        start.line("server failure");
        call("Liveness1", "startLivness", "[\"" + url() + "\",false,\"token\",\"c1\"]");
        start.line("permission grant");
        JSONObject failed = answer("Liveness1", false, HOLD_AND_FILM);
        assertEquals("liveness_failed", failed.getString("description"));
        assertEquals(517, failed.getInt("code"));

        start.line("server timeout");
        call("Liveness2", "startLivness", "[\"" + url() + "\",false,\"token\",\"c2\"]");
        JSONObject timedOut = answer("Liveness2", false, HOLD_AND_FILM);
        assertEquals("liveness_timeout", timedOut.getString("description"));
        assertEquals(514, timedOut.getInt("code"));
    }

    private void call(String callbackId, String action, String args) throws Exception {
        start.line(new JSONObject().put("type", "cordova").put("callbackId", callbackId)
                .put("service", "LantabexHybridLivenessPlugin").put("action", action).put("actionArgs", args).toString());
    }

    private String out() throws Exception {
        return printed.toString("UTF-8");
    }

    /** The URL of the stand-in server started last. */
    private String url() throws Exception {
        String out = out();
        int at = out.lastIndexOf("stand-in server: ") + "stand-in server: ".length();
        return out.substring(at, out.indexOf('\n', at));
    }

    /** The answer sent to the web side for that call, running the given lines until it comes. */
    private JSONObject answer(String callbackId, boolean ok, String... lines) throws Exception {
        String head = "js: cordova.callbackFromNative('" + callbackId + "'," + ok + ",";
        for (int i = 0; i < 100 && !out().contains(head); i++) {
            for (String line : lines) start.line(line);
        }
        String out = out();
        assertTrue(out, out.contains(head));
        int from = out.indexOf('[', out.indexOf(head)) + 1;
        return new JSONObject(out.substring(from, out.indexOf("],", from)));
    }
}
