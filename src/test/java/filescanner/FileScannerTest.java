/*
 * At start the app alerts that its bundle does not match its signature. The test waits for that
 * dialog, taps its button and expects the next output to report the main activity finished.
 */
package filescanner;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import start.Start;
import start.StartDriver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class FileScannerTest {

    @Rule
    public final StartDriver start = new StartDriver();

    @Test
    public void atStartABundleThatDoesNotMatchItsSignatureIsAlertedAndTheButtonEndsTheActivity() throws Exception {
        // Polls up to 250 times, 20 ms apart, until a dialog shows.
        for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == null; i++) start.line("wait 20");
        // Only output written after this length is checked, so earlier screen lines cannot match.
        int before = start.out().length();
        start.line("tap button1");
        String out = start.out();
        assertTrue(out, out.startsWith("screen: io.ionic.nh.MainActivity (finished)", before));
    }
}
