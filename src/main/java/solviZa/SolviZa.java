/*
 * Moves the device GUID and user list from an encrypted preference store into a plain preference
 * group chosen by package name. The constructor does everything in order: read and decrypt both
 * values, wipe the old store, point the prefs field at the new group, then write the values. If
 * either decryption fails, the old store is left untouched and nothing is written.
 */
package solviZa;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import io.ionic.nh.MainActivity;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class SolviZa {
    private AbstractRSA rsa = RSAFactory.getRSA();
    private Context ctx;
    private SharedPreferences prefs;
    private String prefsName;
    private String prefsName_cap;
    /**
     * Set by get on any decryption error and never reset; the constructor checks it to stop before
     * clearing.
     */
    private boolean decryptFailed;

    public SolviZa(MainActivity ctx) {
        Log.v("SolviZa", "migration started");
        String packageName = ctx.getPackageName();
        try {
            this.ctx = getPackageContext(packageName, ctx);

        } catch (Exception e) {
            Log.v("SolviZa", "error getting context");
            return;
        }

        // Example: a package with three dot-separated parts uses the prod groups, while one whose
        // fourth part is pilot uses the pilot groups.
        String[] nameArr = packageName.split(Pattern.quote("."));

        if (nameArr.length == 3)
        {
            prefsName = packageName + ".umtbprod";
            prefsName_cap = "umtbprod";
        }
        else if ((nameArr[3]).equals("pilot"))
        {
            prefsName = packageName + ".umtbpilot";
            prefsName_cap = "umtbpilot";
        }
        else if ((nameArr[3]).equals("qa")  || (nameArr[3]).equals("test"))
        {
            prefsName = packageName + ".umtbtest";
            prefsName_cap = "umtbtest";
        }

        prefs = this.ctx.getSharedPreferences(prefsName + "_SS", 0);
        Log.v("SolviZa", "init Cordova SS. group: " + prefsName+"_SS");
        String guid = get("deviceGuid");
        String users = get("users");
        if (decryptFailed) {
            Log.v("SolviZa", "old Cordova SS kept, values could not be read");
            return;
        }
        // Clearing must happen before initCapPrefs, because prefs still points at the old store
        // here; both values are already held in local variables.
        clearAll();
        Log.v("SolviZa", "cleared old Cordova SS");
        initCapPrefs(prefsName_cap);
        Log.v("SolviZa", "init CAP preferences. group: "+prefsName_cap);
        // Missing or empty values are skipped rather than written.
        if(guid != null && !guid.isEmpty())
            set("deviceGuid", guid);
        if(users != null && !users.isEmpty())
            set("users", users);
        Log.v("SolviZa", "operation completed");
    }

    // Returns the decrypted value, or null if decryption fails.
    private String get(String key) {
        Log.v("SolviZa", "try getting: "+key+" from old Cordova SS");
        // Entries are saved under a _SS_ prefix as JSON holding a Base64 RSA-wrapped AES key plus
        // the ciphertext, IV, associated data and mode.
        String stored = prefs.getString("_SS_" + key, null);
        String result = stored;
        // An absent entry returns null without marking failure, so a missing value does not block
        // the migration.
        if (stored != null) {
            try {
                JSONObject keyValue = new JSONObject(stored);
                byte[] eAESKey = Base64.decode(keyValue.getString("key"), Base64.DEFAULT);
                JSONObject value = keyValue.getJSONObject("value");
                byte[] ct = Base64.decode(value.getString("ct"), Base64.DEFAULT);
                byte[] iv = Base64.decode(value.getString("iv"), Base64.DEFAULT);
                byte[] adata = Base64.decode(value.getString("adata"), Base64.DEFAULT);
                // The AES key is unwrapped with the RSA key whose alias is the legacy group name.
                byte[] rawAESKey = rsa.decrypt(eAESKey, prefsName);
                result = new String(AES.decrypt(ct, rawAESKey, iv, adata, value.getString("mode")));
                Log.v("SolviZa", "success getting key: "+ key);
            } catch (Exception e) {
                Log.v("SolviZa", "error getting value from SS");
                result = null;
                decryptFailed = true;
            }
        } else
            Log.v("SolviZa", "no data found when getting key: "+ key);

        return result;
    }

    private void initCapPrefs(String group) {
        prefs = this.ctx.getSharedPreferences(group, 0);
    }

    private void set(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is persisted before the constructor logs
        // completion.
        editor.commit();
        Log.v("SolviZa", "succ setting " + key);
    }

    private void clearAll() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    private Context getPackageContext(String namespace, MainActivity ctx) throws PackageManager.NameNotFoundException {
        Context result = ctx.getApplicationContext();
        String thisPackage = result.getPackageName();
        // A separate package context is created only when the requested package differs from the
        // application's own.
        if (!thisPackage.equals(namespace))
            result = result.createPackageContext(namespace, 0);
        return result;
    }
}
