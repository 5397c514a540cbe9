/*
 * Contract for one criterion check: initialize takes parameters, and matches tests an
 * authenticator against a criteria object.
 */
package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

public interface AuthenticatorMatcher {
    void initialize(Bundle parameters);
    boolean matches(Authenticator options, MatchCriteria request, Bundle bundle);
}
