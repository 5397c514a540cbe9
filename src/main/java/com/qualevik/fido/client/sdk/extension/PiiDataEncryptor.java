package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.util.Base64;

import com.qualevik.fido.client.sdk.exception.NoDekException;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.sdk.crypto.ados.Encryptor;
import com.qualevik.sdk.crypto.ados.EncryptorFactory;
import com.qualevik.sdk.crypto.ados.PkEncryptionParams;
import com.qualevik.sdk.crypto.ados.SessionKeyEncryptionResult;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Utility class to encrypt PII data.
 * <p>
 * The encryptor is initialised with the DEK required for encryption. It is then used encrypt the required PII fields.
 * The encrypted data replaces the data of those extensions, and the information necessary for the server to decrypt
 * the data is returned in a bundle.
 */
public class PiiDataEncryptor {

    /**
     * A non-null params marks the encryptor as initialised for encryptExtensions.
     */
    private Bundle params;
    private Encryptor encryptor;

    /**
     * Init the encryptor, setting the DEK which this class will use to encrypt the data.
     *
     * @param params  the parameters required for initialising the class, including the DEK. Must
     *                not be null.
     * @throws Exception if an error occurs opening the DEK.
     */
    public void init(@NonNull Bundle params) throws Exception {
        // @NonNull is not enforced at runtime, so null is rejected here explicitly.
        if(params == null) {
            throw new NullPointerException("Null params send to PIIDataEncryptor");
        }
        this.params = null;
        // A missing "dek" entry throws NoDekException before any encryptor is created.
        PublicKey key = loadPublicKey(params);
        encryptor = EncryptorFactory.getEncryptor("CDEM1");
        PkEncryptionParams encryptionParams = new PkEncryptionParams(key);
        // The IV is read from the same bundle under "iv".
        encryptionParams.setIv(params.getByteArray("iv"));
        encryptor.init(encryptionParams);
        this.params = params;
    }

    /**
     * Encrypts the data in the input extensions for those whose IDs are in the input array.
     * <p>
     * The result of the operation is returned in a Bundle. This bundle consists of two byte arrays:
     * <pre>
     *     iv   - the initialisation vector of the encryption
     *     edek - the wrapped session key
     * </pre>
     * @param extensions the extensions in which the PII data to be encrypted is located.
     * @param piiIds the IDs of the extensions whose data should be encrypted
     * @return Bundle the results of the encryption
     * @throws Exception any exception which occurs while encrypting
     */
    public Bundle encryptExtensions(List<Extension> extensions, String[] piiIds) throws Exception {
        if(params == null) {
            throw new IllegalStateException("PIIDataEncryptor not initalised");
        }
        Bundle encyptedDataBundle = new Bundle();
        // Null extensions, null piiIds or empty piiIds return an empty bundle and leave the data
        // untouched.
        if(extensions != null && piiIds != null && piiIds.length != 0) {
            SessionKeyEncryptionResult result = null;
            for (Extension extension : extensions) {
                // This changes the caller's Extension objects in place. Only matching extensions
                // with non-null data are encrypted.
                if (containsId(extension, piiIds) && extension.data != null) {
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    result = (SessionKeyEncryptionResult) encryptor.encrypt(extension.data.getBytes());
                    // The result is URL-safe Base64 with no line breaks.
                    extension.data = Base64.encodeToString(result
                            .getEncryptedData(), Base64.URL_SAFE | Base64.NO_WRAP);
                }
            }
            // iv and edek come from the last encryption only. If nothing matched, the returned
            // bundle is empty.
            if(result != null) {
                encyptedDataBundle.putByteArray("iv", result.getIv());
                encyptedDataBundle.putByteArray("edek", result.getWrappedSessionKey());
            }
            return encyptedDataBundle;

        }
        return encyptedDataBundle;
    }

    /**
     * Returns true if the ID in the input extension is contained in the input array
     * @param extension to be compared
     * @param pIDs to be compared
     * @return boolean true if the ID in the input extension is contained in the input array
     */
    private boolean containsId(Extension extension, String[] pIDs) {
        if(extension == null || pIDs == null) {
            return false;
        }
        for(String id : pIDs) {
            // extension.id is dereferenced, so each extension passed here needs a non-null id.
            if(extension.id.equals(id)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Load the DEK from the input bundle, if available
     *
     * @param params the parameters required for initialising the class, including the DEK. Must
     *               not be null.
     * @throws Exception if an error occurs opening the DEK.
     */
    private PublicKey loadPublicKey(Bundle params) throws Exception {
        // "dek" must hold an X.509 SubjectPublicKeyInfo-encoded RSA public key. Otherwise
        // generatePublic throws InvalidKeySpecException.
        byte[] key = params.getByteArray("dek");
        if (key == null) {
            throw new NoDekException("No DEK provided in input parameters to PIIDataEncryptor");
        }

        KeyFactory keyFactory;
        X509EncodedKeySpec x509KeySpec;

        keyFactory = KeyFactory.getInstance("RSA");
        x509KeySpec = new X509EncodedKeySpec(key);
        return keyFactory.generatePublic(x509KeySpec);
    }
}
