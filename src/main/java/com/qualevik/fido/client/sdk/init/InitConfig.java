package com.qualevik.fido.client.sdk.init;

import android.content.Context;
import android.util.Base64;

import com.qualevik.fido.client.sdk.core.Error;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK licence that the app passes at initialisation ("com.qualevik.sdk.license"), and the
 * authenticators it licenses.
 *
 * A licence is "payload.signature", both base64url: the payload is JSON
 * {"expiry": "yyyy-MM-dd", "aaids": ["D409#0102", ...]}, and the signature is the licence
 * issuer's SHA256withECDSA signature over the payload text. Only the issuer's public key is here;
 * its private key is not part of this project, so no licence made here verifies.
 */
public class InitConfig {

    private static final String ISSUER_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEwBAgcpuOPo+21yAFYPd6UQEKjU5M0+8cB7e49S4NCpZOIDSnH6gklnqsW/eKNIB/GurmwT/460WS8Ipshie+Fg==";

    private final String license;
    private Payload payload;

    /** The licence's content. */
    private static class Payload {
        String expiry;
        String[] aaids;
    }

    public InitConfig(Context context, String license) {
        this.license = license;
    }

    /**
     * Verifies the licence's signature and dates. Only a licence that passes licenses
     * authenticators.
     * @return NO_ERROR, LICENSE_NOT_VERIFIED, LICENSE_EXPIRED or LICENSE_NO_AUTHENTICATORS.
     */
    public Error validate() {
        payload = null;
        Payload content;
        try {
            String[] parts = license.trim().split("\\.");
            if (parts.length != 2) {
                return Error.LICENSE_NOT_VERIFIED;
            }
            Signature signature = Signature.getInstance("SHA256withECDSA");
            PublicKey issuer = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(ISSUER_KEY, Base64.DEFAULT)));
            signature.initVerify(issuer);
            signature.update(parts[0].getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.decode(parts[1], Base64.URL_SAFE))) {
                return Error.LICENSE_NOT_VERIFIED;
            }
            content = new Gson().fromJson(new String(Base64.decode(parts[0], Base64.URL_SAFE), StandardCharsets.UTF_8), Payload.class);
            Date expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(content.expiry);
            if (!new Date().before(new Date(expiry.getTime() + 24L * 60 * 60 * 1000))) {
                return Error.LICENSE_EXPIRED;
            }
        } catch (Exception e) {
            return Error.LICENSE_NOT_VERIFIED;
        }
        if (content.aaids == null || content.aaids.length == 0) {
            return Error.LICENSE_NO_AUTHENTICATORS;
        }
        payload = content;
        return Error.NO_ERROR;
    }

    /**
     * @return whether a validated licence licenses the authenticator.
     */
    public boolean isLicensed(String aaid) {
        if (payload != null) {
            for (String licensed : payload.aaids) {
                if (licensed.equalsIgnoreCase(aaid)) {
                    return true;
                }
            }
        }
        return false;
    }

    public byte[] getLicense() {
        return license.getBytes(StandardCharsets.UTF_8);
    }
}
