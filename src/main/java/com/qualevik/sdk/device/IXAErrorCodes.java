package com.qualevik.sdk.device;

/**
 * Error codes of the device layer, reported as literals: 1001 no biometrics registered, 1002 no
 * device lock, 1003 no private key, 1004 no challenge, 1005 no keys, 1006 signing failed, 1007 keys
 * invalidated, 1008 user not authenticated, 1009 permission denied, 1010 fallback chosen, 1011 no
 * activity to show the capture in.
 */
public interface IXAErrorCodes {
}
