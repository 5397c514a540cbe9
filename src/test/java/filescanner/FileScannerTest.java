package filescanner;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import start.Start;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class FileScannerTest {

    @Test
    public void atStartABundleThatDoesNotMatchItsSignatureIsAlertedAndTheButtonEndsTheActivity() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Start start = new Start();
        start.launch(new PrintStream(printed, true, "UTF-8"));
        try {
            for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == null; i++) start.line("wait 20");
            printed.reset();
            start.line("tap button1");
        } finally {
            start.close();
        }
        String out = printed.toString("UTF-8");
        assertTrue(out, out.startsWith("screen: io.ionic.nh.MainActivity (finished)"));
    }
}
