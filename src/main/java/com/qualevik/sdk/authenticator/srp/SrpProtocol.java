/*
 * Builds SRP-6a payloads with the Nimbus SRP library. For registration it derives a verifier from
 * salt, identity and passcode. Otherwise it runs client steps 1 and 2 against the server's B, and
 * keeps the session so verifyMutual can check the server's M2 in step 3. Both paths read I, H, g,
 * s and N from extensions and compute x with SrpXRoutine. Each result is put into SRPPasscodeData
 * as Base64, written as JSON and deflate-compressed. The same instance must serve getPayload and
 * then verifyMutual, or the check is skipped.
 */
package com.qualevik.sdk.authenticator.srp;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.qualevik.sdk.ados.authenticator.model.SRPPasscodeData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.SRP6ClientCredentials;
import com.nimbusds.srp6.SRP6ClientSession;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;
import com.nimbusds.srp6.SRP6VerifierGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.zip.Deflater;

public class SrpProtocol implements Protocol {

    private Gson gson;
    /**
     * Set only by createClientProof, so after a verifier is built it stays null.
     */
    private SRP6ClientSession session;

    @Override
    public byte[] getPayload(String passcode, Bundle extensions, boolean registration) {
        if(registration)
            return createVerifier(passcode, extensions);
        else
            return createClientProof(passcode, extensions);
    }

    @Override
    public boolean verifyMutual(Bundle extensionsIn, Bundle extensionsOut) {
        // Without a session (the verifier path, or no payload built yet), this returns true with
        // no check.
        if(session != null) {
            BigInteger m2 = null;
            // A server bundle without M2, or no server bundle at all, fails immediately.
            if(extensionsOut != null) {
                String encodedM2 = extensionsOut.getString("M2", null);
                if(encodedM2 == null) {
                    Log.e("DAON", "M2 mutual authentication value missing");
                    return false;
                }
                // M2 arrives as Base64 and is read as an unsigned big-endian integer.
                m2 = BigIntegerUtils.bigIntegerFromBytes(Base64.decode(encodedM2, Base64.DEFAULT));
            } else {
                Log.e("DAON", "Mutual authentication extensions missing");
                return false;
            }
            try{
                // step3 throws when M2 does not match. Both cause types return false and differ
                // only in the log message.
                session.step3(m2);
            } catch (SRP6Exception e) {
                if(e.getCauseType() == SRP6Exception.CauseType.BAD_CREDENTIALS) {
                    Log.e("DAON", "Bad credentials on validating M2", e);
                    return false;
                } else {
                    Log.e("DAON", "Unexpected SRP6 Exception on validating M2", e);
                    return false;
                }
            }
        }
        return true;
    }

    private byte[] createVerifier(String passcode, Bundle extensions) {
        SrpCredentials srpParams = readParams(extensions);
        SRP6CryptoParams config = new SRP6CryptoParams(srpParams.modulus, srpParams.generator, srpParams.hashAlgorithm);
        SRP6VerifierGenerator verifierGenerator = new SRP6VerifierGenerator(config);
        verifierGenerator.setXRoutine(new SrpXRoutine());
        // x is H(s, H(I ":" p)) through SrpXRoutine, so the verifier depends on the identity
        // string as well as the salt and passcode.
        BigInteger verifier = verifierGenerator.generateVerifier(srpParams.salt, srpParams.identity, passcode);

        // Only v is filled; m1 and a are left null.
        return buildPayload(verifier, null, null);
    }

    private byte[] createClientProof(String passcode, Bundle extensions) {
        SrpCredentials srpParams = readClientParams(extensions);
        SRP6CryptoParams config = new SRP6CryptoParams(srpParams.modulus, srpParams.generator, srpParams.hashAlgorithm);
        session = new SRP6ClientSession();
        session.setXRoutine(new SrpXRoutine());
        // step1 only records identity and passcode; the math runs in step2.
        session.step1(srpParams.identity, passcode);

        SRP6ClientCredentials clientCredentials;
        try {
            // A step2 failure is rethrown unchecked, which PasscodeTask's worker catches and
            // reports as 2002.
            clientCredentials = session.step2(config, srpParams.salt, srpParams.clientPublicValue);
        } catch (SRP6Exception e) {
            throw new RuntimeException("Failed to create client SRP credentials.", e);
        }
        // Only M1 and A are filled; v is left null.
        return buildPayload(null, clientCredentials.M1, clientCredentials.A);
    }

    private byte[] buildPayload(BigInteger v, BigInteger m1, BigInteger a) {
        SRPPasscodeData payload = new SRPPasscodeData();
        payload.v = encodeBigInt(v);
        payload.m1 = encodeBigInt(m1);
        payload.a = encodeBigInt(a);

        return compress(getGson().toJson(payload).getBytes());
    }

    private String encodeBigInt(BigInteger bigInt) {
        String encoded = null;

        if(bigInt != null) {
            // The integer becomes big-endian bytes, then single-line Base64 with no line breaks. A
            // null input stays null.
            encoded = Base64.encodeToString(BigIntegerUtils.bigIntegerToBytes(bigInt), Base64.NO_WRAP);
        }

        return encoded;
    }

    private byte[] compress(byte[] rawData) {

        // The default Deflater writes zlib-format output with header and checksum at the default
        // level.
        Deflater deflater = new Deflater();
        deflater.setInput(rawData);

        // The input length only sets the initial buffer size; the stream grows if the output is
        // larger.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(rawData.length);
        // Must come before the loop, or finished() never turns true and the loop does not end.
        deflater.finish();
        byte[] buffer = new byte[1024];
        // Each pass copies up to 1024 bytes, so a 3000-byte output takes three passes.
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        // Frees the deflater's native resources; it cannot be reused afterwards.
        deflater.end();
        try {
            outputStream.close();
        } catch (IOException e) {
            throw new RuntimeException("Failed to close compression output stream", e);
        }

        return outputStream.toByteArray();
    }

    private SrpCredentials readParams(Bundle extensions) {
        SrpCredentials srpParams = new SrpCredentials();
        fillParams(srpParams, extensions);
        return srpParams;
    }

    private SrpCredentials readClientParams(Bundle extensions) {
        SrpCredentials srpParams = new SrpCredentials();
        fillParams(srpParams, extensions);
        String paramName = "B";
        // B is required only for the client proof, and a missing B throws before any session is
        // created.
        String bEncoded = SrpParams.getRequiredString(paramName, extensions);
        byte[] bBytes = Base64.decode(bEncoded, Base64.DEFAULT);
        srpParams.clientPublicValue = BigIntegerUtils.bigIntegerFromBytes(bBytes);
        return srpParams;
    }

    private void fillParams(SrpCredentials srpCredentials, Bundle extensions) {
        String paramName = "I";
        srpCredentials.identity = SrpParams.getRequiredString(paramName, extensions);
        paramName = "H";
        // getRequiredString only checks that H is present; an unknown code gives a null algorithm.
        srpCredentials.hashAlgorithm = SrpParams.getDigestAlgorithm(SrpParams.getRequiredString(paramName, extensions));
        paramName = "g";
        // g is parsed as a decimal string, while s, N and B are Base64-encoded bytes.
        srpCredentials.generator = new BigInteger(SrpParams.getRequiredString(paramName, extensions));
        paramName = "s";
        String saltEncoded = SrpParams.getRequiredString(paramName, extensions);
        byte[] saltBytes = Base64.decode(saltEncoded, Base64.DEFAULT);
        // Salt and modulus are read as unsigned big-endian integers from the decoded bytes.
        srpCredentials.salt = BigIntegerUtils.bigIntegerFromBytes(saltBytes);
        paramName = "N";
        String nEncoded = SrpParams.getRequiredString(paramName, extensions);
        byte[] nBytes = Base64.decode(nEncoded, Base64.DEFAULT);
        srpCredentials.modulus = BigIntegerUtils.bigIntegerFromBytes(nBytes);
    }

    private Gson getGson() {

        if(gson == null) {
            // Built on first use and reused for later payloads of this instance.
            gson = new GsonBuilder().disableHtmlEscaping().create();
        }
        return gson;
    }


    /**
     * A per-call holder that each read method fills anew. clientPublicValue is set only by
     * readClientParams.
     */
    private class SrpCredentials {

        public String identity;
        public String hashAlgorithm;
        public BigInteger modulus;
        public BigInteger generator;
        public BigInteger salt;
        public BigInteger clientPublicValue;
    }
}
