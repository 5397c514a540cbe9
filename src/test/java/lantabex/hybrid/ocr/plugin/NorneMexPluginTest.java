/*
 * Drives the scan actions of the NorneMex plugin through StartDriver in the way the web side calls
 * them. Each test queues server lines and bridge calls under fixed callback ids, grants the camera
 * permission, and then reads the JSON answer that comes back for that id. The three tests cover a
 * successful Israeli ID scan with a custom hint text, the checking of arguments, and the server's
 * error event.
 */
package lantabex.hybrid.ocr.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import nornemex.ocr.common.SNUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.Start;
import start.StartDriver;

/** ID-document scans as the web side asks for them, through the start command against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class NorneMexPluginTest {

    @Rule
    public final StartDriver start = new StartDriver("NorneMexPlugin");

    @Test
    public void anIdScanShowsTheSetTextsSendsTheFrameAndAnswersTheServersResult() throws Exception {
        // Puts the server in success mode before any scan action is sent.
        start.line("server success");
        // The hint text is set in its own call before the scan starts, and the scan screen's hint
        // view must then show it.
        start.cordova("NorneMexPlugin0", "setScanInstructionTextForCardNotFound", "[\"Put the card in the frame\"]");
        start.cordova("NorneMexPlugin1", "startScanIsraeliId", "[\"" + start.url() + "\",\"case 42\"]");
        start.line("permission grant");
        assertTrue(start.out(), start.out().contains("[snScanFadingHintTV] Put the card in the frame"));

        // The trailing strings have the form of start lines, one frame line with the card image
        // and then a 200 ms wait, given before the answer for this id is read.
        JSONObject answer = start.cordovaAnswer("NorneMexPlugin1", true, "frame stubs/camera/card.png", "wait 200");
        assertEquals("succeeded", answer.getString("status"));
        JSONObject read = answer.getJSONObject("result_data");
        // The case id goes out as "case 42" and comes back as "case42", so the space is gone by
        // the time the result arrives.
        assertEquals("case42", read.getString("caseId"));
        assertEquals("IL_ID", read.getString("service"));
        assertEquals(640, read.getJSONArray("frames").getJSONObject(0).getInt("width"));
        assertEquals(480, read.getJSONArray("frames").getJSONObject(0).getInt("height"));
    }

    @Test
    public void aMissingArgumentOrAUrlThatIsNoneAnswersWrongArgs() throws Exception {
        // Only the URL is passed, with no case id, and this is answered with wrong_args and code
        // 510.
        start.cordova("NorneMexPlugin1", "startScanIsraeliDrivingLicense", "[\"http://127.0.0.1:1/\"]");
        JSONObject missing = start.cordovaAnswer("NorneMexPlugin1", false);
        assertEquals("wrong_args", missing.getString("description"));
        assertEquals(510, missing.getInt("code"));

        // Here both arguments are present, but the first is not a URL, and the error text must
        // name the rejected value.
        start.cordova("NorneMexPlugin2", "startScanMRZ", "[\"not a url\",\"c1\"]");
        JSONObject notUrl = start.cordovaAnswer("NorneMexPlugin2", false);
        assertEquals(510, notUrl.getInt("code"));
        assertTrue(notUrl.toString(), notUrl.getString("error_description").contains("not a url"));

        // The highest port is a port.
        assertTrue(SNUtils.inferUrlValidity(new URL("http://127.0.0.1:65535/")).isValid());
    }

    @Test
    public void theServersErrorEventAnswersServerError() throws Exception {
        // The server is put in error mode before the scan starts, so the frame fed below ends in a
        // failure.
        start.line("server error");
        start.cordova("NorneMexPlugin1", "startScanMRZ", "[\"" + start.url() + "\",\"c9\"]");
        start.line("permission grant");

        JSONObject answer = start.cordovaAnswer("NorneMexPlugin1", false, "frame stubs/camera/card.png", "wait 200");
        assertEquals("server_error", answer.getString("description"));
        assertEquals(515, answer.getInt("code"));
        // The error text names the service, the case id and the number of frames fed, which is 1
        // here.
        assertEquals("MRZ of case c9 failed after 1 frame(s)", answer.getString("error_description"));
    }
}
