package solviZa;

import android.content.Context;

import java.security.Key;
import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * RSA with a key pair kept in the Android key store under an alias: the private key unwraps what the
 * public key wrapped.
 */
public abstract class AbstractRSA {
    static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String CIPHER = "RSA/ECB/PKCS1Padding";
    // Validity of the key pair's self-signed certificate.
    protected static final int CERT_VALID_YEARS = 100;

    public byte[] decrypt(byte[] buf, String alias) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, loadKey(Cipher.DECRYPT_MODE, alias));
        return cipher.doFinal(buf);
    }

    public boolean isEntryAvailable(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            return keyStore.containsAlias(alias);
        } catch (Exception e) {
            return false;
        }
    }

    /** The key pair generator's parameters for a pair under alias. */
    public abstract AlgorithmParameterSpec getInitParams(Context context, String alias, Integer authvalidity) throws Exception;

    /** The public key to encrypt with, the private key otherwise; null when the alias holds none. */
    Key loadKey(int cipherMode, String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        keyStore.load(null);
        if (cipherMode == Cipher.ENCRYPT_MODE) {
            return keyStore.getCertificate(alias) == null ? null : keyStore.getCertificate(alias).getPublicKey();
        }
        return keyStore.getKey(alias, null);
    }

    String getRSAKey() {
        return "RSA";
    }
}
