package com.qualevik.fido.client.sdk.authenticator;

import android.content.pm.ResolveInfo;

import com.qualevik.fido.client.sdk.auth.AsmAuthenticationSession;
import com.qualevik.fido.client.sdk.dereg.AsmDeregistrar;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.reg.AsmRegistration;

/**
 * This class represents an authenticator manager by parsing the response from an
 * ASM and caching each authenticator returned from the getInfo call.
 */
public class AsmAuthenticatorManager extends AbstractAuthenticatorManager {

    private AsmAuthenticatorInfo[] asmAuthenticatorInfos;
    private ResolveInfo resolveInfo;
    private String managerId;

    AsmAuthenticatorManager(AsmAuthenticatorInfo[] asmAuthenticatorInfos, ResolveInfo resolveInfo) {

        this.asmAuthenticatorInfos = asmAuthenticatorInfos;
        this.resolveInfo = resolveInfo;

        // Joins the package and activity class names with a comma. The registrar's whitelist check
        // matches a prefix of this ID.
        this.managerId = resolveInfo.activityInfo.packageName + "," + resolveInfo.activityInfo.name;
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    /**
     * Returns the first info with this AAID, or null when the ASM did not report it.
     */
    public AsmAuthenticatorInfo getAsmAuthenticatorInfo(String aaid) {

        AsmAuthenticatorInfo result = null;

        for(AsmAuthenticatorInfo info : asmAuthenticatorInfos) {
            if(info.aaid.equals(aaid)) {
                result = info;
                break;
            }
        }

        return result;
    }

    @Override
    public ClientType getType() {
        // This type decides the manager's order against other managers when authenticator sets are
        // sorted.
        return ClientType.AsmWithIntentInterface;
    }

    @Override
    public String getId() {
        return managerId;
    }

    @Override
    protected RegistrationOperation createRegistrationProcessor() {
        return new AsmRegistration();
    }

    @Override
    protected AuthenticationOperation createAuthenticationProcessor() {
        return new AsmAuthenticationSession();
    }

    @Override
    protected DeregistrationOperation createDeregistrationProcessor() {
        return new AsmDeregistrar();
    }

}
