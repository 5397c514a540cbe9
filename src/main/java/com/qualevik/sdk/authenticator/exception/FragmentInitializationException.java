package com.qualevik.sdk.authenticator.exception;

/**
 * A capture fragment could not be created; the code is the authenticator error code and, for a
 * temporary lock, the lock time in seconds comes with it.
 */
public class FragmentInitializationException extends Exception {

    private final int code;
    private final int lockTime;

    public FragmentInitializationException(int code, String message) {
        this(code, message, 0);
    }

    public FragmentInitializationException(int code, String message, int lockTime) {
        super(message);
        this.code = code;
        this.lockTime = lockTime;
    }

    public int getCode() {
        return code;
    }

    public int getLockTime() {
        return lockTime;
    }
}
