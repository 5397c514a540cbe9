/*
 * Checks that the app moves an old encrypted preference group into the plain umtbprod group when
 * it starts. migrate() writes values encrypted by Start.oldStored under _SS_ names in OLD_GROUP +
 * "_SS", launches and closes the start host, and returns the old group. A readable group is copied
 * over and emptied. A value that does not decrypt leaves the new group empty and the old one
 * unchanged.
 */
package solviZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.Start;
import stubs.keystore.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.RecordingWebView.class)
public class SolviZaTest {
    private static final String OLD_GROUP = "com.TelvaDor.nh.umtbprod";

    @Before
    public void keyStore() {
        // Needed before each test because migrate() calls oldStored, which uses the key store,
        // before launch installs it again.
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void theStartMovesTheOldGroupIntoTheNewOne() throws Exception {
        SharedPreferences old = migrate(Start.oldStored(OLD_GROUP, "[\"dana\"]"));

        SharedPreferences moved = RuntimeEnvironment.getApplication().getSharedPreferences("umtbprod", 0);
        assertEquals("4f1c-guid", moved.getString("deviceGuid", null));
        assertEquals("[\"dana\"]", moved.getString("users", null));
        assertTrue(old.getAll().isEmpty());
    }

    @Test
    public void aValueThatDoesNotDecryptKeepsTheOldGroupAndMovesNothing() throws Exception {
        // Has the shape of an oldStored value, but its key and ciphertext cannot be unwrapped.
        String undecryptable = "{\"key\":\"AAAA\",\"value\":{\"ct\":\"AAAA\",\"iv\":\"AAAA\",\"adata\":\"\",\"mode\":\"ccm\"}}";
        SharedPreferences old = migrate(undecryptable);

        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("umtbprod", 0).getAll().isEmpty());
        assertEquals(undecryptable, old.getString("_SS_users", null));
        // Both old entries remain, so the readable deviceGuid was not moved either.
        assertEquals(2, old.getAll().size());
    }

    private static SharedPreferences migrate(String storedUsers) throws Exception {
        SharedPreferences old = RuntimeEnvironment.getApplication().getSharedPreferences(OLD_GROUP + "_SS", 0);
        old.edit()
                .putString("_SS_deviceGuid", Start.oldStored(OLD_GROUP, "4f1c-guid"))
                .putString("_SS_users", storedUsers)
                .commit();

        Start start = new Start();
        // Output goes to a discarded stream. The move happens during launch, since no lines are
        // run before close.
        start.launch(new PrintStream(new ByteArrayOutputStream()));
        start.close();
        return old;
    }
}
