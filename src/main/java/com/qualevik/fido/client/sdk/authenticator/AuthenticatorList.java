/*
 * Holds a list of authenticator bindings. The unchecked cast keeps the caller's list itself, so
 * later changes to that list show through getItems.
 */
package com.qualevik.fido.client.sdk.authenticator;

import java.util.List;

/**
 * A list of authenticator bindings.
 */
public class AuthenticatorList<T extends AuthenticatorBinding> {

    @SuppressWarnings("unchecked")
    public AuthenticatorList(List<? extends T> items) {
        this.items = (List<T>) items;
    }

    private List<T> items;

    public List<T> getItems() {
        return items;
    }
}
