/*
 * Holds an operation outcome: an exception, typed params, or neither when built with the empty
 * constructor. Both fields can be changed later through setters.
 */
package com.qualevik.sdk.authenticator.controller;

public class OpResult<Params> {
    private Exception exception;
    private Params params;

    public OpResult() {}

    public OpResult(Exception exception) {
        this.exception = exception;
    }

    public OpResult(Params params) {
        this.params = params;
    }

    public Exception getException() {
        return exception;
    }

    public Params getParams() {
        return params;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setParams(Params params) {
        this.params = params;
    }
}
