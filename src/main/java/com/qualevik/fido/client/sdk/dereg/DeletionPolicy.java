package com.qualevik.fido.client.sdk.dereg;

/**
 * Whether deleting a key may also delete the authenticator's enrolment data (the user's last key
 * on it), as the "com.qualevik.sdk.deleteEnrollmentData" setting allows.
 */
public enum DeletionPolicy {
    KEEP, COULD_DELETE
}
