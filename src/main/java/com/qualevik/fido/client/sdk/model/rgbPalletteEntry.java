package com.qualevik.fido.client.sdk.model;

/**
 * One colour of a PNG palette.
 */
public class rgbPalletteEntry {

    public int r;

    public int g;

    public int b;
}
