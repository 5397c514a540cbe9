/*
 * Runs two end-to-end flows through the SDK with the choice UIs in play. The first registers a
 * passcode and two fingerprint accounts. It then drives one authentication through the default
 * authenticator, account and transaction screens, passing each screen's result back to its helper
 * by request code, and checks that the signature uses the chosen account's key and hashes the
 * transaction. The second switches to the paged modes and finishes registration and
 * authentications by hosting the page fragments the SDK hands over. Every callback appends to the
 * shared events list and the test waits on its size, so event counts set the order of steps. The
 * @After hook restores the standard choice UI.
 */
package com.qualevik.fido.client.sdk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.FidoSdkFactory;
import com.qualevik.fido.client.sdk.core.FidoSdkTest;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationExCallback;
import com.qualevik.fido.client.sdk.core.LicensedSdk;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.fido.client.sdk.tlv.TlvValue;
import com.qualevik.fidosdklib.R;
import com.qualevik.sdk.authenticator.authenticator.PasscodeAuthenticator;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The choice UIs through the SDK: the default screens for choosing an authenticator, an account and
 * confirming a transaction with the standard choice, and the pages the paged choices hand the app.
 */
public class ChoiceScreensTest extends LicensedSdk {

    /**
     * The aaid the page metadata reports for the passcode authenticator. It is also the first
     * accepted set in most requests.
     */
    static final String PASSCODE = "D409#0302";

    /**
     * Holds the latest complete message from any callback and is overwritten each time, so it is
     * read right after the matching await.
     */
    private String response;
    /**
     * The most recent PagedUIAuthenticators handed to either callback.
     */
    private PagedUIAuthenticators pages;

    /** The app's side of a registration: it answers with the first set and keeps the pages it gets. */
    private final IUafRegistrationExCallback registration = new IUafRegistrationExCallback() {
        @Override public void onUafRegistrationComplete(String message) { response = message; events.add("registered"); }
        @Override public void onUafRegistrationFailed(Error error) { events.add("registration failed " + error); }
        // Only the first accepted set goes back. A registration offering two sets therefore logs
        // "choose 2", yet only one page follows ("pages 1").
        @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) {
            events.add("choose " + sets.length);
            callback.onChooseAuthenticatorComplete(new Authenticator[][] { sets[0] });
        }
        @Override public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) { pages = authenticators; events.add("pages " + authenticators.getPagedUIAuthenticators().length); }
        @Override public void onServerData(String data, IServerDataAuthenticateCallback callback) { }
    };

    /** The choice UI is the SDK's state, kept for the tests that follow: back to its default. */
    @After
    public void standardChoice() {
        // Runs after each test so the paged modes set here do not carry over into later tests.
        FidoSdkFactory.getFidoSdk(app).setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.Standard);
    }

    /**
     * Each aaid becomes an accepted set of one, in argument order. List.toString joins them as
     * "[a, b]", which is a valid JSON array because each element is already JSON. The body is
     * spliced in just before "policy", so it must end with a comma or be empty. The challenge
     * includes System.nanoTime(), so every request is distinct.
     */
    private static String request(String op, String body, String... aaids) {
        List<String> accepted = new ArrayList<>();
        for (String aaid : aaids) accepted.add("[{\"aaid\":[\"" + aaid + "\"]}]");
        return "[{\"header\":{" + HEADER + ",\"op\":\"" + op + "\"},\"challenge\":\"" + challenge(op + " " + System.nanoTime())
                + "\"," + body + "\"policy\":{\"accepted\":" + accepted + "}}]";
    }

    /** Opens the next screen that was started, which must be of this type. */
    private <T extends Activity> T open(Class<T> type) throws InterruptedException {
        // Polls up to 300 rounds. Each round advances the main looper by 100 ms and sleeps 20 ms
        // of real time, giving background threads time to start the screen.
        Intent started = null;
        for (int i = 0; i < 300 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            started = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(type.getSimpleName() + " starts " + events, started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The activity is built from the captured intent so its extras reach it, and setup() takes
        // it through create, start and resume.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** The texts of a chooser's rows, in order. */
    private static List<String> rows(Activity screen, int textId) {
        ListView list = screen.findViewById(R.id.uaf_choices);
        List<String> rows = new ArrayList<>();
        // Each row is built from the adapter instead of read from the list's children, so this
        // works even if the ListView has not laid out its rows.
        for (int i = 0; i < list.getCount(); i++) rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        return rows;
    }

    private static void tapRow(Activity screen, int row) {
        ListView list = screen.findViewById(R.id.uaf_choices);
        // performItemClick calls the list's item-click listener as a tap would, with the row
        // position also passed as the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /**
     * Types the same passcode 2580 into each field and sends Enter on key-up. Enrolment passes the
     * pin and confirm fields, authentication only pin, and the shared value lets a later
     * authentication match an earlier enrolment.
     */
    private void typePasscode(Activity screen, int... fields) {
        for (int field : fields) {
            EditText edit = screen.findViewById(field);
            edit.setText("2580");
            edit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
        }
    }

    private String registerFingerprint(IFidoSdk sdk, String username) throws Exception {
        // The count is taken before registering, so the await below waits for exactly one new
        // event.
        int count = events.size();
        sdk.register(request("Reg", "\"username\":\"" + username + "\",", FINGERPRINT), registration);
        touchSensor();
        await(count + 1);
        // Parses the registration assertion (true), then returns its key ID in NO_WRAP Base64 so
        // it can be compared with the key ID of a later signature encoded the same way.
        Map<Integer, TlvValue> krd = FidoSdkTest.tags(new Gson().fromJson(response, RegistrationResponse[].class)[0].assertions[0].assertion, true);
        return Base64.encodeToString(krd.get(TlvTag.TAG_KEYID.value).value, Base64.NO_WRAP);
    }

    @Test
    public void theDefaultScreensShowWhatTheyAreGivenAndReturnTheUsersChoice() throws Exception {
        // The events run "initialised" then "registered", so await(2) waits for the passcode
        // registration from the capture screen.
        IFidoSdk sdk = initialise(new Bundle());
        sdk.register(request("Reg", "\"username\":\"alice\",", PASSCODE), registration);
        typePasscode(openCaptureScreen(), com.qualevik.sdk.authenticator.R.id.pin, com.qualevik.sdk.authenticator.R.id.confirm);
        await(2);
        // After two fingerprint registrations the events list holds four entries.
        registerFingerprint(sdk, "alice");
        String bobsKey = registerFingerprint(sdk, "bob");

        // A bare activity hosts the three default UI helpers. The numbers 1, 2 and 3 are their
        // request codes, and each processActivityResult call below repeats the matching code.
        AppCompatActivity appScreen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final AuthenticatorChooser authenticators = new AuthenticatorChooser(appScreen, 1);
        final UserAccountChooser accounts = new UserAccountChooser(appScreen, 2);
        final TransactionDisplayer transactions = new TransactionDisplayer(appScreen, 3);
        String content = Base64.encodeToString("Pay 10 to Carol".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        sdk.authenticate(request("Auth", "\"transaction\":[{\"contentType\":\"text/plain\",\"content\":\"" + content + "\"}],", PASSCODE, FINGERPRINT),
                new AuthenticationCallback() {
                    @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) { authenticators.chooseAuthenticator(sets, callback); }
                    @Override public void chooseAccount(AccountInfo[] infos, IChooseAccountCallback callback) { accounts.chooseAccount(infos, callback); }
                    @Override public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) { transactions.displayTransaction(transaction, callback); }
                    @Override public void onUafAuthenticationComplete(String message) { response = message; events.add("authenticated"); }
                    @Override public void onUafAuthenticationFailed(Error error) { events.add("authentication failed " + error); }
                });

        ChooseAuthenticatorActivity chooser = open(ChooseAuthenticatorActivity.class);
        // The rows follow the order of the accepted sets in the request: the passcode first, the
        // fingerprint second.
        assertEquals(Arrays.asList(PasscodeAuthenticator.NAME, "Android Local Biometrics Authenticator"), rows(chooser, R.id.auth_name));
        // Row 1 picks the fingerprint. The chooser's result is then passed to the helper by hand,
        // because Robolectric does not deliver it back to the host.
        tapRow(chooser, 1);
        authenticators.processActivityResult(1, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        touchSensor();

        ChooseAccountActivity accountChooser = open(ChooseAccountActivity.class);
        List<String> names = rows(accountChooser, R.id.user_account_id);
        // Compared as sets because this test does not fix the order of account rows.
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob")), new HashSet<>(names));
        // Chooses the row by name, so the signature must come from the second account's key, as
        // checked below.
        tapRow(accountChooser, names.indexOf("bob"));
        accounts.processActivityResult(2, shadowOf(accountChooser).getResultCode(), shadowOf(accountChooser).getResultIntent());

        DisplayTransactionActivity display = open(DisplayTransactionActivity.class);
        assertEquals("Pay 10 to Carol", ((TextView) display.findViewById(R.id.uaf_transaction_text)).getText().toString());
        display.findViewById(R.id.uaf_transaction_confirm).performClick();
        transactions.processActivityResult(3, shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());
        // The fifth event, at index 4, follows the four from the registrations.
        await(5);
        assertEquals("authenticated", events.get(4));

        // false parses an authentication assertion, not a registration one.
        Map<Integer, TlvValue> signed = FidoSdkTest.tags(new Gson().fromJson(response, AuthenticationResponse[].class)[0].assertions[0].assertion, false);
        assertEquals("signed with bob's key", bobsKey, Base64.encodeToString(signed.get(TlvTag.TAG_KEYID.value).value, Base64.NO_WRAP));
        // The request carries the text in URL-safe Base64, but the signed hash is SHA-256 over the
        // decoded text bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("Pay 10 to Carol".getBytes()), signed.get(TlvTag.TAG_TRANSACTION_CONTENT_HASH.value).value);
    }

    /** Hosts the page's fragment as the app's pager does: added, and made the visible page. */
    private AppCompatActivity showPage(int page) throws Exception {
        // A bare activity acts as the app's pager. The fragment is committed with commitNow() so
        // it is attached before it is made visible.
        AppCompatActivity pager = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment fragment = pages.getPagedUIAuthenticators()[page].getFragment();
        pager.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setMenuVisibility(true);
        // Idling runs the work the fragment posted when it became visible, before any typing.
        shadowOf(Looper.getMainLooper()).idle();
        return pager;
    }

    /**
     * Unlike the registration callback, this one passes every offered set back unchanged.
     */
    private final AuthenticationCallback pagedAuthentication = new AuthenticationCallback() {
        @Override public void chooseAuthenticator(Authenticator[][] sets, IChooseAuthenticatorCallback callback) { events.add("choose " + sets.length); callback.onChooseAuthenticatorComplete(sets); }
        @Override public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) { pages = authenticators; events.add("pages " + authenticators.getPagedUIAuthenticators().length); }
        @Override public void onUafAuthenticationComplete(String message) { response = message; events.add("authenticated"); }
        @Override public void onUafAuthenticationFailed(Error error) { events.add("authentication failed " + error); }
    };

    @Test
    public void thePagedChoicesHandTheAppAPageForEachChosenAuthenticator() throws Exception {
        IFidoSdk sdk = initialise(new Bundle());
        sdk.setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.Paged);
        // Two accepted sets are offered, but the registration callback returns only the first, so
        // one page is handed over.
        sdk.register(request("Reg", "\"username\":\"alice\",", PASSCODE, "D409#0502"), registration);
        // Three events: "initialised", "choose 2" and "pages 1".
        await(3);
        assertEquals(Arrays.asList("initialised", "choose 2", "pages 1"), events);
        assertEquals(PASSCODE, pages.getPagedUIAuthenticators()[0].getMetadata().getAaid());
        typePasscode(showPage(0), com.qualevik.sdk.authenticator.R.id.pin, com.qualevik.sdk.authenticator.R.id.confirm);
        await(4);
        assertEquals("registered", events.get(3));
        Map<Integer, TlvValue> krd = FidoSdkTest.tags(new Gson().fromJson(response, RegistrationResponse[].class)[0].assertions[0].assertion, true);
        byte[] publicKey = krd.get(TlvTag.TAG_PUB_KEY.value).value;
        // Encoded without padding and URL-safe so it can go straight into the policy's keyIDs
        // below.
        String keyId = Base64.encodeToString(krd.get(TlvTag.TAG_KEYID.value).value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        // An empty body gives a request with only a challenge and a policy.
        sdk.authenticate(request("Auth", "", PASSCODE), pagedAuthentication);
        // "choose 1" and "pages 1" join "registered" at index 3, which makes six events.
        await(6);
        assertTrue(pages.isAuthentication());
        typePasscode(showPage(0), com.qualevik.sdk.authenticator.R.id.pin);
        await(7);
        assertEquals("authenticated", events.get(6));
        Map<Integer, TlvValue> signed = FidoSdkTest.tags(new Gson().fromJson(response, AuthenticationResponse[].class)[0].assertions[0].assertion, false);
        // Verifies the raw signed-data TLV against the public key from the registration, which
        // shows the authentication used that same key.
        assertTrue(FidoSdkTest.verifies(publicKey, FidoSdkTest.rawTlv(TlvTag.TAG_UAFV1_SIGNED_DATA, signed), signed.get(TlvTag.TAG_SIGNATURE.value).value));

        // Multiple choice, for a policy that names the key: one page per choice.
        sdk.setAuthenticatorChoiceUI(IFidoSdk.AuthenticatorChoiceUI.PagedMultipleChoice);
        // The accepted entry names both the aaid and the registered key ID.
        sdk.authenticate("[{\"header\":{" + HEADER + ",\"op\":\"Auth\"},\"challenge\":\"" + challenge("paged key") + "\",\"policy\":{\"accepted\":[[{\"aaid\":[\""
                + PASSCODE + "\"],\"keyIDs\":[\"" + keyId + "\"]}]]}}]", pagedAuthentication);
        await(9);
        // The multiple-choice mode also hands over one page here, because only one key matches.
        assertEquals(Arrays.asList("choose 1", "pages 1"), events.subList(7, 9));
        typePasscode(showPage(0), com.qualevik.sdk.authenticator.R.id.pin);
        await(10);
        assertEquals("authenticated", events.get(9));
    }
}
