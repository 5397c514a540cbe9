/*
 * Describes each authenticator the embedded SDK supports as FIDO UAF metadata, then registers the
 * licensed ones. registerAuthenticators creates one EmbeddedClient for all factors and registers
 * it before any licence check, so it stays registered even if no factor is licensed. Each factor
 * is described by buildAuthenticator, checked against the init config licence by its AAID, then
 * bound to the client and added to the AuthenticatorStore. The mapping helpers turn factor,
 * algorithm and protection enums into numeric codes, and throw RuntimeException on any value they
 * do not list. Such an exception leaves the remaining factors unregistered.
 */
package com.qualevik.fido.client.sdk.authenticator;

import android.graphics.Bitmap;
import android.util.Base64;

import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.DisplayPNGCharacteristicsDescriptor;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.tlv.TlvTag;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.Authenticator.Factor;
import com.qualevik.sdk.authenticator.AuthenticatorFactory;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.List;

public class EmbeddedAuthenticatorRegistrar  {

    public void registerAuthenticators() {
        
        Logger.debug("Add Embedded Authenticators to Registry");

        List<Authenticator.Factor> embeddedAuthenticators = AuthenticatorFactory.getSupportedAuthenticators();

        // With no supported factors, no EmbeddedClient is created or registered.
        if (embeddedAuthenticators.size() > 0) {
            EmbeddedClient client = new EmbeddedClient();
            ClientRegistry.getInstance().register(client);
            for (Authenticator.Factor factor : embeddedAuthenticators) {
                Logger.debug("Wrap embedded SDK authenticator with factor: " + factor);
                registerAuthenticator(factor, AuthenticatorFactory.getAuthenticator(factor), client);
            }
        }

    }

    private void registerAuthenticator(Factor factor, Authenticator authenticator, final UafClient client) {

        com.qualevik.fido.client.sdk.model.Authenticator fidoAuthenticator = buildAuthenticator(authenticator, factor);

        // The licence lookup uses the AAID built from the factor and version code, so a new
        // version code means a different AAID to license.
        if(SdkState.getInstance().getInitConfig().isLicensed(fidoAuthenticator.getAaid())) {

            Logger.debug("Add embedded authenticator with AAID " + fidoAuthenticator.getAaid() + " to the registry");

            SdkAuthenticatorWrapper authenticatorWrapper = new SdkAuthenticatorWrapper(fidoAuthenticator, authenticator);

            ClientAuthenticatorBinding<SdkAuthenticatorWrapper> binding = new ClientAuthenticatorBinding<>(client, authenticatorWrapper);

            // The binding goes into the client's own list and then into the global store. None of
            // the existing-entry or pinning checks that ClientDiscovery applies are made here.
            client.addAuthenticator(binding);

            AuthenticatorStore.getInstance().addEntry(binding);
        } else {
            Logger.warn("Embedded authenticator with AAID " + fidoAuthenticator.getAaid() + " is NOT licensed.");
        }
    }

    protected com.qualevik.fido.client.sdk.model.Authenticator buildAuthenticator(Authenticator authenticator, Factor factor) {
        com.qualevik.fido.client.sdk.model.Authenticator fidoAuthenticator = new com.qualevik.fido.client.sdk.model.Authenticator();
        fidoAuthenticator.setTitle(authenticator.getName());
        fidoAuthenticator.setAaid(getAaid(authenticator, factor));
        fidoAuthenticator.setDescription(authenticator.getDescription());
        // Advertises UAF versions 1.0 and 1.1 in a two-slot array.
        fidoAuthenticator.setSupportedUAFVersions(new Version[2]);
        fidoAuthenticator.getSupportedUAFVersions()[0] = new Version(1, 0);
        fidoAuthenticator.getSupportedUAFVersions()[1] = new Version(1, 1);
        fidoAuthenticator.setAssertionScheme("UAFV1TLV");
        fidoAuthenticator.setAuthenticationAlgorithm(getAlgorithmCode(authenticator));
        fidoAuthenticator.setAttestationTypes(new short[1]);
        // Basic surrogate is the only attestation type advertised, taken from its TLV tag value.
        fidoAuthenticator.getAttestationTypes()[0] = (short) TlvTag.TAG_ATTESTATION_BASIC_SURROGATE.value;
        fidoAuthenticator.setUserVerification(getUserVerificationCode(factor));
        fidoAuthenticator.setKeyProtection(getKeyProtectionCode(authenticator));
        fidoAuthenticator.setMatcherProtection(getMatcherProtectionCode(authenticator));
        fidoAuthenticator.setAttachmentHint(1);
        fidoAuthenticator.setIsSecondFactorOnly(false);
        // Transaction display is off for OTP, and off for SILENT unless the
        // allowTransactionOnDeviceAuth setting is true. For example, SILENT with the setting
        // absent gets tcDisplay 0 and no PNG descriptors, while FACE always gets 1 and one 320x240
        // descriptor.
        if ((!isTransactionOnDeviceAllowed() && factor == Authenticator.Factor.SILENT) || factor == Authenticator.Factor.OTP) {
            fidoAuthenticator.setTcDisplay((short)0);
            fidoAuthenticator.setTcDisplayContentType("");
            fidoAuthenticator.setTcDisplayPNGCharacteristics(new DisplayPNGCharacteristicsDescriptor[0]);
        } else {
            fidoAuthenticator.setTcDisplay((short)1);
            fidoAuthenticator.setTcDisplayContentType("image/png");
            fidoAuthenticator.setTcDisplayPNGCharacteristics(createDisplayDescriptors());
        }
        // The icon is embedded as a PNG data URI built by getIconDataUri.
        fidoAuthenticator.setIcon(getIconDataUri(authenticator));
        fidoAuthenticator.setSupportedExtensionIDs(getSupportedExtensionIds(factor));
        return fidoAuthenticator;
    }

    protected boolean isTransactionOnDeviceAllowed(){
        // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing
        // setting or any other text gives false.
        return Boolean.parseBoolean(SettingsHolder.getSettings()
                .getStringOrDefault("com.qualevik.sdk.allowTransactionOnDeviceAuth", "false"));
    }

    protected String[] getSupportedExtensionIds(Factor factor) {
        if (factor == Authenticator.Factor.OTP) {
            // OTP is the only factor that advertises an extension ID.
            return new String[] { "com.qualevik.sdk.ootp" };
        } else {
            return new String[0];
        }
    }

    private String getIconDataUri(Authenticator authenticator) {

        Bitmap bitmap = authenticator.getIcon();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // NO_WRAP keeps the encoded data free of line breaks
        String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);

        return MessageFormat.format("data:image/png;base64,{0}", encoded);
    }

    private DisplayPNGCharacteristicsDescriptor[] createDisplayDescriptors() {

        DisplayPNGCharacteristicsDescriptor displayPNGCharacteristicsDescriptor = new DisplayPNGCharacteristicsDescriptor();
        // Under the PNG standard, colour type 2 is truecolour RGB, and compression, filter and
        // interlace 0 are the standard methods with no interlacing.
        displayPNGCharacteristicsDescriptor.width = 320;
        displayPNGCharacteristicsDescriptor.height = 240;
        displayPNGCharacteristicsDescriptor.bitDepth = 16;
        displayPNGCharacteristicsDescriptor.colorType = 2;
        displayPNGCharacteristicsDescriptor.compression = 0;
        displayPNGCharacteristicsDescriptor.filter = 0;
        displayPNGCharacteristicsDescriptor.interlace = 0;

        DisplayPNGCharacteristicsDescriptor[] displayDescriptors = new DisplayPNGCharacteristicsDescriptor[1];
        displayDescriptors[0] = displayPNGCharacteristicsDescriptor;

        return displayDescriptors;
    }

    /**
     * The AAID is "D409#", then the two-digit factor code, then the version code as uppercase hex
     * padded to at least two digits. For example, PASSCODE with version 10 gives "D409#030A".
     * Version 300 gives "D409#0312C", because %02X only pads and never truncates.
     */
    protected String getAaid(Authenticator authenticator, Authenticator.Factor factor) {

        String factorCode = null;

        switch (factor) {
            case FINGERPRINT:
                factorCode = "01";
                break;
            case FACE:
                factorCode = "02";
                break;
            case PASSCODE:
                factorCode = "03";
                break;
            case VOICE:
                factorCode = "04";
                break;
            case PATTERN:
                factorCode = "05";
                break;
            case SILENT:
                factorCode = "06";
                break;
            case EYE:
                factorCode = "07";
                break;
            case OTP:
                factorCode = "08";
                break;
            case HAND:
                factorCode = "09";
                break;
            default:
                // Factors without a code stop registration through this exception.
                throw new RuntimeException("Unexpected internal authenticator factor: " + factor);
        }

        String aaid = MessageFormat.format("{0}#{1}{2}", "D409", factorCode, String.format("%02X", authenticator.getVersionCode()));
        return aaid;
    }

    private short getAlgorithmCode(Authenticator authenticator) {
        String algorithm = authenticator.getAlgorithm();
        // A switch on a String throws NullPointerException when the algorithm is null, before the
        // default branch is reached.
        switch (algorithm) {
            case "SHA256withECDSA":
                return 2;
            case "SHA256withRSA":
                return 8;
            default:
                throw new RuntimeException("Unexpected internal authenticator signature algorithm: " + authenticator.getAlgorithm());
        }
    }

    /**
     * Each code is a single bit. SILENT and OTP share 0x0200, so the two cannot be told apart by
     * this value.
     */
    private long getUserVerificationCode(Authenticator.Factor factor) {
        switch (factor) {
            case FINGERPRINT:
                return 0x0002;
            case FACE:
                return 0x0010;
            case PASSCODE:
                return 0x0004;
            case VOICE:
                return 0x0008;
            case PATTERN:
                return 0x0080;
            case SILENT:
                return 0x0200;
            case EYE:
                return 0x0040;
            case OTP:
                return 0x0200;
            case HAND:
                return 0x0100;
            default:
                throw new RuntimeException("Unexpected internal authenticator factor: " + factor);
        }
    }

    /**
     * TEE's 0x0006 is the HARDWARE bit 0x0002 combined with 0x0004.
     */
    private short getKeyProtectionCode(Authenticator authenticator) {
        switch (authenticator.getKeyProtection()) {
            case HARDWARE:
                return 0x0002;
            case SOFTWARE:
                return 0x0001;
            case TEE:
                return 0x0006;
            default:
                throw new RuntimeException("Unexpected internal authenticator key protection: " + authenticator.getKeyProtection());
        }
    }

    /**
     * The matcher codes differ from the key protection codes: here HARDWARE is 0x0004 and TEE is
     * 0x0002, so the two tables cannot be merged.
     */
    private short getMatcherProtectionCode(Authenticator authenticator) {
        switch (authenticator.getProtection()) {
            case HARDWARE:
                return 0x0004;
            case SOFTWARE:
                return 0x0001;
            case TEE:
                return 0x0002;
            default:
                throw new RuntimeException("Unexpected internal authenticator matcher protection: " + authenticator.getProtection());
        }
    }
}
