package com.qualevik.fido.client.sdk.init;

import com.qualevik.fido.client.sdk.core.Error;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test code only: the state a valid licence leaves, for tests that begin behind the licence check. It
 * validates and licenses every authenticator. Use with
 * {@code @Config(shadows = LicensedInitConfig.class, instrumentedPackages = "com.qualevik.fido.client.sdk.init")}.
 */
@Implements(InitConfig.class)
public class LicensedInitConfig {
    @Implementation
    protected Error validate() {
        return Error.NO_ERROR;
    }

    @Implementation
    protected boolean isLicensed(String aaid) {
        return true;
    }
}
