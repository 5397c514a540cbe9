/*
 * Builds ASM request objects for GetInfo, Register, Authenticate and Deregister, and returns each
 * one wrapped in an AsmDeregisterRequest. Each typed factory creates the matching request subclass
 * and sets its requestType from AsmRequest.Type. It then hands off to buildRequest, which fills
 * the fields they all share. The three-argument overloads pass null extensions to the
 * four-argument ones.
 */
package com.qualevik.fido.client.sdk.uaf.asm;

import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.AuthenticateAsmRequest;
import com.qualevik.fido.client.sdk.model.AuthenticateIn;
import com.qualevik.fido.client.sdk.model.DeregisterAsmRequest;
import com.qualevik.fido.client.sdk.model.DeregisterIn;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.model.IAsmRequestArgs;
import com.qualevik.fido.client.sdk.model.RegisterAsmRequest;
import com.qualevik.fido.client.sdk.model.RegisterIn;
import com.qualevik.fido.client.sdk.model.Version;

public class AsmRequestFactory
{

    /**
     * GetInfo carries no index, arguments or extensions. asmVersion is set only when non-null, so
     * a null leaves whatever default AsmRequest gives that field.
     */
    public static AsmDeregisterRequest createGetInfoRequest(Version asmVersion)
    {
        AsmRequest request = new AsmRequest();
        request.requestType = AsmRequest.Type.GetInfo.toString();
        if (asmVersion != null)
            request.asmVersion = asmVersion;
        return new AsmDeregisterRequest(request);
    }

    public static AsmDeregisterRequest createRegisterRequest(int authenticatorIndex, Version asmVersion, RegisterIn regReq)
    {
        return createRegisterRequest(authenticatorIndex, asmVersion, regReq, null);
    }

    public static AsmDeregisterRequest createRegisterRequest(int authenticatorIndex, Version asmVersion, RegisterIn regReq, Extension[] exts)
    {
        RegisterAsmRequest request = new RegisterAsmRequest();
        request.requestType = AsmRequest.Type.Register.toString();
        return buildRequest(request, authenticatorIndex, asmVersion, regReq, exts);
    }

    public static AsmDeregisterRequest createAuthenticateRequest(int authenticatorIndex, Version asmVersion, AuthenticateIn authReq)
    {
        return createAuthenticateRequest(authenticatorIndex, asmVersion, authReq, null);
    }

    public static AsmDeregisterRequest createAuthenticateRequest(int authenticatorIndex, Version asmVersion, AuthenticateIn authReq, Extension[] exts)
    {
        AuthenticateAsmRequest request = new AuthenticateAsmRequest();
        request.requestType = AsmRequest.Type.Authenticate.toString();
        return buildRequest(request, authenticatorIndex, asmVersion, authReq, exts);
    }

    public static AsmDeregisterRequest createDeregisterRequest(int authenticatorIndex, Version asmVersion, DeregisterIn deregReq)
    {
        return createDeregisterRequest(authenticatorIndex, asmVersion, deregReq, null);
    }

    public static AsmDeregisterRequest createDeregisterRequest(int authenticatorIndex, Version asmVersion, DeregisterIn deregReq, Extension[] exts)
    {
        DeregisterAsmRequest request = new DeregisterAsmRequest();
        request.requestType = AsmRequest.Type.Deregister.toString();
        return buildRequest(request, authenticatorIndex, asmVersion, deregReq, exts);
    }

    /**
     * Unlike createGetInfoRequest, this assigns asmVersion even when it is null. The int index is
     * boxed to Integer here, so index 0 becomes Integer 0 rather than null. args are stored
     * through setArgs rather than by direct field assignment.
     */
    private static AsmDeregisterRequest buildRequest(AsmRequest request, Integer authenticatorIndex, Version asmVersion, IAsmRequestArgs args, Extension[] exts)
    {
        request.asmVersion = asmVersion;
        request.authenticatorIndex = authenticatorIndex;
        request.setArgs(args);
        // exts stays null when the request comes through the overloads that take no extensions.
        request.exts = exts;
        return new AsmDeregisterRequest(request);
    }

}
