package com.qualevik.fido.client.sdk.model;

/**
 * An authenticator as an ASM describes it in its GetInfo response.
 */
public class AsmAuthenticatorInfo {

    /** The ASM's index of the authenticator, used to address it in requests. */
    public int authenticatorIndex;

    /** ASM versions the authenticator can be used with. */
    public Version[] asmVersions;

    public String aaid;

    public String assertionScheme;

    public short authenticationAlgorithm;

    public short[] attestationTypes;

    public long userVerification;

    public short keyProtection;

    public short matcherProtection;

    public long attachmentHint;

    public boolean isSecondFactorOnly;

    public String[] supportedExtensionIDs;

    public short tcDisplay;

    public String tcDisplayContentType;

    public DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics;

    public String title;

    public String description;

    public String icon;
}
