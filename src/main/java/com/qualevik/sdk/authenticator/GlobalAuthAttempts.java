package com.qualevik.sdk.authenticator;

/**
 * A singleton class that holds the count of global auth attempts.
 **/
public class GlobalAuthAttempts {

    private static final GlobalAuthAttempts instance = new GlobalAuthAttempts();

    public static GlobalAuthAttempts getInstance() {
        return instance;
    }


    /**
     * Shared through the single instance; starts at zero and only reset() brings it back down.
     */
    private int count;

    private GlobalAuthAttempts() {}

    public void reset() {
         count = 0;
    }

    public void increment() {
        this.count++;
    }

    public int getValue() {
        return this.count;
    }

}
