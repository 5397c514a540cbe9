/*
 * Drives an ADoS-enabled SDK through registration and then authentication against a stub SRP
 * server. The SDK's server data goes to the stub through toServer. Registration and authentication
 * share the events list and the response field, so the asserts read fixed positions in events, in
 * the order the steps ran. The public key from registration is kept to check the authentication
 * signature at the end.
 */
package com.qualevik.fido.client.sdk.ados;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.FidoSdkTest;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.core.LicensedSdk;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvValue;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import stubs.ados.SrpPasscodeServer;

/**
 * The ADoS SRP passcode through the SDK against the ADoS server's replacement: the passcode typed
 * on the capture screen is enrolled as an SRP verifier that only the server can read, and an
 * authentication proves it to the server (a wrong passcode is refused and may be typed again).
 */
public class AdosSrpPasscodeTest extends LicensedSdk {

    /**
     * The stub server is built with this value, and the registration assert expects the AAID tag
     * to hold it.
     */
    static final String SRP_PASSCODE = "D409#8302";

    private SrpPasscodeServer server;
    /**
     * Holds the last completion message, so it carries the registration response first and the
     * authentication response later.
     */
    private String response;

    /** The app hands the capture data to the server and its answer back to the SDK. */
    private void toServer(String captureData, IServerDataAuthenticateCallback callback) {
        try {
            // Any error from the stub becomes an AssertionError, failing the test where the server
            // step broke.
            SrpPasscodeServer.Reply reply = server.answer(captureData);
            // Records the server's status code, such as 1200 or 1501, before the SDK hears it, so
            // these entries come before the SDK's own outcome in events.
            events.add("server " + reply.status);
            callback.onServerAuthenticateComplete(reply.message, reply.status);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fills a field and releases Enter on it, which submits the capture screen.
     */
    private static void type(CaptureActivity screen, int field, String passcode) {
        EditText edit = screen.findViewById(field);
        edit.setText(passcode);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void anSrpPasscodeRegistersAndAuthenticatesAgainstTheServer() throws Exception {
        Bundle config = new Bundle();
        config.putString("com.qualevik.sdk.ados.enabled", "true");
        IFidoSdk sdk = initialise(config);
        server = new SrpPasscodeServer("https://bank.example/facets", SRP_PASSCODE);

        sdk.register(server.registrationRequest("alice"), new IUafRegistrationExCallback() {
            @Override public void onUafRegistrationComplete(String message) { response = message; events.add("registered"); }
            @Override public void onUafRegistrationFailed(Error error) { events.add("registration failed " + error); }
            // Always picks the first authenticator set offered, and the authentication callback
            // does the same.
            @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) { callback.onChooseAuthenticatorComplete(sets[0]); }
            @Override public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) { }
            @Override public void onServerData(String data, IServerDataAuthenticateCallback callback) { toServer(data, callback); }
        });
        // Registration sets the passcode: the PIN field is filled without submitting, then the
        // confirm field is typed with the same value and submitted.
        CaptureActivity screen = openCaptureScreen();
        ((EditText) screen.findViewById(R.id.pin)).setText("258046");
        type(screen, R.id.confirm, "258046");
        // Waits until events holds three entries, the first of which the asserts skip.
        await(3);
        assertEquals(Arrays.asList("server 1200", "registered"), events.subList(1, 3));
        // Parses the TLV in the first assertion of the registration response.
        Map<Integer, TlvValue> krd = FidoSdkTest.tags(new Gson().fromJson(response, RegistrationResponse[].class)[0].assertions[0].assertion, true);
        assertEquals(SRP_PASSCODE, new String(krd.get(TlvTag.TAG_AAID.value).value));
        // Kept for the signature check after authentication.
        byte[] publicKey = krd.get(TlvTag.TAG_PUB_KEY.value).value;

        sdk.authenticate(server.authenticationRequest("alice"), new AuthenticationCallback() {
            @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) { callback.onChooseAuthenticatorComplete(sets[0]); }
            @Override public void onServerData(String data, IServerDataAuthenticateCallback callback) { toServer(data, callback); }
            @Override public void onUafAuthenticationComplete(String message) { response = message; events.add("authenticated"); }
            @Override public void onUafAuthenticationFailed(Error error) { events.add("authentication failed " + error); }
        });
        screen = openCaptureScreen();
        // A wrong passcode first. The server's 1501 is expected as the fourth event, with no SDK
        // failure logged yet.
        type(screen, R.id.pin, "111111");
        await(4);
        assertEquals("a wrong passcode is refused", "server 1501", events.get(3));
        // The same screen is reused for the retry, showing that a refused passcode can be typed
        // again.
        type(screen, R.id.pin, "258046");
        await(6);
        assertEquals(Arrays.asList("server 1200", "authenticated"), events.subList(4, 6));
        Map<Integer, TlvValue> signed = FidoSdkTest.tags(new Gson().fromJson(response, AuthenticationResponse[].class)[0].assertions[0].assertion, false);
        // The signed data block, rebuilt as raw TLV, must verify against the registration's public
        // key with the returned signature.
        assertTrue(FidoSdkTest.verifies(publicKey, FidoSdkTest.rawTlv(TlvTag.TAG_UAFV1_SIGNED_DATA, signed), signed.get(TlvTag.TAG_SIGNATURE.value).value));
    }
}
