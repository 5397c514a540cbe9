package solviZa;

import java.security.Provider;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * AES in an authenticated mode ("ccm", "gcm") with associated data; the tag ends the cipher text and has
 * the mode's default length. Bouncy Castle brings CCM, which Android's providers lack.
 */
public class AES {
    private static final Provider PROVIDER = new BouncyCastleProvider();

    public static byte[] decrypt(byte[] buf, byte[] key, byte[] iv, byte[] adata, String mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/" + mode.toUpperCase(Locale.ROOT) + "/NoPadding", PROVIDER);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        cipher.updateAAD(adata);
        return cipher.doFinal(buf);
    }
}
