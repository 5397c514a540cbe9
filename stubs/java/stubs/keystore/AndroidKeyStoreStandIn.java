/*
 * Device stand-in: Android's "AndroidKeyStore", the key store of the device's keystore service, which
 * Robolectric does not have. An in-memory JCA provider under that name, installed by the start command and
 * by the tests: a key store of RSA and EC key pairs (each with a self-signed certificate) and AES keys, made
 * by its KeyPairGenerator and KeyGenerator with the alias and size of a KeyGenParameterSpec (or of the older
 * KeyPairGeneratorSpec), and a KeyFactory that gives each key's KeyInfo. All keys are software keys, kept
 * until the process ends or uninstall().
 */
package stubs.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Registers one JCA provider whose key store, key pair generators, AES key generator and key
 * factory all share the static ENTRIES map. A generator must first be initialized with a spec. It
 * then puts each new key into the map under that spec's alias, replacing any earlier entry with
 * that alias. Store and InfoFactory read the entries back from the same map. install() must run
 * before KeyStore.getInstance with this name can find the provider.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** One key store entry: a private key with its certificate, or a secret key. */
    static final class Held {
        final Key key; final Certificate cert; final int size; final KeyGenParameterSpec spec;
        final Date created = new Date();
        Held(Key key, Certificate cert, int size, KeyGenParameterSpec spec) {
            this.key = key; this.cert = cert; this.size = size; this.spec = spec;
        }
    }

    static final Map<String, Held> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the device's Android key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyFactory.RSA", InfoFactory.class.getName());
        put("KeyFactory.EC", InfoFactory.class.getName());
    }

    public static void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static void uninstall() {
        Security.removeProvider(NAME);
        ENTRIES.clear();
    }

    public static final class Store extends KeyStoreSpi {
        private static Held held(String alias) { return alias == null ? null : ENTRIES.get(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { Held h = held(alias); return h == null ? null : h.key; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate c = engineGetCertificate(alias); return c == null ? null : new Certificate[]{c}; }
        @Override public Certificate engineGetCertificate(String alias) { Held h = held(alias); return h == null ? null : h.cert; }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter password) {
            Held h = held(alias);
            if (h == null) return null;
            return h.key instanceof PrivateKey ? new KeyStore.PrivateKeyEntry((PrivateKey) h.key, engineGetCertificateChain(alias))
                    : new KeyStore.SecretKeyEntry((SecretKey) h.key);
        }
        @Override public Date engineGetCreationDate(String alias) { Held h = held(alias); return h == null ? null : h.created; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Held(key, chain == null || chain.length == 0 ? null : chain[0], 0, null));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        /**
         * Certificate-only entries throw here, unlike the Android key store, which stores a
         * trusted certificate under the alias. Because of that, engineIsCertificateEntry is always
         * false in this stub, and engineGetCertificateAlias always returns null instead of looking
         * the certificate up as Android does.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { synchronized (ENTRIES) { return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet())); } }
        @Override public boolean engineContainsAlias(String alias) { return held(alias) != null; }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return held(alias) != null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    abstract static class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm; private final int defaultSize;
        private String alias; private int size; private AlgorithmParameterSpec params; private KeyGenParameterSpec spec;
        private X500Principal subject = new X500Principal("CN=fake"); private BigInteger serial = BigInteger.ONE;
        private Date start = new Date(0), end = new Date(2461449600000L);

        PairGenerator(String algorithm, int defaultSize) { this.algorithm = algorithm; this.defaultSize = defaultSize; }

        @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }

        @Override public void initialize(AlgorithmParameterSpec given, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (given instanceof KeyGenParameterSpec) {
                spec = (KeyGenParameterSpec) given;
                alias = spec.getKeystoreAlias(); size = spec.getKeySize(); params = spec.getAlgorithmParameterSpec();
                subject = spec.getCertificateSubject(); serial = spec.getCertificateSerialNumber();
                start = spec.getCertificateNotBefore(); end = spec.getCertificateNotAfter();
            } else if (given instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec old = (KeyPairGeneratorSpec) given;
                alias = old.getKeystoreAlias(); size = old.getKeySize(); params = old.getAlgorithmParameterSpec();
                subject = old.getSubjectDN(); serial = old.getSerialNumber(); start = old.getStartDate(); end = old.getEndDate();
            } else {
                throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
            }
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                int bits = size > 0 ? size : defaultSize;
                if (params != null) generator.initialize(params); else generator.initialize(bits);
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(alias, new Held(pair.getPrivate(), selfSigned(pair), bits, spec));
                return pair;
            } catch (GeneralSecurityException | java.io.IOException e) {
                throw new ProviderException(e);
            }
        }

        private Certificate selfSigned(KeyPair pair) throws GeneralSecurityException, java.io.IOException {
            boolean rsa = "RSA".equals(algorithm);
            AlgorithmIdentifier signedWith = rsa
                    ? new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
                    : new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            tbs.setSerialNumber(new ASN1Integer(serial));
            tbs.setIssuer(new X500Name(subject.getName()));
            tbs.setSubject(new X500Name(subject.getName()));
            tbs.setStartDate(new Time(start));
            tbs.setEndDate(new Time(end));
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            tbs.setSignature(signedWith);
            TBSCertificate body = tbs.generateTBSCertificate();
            Signature signature = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
            signature.initSign(pair.getPrivate());
            signature.update(body.getEncoded());
            byte[] der = new DERSequence(new ASN1Encodable[]{body, signedWith, new DERBitString(signature.sign())}).getEncoded();
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        }
    }

    public static final class RsaGenerator extends PairGenerator { public RsaGenerator() { super("RSA", 2048); } }

    public static final class EcGenerator extends PairGenerator { public EcGenerator() { super("EC", 256); } }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(AlgorithmParameterSpec given, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(given instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) given;
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 128;
                javax.crypto.KeyGenerator generator = javax.crypto.KeyGenerator.getInstance("AES");
                generator.init(bits);
                SecretKey key = generator.generateKey();
                ENTRIES.put(spec.getKeystoreAlias(), new Held(key, null, bits, spec));
                return key;
            } catch (NoSuchAlgorithmException e) {
                throw new ProviderException(e);
            }
        }
    }

    /** Gives the KeyInfo of a key held here: a software key, as the spec that made it describes it. */
    public static final class InfoFactory extends KeyFactorySpi {
        @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) throws java.security.spec.InvalidKeySpecException {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Held> e : ENTRIES.entrySet()) {
                    Held h = e.getValue();
                    if (h.key != key || !KeyInfo.class.equals(type)) continue;
                    KeyGenParameterSpec s = h.spec;
                    // The four string lists of digests, paddings and block modes are always empty
                    // here, and a key put in through engineSetKeyEntry reports no purposes.
                    // Android's KeyInfo, by contrast, reports the values that were given when the
                    // key was made or imported.
                    return type.cast(new KeyInfo(e.getKey(), false, 1, h.size, null, null, null,
                            s == null ? 0 : s.getPurposes(), new String[0], new String[0], new String[0], new String[0],
                            s != null && s.isUserAuthenticationRequired(), 0,
                            s == null ? 0 : s.getUserAuthenticationValidityDurationSeconds(), false, false, false,
                            s != null && s.isInvalidatedByBiometricEnrollment(), false, false, 0, -1));
                }
            }
            throw new java.security.spec.InvalidKeySpecException("not a key of this key store, or not KeyInfo");
        }
        @Override protected PublicKey engineGeneratePublic(KeySpec spec) { throw new UnsupportedOperationException(); }
        @Override protected PrivateKey engineGeneratePrivate(KeySpec spec) { throw new UnsupportedOperationException(); }
        @Override protected Key engineTranslateKey(Key key) { throw new UnsupportedOperationException(); }
    }
}
