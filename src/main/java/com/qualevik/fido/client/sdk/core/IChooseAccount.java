package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.AccountInfo;

/**
 * Lets the user choose which of several accounts to authenticate.
 */
public interface IChooseAccount {

    void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback);
}
