package com.qualevik.fido.client.sdk.model;

/**
 * Which authenticators a server accepts: any one set of accepted[i] (all of its criteria must be
 * met), and none that meets disallowed.
 */
public class Policy {

    /** Sets of match criteria; the authenticators of one set are used together. */
    public MatchCriteria[][] accepted;

    /** Criteria of authenticators that must not be used. Optional. */
    public MatchCriteria[] disallowed;
}
