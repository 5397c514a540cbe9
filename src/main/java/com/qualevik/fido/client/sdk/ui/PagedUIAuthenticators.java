/*
 * Holds the authenticators for one paged UI operation, with two flags and an update index, all set
 * once at construction and read through getters. The shorter constructors delegate to the
 * four-argument one, filling update with false and the index with -1 where they leave them out.
 */
package com.qualevik.fido.client.sdk.ui;

/**
 * This class is part of the mechanism used to control the UI pages. It holds the array of authenticators,
 * indicates whether the operation is authentication or registration, and indicates whether this is an update.
 */
public class PagedUIAuthenticators {

    /**
     * -1 means no authenticator is picked for an update and can never be a valid array position.
     */
    public static final int UNDEFINED_AUTHENTICATOR_INDEX = -1;

    private PagedUIAuthenticator[] pagedUIAuthenticators;
    private boolean authentication;
    private boolean update;
    private int updateAuthenticatorIndex = UNDEFINED_AUTHENTICATOR_INDEX;

    public PagedUIAuthenticators(PagedUIAuthenticator[] pagedUIAuthenticators,
                                 boolean authentication,
                                 boolean update,
                                 int updateAuthenticatorIndex) {
        this.authentication = authentication;
        this.pagedUIAuthenticators = pagedUIAuthenticators;
        this.update = update;
        this.updateAuthenticatorIndex = updateAuthenticatorIndex;
    }

    /**
     * For a plain operation: update is false and the index stays at the undefined -1.
     */
    public PagedUIAuthenticators(PagedUIAuthenticator[] pagedUIAuthenticators,
                                 boolean authentication) {
        this(pagedUIAuthenticators, authentication, false, UNDEFINED_AUTHENTICATOR_INDEX);
    }

    public PagedUIAuthenticators(PagedUIAuthenticator[] pagedUIAuthenticators,
                                 boolean authentication,
                                 boolean update) {
        // An update with no particular authenticator chosen keeps the index at -1.
        this(pagedUIAuthenticators, authentication, update, UNDEFINED_AUTHENTICATOR_INDEX);
    }

    public PagedUIAuthenticator[] getPagedUIAuthenticators() {
        // Returns the same array reference that was passed in, so changes made by the caller show
        // here.
        return pagedUIAuthenticators;
    }

    public boolean isAuthentication() {
        return authentication;
    }

    public boolean isUpdate() {
        return update;
    }

    public int getUpdateAuthenticatorIndex() {
        return updateAuthenticatorIndex;
    }
}
