/*
 * Runs liveness checks through Cordova calls while driver lines set how the server answers and
 * what the camera sees. The first test follows a successful check, showing that texts set
 * beforehand appear as guidance and that the answer carries a 480 by 640 face image. The second
 * shows that a failing server ends in code 517 and a timeout in code 514.
 */
package lantabex.hybrid.liveness.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.Start;
import start.StartDriver;

/** Liveness checks as the web side asks for them, through the start command against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class LantabexHybridLivenessPluginTest {

    /**
     * Lines handed to cordovaAnswer while it waits: hold the phone upright, give the camera the
     * face picture and let 200 ms pass.
     */
    private static final String[] HOLD_AND_FILM = {"upright", "frame stubs/camera/face.png", "wait 200"};

    @Rule
    public final StartDriver start = new StartDriver("LantabexHybridLivenessPlugin");

    @Test
    public void aCheckFollowsTheServersGuidanceWithTheSetTextsAndAnswersTheFaceImage() throws Exception {
        start.line("server success");
        // Both text settings share one callback id because their answers are never read.
        start.cordova("Liveness0", "setTiltDeviceText", "[\"Raise the phone\"]");
        start.cordova("Liveness0", "setLookLeftText", "[\"Now look left\"]");
        start.cordova("Liveness1", "startLivness", "[\"" + start.url() + "\",false,\"token\",\"case 7\"]");
        start.line("permission grant");
        // The tilt text shows as soon as the camera is granted, before any face is filmed.
        assertTrue(start.out(), start.out().contains("[snLivenessToastTV] Raise the phone"));

        JSONObject answer = start.cordovaAnswer("Liveness1", true, HOLD_AND_FILM);
        // The look-left text shows only once the check has filmed the face.
        assertTrue(start.out(), start.out().contains("[snLivenessToastTV] Now look left"));
        assertEquals("succeeded", answer.getString("status"));
        byte[] face = Base64.decode(answer.getString("faceImage"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(face, 0, face.length);
        assertEquals(480, image.getWidth());
        assertEquals(640, image.getHeight());
    }

    @Test
    public void aFailingEndAnswersLivenessFailedAndATimeoutLivenessTimeout() throws Exception {
        start.line("server failure");
        start.cordova("Liveness1", "startLivness", "[\"" + start.url() + "\",false,\"token\",\"c1\"]");
        start.line("permission grant");
        JSONObject failed = start.cordovaAnswer("Liveness1", false, HOLD_AND_FILM);
        assertEquals("liveness_failed", failed.getString("description"));
        assertEquals(517, failed.getInt("code"));

        // The server is switched to timing out before a second check starts, and no permission
        // line is needed because the camera was granted for the first check.
        start.line("server timeout");
        start.cordova("Liveness2", "startLivness", "[\"" + start.url() + "\",false,\"token\",\"c2\"]");
        JSONObject timedOut = start.cordovaAnswer("Liveness2", false, HOLD_AND_FILM);
        assertEquals("liveness_timeout", timedOut.getString("description"));
        assertEquals(514, timedOut.getInt("code"));
    }
}
