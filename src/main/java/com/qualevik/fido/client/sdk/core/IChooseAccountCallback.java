package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.AccountInfo;

/**
 * Answers IChooseAccount: the chosen account (null when the user cancelled), or a failure.
 */
public interface IChooseAccountCallback {

    void onChooseAccountComplete(AccountInfo account);

    void onChooseAccountFailed(String message);
}
