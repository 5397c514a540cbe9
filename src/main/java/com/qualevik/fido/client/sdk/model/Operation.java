package com.qualevik.fido.client.sdk.model;

/**
 * The UAF operation a message is for, named as in its header's "op" field.
 */
public enum Operation {
    Reg, Auth, Dereg
}
