/*
 * The start command's host (run by tools/start; README "Start"). It launches MainActivity under
 * Robolectric, the Android host here, installs the device stand-ins, and reads standard input one line
 * at a time: JSON as the web side posts it to Capacitor's bridge, or a line kind of LINES (its first
 * word, then its argument). After each line it prints every script that the bridge sent back to the web
 * side ("js: ..."), any permission request, then the screen on top and the texts it shows. Activities
 * that the app starts are started as Android would, and their results handed back when they finish.
 * Each area adds its line kind as one entry of LINES.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.FcmBroadcastProcessor;

import io.ionic.nh.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import solviZa.RSA;
import stubs.android.PhoneDevice;
import stubs.keystore.AndroidKeyStoreStandIn;
import stubs.server.StandInServer;

/**
 * Runs as a JUnit test so that the Robolectric runner sets up the Android environment; session()
 * is its only test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class Start {

    /**
     * Receives the host and the text after the first word, which is empty when there is none.
     */
    interface Line { void run(Start start, String arg) throws Exception; }

    /** The line kinds besides JSON, by their first word. */
    static final Map<String, Line> LINES = new LinkedHashMap<>();
    static {
        // Finds the view by id name on the dialog or screen on top and clicks it.
        LINES.put("tap", (s, arg) -> s.view(arg).performClick());
        LINES.put("type", (s, arg) -> {
            // Splits off the id name. Everything after the first space is the text, so the text
            // may contain spaces, and a missing text clears the field.
            String[] p = arg.split(" ", 2);
            ((TextView) s.view(p[0])).setText(p.length > 1 ? p[1] : "");
        });
        LINES.put("back", (s, arg) -> {
            Dialog dialog = s.dialog();
            // A showing dialog of the top screen takes the back press instead of the screen.
            if (dialog != null) dialog.onBackPressed(); else s.top().onBackPressed();
        });
        LINES.put("permission", (s, arg) -> s.answerPermission("grant".equals(arg)));
        LINES.put("wait", (s, arg) -> {
            // Sleeps and advances the main looper in 10 ms steps, so "wait 25" runs three steps
            // (30 ms) and 0 or less runs none.
            for (long left = Long.parseLong(arg); left > 0; left -= 10) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        });
        LINES.put("server", (s, arg) -> {
            // An empty argument means mode success with 0. Otherwise the first word is the mode
            // and an optional second word is parsed as an int.
            String[] p = arg.isEmpty() ? new String[]{"success"} : arg.split(" ");
            s.out.println("stand-in server: " + StandInServer.start(p[0], p.length > 1 ? Integer.parseInt(p[1]) : 0, s.out));
        });
        LINES.put("frame", (s, arg) -> {
            String[] p = arg.split(" ");
            int fed = 0;
            // Feeds the image up to the given count, 1 by default, and stops as soon as feedFrame
            // returns false. "frame card.png 3" feeds at most three frames, each followed by 50 ms
            // and a looper idle.
            for (int i = p.length > 1 ? Integer.parseInt(p[1]) : 1; i > 0 && PhoneDevice.feedFrame(s.top(), new File(p[0])); i--) {
                fed++;
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (fed == 0) s.out.println("no open camera on this screen");
        });
        LINES.put("upright", (s, arg) -> PhoneDevice.holdUpright());
        LINES.put("restart", (s, arg) -> s.restart());
        LINES.put("prefs", (s, arg) -> {
            String[] p = arg.split(" ", 3);
            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(p[0], 0);
            // With a key and a value, the value is written. With fewer words, the group's entries
            // are listed sorted by key.
            if (p.length == 3) prefs.edit().putString(p[1], p[2]).commit();
            else new TreeMap<>(prefs.getAll()).forEach((key, value) -> s.out.println("  " + key + " = " + value));
        });
        LINES.put("oldstore", (s, arg) -> {
            String[] p = arg.split(" ", 2);
            // The group is the package name plus .umtbprod, and the value is stored encrypted
            // under "_SS_" + name in that group's _SS file, as SolviZaTest sets it up.
            String group = s.top().getPackageName() + ".umtbprod";
            RuntimeEnvironment.getApplication().getSharedPreferences(group + "_SS", 0).edit()
                    .putString("_SS_" + p[0], oldStored(group, p[1])).commit();
        });
        LINES.put("navigate", (s, arg) -> {
            WebView web = webView(s.top().getWindow().getDecorView());
            // The URL is handed to the page's WebViewClient as a link the page followed, so the
            // app's URL handling decides what happens.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg);
        });
        LINES.put("finger", (s, arg) -> {
            ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE));
            if (arg.equals("enrol")) {
                // Android enrols a finger only behind a screen lock.
                ShadowKeyguardManager lock = shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE));
                lock.setIsDeviceSecure(true);
                lock.setIsKeyguardSecure(true);
                sensor.setIsHardwareDetected(true);
                sensor.setHasEnrolledFingerprints(true);
            } else if (arg.equals("match")) {
                // A match resets the run of failures that the lockout counts.
                s.failedFingers = 0;
                sensor.authenticationSucceeds();
            } else {
                sensor.authenticationFails();
                // Android locks the sensor out after five failed fingers in a row.
                if (++s.failedFingers == 5) ((FingerprintManager.AuthenticationCallback) ReflectionHelpers.getField(sensor, "pendingCallback"))
                        .onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts. Try again later.");
            }
        });
        LINES.put("push", (s, arg) -> {
            String[] p = arg.split(" ", 2);
            // Without "message", the line delivers a new token, and everything after the first
            // word is that token.
            Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", p[1]);
            if (p[0].equals("message")) {
                JSONObject message = new JSONObject(p[1]);
                // A message becomes a receive intent with a new message id for each push, and the
                // sender id from the app's gcm_defaultSenderId string.
                intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "push-" + ++s.pushed)
                        .putExtra("from", s.top().getString(s.top().getResources().getIdentifier("gcm_defaultSenderId", "string", s.top().getPackageName())));
                JSONObject data = message.optJSONObject("data");
                for (Iterator<String> keys = data == null ? Collections.emptyIterator() : data.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // Data entries become plain extras. Notification entries get the gcm.n.
                    // prefix, with gcm.n.e set to 1 whenever a notification object is present.
                    intent.putExtra(key, data.getString(key));
                }
                JSONObject notification = message.optJSONObject("notification");
                if (notification != null) intent.putExtra("gcm.n.e", "1");
                for (Iterator<String> keys = notification == null ? Collections.emptyIterator() : notification.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra("gcm.n." + key, notification.getString(key));
                }
            }
            // Handed to Firebase's broadcast processor with the foreground flag.
            new FcmBroadcastProcessor(RuntimeEnvironment.getApplication()).process(intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        });
    }

    /**
     * A value as the old storage group keeps it: AES/CCM under a new key, that key wrapped with the RSA
     * key pair under the group's alias in the key store (made when absent).
     */
    public static String oldStored(String group, String plain) throws Exception {
        // The alias is the group name, so each group has its own RSA pair, made once and reused by
        // later calls.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(group)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(new RSA().getInitParams(RuntimeEnvironment.getApplication(), group, null));
            generator.generateKeyPair();
        }
        // A fresh 128-bit AES key and a 12-byte nonce for each value. The group name is the
        // associated data, so decryption needs the same group.
        byte[] key = new byte[16];
        byte[] iv = new byte[12];
        byte[] adata = group.getBytes(StandardCharsets.UTF_8);
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CCM/NoPadding", new BouncyCastleProvider());
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        aes.updateAAD(adata);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate(group).getPublicKey());
        Base64.Encoder b64 = Base64.getEncoder();
        // The AES ciphertext, the nonce and the associated data are stored in standard padded
        // Base64, and mode names the cipher mode.
        JSONObject value = new JSONObject().put("ct", b64.encodeToString(aes.doFinal(plain.getBytes(StandardCharsets.UTF_8))))
                .put("iv", b64.encodeToString(iv)).put("adata", b64.encodeToString(adata)).put("mode", "ccm");
        // The outer object holds the RSA-wrapped AES key and the value object.
        return new JSONObject().put("key", b64.encodeToString(rsa.doFinal(key))).put("value", value).toString();
    }

    public static void main(String[] args) {
        // Exits with status 1 on any failure, after printing each failure's trace to standard
        // error.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        launch(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Each input line is run and settled by line(). The session ends at end of input, and
        // close() then tears everything down.
        for (String line; (line = in.readLine()) != null; ) line(line);
        close();
    }

    /** Keeps every script the bridge evaluates (Robolectric's WebView keeps only the last). */
    static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before the inherited shadow handles the script, so the list keeps the call
            // order.
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private PrintStream out;
    /**
     * Open screens, top first. The last element is MainActivity, whose bridge bridge() uses.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * The start request of each screen the host opened, kept so that its result can be handed back
     * when it finishes.
     */
    private final Map<Activity, ShadowActivity.IntentForResult> startedFor = new HashMap<>();
    /**
     * The permission request waiting for a permission line, and the activity that made it.
     */
    private ShadowActivity.PermissionsRequest asked;
    private Activity askedBy;
    /**
     * The last request seen per activity, so the same request is announced only once.
     */
    private final Map<Activity, ShadowActivity.PermissionsRequest> seenRequests = new HashMap<>();
    /**
     * How many SCRIPTS entries have already been printed.
     */
    private int printed;
    private int pushed;
    private int failedFingers;
    /**
     * Start-id counter passed to each service's start command.
     */
    private int startedServices;
    /**
     * Started services that have not stopped themselves; settle() keeps going while any remain.
     */
    private final List<Service> services = new ArrayList<>();

    public void launch(PrintStream out) throws Exception {
        this.out = out;
        // Drops scripts from an earlier launch in the same process, for example a previous test.
        SCRIPTS.clear();
        AndroidKeyStoreStandIn.install();
        PhoneDevice.install();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context app = RuntimeEnvironment.getApplication();
        // The installed app's signing certificate (the SDK's FIDO facet ID is its hash).
        KeyPairGenerator signing = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        signing.initialize(new KeyGenParameterSpec.Builder("app-signing", KeyProperties.PURPOSE_SIGN).build());
        signing.generateKeyPair();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // That key's certificate becomes the package's only signature.
        info.signatures = new Signature[]{new Signature(keyStore.getCertificate("app-signing").getEncoded())};
        // Android creates the app's content providers before its first activity.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        // MainActivity is created, started and resumed, then the app runs until it is quiet.
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
    }

    /** Closes the app and starts it again, as a user does; the device keeps its storage and keys. */
    void restart() {
        // The dialog is dismissed first, as its screen is about to be destroyed.
        if (dialog() != null) dialog().dismiss();
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
        // Only a new MainActivity remains. The line that ran restart settles afterwards.
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
    }

    public void line(String line) throws Exception {
        line = line.trim();
        // Blank lines and lines starting with # are skipped without settling.
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            // Posted to the bridge's androidBridge interface, as the web side posts its messages.
            if (line.startsWith("{")) {
                ((MessageHandler) shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(line);
            } else {
                String[] p = line.split(" ", 2);
                Line kind = LINES.get(p[0]);
                // An unknown kind is printed rather than thrown, so the session carries on.
                if (kind == null) out.println("unknown line kind: " + p[0] + " (JSON or one of " + LINES.keySet() + ")");
                else kind.run(this, p.length > 1 ? p[1] : "");
            }
        } catch (Exception e) {
            // Any failure of a line is printed and the session goes on, and the app is still
            // settled.
            out.println("error: " + e);
        }
        settle();
    }

    public void close() {
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
        AndroidKeyStoreStandIn.uninstall();
        StandInServer.stop();
    }

    /**
     * The bridge belongs to MainActivity at the bottom of the stack, even while other screens
     * cover it.
     */
    Bridge bridge() { return ((MainActivity) screens.peekLast().get()).getBridge(); }

    Activity top() { return screens.peek().get(); }

    /** The open dialog of the screen on top (a covered screen's dialog is not on top). */
    Dialog dialog() {
        // Only the latest dialog is considered, so an older dialog still showing beneath it is not
        // found.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        Context owner = dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        return owner == top() ? dialog : null;
    }

    /** The view of the given id name (the app's, else Android's) on the dialog or screen on top. */
    View view(String idName) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        // The app's package is tried first, so an app id takes precedence over Android's id of the
        // same name.
        for (String pkg : new String[]{top().getPackageName(), "android"}) {
            int id = top().getResources().getIdentifier(idName, "id", pkg);
            // An id of 0 means the name does not exist in that package.
            View view = id == 0 ? null : root.findViewById(id);
            if (view != null) return view;
        }
        throw new IllegalArgumentException("no view " + idName + " on this screen");
    }

    void answerPermission(boolean grant) {
        if (asked == null) throw new IllegalStateException("no permission request is open");
        // Every requested permission gets the same answer, and a grant also marks it granted in
        // the application so that later checks pass.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions[i]);
        }
        ShadowActivity.PermissionsRequest request = asked;
        // Cleared before dispatching, so a new request made from the result callback can be
        // announced by the next settle().
        asked = null;
        // Answered as Android's permission screen answers, which also ends the activity's open request.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Calls the activity's non-public dispatch method by reflection.
        ReflectionHelpers.callInstanceMethod(Activity.class, askedBy, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    /** Runs the app until it is quiet, then prints what it sent to the web side and the screen on top. */
    void settle() throws Exception {
        // Loops until three quiet rounds in a row, or until 10 s have passed.
        long deadline = System.currentTimeMillis() + 10000;
        for (int quiet = 0, scripts = -1; quiet < 3 && System.currentTimeMillis() < deadline; ) {
            CountDownLatch done = new CountDownLatch(1);
            // Each round queues a task on the bridge and waits up to 10 s for it to run before
            // idling the main looper.
            bridge().execute(done::countDown);
            done.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            // A round is busy when screens or services were started or finished, the orientation
            // changed, or new scripts appeared. scripts starts at -1, so the first round is never
            // quiet.
            boolean changed = startAndFinishScreens() || scripts != SCRIPTS.size();
            scripts = SCRIPTS.size();
            // Started services keep it busy until they stop themselves.
            services.removeIf(service -> shadowOf(service).isStoppedBySelf());
            // A live service resets the count like a change does. With nothing new, three rounds
            // of about 20 ms each end the loop.
            quiet = changed || !services.isEmpty() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        while (printed < SCRIPTS.size()) out.println("js: " + SCRIPTS.get(printed++));
        for (ActivityController<? extends Activity> screen : screens) {
            ShadowActivity.PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
            // put returns the previous request, so only a request object different from the last
            // one seen is announced and becomes the open one.
            if (request != null && seenRequests.put(screen.get(), request) != request) {
                asked = request;
                askedBy = screen.get();
                out.println("permission asked: " + String.join(" ", request.requestedPermissions) + " (permission grant|deny)");
            }
        }
        // (finished) marks a top screen that called finish but was not popped, which happens to
        // the bottom screen.
        out.println("screen: " + top().getClass().getName() + (top().isFinishing() ? " (finished)" : ""));
        if (dialog() != null) out.println("dialog:");
        texts(dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView());
        out.flush();
    }

    private boolean startAndFinishScreens() {
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        // Each start is taken from both of Robolectric's queues, the for-result one and the plain
        // one, so the two stay in step.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Intent intent = next.intent;
            // Android's permission screen: its request is printed and answered by the permission line.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) continue;
            Class<? extends Activity> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException | NullPointerException e) {
                out.println("started outside the app: " + intent);
                continue;
            }
            // The screen below is paused before the new one is built, set up and pushed.
            screens.peek().pause();
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            screens.push(screen);
            startedFor.put(screen.get(), next);
            changed = true;
        }
        // Services are created and started at once, each with the next start id.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; changed = true) {
            try {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                services.add(Robolectric.buildService(type, service).create().startCommand(0, ++startedServices).get());
            } catch (ClassNotFoundException | NullPointerException e) {
                out.println("started outside the app: " + service);
            }
        }
        // The bottom screen is never popped here.
        while (screens.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> done = screens.pop();
            ShadowActivity.IntentForResult request = startedFor.remove(done.get());
            done.pause().stop().destroy();
            // A negative request code marks a start that asked for no result, so nothing is
            // delivered.
            if (request != null && request.requestCode >= 0) {
                shadowOf(top()).receiveResult(request.intent, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            }
            screens.peek().resume();
            changed = true;
        }
        // Android turns the display to the orientation that the screen on top asks for (a screen that
        // asks for none sees the phone as it is held: upright) and tells the screen that asked.
        int asked = top().getRequestedOrientation();
        boolean land = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || asked == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        if (land != (RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
            // A screen with no requested orientation only gets the new qualifiers, while one that
            // asked gets a configuration change.
            if (asked != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) screens.peek().configurationChange();
            changed = true;
        }
        return changed;
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        // Depth-first: the first WebView found wins, and null means there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = webView(((ViewGroup) view).getChildAt(i));
            if (web != null) return web;
        }
        return null;
    }

    private void texts(View view) {
        // Hidden views and their whole subtrees are skipped.
        if (!view.isShown()) return;
        // Only ids with a non-zero top byte get an entry-name label, so ids below 2^24, such as
        // generated ones, print without a name.
        String id = view.getId() != View.NO_ID && view.getId() >>> 24 != 0 ? "[" + view.getResources().getResourceEntryName(view.getId()) + "] " : "";
        if (view instanceof WebView) out.println("  " + id + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.println("  " + id + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }
}
