package com.qualevik.fido.client.sdk.model;

/**
 * The characteristics of a PNG image that a transaction confirmation display can show.
 */
public class DisplayPNGCharacteristicsDescriptor {

    public long width;

    public long height;

    public int bitDepth;

    public int colorType;

    public int compression;

    public int filter;

    public int interlace;

    public rgbPalletteEntry[] plte;
}
