package com.qualevik.fido.client.ixuaf;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.controller.BiometricApiCaptureControllerProtocol;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;
import com.qualevik.sdk.authenticator.controller.FingerprintCaptureControllerProtocol;
import com.qualevik.sdk.authenticator.controller.OOTPControllerProtocol;
import com.qualevik.sdk.authenticator.controller.PasscodeControllerProtocol;
import com.qualevik.sdk.authenticator.controller.PatternControllerProtocol;
import com.qualevik.sdk.faceauthenticator.controller.FaceControllerProtocol;
import com.qualevik.sdk.palmauthenticator.controller.PalmControllerProtocol;
import com.qualevik.sdk.voiceauthenticator.controller.VoiceControllerProtocol;

/**
 * Provides methods to access the controllers of the individual authenticators
 * held by a {@link HeadlessAuthenticator} in an {@link AuthenticatorChoiceGroup}.
 */
public class ControllerAccessor {

    /**
     * Access the Fingerprint API.
     * @param chosenAuthenticators The authenticator choice group returned by the plugin system after a registration or authentication request
     * @return Fingerprint Controller, or null if fingerprint not available.
     * @throws Exception When an unexpected error occurs
     */
    public static FingerprintCaptureControllerProtocol getFingerprintController(AuthenticatorChoiceGroup chosenAuthenticators) throws Exception {
        // A null group is treated like a group without the factor, so callers get null rather than
        // an exception.
        if (chosenAuthenticators == null) return null;
        // The returned index is the position of the matching authenticator in getAuthenticators(),
        // which is used on the next line.
        AuthenticatorWithIndex awi = chosenAuthenticators.getAuthenticatorWithFactor(Authenticator.Factor.FINGERPRINT);
        if (awi == null) return null;
        // If the controller at that position is not a FingerprintCaptureControllerProtocol, the
        // cast throws ClassCastException, which reaches the caller through the declared Exception.
        return (FingerprintCaptureControllerProtocol)chosenAuthenticators.getAuthenticators().get(awi.getIndex()).getController();
    }

    /**
     * Access the Biometric API, using the fingerprint factor of the group.
     * @param chosenAuthenticators The authenticator choice group returned by the plugin system after a registration or authentication request
     * @return Biometric Controller, or null if fingerprint not available.
     * @throws Exception When an unexpected error occurs
     */
    public static BiometricApiCaptureControllerProtocol getBiometricApiController(AuthenticatorChoiceGroup chosenAuthenticators) throws Exception {
        if (chosenAuthenticators == null) return null;
        // This looks up the same FINGERPRINT factor as getFingerprintController. Only the cast
        // differs, so a fingerprint controller of the other protocol type makes this cast throw
        // ClassCastException.
        AuthenticatorWithIndex awi = chosenAuthenticators.getAuthenticatorWithFactor(Authenticator.Factor.FINGERPRINT);
        if (awi == null) return null;
        return (BiometricApiCaptureControllerProtocol)chosenAuthenticators.getAuthenticators().get(awi.getIndex()).getController();
    }

    /**
     * Access the Passcode API.
     * @param chosenAuthenticators The authenticator choice group returned by the plugin system after a registration or authentication request
     * @return Passcode Controller, or null if passcode not available.
     * @throws Exception When an unexpected error occurs
     */
    public static PasscodeControllerProtocol getPasscodeController(AuthenticatorChoiceGroup chosenAuthenticators) throws Exception {
        if (chosenAuthenticators == null) return null;
        AuthenticatorWithIndex awi = chosenAuthenticators.getAuthenticatorWithFactor(Authenticator.Factor.PASSCODE);
        if (awi == null) return null;
        return (PasscodeControllerProtocol)chosenAuthenticators.getAuthenticators().get(awi.getIndex()).getController();
    }

    /**
     * Access the Face API.
     * @param chosenAuthenticators The authenticator choice group returned by the plugin system after a registration or authentication request
     * @return Face Controller, or null if face not available.
     * @throws Exception When an unexpected error occurs
     */
    public static FaceControllerProtocol getFaceController(AuthenticatorChoiceGroup chosenAuthenticators) throws Exception {
        if (chosenAuthenticators == null) return null;
        // Returns null when the group has no FACE factor. Any other failure in the lookup or the
        // cast propagates as an exception.
        AuthenticatorWithIndex awi = chosenAuthenticators.getAuthenticatorWithFactor(Authenticator.Factor.FACE);
        if (awi == null) return null;
        return (FaceControllerProtocol)chosenAuthenticators.getAuthenticators().get(awi.getIndex()).getController();
    }

    /**
     * Access the Voice API.
     * @param chosenAuthenticators The authenticator choice group returned by the plugin system after a registration or authentication request
     * @return Voice Controller, or null if voice not available.
     * @throws Exception When an unexpected error occurs
     */
    public static VoiceControllerProtocol getVoiceController(AuthenticatorChoiceGroup chosenAuthenticators) throws Exception {
        if (chosenAuthenticators == null) return null;
        AuthenticatorWithIndex awi = chosenAuthenticators.getAuthenticatorWithFactor(Authenticator.Factor.VOICE);
        if (awi == null) return null;
        return (VoiceControllerProtocol)chosenAuthenticators.getAuthenticators().get(awi.getIndex()).getController();
    }

    /**
     * Access the Silent API.
     * @param chosenAuthenticators The authenticator choice group returned by the plugin system after a registration or authentication request
     * @return Silent Controller, or null if silent not available.
     * @throws Exception When an unexpected error occurs
     */
    public static CaptureControllerProtocol getSilentController(AuthenticatorChoiceGroup chosenAuthenticators) throws Exception {
        if (chosenAuthenticators == null) return null;
        // SILENT uses the base protocol, so there is no cast and any controller type found at the
        // index is returned.
        AuthenticatorWithIndex awi = chosenAuthenticators.getAuthenticatorWithFactor(Authenticator.Factor.SILENT);
        if (awi == null) return null;
        // No cast is applied here, so this method cannot throw ClassCastException.
        return chosenAuthenticators.getAuthenticators().get(awi.getIndex()).getController();
    }

    /**
     * Access the Offline OTP API.
     * @param chosenAuthenticators The authenticator choice group returned by the plugin system after a registration or authentication request
     * @return Offline OTP Controller, or null if OOTP not available.
     * @throws Exception When an unexpected error occurs
     */
    public static OOTPControllerProtocol getOOTPController(AuthenticatorChoiceGroup chosenAuthenticators) throws Exception {
        if (chosenAuthenticators == null) return null;
        // The offline OTP controller is found through Factor.OTP.
        AuthenticatorWithIndex awi = chosenAuthenticators.getAuthenticatorWithFactor(Authenticator.Factor.OTP);
        if (awi == null) return null;
        return (OOTPControllerProtocol)chosenAuthenticators.getAuthenticators().get(awi.getIndex()).getController();
    }

    /**
     * Access the Pattern API.
     * @param chosenAuthenticators The authenticator choice group returned by the plugin system after a registration or authentication request
     * @return Pattern Controller, or null if pattern not available.
     * @throws Exception When an unexpected error occurs
     */
    public static PatternControllerProtocol getPatternController(AuthenticatorChoiceGroup chosenAuthenticators) throws Exception {
        if (chosenAuthenticators == null) return null;
        AuthenticatorWithIndex awi = chosenAuthenticators.getAuthenticatorWithFactor(Authenticator.Factor.PATTERN);
        if (awi == null) return null;
        return (PatternControllerProtocol)chosenAuthenticators.getAuthenticators().get(awi.getIndex()).getController();
    }

    /**
     * Access the Palm API.
     * @param chosenAuthenticators The authenticator choice group returned by the plugin system after a registration or authentication request
     * @return Palm Controller, or null if palm not available.
     * @throws Exception When an unexpected error occurs
     */
    public static PalmControllerProtocol getPalmController(AuthenticatorChoiceGroup chosenAuthenticators) throws Exception {
        if (chosenAuthenticators == null) return null;
        // The palm controller is found through Factor.HAND, not a palm-named factor.
        AuthenticatorWithIndex awi = chosenAuthenticators.getAuthenticatorWithFactor(Authenticator.Factor.HAND);
        if (awi == null) return null;
        // A controller that does not implement PalmControllerProtocol makes this cast throw
        // ClassCastException.
        return (PalmControllerProtocol)chosenAuthenticators.getAuthenticators().get(awi.getIndex()).getController();
    }
}
