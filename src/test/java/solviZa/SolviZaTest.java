package solviZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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

    @Test
    public void theStartMovesTheOldGroupIntoTheNewOneAndCopiesAValueThatDoesNotDecryptAsItIs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        String undecryptable = "{\"key\":\"AAAA\",\"value\":{\"ct\":\"AAAA\",\"iv\":\"AAAA\",\"adata\":\"\",\"mode\":\"ccm\"}}";
        app.getSharedPreferences(OLD_GROUP + "_SS", 0).edit()
                .putString("_SS_deviceGuid", Start.oldStored(OLD_GROUP, "4f1c-guid"))
                .putString("_SS_users", undecryptable)
                .commit();

        Start start = new Start();
        start.launch(new PrintStream(new ByteArrayOutputStream()));
        start.close();

        SharedPreferences moved = app.getSharedPreferences("umtbprod", 0);
        assertEquals("4f1c-guid", moved.getString("deviceGuid", null));
        assertEquals(undecryptable, moved.getString("users", null));
        assertTrue(app.getSharedPreferences(OLD_GROUP + "_SS", 0).getAll().isEmpty());
    }
}
