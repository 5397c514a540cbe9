/*
 * Treats attachment hints as bit sets and passes an authenticator that shares at least one bit
 * with the requested hint, or any authenticator when no hint is requested.
 */
package com.qualevik.fido.client.sdk.matching;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.MatchCriteria;

public class AttachmentHintMatcher implements AuthenticatorMatcher {

    public AttachmentHintMatcher() {
    }

    @Override
    public boolean matches(Authenticator options, MatchCriteria request, Bundle bundle) {
        if (request.attachmentHint == null) {
            return true;
        }

        long aaidAttachmentHint = (long) options.getAttachmentHint();
        long policyAttachmentHint = (long) request.attachmentHint;
        // Any overlapping bit is enough: device hint 0x01 against policy 0x03 gives 0x01, a match,
        // while against policy 0x02 it gives 0, no match.
        boolean match = (aaidAttachmentHint & policyAttachmentHint) != 0;
        return match;
    }

    @Override
    public void initialize(Bundle criteria) {
        // no-op
    }
}
