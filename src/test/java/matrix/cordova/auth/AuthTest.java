/*
 * Exercises the FIDO UAF flow of the Auth plugin through the bridge. Helpers build Reg, Auth and
 * Dereg requests, send each under a fresh callback id, poll the output for the callbackFromNative
 * script and parse its payload. The responses are split into TLV tags and checked in the way a
 * server checks them: the AAID, the final-challenge hash, the key id, the signature over the raw
 * TLV block and the sign counter. Tests that need a working init run with the LicensedInitConfig
 * shadow and call init() first, which enrols a finger.
 */
package matrix.cordova.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.FidoSdkTest;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.init.LicensedInitConfig;
import com.qualevik.fido.client.sdk.keys.KeyRecord;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvValue;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.Start;
import start.StartDriver;

/**
 * The Auth plugin's actions as the web side calls them through the bridge, on the start command's
 * device with a finger enrolled. Behind the licence check (test-only licensed state), a server's
 * requests go in and the responses are checked as the server would check them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class, instrumentedPackages = "com.qualevik.fido.client.sdk.init")
public class AuthTest {

    /**
     * The only authenticator that getAuthenticators must report, and the AAID that the policy()
     * requests accept.
     */
    static final String FINGERPRINT = "D409#0102";
    /**
     * Goes into every request header, and must match the appID inside each response's decoded
     * final-challenge parameters.
     */
    static final String APP_ID = "https://bank.example/facets";

    @Rule
    public final StartDriver start = new StartDriver("Auth");
    /**
     * Numbers the callback ids within one test, so that every action gets its own id and answers
     * cannot be mixed up.
     */
    private int calls;

    /** Calls an action as the web side does; returns its callback id. */
    private String send(String action, String... args) throws Exception {
        // Pre-increment, so the first id is Auth1.
        String id = "Auth" + ++calls;
        start.cordova(id, action, new JSONArray(args).toString());
        return id;
    }

    /** Calls an action and returns the payload of its answer, which must have that outcome. */
    private JSONArray call(String action, boolean succeeds, String... args) throws Exception {
        return answer(send(action, args), succeeds);
    }

    /** Lets the app run (up to 5 s) until it printed the text after that position; returns all it printed. */
    private String awaitPrinted(String text, int from) throws Exception {
        // Polls 50 times with 100 ms wait lines. It returns the output even if the text never
        // appears, so the caller's assertion prints what was there.
        for (int i = 0; i < 50 && start.out().indexOf(text, from) < 0; i++) start.line("wait 100");
        return start.out();
    }

    private JSONArray answer(String id, boolean succeeds) throws Exception {
        // Searches from the start of the output, because each id is used only once in a test.
        String out = awaitPrinted("callbackFromNative('" + id + "'", 0);
        // Group 1 is the success flag and group 2 the payload array; the lazy match ends at the
        // first ] that is followed by ,true); or ,false);. The status number is not checked.
        Matcher answer = Pattern.compile("callbackFromNative\\('" + id + "',(true|false),\\d+,(\\[.*?\\]),(true|false)\\);").matcher(out);
        assertTrue(out, answer.find());
        // The payload is the assertion message, so a wrong outcome shows the error text or result
        // that came back.
        assertEquals(answer.group(2), succeeds, Boolean.parseBoolean(answer.group(1)));
        return new JSONArray(answer.group(2));
    }

    private static String request(String op, String body) throws Exception {
        // Wraps one UAF message with protocol version 1.0, APP_ID and op in a one-element array.
        // body must be JSON members without braces, such as a challenge followed by policy(...).
        return "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"appID\":\"" + APP_ID + "\",\"op\":\"" + op + "\"}," + body + "}]";
    }

    /**
     * One accepted set with one criterion that names only the given AAID.
     */
    private static String policy(String aaid) {
        return "\"policy\":{\"accepted\":[[{\"aaid\":[\"" + aaid + "\"]}]]}";
    }

    private static String challenge(String text) {
        // Unpadded URL-safe Base64, the same form in which the challenge is later found inside the
        // decoded fcParams.
        return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private void init() throws Exception {
        // The finger is enrolled before init, which must then succeed. Tests with the
        // LicensedInitConfig shadow call this.
        start.line("finger enrol");
        call("init", true);
    }

    private boolean registered() throws Exception {
        JSONArray authenticators = call("getAuthenticators", true).getJSONArray(0);
        // Exactly one authenticator must be listed, the fingerprint one, and its isRegistered flag
        // is the result.
        assertEquals(authenticators.toString(), 1, authenticators.length());
        assertEquals(FINGERPRINT, authenticators.getJSONObject(0).getString("aaid"));
        return authenticators.getJSONObject(0).getBoolean("isRegistered");
    }

    private static String registration(String user, String policy) throws Exception {
        return request("Reg", "\"challenge\":\"" + challenge("registration of " + user) + "\",\"username\":\"" + user + "\"," + policy);
    }

    private static String authentication() throws Exception {
        return request("Auth", "\"challenge\":\"" + challenge("authentication") + "\"," + policy(FINGERPRINT));
    }

    /** Registers the user with a matching finger on the fingerprint screen; returns the response the server gets. */
    private String register(String user) throws Exception {
        // Length of the output before sending, so the wait below only accepts a capture screen
        // printed after this call and not one from an earlier registration.
        int before = start.out().length();
        String id = send("registerUser", registration(user, policy(FINGERPRINT)));
        String out = awaitPrinted("screen: " + CaptureActivity.class.getName(), before);
        assertTrue(out, out.indexOf("screen: " + CaptureActivity.class.getName(), before) >= 0);
        // The finger is matched only once the capture screen is up.
        start.line("finger match");
        // completeRegReq is a JSON array string, ready both for the checks and for
        // completeRegistration.
        return answer(id, true).getJSONObject(0).getString("completeRegReq");
    }

    /** The final challenge parameters as the server checks them, and their hash. */
    private static byte[] checkFinalChallenge(JSONObject response, String challenge) throws Exception {
        String fcParams = response.getString("fcParams");
        // fcParams is decoded as URL-safe Base64 JSON. The hash returned below is over the
        // still-encoded string's UTF-8 bytes.
        JSONObject fc = new JSONObject(new String(Base64.decode(fcParams, Base64.URL_SAFE)));
        assertEquals(APP_ID, fc.getString("appID"));
        assertEquals(challenge, fc.getString("challenge"));
        return MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes("UTF-8"));
    }

    private static int signCounter(Map<Integer, TlvValue> tags) {
        // The counters tag is read as a little-endian int from its first four bytes.
        return ByteBuffer.wrap(tags.get(TlvTag.TAG_COUNTERS.value).value).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static String keyId(String regResponse) throws Exception {
        String assertion = new JSONArray(regResponse).getJSONObject(0).getJSONArray("assertions").getJSONObject(0).getString("assertion");
        // Parsed with true, as registration assertions are parsed elsewhere in this class;
        // authentication assertions use false.
        byte[] keyId = FidoSdkTest.tags(assertion, true).get(TlvTag.TAG_KEYID.value).value;
        return Base64.encodeToString(keyId, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void theStartCommandsInitAnswersTheLicenceErrorAndPinAndBioFollowTheDevice() throws Exception {
        // Before a finger is enrolled, neither a PIN nor a finger is reported. After the enrol
        // line below, both are.
        assertFalse(call("pinIsSetup", true).getJSONObject(0).getBoolean("pinIsSetup"));
        assertFalse(call("bioIsAvailable", true).getJSONObject(0).getBoolean("hasEnrolled"));
        String error = call("init", false).getString(0);
        // Without the licence shadow, init fails with the access-denied code and the licence
        // message.
        assertTrue(error, error.contains("fail:error " + Error.AUTHENTICATOR_ACCESS_DENIED.getCode()) && error.contains("license is not valid"));
        assertTrue(call("getAuthenticators", false).getString(0).contains("Code: 160"));
        start.line("finger enrol");
        assertTrue(call("pinIsSetup", true).getJSONObject(0).getBoolean("pinIsSetup"));
        JSONObject bio = call("bioIsAvailable", true).getJSONObject(0);
        assertTrue(bio.getBoolean("isHardwareDetected") && bio.getBoolean("hasEnrolled"));
    }

    @Test
    @Config(shadows = LicensedInitConfig.class)
    public void aMatchingFingerRegistersAndAuthenticatesWithSignaturesTheServerVerifies() throws Exception {
        init();
        assertFalse(registered());

        String regResponse = register("alice");
        JSONObject reg = new JSONArray(regResponse).getJSONObject(0);
        Map<Integer, TlvValue> krd = FidoSdkTest.tags(reg.getJSONArray("assertions").getJSONObject(0).getString("assertion"), true);
        assertEquals(FINGERPRINT, new String(krd.get(TlvTag.TAG_AAID.value).value));
        // The hash signed into the registration must equal SHA-256 of the fcParams that the
        // response carries, and those must hold the challenge that was sent.
        assertArrayEquals(checkFinalChallenge(reg, challenge("registration of alice")), krd.get(TlvTag.TAG_FINAL_CHALLENGE_HASH.value).value);
        byte[] publicKey = krd.get(TlvTag.TAG_PUB_KEY.value).value;
        // The signature covers the raw KRD TLV block and verifies with the public key carried in
        // that same block.
        assertTrue("the key registration data is signed", FidoSdkTest.verifies(publicKey,
                FidoSdkTest.rawTlv(TlvTag.TAG_UAFV1_KRD, krd), krd.get(TlvTag.TAG_SIGNATURE.value).value));
        // With status 1200 the registration stays, so the authenticator then reports itself as
        // registered.
        call("completeRegistration", true, regResponse, "1200");
        assertTrue(registered());

        String id = send("authenticateUser", authentication());
        start.line("finger match");
        String authResponse = answer(id, true).getJSONObject(0).getString("completeAuthReq");
        JSONObject auth = new JSONArray(authResponse).getJSONObject(0);
        Map<Integer, TlvValue> signed = FidoSdkTest.tags(auth.getJSONArray("assertions").getJSONObject(0).getString("assertion"), false);
        // The key id in the signed data must be the one from registration, compared as unpadded
        // URL-safe Base64.
        assertEquals(keyId(regResponse), Base64.encodeToString(signed.get(TlvTag.TAG_KEYID.value).value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        assertArrayEquals(checkFinalChallenge(auth, challenge("authentication")), signed.get(TlvTag.TAG_FINAL_CHALLENGE_HASH.value).value);
        assertTrue("the assertion is signed with the registered key", FidoSdkTest.verifies(publicKey,
                FidoSdkTest.rawTlv(TlvTag.TAG_UAFV1_SIGNED_DATA, signed), signed.get(TlvTag.TAG_SIGNATURE.value).value));
        // The counter read from the authentication must be larger than the one from registration.
        assertTrue("the sign counter grew", signCounter(signed) > signCounter(krd));
        call("completeAuthentication", true, authResponse, "1200");
    }

    @Test
    @Config(shadows = LicensedInitConfig.class)
    public void anErrorStatusFromTheServerRemovesTheRegistration() throws Exception {
        init();
        // Same flow as above, but with status 1498 the authenticator ends up unregistered.
        call("completeRegistration", true, register("alice"), "1498");
        assertFalse(registered());
    }

    @Test
    @Config(shadows = LicensedInitConfig.class)
    public void deregisterUserRemovesTheServersKeyAndDeregisterAllEveryKey() throws Exception {
        init();
        String alice = register("alice");
        call("completeRegistration", true, alice, "1200");
        call("completeRegistration", true, register("bob"), "1200");
        // Two users on the same authenticator give two key records.
        assertEquals(2, SdkState.getInstance().getSettings().findAll().length);

        // Deregisters only alice's key id, so bob's record must be the one left.
        call("deregisterUser", true, request("Dereg", "\"authenticators\":[{\"aaid\":\"" + FINGERPRINT + "\",\"keyID\":\"" + keyId(alice) + "\"}]"));
        KeyRecord[] left = SdkState.getInstance().getSettings().findAll();
        assertEquals(1, left.length);
        assertEquals("bob", left[0].getUsername());
        // deregisterAll then removes the remaining key, and isRegistered becomes false again.
        call("deregisterAll", true);
        assertFalse(registered());
    }

    @Test
    @Config(shadows = LicensedInitConfig.class)
    public void aNonMatchingFingerAnswersTheSdksError() throws Exception {
        init();
        call("completeRegistration", true, register("alice"), "1200");
        String id = send("authenticateUser", authentication());
        // Five non-matching fingers: the host's finger line raises the lockout error on the fifth,
        // and the answer carries it as USER_LOCKOUT.
        for (int i = 0; i < 5; i++) start.line("finger other");
        JSONObject error = new JSONObject(answer(id, false).getString(0));
        assertEquals(error.toString(), Error.USER_LOCKOUT.getCode(), error.getInt("code"));
    }

    @Test
    @Config(shadows = LicensedInitConfig.class)
    public void aPolicyNamingNoneOfThePluginsAaidsAnswersThePluginsErrorAndFreesTheSdk() throws Exception {
        init();
        // A policy that lists only these two AAIDs is answered with code -1.
        String othersOfThisDevice = "\"policy\":{\"accepted\":[[{\"aaid\":[\"D409#0302\"]}],[{\"aaid\":[\"D409#0502\"]}]]}";
        assertEquals(-1, new JSONObject(call("registerUser", false, registration("alice", othersOfThisDevice)).getString(0)).getInt("code"));
        // An AAID that this device lacks leaves the SDK no authenticator to offer: its own error.
        assertEquals(Error.NO_SUITABLE_AUTHENTICATOR.getCode(),
                new JSONObject(call("registerUser", false, registration("alice", policy("FFFF#FC01"))).getString(0)).getInt("code"));
        // A normal registration after both failures still succeeds, so neither failure left the
        // SDK unable to serve the next request.
        register("alice");
    }
}
