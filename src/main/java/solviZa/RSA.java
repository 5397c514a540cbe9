/*
 * Builds the key-store generation parameters for the RSA pair that AbstractRSA uses. The pair
 * encrypts and decrypts with ECB and PKCS#1 padding, matching that class's cipher. It is 2048
 * bits, and its self-signed certificate is named after the alias and package and runs from now for
 * CERT_VALID_YEARS. User authentication is required only when a validity of at least one second is
 * given.
 */
package solviZa;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

public class RSA extends AbstractRSA {
    @Override
    public AlgorithmParameterSpec getInitParams(Context context, String alias, Integer authvalidity) throws Exception {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, CERT_VALID_YEARS);

        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setCertificateSubject(new X500Principal(String.format("CN=%s, OU=%s", alias, context.getPackageName())))
                .setCertificateNotBefore(start.getTime())
                .setCertificateNotAfter(end.getTime())
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setKeySize(2048);
        // A validity of n seconds lets the key be used for n seconds after the user unlocked the device.
        if (authvalidity != null && authvalidity >= 1) {
            // Null, zero or a negative number leaves the key usable without any unlock, because
            // this step is skipped.
            builder.setUserAuthenticationRequired(true).setUserAuthenticationValidityDurationSeconds(authvalidity);
        }
        return builder.build();
    }
}
