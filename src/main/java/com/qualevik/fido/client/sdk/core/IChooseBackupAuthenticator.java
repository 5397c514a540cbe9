package com.qualevik.fido.client.sdk.core;

/**
 * Told when the user chose a backup authenticator; the authentication ends there.
 */
public interface IChooseBackupAuthenticator {

    void onChooseBackupAuthenticator(BackupAuthenticatorInfo backupAuthenticatorInfo);
}
