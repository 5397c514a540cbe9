package lantabex.hybrid.ocr.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** ID-document scans as the web side asks for them, through the start command against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class NorneMexPluginTest {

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
    public void anIdScanShowsTheSetTextsSendsTheFrameAndAnswersTheServersResult() throws Exception {
        start.line("server success");
        call("NorneMexPlugin0", "setScanInstructionTextForCardNotFound", "[\"Put the card in the frame\"]");
        call("NorneMexPlugin1", "startScanIsraeliId", "[\"" + url() + "\",\"case 42\"]");
        start.line("permission grant");
        assertTrue(out(), out().contains("[snScanFadingHintTV] Put the card in the frame"));

        JSONObject answer = answer("NorneMexPlugin1", true, "frame stubs/camera/card.png", "wait 200");
        assertEquals("succeeded", answer.getString("status"));
        JSONObject read = answer.getJSONObject("result_data");
        assertEquals("case42", read.getString("caseId"));
        assertEquals("IL_ID", read.getString("service"));
        assertEquals(640, read.getJSONArray("frames").getJSONObject(0).getInt("width"));
        assertEquals(480, read.getJSONArray("frames").getJSONObject(0).getInt("height"));
    }

    @Test
    public void aMissingArgumentOrAUrlThatIsNoneAnswersWrongArgs() throws Exception {
        call("NorneMexPlugin1", "startScanIsraeliDrivingLicense", "[\"http://127.0.0.1:1/\"]");
        JSONObject missing = answer("NorneMexPlugin1", false);
        assertEquals("wrong_args", missing.getString("description"));
        assertEquals(510, missing.getInt("code"));

        call("NorneMexPlugin2", "startScanMRZ", "[\"not a url\",\"c1\"]");
        JSONObject notUrl = answer("NorneMexPlugin2", false);
        assertEquals(510, notUrl.getInt("code"));
        assertTrue(notUrl.toString(), notUrl.getString("error_description").contains("not a url"));
    }

    @Test
    public void theServersErrorEventAnswersServerError() throws Exception {
        start.line("server error");
        call("NorneMexPlugin1", "startScanMRZ", "[\"" + url() + "\",\"c9\"]");
        start.line("permission grant");

        JSONObject answer = answer("NorneMexPlugin1", false, "frame stubs/camera/card.png", "wait 200");
        assertEquals("server_error", answer.getString("description"));
        assertEquals(515, answer.getInt("code"));
        assertEquals("MRZ of case c9 failed after 1 frame(s)", answer.getString("error_description"));
    }

    private void call(String callbackId, String action, String args) throws Exception {
        start.line(new JSONObject().put("type", "cordova").put("callbackId", callbackId)
                .put("service", "NorneMexPlugin").put("action", action).put("actionArgs", args).toString());
    }

    private String out() throws Exception {
        return printed.toString("UTF-8");
    }

    private String url() throws Exception {
        String out = out();
        int at = out.indexOf("stand-in server: ") + "stand-in server: ".length();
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
