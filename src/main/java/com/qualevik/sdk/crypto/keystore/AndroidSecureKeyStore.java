/*
 * Implements SecureKeyStore along two paths. On Android M and above, key pairs and AES keys are
 * generated inside the Android keystore under their alias. On older releases, keys are generated
 * in software and written to app-private files named alias.private and alias.public, encrypted
 * with masterKey through the Cryptography instance. Key, date, existence and removal lookups check
 * those files first and then fall back to the Android keystore, so callers need not know which
 * path made a key. The algorithm, RSA size and EC curve are fixed at construction and drive
 * generation, file decoding, cipher choice and signature choice, so a key must be read with the
 * settings it was created under.
 */
package com.qualevik.sdk.crypto.keystore;

import android.content.Context;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.crypto.CryptoSdk;
import com.qualevik.sdk.crypto.Cryptography;
import com.qualevik.sdk.crypto.SecureKeyStore;
import com.qualevik.sdk.crypto.security.PlatformCapabilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 *  A default implementation of the {@link SecureKeyStore} using the Android keystore.
 *  <p>
 *  On devices without Android keystore support, keys are kept in files encrypted with the master key.
 */
public class AndroidSecureKeyStore implements SecureKeyStore {
    /**
     * Defaults that hold when no Bundle is given; applyAlgorithmSettings replaces them.
     */
    protected String algorithm = KeyProperties.KEY_ALGORITHM_RSA;
    protected int keySize = 2048;
    /**
     * Read only when algorithm is EC, both for generation and as the ECGenParameterSpec name.
     */
    protected String curve = "secp256r1";

    protected Context context;
    protected Cryptography cryptography;
    /**
     * Passed to every Cryptography encrypt and decrypt call on key files, so a file can only be
     * read back with the same master key that wrote it.
     */
    protected SecretKey masterKey;
    /**
     * Returned by getType; stays Software unless the Bundle supplies keystore.property.type.
     */
    private String type;

    /**
     * With a null Bundle the store keeps RSA 2048. An algorithm other than RSA or EC makes the
     * constructor throw NoSuchAlgorithmException, so no store exists with an unsupported
     * algorithm.
     */
    public AndroidSecureKeyStore(Context context, Cryptography cryptography, SecretKey masterKey, Bundle args) throws NoSuchAlgorithmException {
        this.type = "Software";
        this.context = context;
        this.cryptography = cryptography;
        this.masterKey = masterKey;
        if (args != null) {
            applyAlgorithmSettings(args.getString("key.property.algorithm", KeyProperties.KEY_ALGORITHM_RSA),
                args.getInt("key.property.size", 2048), args.getString("key.property.curve", "secp256r1"));
            type = args.getString("keystore.property.type", "Software");
        }
    }

    /**
     * The decrypted file wins over the keystore. NoSuchAlgorithmException and KeyStoreException
     * become null, and so does an alias missing from the keystore, so callers see all three as "no
     * key". Other failures from load or getKey still propagate.
     */
    private PrivateKey getPrivateKey(String keyname) throws Exception {
        PrivateKey key = getStoredPrivateKey(keyname);
        if (key != null) {
            return key;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return (PrivateKey) keyStore.getKey(keyname, null);
        } catch(NoSuchAlgorithmException e) {
            return null;
        } catch(KeyStoreException e) {
            return null;
        }
    }

    /**
     *  Get the signature algorithm.
     *  @return the signature algorithm name for the configured key algorithm
     */
    public String getSignatureAlgorithm() {
        // applyAlgorithmSettings only allows RSA or EC, so only EC maps to ECDSA and everything
        // else signs as SHA256withRSA; getSignature, sign and verify all depend on this choice.
        if (KeyProperties.KEY_ALGORITHM_EC.equals(algorithm)) {
            return "SHA256withECDSA";
        } else {
            return "SHA256withRSA";
        }
    }

    @Override
    public void createKeyPair(String alias, Bundle args) throws Exception {
        // An alias that already exists in either store is left as it is. Repeated calls keep the
        // first key, and removeKey must run before a new key can be made under that alias.
        if (hasKey(alias)) {
            return;
        }

        // Each flag is false when args is null or the entry is missing.
        final boolean isAuthenticationRequired = args != null && args.getBoolean("key.property.authentication.required", false);
        final boolean isInvalidatedOnBiometricEnrolment = args != null && args.getBoolean("key.property.biometric.enroll.invalidate", false);
        final boolean isUseCryptoObject = args != null && args.getBoolean("key.property.use.crypto.object", false);
        Log.d("DAON", "Keystore: Algorithm: " + algorithm + ", Auth: " + isAuthenticationRequired + ", Invalidate on biometric enrol: " + isInvalidatedOnBiometricEnrolment + ", use crypto object: " + isUseCryptoObject);
        if (algorithm.equals(KeyProperties.KEY_ALGORITHM_RSA)) {
            Log.d("DAON", "Size: " + keySize);
        } else {
            Log.d("DAON", "Curve: " + curve);
        }

        if (PlatformCapabilities.isMarshmallowOrAbove()) {
            Log.d("DAON", "Keystore: M");
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, "AndroidKeyStore");
                KeyGenParameterSpec.Builder builder;
                if (algorithm.equals(KeyProperties.KEY_ALGORITHM_EC)) {
                    builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_DECRYPT);
                    builder.setAlgorithmParameterSpec(new ECGenParameterSpec(curve));
                    builder.setDigests(KeyProperties.DIGEST_SHA256);
                    builder.setUserAuthenticationRequired(isAuthenticationRequired);
                    // With a crypto object no validity window is set. Without one, a single user
                    // authentication unlocks the key for 300 seconds; this only matters when
                    // authentication is required.
                    if (!isUseCryptoObject) {
                        builder.setUserAuthenticationValidityDurationSeconds(300);
                    }

                    // setInvalidatedByBiometricEnrollment needs API 24, hence the Nougat guard
                    // around it in both branches.
                    if (PlatformCapabilities.isNougatOrAbove()) {
                        Log.d("DAON", "Set invalidated by biometric enrolment: " + isInvalidatedOnBiometricEnrolment);
                        builder.setInvalidatedByBiometricEnrollment(isInvalidatedOnBiometricEnrolment);
                    }
                } else {
                    // The PKCS1 signature padding and PKCS1Padding encryption padding match
                    // SHA256withRSA in sign and verify, and RSA/ECB/PKCS1Padding in encrypt and
                    // decrypt; the keystore rejects uses with paddings not listed here.
                    builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_DECRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .setKeySize(keySize)
                            .setSignaturePaddings("PKCS1")
                            .setEncryptionPaddings("PKCS1Padding")
                            .setUserAuthenticationRequired(isAuthenticationRequired);
                    if (!isUseCryptoObject) {
                        builder.setUserAuthenticationValidityDurationSeconds(300);
                    }

                    if (PlatformCapabilities.isNougatOrAbove()) {
                        builder.setInvalidatedByBiometricEnrollment(isInvalidatedOnBiometricEnrolment);
                    }
                }
                // A challenge is attached only when all three hold: Nougat or above, CryptoSdk
                // reports attestation support, and the caller passed
                // key.property.attestation.challenge. getKeyAttestationData later reads the chain
                // produced here.
                if (PlatformCapabilities.isNougatOrAbove()) {
                    if (CryptoSdk.getInstance().isKeyAttestationSupported()) {
                        Log.d("DAON", "Keystore: N and above and key attestation supported");

                        byte[] challenge = null;
                        if (args != null) {
                             challenge = args.getByteArray("key.property.attestation.challenge");
                        }
                        if (challenge != null) {
                            Log.d("DAON", "Keystore: N with attestation");
                            builder.setAttestationChallenge(challenge);
                        }
                    }
                }
                // The generated pair is not returned; it stays in the keystore under alias and is
                // read back through getPrivateKey and getPublicKey.
                kpg.initialize(builder.build());
                kpg.generateKeyPair();
            } catch(Exception e) {
                Log.d("DAON", "Keystore: Exception: " + e.getLocalizedMessage());
                throw e;
            }
        } else {
            Log.d("DAON", "Keystore: None");
            // Software generation uses the default provider: EC gets the named curve, RSA gets
            // keySize bits.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            if (algorithm.equals(KeyProperties.KEY_ALGORITHM_EC)) {
                generator.initialize(new ECGenParameterSpec(curve));
            } else {
                generator.initialize(keySize);
            }
            KeyPair keyPair = generator.generateKeyPair();

            // storeKeyPair writes both halves, encrypted, to alias.public and alias.private.
            storeKeyPair(keyPair, alias);
        }
    }

    @Override
    public void createSecretKey(String alias, Bundle args) throws Exception {
        if (hasKey(alias)) {
            return;
        }

        boolean isAuthenticationRequired = false;
        if (args != null) {
            isAuthenticationRequired = args.getBoolean("key.property.authentication.required", false);
        }

        // The keystore AES key is limited to CBC with PKCS7Padding for encrypt and decrypt. No key
        // size is set, so the provider's default applies.
        if (PlatformCapabilities.isMarshmallowOrAbove()) {
            KeyGenerator keyGen = KeyGenerator
                    .getInstance("AES", "AndroidKeyStore");
            keyGen.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes("CBC")
                    .setUserAuthenticationRequired(isAuthenticationRequired)
                    .setEncryptionPaddings("PKCS7Padding")
                    .build());
            keyGen.generateKey();
        } else {
            // Below M a 256-bit AES key is made in software and stored as alias.private. Because
            // hasKey checks that file first, one alias holds either a file key pair or a file
            // secret key, never both.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            SecretKey key = keyGenerator.generateKey();

            storeSecretKey(key, alias);
        }
    }

    @Override
    public byte[] decrypt(String alias, byte[] cipherBytes) throws Exception {
        // A missing private key gives null rather than an exception, and getPrivateKey's
        // file-first rule decides which copy is used.
        PrivateKey privateKey = getPrivateKey(alias);
        if (privateKey == null) {
            return null;
        }

        String transformation = "DES";
        // For RSA, ECB/PKCS1Padding matches the encryption padding set on keystore RSA keys in
        // createKeyPair.
        if (KeyProperties.KEY_ALGORITHM_RSA.equals(algorithm)) {
            transformation = "RSA/ECB/PKCS1Padding";
        }

        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(cipherBytes);
    }

    @Override
    public byte[] encrypt(String alias, byte[] plainBytes) throws Exception {
        // Only the public key is needed, looked up files first, then through the keystore
        // certificate. A missing key gives null.
        PublicKey publicKey = getPublicKey(alias);
        if (publicKey == null) {
            return null;
        }

        String transformation = "DES";
        if (KeyProperties.KEY_ALGORITHM_RSA.equals(algorithm)) {
            transformation = "RSA/ECB/PKCS1Padding";
        }

        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(plainBytes);
    }

    @Override
    public Date getDate(String alias) throws Exception {
        // For file keys the date is the last-modified time of alias.private, which also covers
        // software secret keys. Otherwise it is the keystore creation date, which is null for an
        // unknown alias.
        Date date = getKeyFileDate(alias, "private");
        if (date != null) {
            return date;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.getCreationDate(alias);
        } catch(NoSuchAlgorithmException e) {
            return null;
        } catch(KeyStoreException e) {
            return null;
        }
    }

    /**
     * Null below Nougat, when the alias has no certificate chain, or when the leaf fails the
     * extension check. Otherwise the result is a JSON array of Base64 certificates, leaf first.
     */
    @Override
    public String getKeyAttestationData(final String alias) throws Exception {
        String attestationData = null;
        if (PlatformCapabilities.isNougatOrAbove()) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Certificate[] certificates = keyStore.getCertificateChain(alias);
            if (certificates != null) {
                // index advances once per certificate, so values is filled in chain order with no
                // gaps; a chain of three certificates gives a three-string array.
                int index = 0;
                String[] values = new String[certificates.length];
                for(Certificate certificate:certificates) {
                    if (index == 0) {
                        // The leaf certificate must carry the key attestation extension
                        X509Certificate x509Certificate = (X509Certificate) certificate;
                        if (x509Certificate.getExtensionValue("1.3.6.1.4.1.11129.2.1.17") != null) {
                            byte[] encoded = certificate.getEncoded();
                            // Base64.DEFAULT inserts line breaks, so each array entry may contain
                            // newline characters.
                            values[index++] = new String(Base64.encode(encoded, Base64.DEFAULT));
                        } else {
                            return null;
                        }
                    } else {
                        byte[] encoded = certificate.getEncoded();
                        values[index++] = new String(Base64.encode(encoded, Base64.DEFAULT));
                    }
                }
                JSONArray chain = new JSONArray(values);
                attestationData = chain.toString();
            }
        }
        return attestationData;
    }

    @Override
    public PublicKey getPublicKey(String alias) throws Exception {
        // File key first; otherwise the public key comes from the keystore certificate, and a
        // missing certificate gives null.
        PublicKey publicKey = getStoredPublicKey(alias);
        if (publicKey != null) {
            return publicKey;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Certificate certificate = keyStore.getCertificate(alias);
            return certificate == null ? null : certificate.getPublicKey();
        } catch(NoSuchAlgorithmException e) {
            return null;
        } catch(KeyStoreException e) {
            return null;
        }
    }

    @Override
    public SecretKey getSecretKey(String alias) throws Exception {
        // File bytes decrypted from alias.private are tried first. The keystore fallback gives
        // null for an unknown alias or an unavailable keystore.
        SecretKey secretKey = getStoredSecretKey(alias);
        if (secretKey != null) {
            return secretKey;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return (SecretKey) keyStore.getKey(alias, null);
        } catch(NoSuchAlgorithmException e) {
            return null;
        } catch(KeyStoreException e) {
            return null;
        }
    }

    @Override
    public Signature getSignature(String alias) throws Exception {
        // Returns a Signature already initialized for signing with a fresh SecureRandom, so the
        // caller only runs update and sign. A missing key gives null.
        PrivateKey privateKey = getPrivateKey(alias);
        if (privateKey == null) {
            return null;
        }

        Signature signature = Signature.getInstance(getSignatureAlgorithm());
        signature.initSign(privateKey, new SecureRandom());
        return signature;
    }

    @Override
    public boolean hasKey(String alias) throws Exception {
        // Both file checks read alias.private. AES bytes fail PKCS#8 parsing in
        // getStoredPrivateKey and return null, so a file secret key is found by the second check.
        if (getStoredPrivateKey(alias) != null) {
            return true;
        }
        if (getStoredSecretKey(alias) != null) {
            return true;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.containsAlias(alias);
        } catch(NoSuchAlgorithmException e) {
            return false;
        } catch(KeyStoreException e) {
            return false;
        }
    }

    @Override
    public boolean isStoredInHardware(String alias) throws Exception {
        // Below M, or with no private key, the answer is false. Otherwise KeyInfo comes from an
        // AndroidKeyStore KeyFactory for the key's own algorithm.
        if (PlatformCapabilities.isMarshmallowOrAbove()) {
            PrivateKey key = getPrivateKey(alias);
            if (key == null) {
                return false;
            }
            KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);
            return keyInfo.isInsideSecureHardware();
        }
        return false;
    }

    @Override
    public boolean removeKey(String alias) throws Exception {
        // If alias.private existed, the key was file-stored: alias.public is deleted too (a secret
        // key has none, so that call just fails) and the keystore is not touched.
        if (context.deleteFile(alias + ".private")) {
            context.deleteFile(alias + ".public");
            return true;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(alias);
            return true;
        } catch(NoSuchAlgorithmException e) {
            return false;
        } catch(KeyStoreException e) {
            return false;
        }
    }

    @Override
    public byte[] sign(String alias, byte[] data) throws Exception {
        PrivateKey privateKey = getPrivateKey(alias);
        if (privateKey == null) {
            return null;
        }

        Signature signature = Signature.getInstance(getSignatureAlgorithm());
        signature.initSign(privateKey, new SecureRandom());
        signature.update(data);
        return signature.sign();
    }

    @Override
    public boolean verify(String alias, byte[] data, byte[] signatureBytes) throws Exception {
        PublicKey publicKey = getPublicKey(alias);
        if (publicKey == null) {
            return false;
        }

        Signature signature = Signature.getInstance(getSignatureAlgorithm());
        signature.initVerify(publicKey);
        signature.update(data);
        return signature.verify(signatureBytes);
    }

    /**
     * Only the value for the chosen algorithm is stored: for example EC with size 4096 and curve
     * secp384r1 sets curve but leaves keySize at 2048. Any other name throws before any field
     * changes.
     */
    private void applyAlgorithmSettings(String algorithm, int size, String curve) throws NoSuchAlgorithmException {
        if (KeyProperties.KEY_ALGORITHM_RSA.equals(algorithm)) {
            this.algorithm = algorithm;
            keySize = size;
        } else if (KeyProperties.KEY_ALGORITHM_EC.equals(algorithm)) {
            this.algorithm = algorithm;
            this.curve = curve;
        } else {
            throw new NoSuchAlgorithmException("Algorithm not supported: " + algorithm);
        }
    }

    /**
     * Any failure, such as a missing file or a decryption error, becomes null, which callers treat
     * as "not in files" before trying the keystore. The decrypted bytes are wrapped as AES without
     * a length check.
     */
    private SecretKey getStoredSecretKey(String alias) {
        if (alias == null || cryptography == null) {
            return null;
        }
        try {
            ByteArrayOutputStream byteArrayInputStream = new ByteArrayOutputStream();
            cryptography.decrypt(openKeyFileForRead(alias, "private"), byteArrayInputStream, masterKey);
            byte[] encodedKey = byteArrayInputStream.toByteArray();
            if (encodedKey == null) {
                return null;
            }
            return new SecretKeySpec(encodedKey, "AES");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The bytes are parsed as X.509 SubjectPublicKeyInfo under the current algorithm. A file
     * written under a different algorithm fails to parse and gives null.
     */
    protected PublicKey getStoredPublicKey(String alias) {
        if (alias == null || cryptography == null) {
            return null;
        }
        try {
            ByteArrayOutputStream byteArrayInputStream = new ByteArrayOutputStream();
            cryptography.decrypt(openKeyFileForRead(alias, "public"), byteArrayInputStream, masterKey);
            byte[] publicKeyBytes = byteArrayInputStream.toByteArray();
            if (publicKeyBytes == null) {
                return null;
            }
            KeyFactory factory = KeyFactory.getInstance(algorithm);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            return factory.generatePublic(publicKeySpec);
        } catch (Exception e) {
            return null;
        }
    }

    private void setDefaultLocale(Locale locale) {
        Locale.setDefault(locale);
    }

    /**
     * Uses the same files directory that openFileInput and openFileOutput use, so the path matches
     * openKeyFileForRead.
     */
    private Date getKeyFileDate(String name, String suffix) {
        File file = new File(context.getFilesDir(), name + "." + suffix);
        if (file.exists()) {
            return new Date(file.lastModified());
        }
        return null;
    }

    /**
     * The bytes are parsed as PKCS#8 under the current algorithm. Failures, including AES key
     * bytes stored in the same file name, give null so the caller can try other sources.
     */
    protected PrivateKey getStoredPrivateKey(String alias) {
        if (alias == null || cryptography == null) {
            return null;
        }
        try {
            ByteArrayOutputStream byteArrayInputStream = new ByteArrayOutputStream();
            cryptography.decrypt(openKeyFileForRead(alias, "private"), byteArrayInputStream, masterKey);
            byte[] privateKeyBytes = byteArrayInputStream.toByteArray();
            if (privateKeyBytes == null) {
                return null;
            }
            KeyFactory factory = KeyFactory.getInstance(algorithm);
            PKCS8EncodedKeySpec pkcs8PublicKey = new PKCS8EncodedKeySpec(privateKeyBytes);
            return factory.generatePrivate(pkcs8PublicKey);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Files are named alias plus a dot plus the suffix. MODE_PRIVATE replaces any existing file of
     * that name.
     */
    protected FileOutputStream openKeyFileForWrite(String alias, String suffix) throws Exception {
        return context.openFileOutput(alias + "." + suffix, Context.MODE_PRIVATE);
    }

    /**
     * The spec wrappers pass through the getEncoded bytes unchanged, which are exactly the X.509
     * and PKCS#8 formats that getStoredPublicKey and getStoredPrivateKey parse back. With a null
     * cryptography nothing is written.
     */
    private void storeKeyPair(KeyPair keyPair, String alias) throws Exception {
        if (cryptography != null) {
            PrivateKey privateKey = keyPair.getPrivate();
            PublicKey publicKey = keyPair.getPublic();
            X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(publicKey.getEncoded());
            FileOutputStream os = openKeyFileForWrite(alias, "public");
            cryptography.encrypt(new ByteArrayInputStream(publicSpec.getEncoded()), os, masterKey);
            PKCS8EncodedKeySpec privateSpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
            os = openKeyFileForWrite(alias, "private");
            cryptography.encrypt(new ByteArrayInputStream(privateSpec.getEncoded()), os, masterKey);
        }
    }

    /**
     * Stores the raw key bytes, 32 bytes for the 256-bit key made in createSecretKey, which
     * getStoredSecretKey wraps back as AES.
     */
    private void storeSecretKey(SecretKey key, String alias) throws Exception {
        if (cryptography != null) {
            SecretKeySpec secretSpec = new SecretKeySpec(key.getEncoded(), "AES");
            FileOutputStream os = openKeyFileForWrite(alias, "private");
            cryptography.encrypt(new ByteArrayInputStream(secretSpec.getEncoded()), os, masterKey);
        }
    }

    /**
     * A missing file throws FileNotFoundException, which the stored-key readers turn into null.
     */
    protected FileInputStream openKeyFileForRead(String alias, String suffix) throws Exception {
        return context.openFileInput(alias + "." + suffix);
    }

    @Override
    public String getType() {
        return type;
    }
}
