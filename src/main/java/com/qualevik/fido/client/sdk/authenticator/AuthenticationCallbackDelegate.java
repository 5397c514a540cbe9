/*
 * Presents one object that implements every callback interface a UAF authentication flow calls,
 * and forwards each call to the callback object given to the constructor. Each constructor copies
 * its argument into the role fields that the argument's type supports. A role left unset stays
 * null, and its forwarding method then does nothing. Only the AuthenticationCallback constructor
 * fills authListener and lockWarningListener, so attempt-failure and lock-warning events are
 * dropped for the other two callback types. The IUafAuthenticationCallback constructor also leaves
 * serverDataAuthenticator and backupChooser unset.
 */
package com.qualevik.fido.client.sdk.authenticator;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.AuthenticationCallback;
import com.qualevik.fido.client.sdk.core.BackupAuthenticatorInfo;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IAuthenticationListener;
import com.qualevik.fido.client.sdk.core.IChooseAccount;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticator;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IChooseBackupAuthenticator;
import com.qualevik.fido.client.sdk.core.IDisplayTransaction;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IExternalUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticate;
import com.qualevik.fido.client.sdk.core.IServerDataAuthenticateCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationExCallback;
import com.qualevik.fido.client.sdk.core.IUserLockWarningListener;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

public class AuthenticationCallbackDelegate
    implements IAuthenticationListener,
               IChooseAccount,
               IChooseAuthenticator,
               IChooseBackupAuthenticator, 
               IDisplayTransaction,
               IExternalUafAuthenticationCallback,
               IServerDataAuthenticate,
               IUserLockWarningListener {

    /**
     * The role fields are assigned only during construction. Each forwarding method checks its
     * field for null, so an unsupported role drops the event rather than throwing.
     */
    private IChooseAccount accountChooser;
    private IChooseAuthenticator authenticatorChooser;
    private IExternalUafAuthenticationCallback externalCallback;
    private IDisplayTransaction transactionDisplay;
    private IServerDataAuthenticate serverDataAuthenticator;
    private IChooseBackupAuthenticator backupChooser;
    private IAuthenticationListener authListener;
    private IUserLockWarningListener lockWarningListener;

    /**
     * Basic callback: fills the account, authenticator, completion and transaction roles.
     * Server-data, backup, attempt-failure and lock-warning events are then dropped.
     */
    public AuthenticationCallbackDelegate(IUafAuthenticationCallback callback) {
        assignListeners(callback);
    }
    
    /**
     * The extended callback adds the server-data and backup-authenticator roles to the four basic
     * ones, but still leaves the two listener roles null.
     */
    public AuthenticationCallbackDelegate(IUafAuthenticationExCallback callback) {
        assignListeners(callback);
    }
    
    /**
     * Overload resolution picks assignListeners(AuthenticationCallback), which sets six roles. The
     * two listener roles are set here because that helper does not set them.
     */
    public AuthenticationCallbackDelegate(AuthenticationCallback callback) {
        assignListeners(callback);
        this.authListener = callback;
        this.lockWarningListener = callback;
    }
    
    @Override
    public void onUafAuthenticationComplete(String response) {
        // Every constructor sets externalCallback, so this guard only matters when the constructor
        // was handed null.
        if (externalCallback != null) {
            externalCallback.onUafAuthenticationComplete(response);
        }
    }

    @Override
    public void onUafAuthenticationFailed(Error error) {
        if (externalCallback != null) {
            externalCallback.onUafAuthenticationFailed(error);
        }
    }

    @Override
    public void onServerData(String data, IServerDataAuthenticateCallback callback) {
        // Stays null for an IUafAuthenticationCallback. In that case server data is dropped, and
        // the supplied IServerDataAuthenticateCallback is never called from here.
        if (serverDataAuthenticator != null) {
            serverDataAuthenticator.onServerData(data, callback);
        }
    }
    
    @Override
    public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
        if (transactionDisplay != null) {
            transactionDisplay.displayTransaction(transaction, callback);
        }
    }
    
    @Override
    public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
        if (accountChooser != null) {
            accountChooser.chooseAccount(accounts, callback);
        }    
    }
    
    @Override
    public void chooseAuthenticator(Authenticator[][] authenticatorsSets, IChooseAuthenticatorCallback callback) {
        if (authenticatorChooser != null) {
            authenticatorChooser.chooseAuthenticator(authenticatorsSets, callback);
        }
    }
    
    @Override
    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
        // Paged UI readiness goes to the same object as chooseAuthenticator; there is no separate
        // role field for it.
        if (authenticatorChooser != null) {
            authenticatorChooser.onPagedUIAuthenticatorsReady(authenticators);
        }
    }
    
    @Override
    public void onChooseBackupAuthenticator(BackupAuthenticatorInfo backupAuthenticatorInfo) {
        if (backupChooser != null) {
            backupChooser.onChooseBackupAuthenticator(backupAuthenticatorInfo);
        }
    }

    @Override
    public void onAuthenticationAttemptFailed(Authenticator authenticator, Bundle extras) {
        if (authListener != null) {
            authListener.onAuthenticationAttemptFailed(authenticator,extras);
        }
    }
    
    @Override
    public void onUserLockWarning() {
        if (lockWarningListener != null) {
            lockWarningListener.onUserLockWarning();
        }
    }
    
    /**
     * The three overloads differ only in which interfaces the argument type implements. Java
     * chooses among them by the argument's compile-time type, so the roles filled depend on the
     * constructor used, not the runtime object.
     */
    private void assignListeners(IUafAuthenticationCallback callback) {
        this.accountChooser = callback;
        this.authenticatorChooser = callback;
        this.externalCallback = callback;
        this.transactionDisplay = callback;
    }
    
    private void assignListeners(IUafAuthenticationExCallback callback) {
        this.accountChooser = callback;
        this.authenticatorChooser = callback;
        this.externalCallback = callback;
        this.transactionDisplay = callback;
        this.serverDataAuthenticator = callback;
        this.backupChooser = callback;
    }
    
    private void assignListeners(AuthenticationCallback callback) {
        this.accountChooser = callback;
        this.authenticatorChooser = callback;
        this.externalCallback = callback;
        this.transactionDisplay = callback;
        this.serverDataAuthenticator = callback;
        this.backupChooser = callback;
    }
}
