package com.qualevik.fido.client.sdk.core;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

/**
 * All the callbacks of an authentication in one class. An app overrides the authenticator choice
 * and the result, and whichever other role it plays. A role it leaves out answers as an app with
 * no UI for it would: the account choice and the transaction display fail, server data gets no
 * server (status 1500), a chosen backup authenticator ends the authentication with
 * BACKUP_AUTHENTICATOR_CHOSEN, and the notifications are ignored.
 */
public abstract class AuthenticationCallback implements IUafAuthenticationExCallback, IAuthenticationListener,
        IUserLockWarningListener {

    private static final short SERVER_ERROR = 1500;

    @Override
    public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
        callback.onChooseAccountFailed("No account chooser");
    }

    @Override
    public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
        callback.onDisplayTransactionFailed("No transaction display");
    }

    @Override
    public void onServerData(String serverData, IServerDataAuthenticateCallback callback) {
        callback.onServerAuthenticateComplete(null, SERVER_ERROR);
    }

    @Override
    public void onChooseBackupAuthenticator(BackupAuthenticatorInfo backupAuthenticatorInfo) {
        onUafAuthenticationFailed(Error.BACKUP_AUTHENTICATOR_CHOSEN);
    }

    @Override
    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators) {
    }

    @Override
    public void onAuthenticationAttemptFailed(Authenticator authenticator, Bundle extras) {
    }

    @Override
    public void onUserLockWarning() {
    }
}
