/*
 * Builds key-pair generation parameters for an RSA key stored under an alias, using the older
 * KeyPairGeneratorSpec API, and reports whether a key exists under that alias.
 */
package solviZa;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

public class RSALegacy extends AbstractRSA {
    @Override
    public boolean isEntryAvailable(String alias) {
        try {
            // Any exception during the lookup counts as no entry, so callers get false instead of
            // an error.
            return (loadKey(1, alias) != null);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public AlgorithmParameterSpec getInitParams(Context context, String alias, Integer authvalidity) throws Exception {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, CERT_VALID_YEARS);

        // Subject is CN set to the alias and OU set to the package name; the certificate runs from
        // now for CERT_VALID_YEARS years with serial number one.
        return new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal(String.format("CN=%s, OU=%s", alias, context.getPackageName())))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .setEncryptionRequired()
                .setKeySize(2048)
                .setKeyType(getRSAKey())
                .build();
    }
}
