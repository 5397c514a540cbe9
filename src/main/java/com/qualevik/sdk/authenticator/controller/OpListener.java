/*
 * Generic callback that receives an OpResult subtype once an operation finishes.
 */
package com.qualevik.sdk.authenticator.controller;

public interface OpListener<Result extends OpResult> {
    void onOpComplete(Result result);
}
