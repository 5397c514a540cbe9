/*
 * Holds the capability fields of one authenticator as a mutable bean. It can be built empty and
 * filled through setters, or built from an AsmAuthenticatorInfo by plain field assignment that
 * shares that object's arrays. It can also be copied from another Authenticator, which rebuilds
 * every array. Getters and setters pass array references through unchanged, so only the copy
 * constructor gives an object whose arrays are independent of its source.
 */
package com.qualevik.fido.client.sdk.model;

/**
 * Object that holds all the capabilities of a authenticator.
 */
public class Authenticator {
    /**
     * With the no-argument constructor every field starts as null, 0 or false until a setter
     * assigns it.
     */
    private String title;
    private String aaid;
    private String description;
    /**
     * In the AsmAuthenticatorInfo constructor this is taken from the source's asmVersions field,
     * so both refer to the same array.
     */
    private Version[] supportedUAFVersions;
    private String assertionScheme;
    private short authenticationAlgorithm;
    private short[] attestationTypes;
    private long userVerification;
    private short keyProtection;
    private short matcherProtection;
    private long attachmentHint;
    private boolean isSecondFactorOnly;
    private short tcDisplay;
    private String tcDisplayContentType;
    /**
     * In the copy constructor each descriptor is copied field by field, including its plte
     * palette.
     */
    private DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics[];
    private String icon;
    private String supportedExtensionIDs[];

    /**
     * Constructor.
     */
    public Authenticator() {

    }

    /**
     * Constructor.
     * @param authenticatorInfo to construct this object from
     */
    public Authenticator(AsmAuthenticatorInfo authenticatorInfo) {
        // Each field is assigned directly, so arrays such as attestationTypes,
        // tcDisplayPNGCharacteristics and supportedExtensionIDs stay shared with the
        // AsmAuthenticatorInfo, and changing an element through either object shows in the other.
        // A null argument fails here with a NullPointerException.
        this.title = authenticatorInfo.title;
        this.aaid = authenticatorInfo.aaid;
        this.description = authenticatorInfo.description;
        // The source field is asmVersions, stored here under supportedUAFVersions.
        this.supportedUAFVersions = authenticatorInfo.asmVersions;
        this.assertionScheme = authenticatorInfo.assertionScheme;
        this.authenticationAlgorithm = authenticatorInfo.authenticationAlgorithm;
        this.attestationTypes = authenticatorInfo.attestationTypes;
        this.userVerification = authenticatorInfo.userVerification;
        this.keyProtection = authenticatorInfo.keyProtection;
        this.matcherProtection = authenticatorInfo.matcherProtection;
        this.attachmentHint = authenticatorInfo.attachmentHint;
        this.isSecondFactorOnly = authenticatorInfo.isSecondFactorOnly;
        this.tcDisplay = authenticatorInfo.tcDisplay;
        this.tcDisplayContentType = authenticatorInfo.tcDisplayContentType;
        this.tcDisplayPNGCharacteristics = authenticatorInfo.tcDisplayPNGCharacteristics;
        this.icon = authenticatorInfo.icon;
        this.supportedExtensionIDs = authenticatorInfo.supportedExtensionIDs;

    }

    /**
     * Constructor.
     * @param authenticatorInfo to construct this object from
     */
    public Authenticator(Authenticator authenticatorInfo) {
        // Unlike the constructor above, this one rebuilds every array and the objects inside it,
        // so the copy and the source can be changed independently. Strings are shared, since they
        // cannot change.
        this.title = authenticatorInfo.getTitle();
        this.aaid = authenticatorInfo.getAaid();
        this.description = authenticatorInfo.getDescription();
        // A null array in the source is skipped, leaving the field null rather than an empty
        // array; the same rule holds for the other three arrays below.
        if(authenticatorInfo.getSupportedUAFVersions() != null)
        {
            this.supportedUAFVersions = new Version[authenticatorInfo.getSupportedUAFVersions().length];
            for(int i=0; i < this.supportedUAFVersions.length; i++)
            {
                // Each Version is rebuilt from its major and minor values, so a source with two
                // versions yields a new two-element array holding two new Version objects.
                this.supportedUAFVersions[i] = new Version(authenticatorInfo.getSupportedUAFVersions()[i].major, authenticatorInfo.getSupportedUAFVersions()[i].minor);
            }
        }
        this.assertionScheme = authenticatorInfo.getAssertionScheme();
        this.authenticationAlgorithm = authenticatorInfo.getAuthenticationAlgorithm();
        if(authenticatorInfo.getAttestationTypes() != null)
        {
            // The values are primitives, so copying them element by element into an array of the
            // same length gives a full copy.
            this.attestationTypes = new short[authenticatorInfo.getAttestationTypes().length];
            for(int i=0; i < this.attestationTypes.length; i++)
            {
                this.attestationTypes[i] = authenticatorInfo.getAttestationTypes()[i];
            }
        }
        this.userVerification = authenticatorInfo.getUserVerification();
        this.keyProtection = authenticatorInfo.getKeyProtection();
        this.matcherProtection = authenticatorInfo.getMatcherProtection();
        this.attachmentHint = authenticatorInfo.getAttachmentHint();
        this.isSecondFactorOnly = authenticatorInfo.isSecondFactorOnly();
        this.tcDisplay = authenticatorInfo.getTcDisplay();
        this.tcDisplayContentType = authenticatorInfo.getTcDisplayContentType();
        if(authenticatorInfo.getTcDisplayPNGCharacteristics() != null)
        {
            this.tcDisplayPNGCharacteristics = new DisplayPNGCharacteristicsDescriptor[authenticatorInfo.getTcDisplayPNGCharacteristics().length];
            for(int i=0; i < this.tcDisplayPNGCharacteristics.length; i++)
            {
                // A fresh descriptor is made and each field copied by hand. A field added to
                // DisplayPNGCharacteristicsDescriptor must also be copied here, or it keeps its
                // default value in the copy.
                this.tcDisplayPNGCharacteristics[i] = new DisplayPNGCharacteristicsDescriptor();

                this.tcDisplayPNGCharacteristics[i].bitDepth = authenticatorInfo.getTcDisplayPNGCharacteristics()[i].bitDepth;
                this.tcDisplayPNGCharacteristics[i].colorType = authenticatorInfo.getTcDisplayPNGCharacteristics()[i].colorType;
                this.tcDisplayPNGCharacteristics[i].compression = authenticatorInfo.getTcDisplayPNGCharacteristics()[i].compression;
                this.tcDisplayPNGCharacteristics[i].filter = authenticatorInfo.getTcDisplayPNGCharacteristics()[i].filter;
                this.tcDisplayPNGCharacteristics[i].height = authenticatorInfo.getTcDisplayPNGCharacteristics()[i].height;
                this.tcDisplayPNGCharacteristics[i].interlace = authenticatorInfo.getTcDisplayPNGCharacteristics()[i].interlace;
                // When the source palette is null, no array is built and the copy's plte is left
                // as the new descriptor sets it.
                if(authenticatorInfo.getTcDisplayPNGCharacteristics()[i].plte != null) {
                    this.tcDisplayPNGCharacteristics[i].plte = new rgbPalletteEntry[authenticatorInfo.getTcDisplayPNGCharacteristics()[i].plte.length];
                    for(int j=0; j < this.tcDisplayPNGCharacteristics[i].plte.length; j++)
                    {
                        // Each palette entry is rebuilt from its r, g and b values, so the copy
                        // shares no entry objects with the source.
                        this.tcDisplayPNGCharacteristics[i].plte[j] = new rgbPalletteEntry();
                        this.tcDisplayPNGCharacteristics[i].plte[j].r = authenticatorInfo.getTcDisplayPNGCharacteristics()[i].plte[j].r;
                        this.tcDisplayPNGCharacteristics[i].plte[j].g = authenticatorInfo.getTcDisplayPNGCharacteristics()[i].plte[j].g;
                        this.tcDisplayPNGCharacteristics[i].plte[j].b = authenticatorInfo.getTcDisplayPNGCharacteristics()[i].plte[j].b;
                    }
                }
                this.tcDisplayPNGCharacteristics[i].width = authenticatorInfo.getTcDisplayPNGCharacteristics()[i].width;

            }
        }
        this.icon = authenticatorInfo.getIcon();
        if(authenticatorInfo.getSupportedExtensionIDs() != null)
        {
            // The array is new, but the String elements are the same objects as in the source.
            this.supportedExtensionIDs = new String[authenticatorInfo.getSupportedExtensionIDs().length];
            for(int i=0; i < this.supportedExtensionIDs.length; i++)
            {
                this.supportedExtensionIDs[i] = authenticatorInfo.getSupportedExtensionIDs()[i];
            }
        }

    }

    /**
     * Getter.
     * @return
     */
    public String getTitle() {
        return title;
    }

    /**
     * Setter.
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Getter.
     * @return
     */
    public String getAaid() {
        return aaid;
    }

    /**
     * Setter.
     * @param aaid
     */
    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    /**
     * Getter.
     * @return
     */
    public String getDescription() {
        return description;
    }

    /**
     * Setter.
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Getter.
     * @return
     */
    public Version[] getSupportedUAFVersions() {
        // Returns the internal array itself, not a copy, so changes a caller makes to its elements
        // alter this object.
        return supportedUAFVersions;
    }

    /**
     * Setter.
     * @param supportedUAFVersions
     */
    public void setSupportedUAFVersions(Version[] supportedUAFVersions) {
        // Stores the caller's array reference without copying; later changes the caller makes to
        // that array show here.
        this.supportedUAFVersions = supportedUAFVersions;
    }

    /**
     * Getter.
     * @return
     */
    public String getAssertionScheme() {
        return assertionScheme;
    }

    /**
     * Setter.
     * @param assertionScheme
     */
    public void setAssertionScheme(String assertionScheme) {
        this.assertionScheme = assertionScheme;
    }

    /**
     * Getter.
     * @return
     */
    public short getAuthenticationAlgorithm() {
        return authenticationAlgorithm;
    }

    /**
     * Setter.
     * @param authenticationAlgorithm
     */
    public void setAuthenticationAlgorithm(short authenticationAlgorithm) {
        this.authenticationAlgorithm = authenticationAlgorithm;
    }


    /**
     * Getter.
     * @return
     */
    public short[] getAttestationTypes() {
        // Returns the internal array, so writing to it changes this object's attestation types.
        return attestationTypes;
    }

    /**
     * Setter.
     * @param attestationTypes
     */
    public void setAttestationTypes(short[] attestationTypes) {
        // Keeps the given reference; null is accepted and stored as is.
        this.attestationTypes = attestationTypes;
    }

    /**
     * Getter.
     * @return
     */
    public long getUserVerification() {
        return userVerification;
    }

    /**
     * Setter.
     * @param userVerification
     */
    public void setUserVerification(long userVerification) {
        this.userVerification = userVerification;
    }

    /**
     * Getter.
     * @return keyProtection
     */
    public short getKeyProtection() {
        return keyProtection;
    }

    /**
     * Setter.
     * @param keyProtection
     */
    public void setKeyProtection(short keyProtection) {
        this.keyProtection = keyProtection;
    }

    /**
     * Getter.
     * @return
     */
    public short getMatcherProtection() {
        return matcherProtection;
    }

    /**
     * Setter.
     * @param matcherProtection
     */
    public void setMatcherProtection(short matcherProtection) {
        this.matcherProtection = matcherProtection;
    }

    /**
     * Getter.
     * @return
     */
    public long getAttachmentHint() {
        return attachmentHint;
    }

    /**
     * Setter.
     * @param attachmentHint
     */
    public void setAttachmentHint(long attachmentHint) {
        this.attachmentHint = attachmentHint;
    }

    /**
     * Getter.
     * @return
     */
    public boolean isSecondFactorOnly() {
        return isSecondFactorOnly;
    }

    /**
     * Setter.
     * @param isSecondFactorOnly
     */
    public void setIsSecondFactorOnly(boolean isSecondFactorOnly) {
        this.isSecondFactorOnly = isSecondFactorOnly;
    }

    /**
     * Getter.
     * @return
     */
    public short getTcDisplay() {
        return tcDisplay;
    }

    /**
     * Setter.
     * @param tcDisplay
     */
    public void setTcDisplay(short tcDisplay) {
        this.tcDisplay = tcDisplay;
    }

    /**
     * Getter.
     * @return
     */
    public String getTcDisplayContentType() {
        return tcDisplayContentType;
    }

    /**
     * Setter.
     * @param tcDisplayContentType
     */
    public void setTcDisplayContentType(String tcDisplayContentType) {
        this.tcDisplayContentType = tcDisplayContentType;
    }

    /**
     * Getter.
     * @return
     */
    public DisplayPNGCharacteristicsDescriptor[] getTcDisplayPNGCharacteristics() {
        // Returns the internal descriptor array, whose descriptors can be modified in place by the
        // caller.
        return tcDisplayPNGCharacteristics;
    }

    /**
     * Setter.
     * @param tcDisplayPNGCharacteristics
     */
    public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor[] tcDisplayPNGCharacteristics) {
        // Stores the reference directly; use the copy constructor when an independent copy is
        // needed.
        this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
    }

    /**
     * Getter.
     * @return
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Setter.
     * @param icon
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Getter.
     * @return
     */
    public String[] getSupportedExtensionIDs() {
        // Returns the internal array; it may be null when no array was set or copied.
        return supportedExtensionIDs;
    }

    /**
     * Setter.
     * @param supportedExtensionIDs
     */
    public void setSupportedExtensionIDs(String[] supportedExtensionIDs) {
        // Stores the caller's array without copying its elements.
        this.supportedExtensionIDs = supportedExtensionIDs;
    }

}
