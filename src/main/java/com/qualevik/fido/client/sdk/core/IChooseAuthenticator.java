package com.qualevik.fido.client.sdk.core;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

/**
 * Lets the user choose one of the authenticator sets that meet a policy.
 */
public interface IChooseAuthenticator {

    void chooseAuthenticator(Authenticator[][] authenticatorSets, IChooseAuthenticatorCallback callback);

    /**
     * With a paged choice UI, hands over the authenticators' pages to show.
     */
    void onPagedUIAuthenticatorsReady(PagedUIAuthenticators pagedUIAuthenticators);
}
