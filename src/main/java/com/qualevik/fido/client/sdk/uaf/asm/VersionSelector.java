/*
 * Picks the highest ASM version an authenticator advertises that does not exceed the SDK's first
 * listed version.
 */
package com.qualevik.fido.client.sdk.uaf.asm;

import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.Version;

public class VersionSelector
{
    public static Version pickSupportedVersion(AsmAuthenticatorInfo info)
    {
        Version sdkVersion = SdkState.getInstance().getVersions()[0];

        Version bestSupported = null;
        for (Version v : info.asmVersions)
        {
            // compareTo < 1 means at or below. For example, SDK 1.1 against 1.0, 1.2, 1.1 keeps
            // 1.0, skips 1.2, then takes 1.1.
            if (v.compareTo(sdkVersion) < 1)
            {
                if (bestSupported == null || v.compareTo(bestSupported) > 0)
                {
                    bestSupported = v;
                }
            }
        }

        // Returns null when no advertised version qualifies or the list is empty.
        return bestSupported;
    }
}
