package com.qualevik.fido.client.sdk.state;

import java.util.ArrayList;

/**
 * The keys of an authenticator (or of an authenticator and app), each with its validity.
 */
public class Keys extends ArrayList<Key> {
}
