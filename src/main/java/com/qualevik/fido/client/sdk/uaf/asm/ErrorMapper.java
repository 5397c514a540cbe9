/*
 * Translates a numeric ASM status code into the SDK's Error constant. BaseUafActivity uses it when
 * a parsed ASM response reports a status other than success.
 */
package com.qualevik.fido.client.sdk.uaf.asm;

import com.qualevik.fido.client.sdk.core.Error;

import java.util.HashMap;
import java.util.Map;

public class ErrorMapper
{
    private static Map<Short, Error> errorsByCode = new HashMap<Short, Error>();

    /**
     * Only the codes listed here have entries. Codes 5 to 8, 10, 12 and 13, and anything outside 0
     * to 17, are absent.
     */
    static
    {
        errorsByCode.put((short)0, Error.NO_ERROR);
        errorsByCode.put((short)1, Error.UNEXPECTED_ERROR);
        errorsByCode.put((short)2, Error.AUTHENTICATOR_ACCESS_DENIED);
        errorsByCode.put((short)3, Error.USER_CANCELLED);
        errorsByCode.put((short)4, Error.INVALID_TRANSACTION_CONTENT);
        errorsByCode.put((short)9, Error.KEY_DISAPPEARED_PERMANENTLY);
        errorsByCode.put((short)11, Error.NO_SUITABLE_AUTHENTICATOR);
        errorsByCode.put((short)14, Error.USER_NOT_RESPONSIVE);
        errorsByCode.put((short)15, Error.INSUFFICIENT_AUTHENTICATOR_RESOURCES);
        errorsByCode.put((short)16, Error.USER_LOCKOUT);
        errorsByCode.put((short)17, Error.USER_NOT_ENROLLED);
    }

    /**
     * Unmapped codes fall back to UNEXPECTED_ERROR, so status 10, for example, yields
     * UNEXPECTED_ERROR rather than null.
     */
    public static Error getError(short statusCode)
    {
        if (errorsByCode.containsKey(statusCode))
            return errorsByCode.get(statusCode);

        return Error.UNEXPECTED_ERROR;
    }

}
