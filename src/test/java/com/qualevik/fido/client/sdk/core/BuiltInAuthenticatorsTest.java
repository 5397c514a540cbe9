/*
 * Drives a full registration and authentication through the SDK, first for a pattern authenticator
 * and then for a silent one, and checks each response's signatures the way a server would. request
 * builds the UAF message for one AAID. register and authenticate pass it to the SDK with callbacks
 * that store the JSON reply in response and append a marker to the shared events list.
 * registeredKey and signedWith then parse that stored reply. The pattern path needs the capture
 * screen opened and strokes drawn before awaiting, while the silent path is only awaited. Each
 * completion overwrites response, so a reply must be read before the next call.
 */
package com.qualevik.fido.client.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvValue;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.pattern.PatternCollect;

import java.util.Map;

import org.junit.Test;

/**
 * The pattern and silent authenticators through the SDK's registration and authentication, the
 * server checking each response: the pattern drawn on the capture screen, the silent one with no
 * screen.
 */
public class BuiltInAuthenticatorsTest extends LicensedSdk {

    /**
     * These are the AAIDs a request's policy accepts. Only the pattern one is driven through the
     * capture screen.
     */
    static final String PATTERN = "D409#0502", SILENT = "D409#0602";

    /**
     * Holds the JSON message from the latest completion callback, overwritten by every register or
     * authenticate that completes.
     */
    private String response;

    private static String request(String op, String body, String aaid) {
        // body is spliced directly before the policy, so it must be empty or end in a comma. The
        // challenge encodes op and aaid, for example "Reg D409#0502", so every request in the test
        // gets a different challenge.
        return "[{\"header\":{" + HEADER + ",\"op\":\"" + op + "\"},\"challenge\":\"" + challenge(op + " " + aaid) + "\"," + body
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"" + aaid + "\"]}]]}}]";
    }

    /** Draws the pattern through the cells (1 to 9, row by row) with one stroke. */
    private void draw(int... cells) {
        // The pattern view is taken as the first child of the capture screen's layout, so
        // openCaptureScreen must have run first.
        PatternCollect view = (PatternCollect) ((ViewGroup) screen.get().findViewById(R.id.layout)).getChildAt(0);
        // The grid is treated as a square of side min(width, height), split three ways.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        for (int i = 0; i < cells.length; i++) {
            // Cell n maps to column (n-1)%3 and row (n-1)/3, offset by half a cell to hit its
            // centre. For cell 6 in a 300-pixel view, the cell is 100 and the point is (250, 150).
            float x = ((cells[i] - 1) % 3 + 0.5f) * cell, y = ((cells[i] - 1) / 3 + 0.5f) * cell;
            // The first point presses, the last lifts and the others move. With a single cell,
            // only ACTION_DOWN is sent, because the first test wins.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    private void register(IFidoSdk sdk, String aaid) {
        sdk.register(request("Reg", "\"username\":\"alice\",", aaid), new IUafRegistrationExCallback() {
            @Override public void onUafRegistrationComplete(String message) { response = message; events.add("registered"); }
            @Override public void onUafRegistrationFailed(Error error) { events.add("registration failed " + error); }
            // Always takes the first authenticator set offered.
            @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) { callback.onChooseAuthenticatorComplete(sets[0]); }
            @Override public void onPagedUIAuthenticatorsReady(com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators authenticators) { }
            @Override public void onServerData(String data, IServerDataAuthenticateCallback callback) { }
        });
    }

    private void authenticate(IFidoSdk sdk, String aaid) {
        sdk.authenticate(request("Auth", "", aaid), new AuthenticationCallback() {
            @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) { callback.onChooseAuthenticatorComplete(sets[0]); }
            @Override public void onUafAuthenticationComplete(String message) { response = message; events.add("authenticated"); }
            @Override public void onUafAuthenticationFailed(Error error) { events.add("authentication failed " + error); }
            @Override public void onAuthenticationAttemptFailed(Authenticator authenticator, Bundle extras) { events.add("attempt failed"); }
        });
    }

    /** The registered key, read from the registration response after the server checked its attestation. */
    private byte[] registeredKey(String aaid) throws Exception {
        // The registration assertion is parsed with the registration flag set, which yields the
        // key registration data tags.
        Map<Integer, TlvValue> krd = FidoSdkTest.tags(new Gson().fromJson(response, RegistrationResponse[].class)[0].assertions[0].assertion, true);
        assertEquals(aaid, new String(krd.get(TlvTag.TAG_AAID.value).value));
        byte[] publicKey = krd.get(TlvTag.TAG_PUB_KEY.value).value;
        // The signature over the raw key registration data must verify under the public key that
        // the data itself carries.
        assertTrue(FidoSdkTest.verifies(publicKey, FidoSdkTest.rawTlv(TlvTag.TAG_UAFV1_KRD, krd), krd.get(TlvTag.TAG_SIGNATURE.value).value));
        return publicKey;
    }

    /**
     * Reads response as an authentication reply, so it must run after authenticate has completed.
     */
    private boolean signedWith(byte[] publicKey) throws Exception {
        Map<Integer, TlvValue> signed = FidoSdkTest.tags(new Gson().fromJson(response, AuthenticationResponse[].class)[0].assertions[0].assertion, false);
        return FidoSdkTest.verifies(publicKey, FidoSdkTest.rawTlv(TlvTag.TAG_UAFV1_SIGNED_DATA, signed), signed.get(TlvTag.TAG_SIGNATURE.value).value);
    }

    @Test
    public void aPatternAndASilentAuthenticatorRegisterAndAuthenticate() throws Exception {
        IFidoSdk sdk = initialise(new Bundle());
        register(sdk, PATTERN);
        openCaptureScreen();
        // Registration needs the same pattern twice before it completes. events then holds
        // initialised and registered, hence await(2).
        draw(1, 2, 3, 6, 9);
        draw(1, 2, 3, 6, 9);
        await(2);
        // Index 1, because index 0 is initialise's "initialised".
        assertEquals("registered", events.get(1));
        byte[] patternKey = registeredKey(PATTERN);

        authenticate(sdk, PATTERN);
        openCaptureScreen();
        // A wrong pattern must give an attempt failure rather than end the authentication, so that
        // the right pattern can still be drawn on the same screen.
        draw(1, 4, 7, 8);
        await(3);
        assertEquals("attempt failed", events.get(2));
        draw(1, 2, 3, 6, 9);
        await(4);
        assertEquals("authenticated", events.get(3));
        assertTrue("signed with the pattern's key", signedWith(patternKey));

        // No capture screen is opened for the silent authenticator, and each step is only awaited.
        register(sdk, SILENT);
        await(5);
        assertEquals("registered", events.get(4));
        // Read before authenticate, whose completion replaces response.
        byte[] silentKey = registeredKey(SILENT);
        authenticate(sdk, SILENT);
        await(6);
        assertEquals("authenticated", events.get(5));
        assertTrue("signed with the silent key", signedWith(silentKey));
    }
}
