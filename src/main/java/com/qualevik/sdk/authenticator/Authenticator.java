package com.qualevik.sdk.authenticator;

import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.annotation.Nullable;

import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.authenticator.controller.CaptureControllerProtocol;

/**
 * The Authenticator interface is implemented by the authenticator modules. Using this interface
 * the user can perform operations such as enrollment and verification.
 * <p>
 * Instances of authenticator modules that are supported on the device are returned by
 * {@link AuthenticatorFactory}.
 */
public interface Authenticator {

    /**
     * The biometric factor
     *
     */
    enum Factor {
        /**
         * Declaration order is the order next() walks and the order AuthenticatorFactory lists
         * factors in. Reordering or inserting constants changes both.
         */
        FACE, VOICE, PASSCODE, FINGERPRINT, PATTERN, SILENT, LOCATION, EYE,

        /**
         * A factor inserted before OTP joins the next() chain without needing an override.
         */
        HAND,
        // The last factors have no successor
        OTP {
            // OTP returns null, so a walk by next() ends at OTP and never reaches UNSUPPORTED.
            @Override
            public Factor next() {
                return null;
            }
        },
        /**
         * UNSUPPORTED is the last constant and must override next(). The default would read
         * values()[ordinal() + 1] past the end and throw ArrayIndexOutOfBoundsException. Any
         * constant added after it needs the same override. Constants with bodies are anonymous
         * subclasses, so OTP.getClass() is not Factor.class; use getDeclaringClass() for type
         * checks.
         */
        UNSUPPORTED {
            @Override
            public Factor next() {
                return null;
            }
        };

        /**
         * Increment the current index value using the ordinal value
         *
         * @return next Factor that was incremented to
         */
        public Factor next() {
            // FACE.next() is VOICE and HAND.next() is OTP. values() builds a new array on every
            // call.
            return values()[ordinal() + 1];
        }

    }
    /**
     * The type of the authenticator
     *
     */
    enum Type {
        /**
         * STANDARD and ADOS are the two kinds of authenticator; the factory keeps a separate ADoS
         * lookup for the second.
         */
        STANDARD, ADOS
    }

    /**
     * The passcode authenticators in this SDK report SOFTWARE.
     */
    enum Protection {HARDWARE, SOFTWARE, TEE}

    /**
     * This lone semicolon and the one after Lock are empty member declarations and change nothing.
     */
    ;

    /**
     * Lock is the three-way value returned by getLockState; isLocked gives only a yes or no.
     */
    enum Lock {TEMPORARY, PERMANENT, UNLOCKED}

    ;

    /**
     * Callback functions when an operation completes
     */
    interface AuthenticatorCallback {
        /**
         * When the registration operation completes, this function will be called
         *
         * @param authenticator The authenticator that was used for the registration (this pointer)
         * @param key           The key that has been generated during the registration
         */
        public void onRegisterComplete(Authenticator authenticator, String key);

        /**
         * When the authentication operation completes, this function will be called
         *
         * @param authenticator The authenticator that was used for the authentication (this
         *                      pointer)
         * @param keyID         ID of the key used for verification
         */
        public void onAuthenticateComplete(Authenticator authenticator, String[] keyID);

        /**
         * When the authentication operation has failed, this function will be called
         *
         * @param authenticator The authenticator that was used for the authentication ( this
         *                      pointer)
         * @param errCode       Error code of the failure
         * @param errMsg        Detailed message with failure details
         */
        public void onFailed(Authenticator authenticator, int errCode, String errMsg);

        /**
         * Called after an attempt to verify the user has failed.
         *
         * @param authenticator The authenticator that was used for verification (this pointer)
         * @param extras        Key-value information about the verification attempt.
         */
        void onVerificationAttemptFailed(Authenticator authenticator, Bundle extras);
    }

    /**
     * Listener for terminate.
     */
    interface TerminateCallback {
        /**
         * Called when terminate completes
         */
        public void onTerminateComplete();
    }

    /**
     * Informs if the Authenticator is supported on the current device
     *
     * @return true if the authenticator is supported, false if not.
     */
    public boolean isSupported();

    /**
     * Gets the description of the authenticator module
     *
     * @return the description of the authenticator module
     */
    public String getDescription();

    /**
     * Gets the factor of the authenticator module
     *
     * @return the factor of the authenticator module
     */
    public Factor getFactor();

    /**
     * Get the protection of the authenticator module
     *
     * @return the protection of the authenticator module
     */
    public Protection getProtection();

    /**
     * Gets the key protection of the authenticator module
     *
     * @return the key protection of the authenticator module
     */
    public Protection getKeyProtection();

    /**
     * Gets the ID of the authenticator module
     *
     * @return the ID of the authenticator module
     */
    public String getID();

    /**
     * Gets the name of the authenticator module
     *
     * @return the name of the authenticator module
     */
    public String getName();

    /**
     * Gets the type of the authenticator module
     *
     * @return the type of the authenticator
     */
    public Type getType();

    /**
     * Gets the icon of the authenticator module
     *
     * @return the icon of the authenticator module
     */
    public Bitmap getIcon();

    /**
     * Gets the version code of the authenticator module
     *
     * @return the version code of the authenticator module
     */
    public int getVersionCode();

    /**
     * Gets the version name of the authenticator module
     *
     * @return the version name of the authenticator module
     */
    public String getVersionName();

    /**
     * Initiates the capture fragment for enrollment
     *
     * @param userId   The user name for which user the enrollment is performed
     * @param extras   Additional backend-driven parameters
     * @param callback Callback that will be notified on registration completion
     * @throws Exception When an error occurs while initializing enrollment.
     * @return An initialized Capture Fragment for enrollment
     */
    public CaptureFragment getRegistrationFragment(String userId, @Nullable Bundle extras, AuthenticatorCallback callback) throws Exception;

    /**
     * Initiates the capture fragment for authentication
     *
     * @param key      The key to be used for signing
     * @param extras   Additional backend-driven parameters
     * @param callback Callback that will be notified on authentication completion
     * @throws Exception When an error occurs while initializing authentication.
     * @return An initialized Capture Fragment for authentication
     */
    public CaptureFragment getAuthenticationFragment(KeyInfo[] key, @Nullable Bundle extras, AuthenticatorCallback callback) throws Exception;

    /**
     * Initiates the capture controller for authentication
     *
     * @param key      The key to be used for signing
     * @param extras   Additional backend-driven parameters
     * @param callback Callback that will be notified on authentication completion
     * @throws Exception When an error occurs while initializing authentication.
     * @return An initialized Capture Controller for authentication
     */
    public CaptureControllerProtocol getAuthenticationController(KeyInfo[] key, @Nullable Bundle extras, AuthenticatorCallback callback) throws Exception;

    /**
     * Initiates the Enrollment Operation
     *
     * @param userId   The user name for which user the enrollment is performed
     * @param extras   Additional backend-driven parameters
     * @param callback Callback that will be notified on enrollment completion
     * @throws Exception When an error occurs while initializing enrollment.
     */
    public void register(String userId, @Nullable Bundle extras, AuthenticatorCallback callback) throws Exception;

    /**
     * Initiates the Authentication Operation
     *
     * @param keys   The keys to be used for signing
     * @param extras Additional backend-driven parameters
     * @param cb     Callback that will be notified on authentication completion
     * @throws Exception When an error occurs while initializing authentication.
     */
    public void authenticate(KeyInfo[] keys, @Nullable Bundle extras, AuthenticatorCallback cb) throws Exception;

    /**
     * Re-Initiates the Enrollment Operation
     *
     * @param userId   The user name for which user the enrollment is performed
     * @throws Exception When an error occurs while initializing enrollment.
     */
    public boolean reenroll(String userId) throws Exception;
    
    /**
     * Unlock the authenticator
     *
     * @param userId   The user name for which the authenticator is unlocked
     * @throws Exception When an error occurs while unlocking.
     */
    public boolean unlock(String userId) throws Exception;
    
    /**
     * Check if the authenticator is locked
     *
     */
    public boolean isLocked();
    
	/**
	 * Check if the authenticator is permanently, temporarily, or not locked
	 *
	 */
    public Lock getLockState();
	
	/**
	 * Check until when the authenticator is locked
	 *
	 */
	public long isLockedUntil();

    /**
     * Gets the certificate of the key that has been used to generate the signature.
     *
     * @param user The username of the user to get the public key for
     * @throws Exception When an error occurs while retrieving the key
     * @return the certificate of the key
     */
    public byte[] getPublicKey(String user) throws Exception;

    /**
     * Gets the certificate of the key that has been used to generate the signature.
     *
     * @param user The username of the user to get the public key for
     * @param keyId The id of the key to get the public key for
     * @throws Exception When an error occurs while retrieving the key
     * @return the certificate of the key
     */
    public byte[] getPublicKey(String user, String keyId) throws Exception;

    /**
     * Generates a signature for the given message. The key to be used for signing is selected by
     * the authenticator internally.
     *
     * @param messageToSign The message to be signed
     * @param userId The username of the user to sign for
     * @throws Exception When an error occurs while retrieving the key
     * @return the signature
     */
    public byte[] sign(String userId, byte[] messageToSign) throws Exception;

    /**
     * Generates a signature for the given message. The key to be used for signing is selected via
     * its key ID.
     *
     * @param userId  The username of the user to sign for
     * @param keyId The key ID of the key to be used for signing
     * @param messageToSign The message to be signed
     * @throws Exception When an error occurs while retrieving the key
     * @return the signature
     */
    public byte[] sign(String userId, String keyId, byte[] messageToSign) throws Exception;

    /**
     * Removes the key selected by the key id that belongs to the user from the authenticator
     * module.
     *
     * @param userId The username of the user to unregister
     * @param keyId  The ID of the key to remove
     * @throws Exception When an error occurs while deregistering the user
     * @return true if the key has been removed, false if not.
     */
    public boolean deregister(String userId, String keyId, boolean fromServer) throws Exception;

    /**
     * Removes a key of the user from the authenticator module.
     *
     * @param userId The username of the user to unregister
     * @return true if the key has been removed, false if not.
     * @throws Exception When an error occurs while deregistering the user
     */
    public boolean deregister(String userId, boolean fromServer) throws Exception;

    /**
     * Indicate whether any keys are registered locally
     *
     * @param userId The username of the user to load
     * @return true: if any keys are registered
     */
    boolean isRegistered(final String userId);

    /**
     * Indicate whether the specified key is registered to the user
     *
     * @param userId The username of the user to load
     * @param keyId The ID of the key
     * @return true: if the specified key is registered
     */
    boolean isRegistered(final String userId, final String keyId);

    /**
     * Generate an attestation statement on demand.
     *
     * @return Returns the attestation
     */
    public String getAttestationData();

    /**
     * Retrieve the type of signature algorithm being used
     *
     * @return supported signature algorithm
     */
    String getAlgorithm();
    
    /**
     * Retrieve the attestation type
     *
     * @return Returns the attestation type
     */
    public String getAttestationType();

    /**
     * Retrieve the public key type
     *
     * @return Returns the public key type
     */
    public String getPublicKeyType();

    /**
     * Retrieve the public key format
     *
     * @return Returns the public key format
     */
    public String getPublicKeyFormat();

    /**
     * Get the extensions
     *
     * @return The extensions
     */
    public Bundle getExtensions();

    /**
     * Cancels an ongoing asynchronous operation.
     */
    public void cancel();

    /**
     * Reset the authenticator module
     *
     * @throws Exception if reset failed
     */
    public void reset() throws Exception;

    /**
     * Terminates the current operation of the authenticator module.
     *
     * @param rebind   indicate if a rebind needs to be performed
     * @param extras   Additional backend-driven parameters
     * @param callback callback used to notify the caller that the terminate action has completed
     */
    public void terminate(boolean rebind, @Nullable Bundle extras, TerminateCallback callback);

    /**
     * Identifies a key and the type of the key store holding it.
     */
    class KeyInfo {
        /**
         * key and keyStoreType can be changed through the setters after construction. keyStoreType
         * stays null when the one-argument constructor is used. SRP authentication passes
         * getKeyStoreType() straight to getKeyStore, so that null reaches the key store lookup.
         */
        private String key;
        private String keyStoreType;

        public KeyInfo(String key) {
            this.key = key;
        }

        /**
         * Use this constructor when the key lives in a store other than the one a null type
         * selects.
         */
        public KeyInfo(String key, String keyStoreType) {
            this.key = key;
            this.keyStoreType = keyStoreType;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getKeyStoreType() {
            return keyStoreType;
        }

        public void setKeyStoreType(String keyStoreType) {
            this.keyStoreType = keyStoreType;
        }
    }

}
