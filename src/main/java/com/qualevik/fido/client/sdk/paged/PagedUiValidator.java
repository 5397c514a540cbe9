/*
 * Static checks that reject policy matches unsuitable for the paged UI, each failing with a
 * protocol-error UafProcessingException whose message names the rule. checkGroupSizes requires
 * equal group sizes, then runs checkNativeCompatibility, which requires every authenticator to be
 * of the Embedded or ADoS client type.
 */
package com.qualevik.fido.client.sdk.paged;

import com.qualevik.fido.client.sdk.authenticator.UafClient;
import com.qualevik.fido.client.sdk.config.AuthenticatorStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.matching.PolicyMatches;
import com.qualevik.fido.client.sdk.model.Authenticator;

public class PagedUiValidator {

    public static void checkNativeCompatibility(PolicyMatches matches) throws UafProcessingException {
        for (Authenticator[] group : matches.getAuthenticatorsByMatch()) {
            for (Authenticator auth : group) {
                // One authenticator of any other type rejects the whole match set.
                if ((AuthenticatorStore.getInstance().getAuthenticatorTypeFor(auth) != UafClient.ClientType.Embedded) &&
                        (AuthenticatorStore.getInstance().getAuthenticatorTypeFor(auth) != UafClient.ClientType.ADoS)) {
                    String message = "Paged UI not compatible with native authenticators.";
                    Logger.error(message);
                    throw new UafProcessingException(new Error(Error.PROTOCOL_ERROR.getCode(), message));
                }
            }
        }
    }

    public static void checkGroupSizes(PolicyMatches matches) throws UafProcessingException {

        // -1 marks that no group has been seen; the first group fixes the size. Groups of sizes 2,
        // 2, 3 fail on the third, while an empty match list passes.
        int size = -1;
        for (Authenticator[] grp : matches.getAuthenticatorsByMatch()) {
            if (size == -1)
                size = grp.length;
            else
            if (grp.length != size) 
            {
                String message = "Paged Multi Choice UI requires all authenticator groups to be of the same size.";
                Logger.error(message);
                throw new UafProcessingException(new Error(Error.PROTOCOL_ERROR.getCode(), message));
            }
        }
        // Runs only after sizes agree, so a size mismatch is reported before a type mismatch.
        checkNativeCompatibility(matches);
    }
}
