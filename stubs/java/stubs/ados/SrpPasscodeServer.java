package stubs.ados;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;
import com.nimbusds.srp6.SRP6ServerSession;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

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

/**
 * Replacement for the ADoS server's part in SRP passcode registration and authentication (the real
 * server can't be had). It sends the SRP-6a parameters and its data encryption certificate in the
 * UAF requests, opens the capture data that the SDK sends back (RSA-wrapped AES key, CDEM1), keeps the
 * verifier from a registration and checks an authentication's proof with the SRP-6a server session of
 * com.nimbusds:srp6a, answering 1200 with its own proof M2, or 1501 with a status code for a wrong
 * passcode. One user session at a time; the final UAF responses are the FIDO server's to check.
 */
public class SrpPasscodeServer {

    /** A reply to the SDK's capture data: the UAF message and the status code that go back with it. */
    public static final class Reply {
        public final String message;
        public final short status;

        Reply(String message, short status) {
            this.message = message;
            this.status = status;
        }
    }

    private static final String PASSCODE_NOT_MATCHED = "851";

    private final SRP6CryptoParams params = new SRP6CryptoParams(SRP6CryptoParams.N_2048, SRP6CryptoParams.g_common, "SHA-256");
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final String appId;
    private final String aaid;
    private final KeyPair dek;
    private final String decChain;
    /** Salt and verifier of each registered user. */
    private final Map<String, BigInteger[]> verifiers = new HashMap<>();
    private final Map<String, SRP6ServerSession> sessions = new HashMap<>();

    public SrpPasscodeServer(String appId, String aaid) throws Exception {
        this.appId = appId;
        this.aaid = aaid;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        dek = generator.generateKeyPair();
        decChain = gson.toJson(new String[] { Base64.getUrlEncoder().withoutPadding().encodeToString(certificate(dek)) });
    }

    /** A registration request for the user, with a fresh salt for the verifier. */
    public String registrationRequest(String username) {
        BigInteger salt = new BigInteger(128, random);
        verifiers.put(username, new BigInteger[] { salt, null });
        return request("Reg", username, "\"username\":" + gson.toJson(username) + ",", extension("ados.mode", "enrol") + params(username, salt));
    }

    /** An authentication request for a registered user, with the server's public value B. */
    public String authenticationRequest(String username) {
        BigInteger[] stored = verifiers.get(username);
        SRP6ServerSession session = new SRP6ServerSession(params);
        BigInteger b = session.step1(username, stored[0], stored[1]);
        sessions.put(username, session);
        return request("Auth", username, "", extension("ados.mode", "verify") + params(username, stored[0]) + extension("B", encode(b)));
    }

    /** The server's answer to the capture data message that the SDK hands the app in onServerData. */
    public Reply answer(String captureMessage) throws Exception {
        JsonObject message = gson.fromJson(captureMessage, JsonArray.class).get(0).getAsJsonObject();
        JsonObject header = message.getAsJsonObject("header");
        String username = header.get("serverData").getAsString();
        Map<String, String> exts = new HashMap<>();
        for (JsonElement ext : message.getAsJsonArray("assertions").get(0).getAsJsonObject().getAsJsonArray("exts")) {
            exts.put(ext.getAsJsonObject().get("id").getAsString(), ext.getAsJsonObject().get("data").getAsString());
        }
        JsonObject data = gson.fromJson(new String(openCaptureData(exts)), JsonObject.class);
        String op = header.get("op").getAsString();
        if (op.equals("Reg")) {
            verifiers.get(username)[1] = decode(data.get("v").getAsString());
            return new Reply(response(op, ""), (short) 1200);
        }
        try {
            BigInteger m2 = sessions.get(username).step2(decode(data.get("a").getAsString()), decode(data.get("m1").getAsString()));
            sessions.remove(username);
            return new Reply(response(op, extension("M2", encode(m2))), (short) 1200);
        } catch (SRP6Exception e) {
            // The session stays for the user's next try against the same B.
            return new Reply(response(op, extension("authStatusCode", PASSCODE_NOT_MATCHED)), (short) 1501);
        }
    }

    /** CDEM1: the AES key unwrapped with the data encryption key, the data decrypted and inflated. */
    private byte[] openCaptureData(Map<String, String> exts) throws Exception {
        Base64.Decoder url = Base64.getUrlDecoder();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.UNWRAP_MODE, dek.getPrivate());
        Key session = rsa.unwrap(url.decode(exts.get("com.qualevik.capture.cdek")), "AES", Cipher.SECRET_KEY);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, session, new IvParameterSpec(url.decode(exts.get("com.qualevik.capture.iv"))));
        byte[] secured = aes.doFinal(url.decode(exts.get("com.qualevik.capture.data")));
        // The secured message: nonce length, nonce, sequence number, then the content.
        int start = (secured[0] & 0xff) + 2;
        Inflater inflater = new Inflater();
        inflater.setInput(Arrays.copyOfRange(secured, start, secured.length));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) content.write(buffer, 0, inflater.inflate(buffer));
        return content.toByteArray();
    }

    private String params(String username, BigInteger salt) {
        return extension("I", username) + extension("H", "H1") + extension("g", params.g.toString())
                + extension("s", encode(salt)) + extension("N", encode(params.N));
    }

    private String extension(String key, String value) {
        return ",{\"id\":" + gson.toJson("com.qualevik." + aaid + "." + key) + ",\"data\":" + gson.toJson(value) + ",\"fail_if_unknown\":false}";
    }

    private String request(String op, String username, String body, String authenticatorExtensions) {
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        return "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"" + op + "\",\"appID\":" + gson.toJson(appId)
                + ",\"serverData\":" + gson.toJson(username) + ",\"exts\":[{\"id\":\"com.qualevik.sdk.ados.decChain\",\"data\":"
                + gson.toJson(decChain) + ",\"fail_if_unknown\":false}" + authenticatorExtensions + "]},\"challenge\":\""
                + Base64.getUrlEncoder().withoutPadding().encodeToString(challenge) + "\"," + body
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"" + aaid + "\"]}]]}}]";
    }

    private String response(String op, String extensions) {
        return "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"" + op + "\",\"appID\":" + gson.toJson(appId)
                + ",\"exts\":[" + (extensions.startsWith(",") ? extensions.substring(1) : extensions) + "]}}]";
    }

    private static String encode(BigInteger value) {
        return Base64.getEncoder().encodeToString(BigIntegerUtils.bigIntegerToBytes(value));
    }

    private static BigInteger decode(String value) {
        return BigIntegerUtils.bigIntegerFromBytes(Base64.getDecoder().decode(value));
    }

    /** The data encryption key's self-signed certificate, which the SDK takes the key from. */
    private static byte[] certificate(KeyPair pair) throws Exception {
        AlgorithmIdentifier signedWith = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setIssuer(new X500Name("CN=ADoS data encryption"));
        tbs.setSubject(new X500Name("CN=ADoS data encryption"));
        tbs.setStartDate(new Time(new Date()));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        tbs.setSignature(signedWith);
        TBSCertificate body = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(body.getEncoded());
        return new DERSequence(new ASN1Encodable[] { body, signedWith, new DERBitString(signature.sign()) }).getEncoded();
    }
}
