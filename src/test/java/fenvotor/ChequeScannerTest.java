/*
 * Drives the cheque scanner plugin with driver lines that imitate the web side, as Capacitor calls
 * and as Cordova calls, then reads each answer back from the recorded output. A lifecycle callback
 * is registered before launch and tracks the resumed activity. When licensed is set, the callback
 * also prepares each new scan screen with an OCR manager and its listener, so a test can fetch
 * that listener and feed it results. Without licensed, every scan ends in the refused licence.
 * Helpers build bitmaps, OCR character lists and number-line blocks, and decode the Base64 images
 * found in answers.
 */
package fenvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import fenvotor.control.activities.SNChequeScanActivity;
import fenvotor.control.activities.SNManuallyEntryActivity;
import fenvotor.control.cheque.SNChequeFrontScanResult;
import fenvotor.control.models.uicustomization.SNManualEntryUICustomization;
import fenvotor.ocr.cheque.SNCharacter;
import fenvotor.ocr.cheque.SNCharacterList;
import fenvotor.ocr.cheque.SNChequeOCRListener;
import fenvotor.ocr.cheque.SNChequeOCRManager;
import fenvotor.scanovateimaging.R;
import start.Start;
import start.StartDriver;

/**
 * The cheque scanner's jobs as the web side asks for them, through the start command: the Capacitor
 * plugin FenvoTor and the Cordova plugin FenvoTorScanPlugin. The engine stand-in refuses its licence;
 * the tests behind that check set the scan screen up as a licensed engine leaves it and hand it the
 * results such an engine gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class ChequeScannerTest {

    /**
     * The driver is launched and closed by hand in launch and close instead of through a rule, so
     * the lifecycle callback is already registered when the app starts.
     */
    private final StartDriver start = new StartDriver("FenvoTorScanPlugin");
    /**
     * Last activity passed to onActivityResumed; tests check its type and look up views in it,
     * such as the manual entry screen's edit text.
     */
    private Activity resumed;
    /**
     * Scan screen the callback has already prepared; comparing against it keeps a second resume of
     * the same screen from being set up again, and listener() reads through it.
     */
    private SNChequeScanActivity scanScreen;
    /**
     * Stays false unless a test sets it before starting a scan, in which case every new scan
     * screen is prepared and can be handed results.
     */
    private boolean licensed;

    @Before
    public void launch() throws Exception {
        ((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumed = activity;
                // Prepares a screen only once, only for scan screens and only when the test asked
                // for a licensed engine.
                if (licensed && activity instanceof SNChequeScanActivity && activity != scanScreen) {
                    scanScreen = (SNChequeScanActivity) activity;
                    // As init leaves the screen once the engine has taken its licence.
                    ReflectionHelpers.setField(activity, "chequeOCRManager", new SNChequeOCRManager());
                    // The manager is set first because listener() later reads the scanListener
                    // field from this same manager object.
                    ReflectionHelpers.callInstanceMethod(activity, "setupActivity");
                    ReflectionHelpers.callInstanceMethod(activity, "setScanListener");
                    ReflectionHelpers.setField(activity, "isCameraOpen", true);
                }
            }

            // Only resumes matter, so the other lifecycle events are ignored.
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        start.launch();
    }

    @After
    public void close() {
        // Shuts the driver down after each test so the next test starts with a fresh app.
        start.close();
    }

    @Test
    public void capacitorScansAskForTheCameraAndEndInTheRefusedLicence() throws Exception {
        // The camera prompt is answered by the next driver line, so deny and grant decide how each
        // call ends.
        capacitor("c1", "startScanChequeBack", "{}");
        start.line("permission deny");
        // On Capacitor a refused camera ends in an error that carries a message; on Cordova it
        // ends in abort code 504.
        assertEquals("Permission is required", capacitorAnswer("c1").getJSONObject("error").getString("message"));

        capacitor("c2", "startScanChequeFrontAndBackWithoutManualEntry", "{}");
        start.line("permission grant");
        // Capacitor nests the abort details under error.data, while Cordova's failure answer is
        // the abort object itself.
        JSONObject aborted = capacitorAnswer("c2").getJSONObject("error").getJSONObject("data");
        assertEquals("cannotLoadLicense", aborted.getString("abortReason"));
        assertEquals(506, aborted.getInt("abortCode"));
        // The pause event on the web side shows that the page's activity was paused while the scan
        // screen was open.
        assertTrue(start.out().contains("window.Capacitor.triggerEvent('pause'"));
    }

    @Test
    public void cordovaScansAskForTheCameraAndEndInTheRefusedLicence() throws Exception {
        start.cordova("s1", "startScanChequeFront", "[]");
        start.line("permission deny");
        assertEquals(504, start.cordovaAnswer("s1", false).getInt("abortCode"));

        start.cordova("s2", "startScanChequeFrontAndBack", "[]");
        start.line("permission grant");
        JSONObject aborted = start.cordovaAnswer("s2", false);
        assertEquals("cannotLoadLicense", aborted.getString("abortReason"));
        assertEquals(506, aborted.getInt("abortCode"));
    }

    @Test
    public void manualEntryShowsTheScannedLineChecksTheTypedNumbersAndEndsInTheRefusedLicence() throws Exception {
        // The title is set before the scan starts and must reach the manual entry screen's title
        // view.
        start.cordova("s1", "setManualEntryTitleText", "[\"Type the numbers\"]");
        // The required minimum is 0.8. Only the 3 in block 12345 is at index 2 with correlation
        // 0.5; every other character has 0.95, and -1 marks a block with nothing doubtful.
        JSONObject scanned = new JSONObject().put("requiredMinimumCorrelation", 0.8)
                .put("chequeNumberLineCharacterArray", new JSONArray().put(block("12345", 2)).put(block("12/00345^", -1)).put(block("678901", -1)));
        start.cordova("s2", "startManualEntry", new JSONArray().put(scanned).toString());
        assertTrue(start.out(), start.out().contains("[snManualEntryTitleTv] Type the numbers"));
        // The cheque number field shows the first block, and only the low-correlation character
        // gets a colour span, starting at index 2.
        Spanned chequeNumber = (Spanned) ((TextView) resumed.findViewById(R.id.snManualEntryChequeEditText)).getText();
        assertEquals("12345", chequeNumber.toString());
        ForegroundColorSpan[] doubtful = chequeNumber.getSpans(0, chequeNumber.length(), ForegroundColorSpan.class);
        assertEquals(1, doubtful.length);
        assertEquals(2, chequeNumber.getSpanStart(doubtful[0]));

        // Four digits are one too few for the scanned five-digit number, so approving brings up
        // the too-short alert, and the main button dismisses it.
        start.line("type snManualEntryChequeEditText 1234");
        start.line("tap snManualEntryApproveBtn");
        assertTrue(start.out(), start.out().contains("[snChequeScanAlertDialogMessageTextView] " + new SNManualEntryUICustomization().getChequeNumberTooShortText()));
        start.line("tap snChequeScanAlertDialogBtnMain");

        start.line("type snManualEntryChequeEditText 12345");
        // Eleven digits as the bank gives the bank-not-supported alert.
        start.line("type snManualEntryBankEditText 12345678901");
        start.line("tap snManualEntryApproveBtn");
        assertTrue(start.out(), start.out().contains("[snChequeScanAlertDialogMessageTextView] " + new SNManualEntryUICustomization().getBankNotSupportedText()));
        start.line("tap snChequeScanAlertDialogBtnMain");

        // With bank 12 no alert stops the approval, and the call ends in abort code 506 because
        // the licence was refused.
        start.line("type snManualEntryBankEditText 12");
        start.line("tap snManualEntryApproveBtn");
        assertEquals(506, start.cordovaAnswer("s2", false).getInt("abortCode"));
    }

    @Test
    public void clearAppCacheEmptiesTheAppsFoldersAndAnswers() throws Exception {
        // One file sits in a subfolder of the cache directory and one in the files directory, so
        // clearing has to empty both folders, including nested ones.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pages/page.html");
        File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cheque.jpg");
        for (File file : Arrays.asList(cached, kept)) {
            // The pages folder does not exist yet, and Files.write needs the parent in place.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[]{1});
        }
        capacitor("c1", "clearAppCache", "{}");
        // Capacitor answers data.clear as true, while Cordova answers with the string OK.
        assertTrue(capacitorAnswer("c1").getJSONObject("data").getBoolean("clear"));
        assertFalse(cached.exists() || kept.exists());

        // mkdirs runs again because the first clear may have removed the pages folder along with
        // its file.
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1});
        start.cordova("s1", "clearAppCache", "[]");
        assertTrue(start.out().contains("js: cordova.callbackFromNative('s1',true,1,[\"OK\"]"));
        assertFalse(cached.exists());
    }

    @Test
    public void capacitorAnswersTheBackAndTheFrontResults() throws Exception {
        // Set before the call so the scan screen is prepared when it resumes.
        licensed = true;
        capacitor("c1", "startScanChequeBack", "{}");
        start.line("permission grant");
        // The cropped image is 600 wide and the input image is 1280, so the widths below tell the
        // two images apart after encoding.
        listener().chequeScanBackSucceededWithCroppedChequeImage(image(600, 270), image(1280, 720));
        // Lets 1100 ms pass so the answer is written before it is looked up.
        start.line("wait 1100");
        JSONObject back = capacitorAnswer("c1").getJSONObject("data");
        assertEquals("scanBackSucceeded", back.getString("status"));
        assertEquals(600, decoded(back.getString("chequeBackCroppedImage")).getWidth());
        assertEquals(1280, decoded(back.getString("chequeBackInputImage")).getWidth());

        // Forgets the back scan's screen; the callback sets it again when the next scan screen
        // resumes, and listener() reads that one.
        scanScreen = null;
        // A button text set beforehand must show on the success button after the front is read.
        capacitor("c2", "setChequeFrontSuccessScanBackButtonText", "{\"text\":\"Now the back\"}");
        // No permission line this time, because the camera was granted during c1.
        capacitor("c3", "startScanChequeFrontAndBackWithoutManualEntry", "{}");
        listener().chequeScanFrontSucceededWithData(frontResult());
        start.line("wait 1100");
        JSONObject front = capacitorAnswer("c3").getJSONObject("data");
        assertEquals("scanFrontSucceeded", front.getString("status"));
        // A front answer comes with finished false, followed by the front result.
        assertFalse(front.getBoolean("finished"));
        assertFrontResult(front.getJSONObject("chequeFrontResult"));
        assertTrue(start.out(), start.out().contains("[snChequeScanSuccessBtn] Now the back"));
    }

    @Test
    public void cordovaAnswersTheBackAndTheFrontResultAndOpensItsApproveView() throws Exception {
        licensed = true;
        start.cordova("s1", "startScanChequeBack", "[]");
        start.line("permission grant");
        listener().chequeScanBackSucceededWithCroppedChequeImage(image(600, 270), image(1280, 720));
        start.line("wait 1100");
        JSONObject back = start.cordovaAnswer("s1", true);
        assertEquals("scanBackSucceeded", back.getString("status"));
        assertEquals(270, decoded(back.getString("chequeBackCroppedImage")).getHeight());

        scanScreen = null;
        // These settings are made before the scan starts, so the screen already reflects them when
        // it opens.
        start.cordova("s2", "setChequeFrontSuccessShowApproveView", "[]");
        start.cordova("s3", "setRealTimeErrorBackgroundColor", "[\"#123456\"]");
        start.cordova("s4", "startScanChequeFrontAndBack", "[]");
        // The six-digit colour #123456 arrives as the opaque value 0xFF123456 on the toast view's
        // background.
        assertEquals(0xFF123456, ((ColorDrawable) scanScreen.findViewById(R.id.snToastTv).getBackground()).getColor());
        listener().chequeScanFrontSucceededWithData(frontResult());
        start.line("wait 1100");
        JSONObject front = start.cordovaAnswer("s4", true);
        assertEquals("scanFrontSucceeded", front.getString("status"));
        assertFalse(front.getBoolean("finished"));
        assertFrontResult(front.getJSONObject("chequeFrontResult"));
        // With the approve view set, a read front opens the manual entry screen filled with the
        // scanned cheque number.
        assertTrue(resumed instanceof SNManuallyEntryActivity);
        assertTrue(start.out(), start.out().contains("[snManualEntryChequeEditText] 12345"));
    }

    /** The front of cheque 12345, bank 12, branch 00345, account 678901, as a licensed engine reads it. */
    private static SNChequeFrontScanResult frontResult() {
        SNChequeFrontScanResult result = new SNChequeFrontScanResult();
        result.setChequeImage(image(600, 270));
        result.setInputImage(image(1280, 720));
        result.setChequeNumberLineImage(image(400, 30));
        // The line strings keep the delimiter characters, and the character lists hold each block
        // as given, so block 1 is 1, 2, /, 0, 0, 3, 4, 5, ^.
        result.setChequeNumberLineArray(Arrays.asList("/12345", "|12/00345^", "678901|"));
        result.setChequeNumberLineCharactersArray(Arrays.asList(characters("12345"), characters("12/00345^"), characters("678901")));
        result.setChequeNumber("12345");
        result.setBankNumber("12");
        result.setBranchNumber("00345");
        result.setAccountNumber("678901");
        // The minimum of 0.81 is above the required 0.7, so the correlations pass.
        result.setAverageCorrelation(0.93f);
        result.setMinimumCorrelation(0.81f);
        result.setRequiredMinimumCorrelation(0.7f);
        return result;
    }

    private static void assertFrontResult(JSONObject result) throws Exception {
        assertEquals("12345", result.getString("chequeNumber"));
        assertEquals("12", result.getString("bankNumber"));
        assertEquals("00345", result.getString("branchNumber"));
        assertEquals("678901", result.getString("accountNumber"));
        assertEquals("|12/00345^", result.getJSONArray("chequeNumberLineArray").getString(1));
        // Block 1 is 12/00345^, and its character at index 3 is 0, which shows the character lists
        // survive the JSON conversion.
        assertEquals("0", result.getJSONArray("chequeNumberLineCharacterArray").getJSONArray(1).getJSONObject(3).getString("character"));
        // 0.81f widened to a double is not exactly 0.81, hence the 0.001 tolerance.
        assertEquals(0.81, result.getDouble("minimumCorrelation"), 0.001);
        assertEquals("OCR", result.getString("resultsSource"));
        // Widths 600 and 400 tell the cropped cheque image apart from the number line image.
        assertEquals(600, decoded(result.getString("chequeFrontCroppedImage")).getWidth());
        assertEquals(400, decoded(result.getString("chequeFrontNumberLineImage")).getWidth());
    }

    private static SNCharacterList characters(String block) {
        SNCharacterList characters = new SNCharacterList();
        // Every character gets correlation 0.9.
        for (char c : block.toCharArray()) characters.add(new SNCharacter(c, 0.9f));
        return characters;
    }

    /** A block of the number line as the web side hands it back; the character at doubtful is read with low correlation. */
    private static JSONArray block(String block, int doubtful) throws Exception {
        JSONArray characters = new JSONArray();
        for (int i = 0; i < block.length(); i++) {
            // Passing -1 as doubtful leaves every character at 0.95.
            characters.put(new JSONObject().put("character", String.valueOf(block.charAt(i))).put("correlation", i == doubtful ? 0.5 : 0.95));
        }
        return characters;
    }

    private static Bitmap image(int width, int height) {
        // A solid bitmap is enough here, because the tests only check the size after encoding and
        // decoding.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFFE0E0D0);
        return image;
    }

    private static Bitmap decoded(String base64) {
        // BitmapFactory returns null for bytes it cannot decode, so a bad image fails the test at
        // the next getWidth or getHeight.
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private SNChequeOCRListener listener() {
        // Goes through two private fields, the screen's manager and then that manager's listener,
        // so it needs a screen prepared while licensed was true.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(scanScreen, "chequeOCRManager"), "scanListener");
    }

    private void capacitor(String callbackId, String method, String options) throws Exception {
        // Options are parsed from JSON text, so a malformed options string fails the test here.
        start.line(new JSONObject().put("callbackId", callbackId).put("pluginId", "FenvoTor").put("methodName", method)
                .put("options", new JSONObject(options)).toString());
    }

    /** The last answer of that Capacitor call. */
    private JSONObject capacitorAnswer(String callbackId) throws Exception {
        String out = start.out();
        String head = "js: window.Capacitor.fromNative(";
        // Searches backwards from the last Capacitor answer, so the first one that matches is that
        // call's latest answer.
        for (int at = out.lastIndexOf(head); at >= 0; at = out.lastIndexOf(head, at - 1)) {
            // Each answer's JSON runs from just after the head up to the next closing parenthesis
            // that ends a line.
            JSONObject answer = new JSONObject(out.substring(at + head.length(), out.indexOf(")\n", at)));
            if (callbackId.equals(answer.getString("callbackId"))) return answer;
        }
        // Failing with the whole output shows which answers did arrive.
        throw new AssertionError("no answer to " + callbackId + " in\n" + out);
    }
}
