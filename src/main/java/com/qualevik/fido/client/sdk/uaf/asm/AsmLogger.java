/*
 * Writes debug-level trace output for exchanges with ASM activities, using the debug method
 * inherited from Logger. The methods share no state and take everything they print as arguments,
 * so they can be called in any order. BaseUafActivity calls logOperationResult on each ASM result
 * intent before it parses that intent's message extra.
 */
package com.qualevik.fido.client.sdk.uaf.asm;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.AsmRequest;

import java.util.List;

public class AsmLogger extends Logger
{

    /**
     * Prints the operation type and the intent's "message" extra. The intent itself must not be
     * null, but a missing extra is simply skipped.
     */
    public static void logOperationRequest(Intent intent, AsmRequest.Type requestType)
    {
        debug("*** UAF ASM OPERATION REQUEST ***");
        debug("Operation type: " + requestType);
        String message = intent.getStringExtra("message");
        if (message != null) debug("message: " + message);
    }

    /**
     * Uses the same layout as logOperationRequest but a result banner, so request and result
     * traces can be told apart in the log.
     */
    public static void logOperationResult(Intent intent, AsmRequest.Type requestType)
    {
        debug("*** UAF ASM OPERATION RESULT ***");
        debug("Operation type: " + requestType);
        String message = intent.getStringExtra("message");
        if (message != null) debug("message: " + message);
    }

    /**
     * A null list and an empty list both print "None" between the separator lines.
     */
    public static void logActivities(List<ResolveInfo> activities)
    {
        debug("-~-~-~-~-~-~-~-~-~-~-~-~-~-");
        debug("---UAF ASM Activities---");
        if (activities != null && activities.size() > 0)
        {
            for (ResolveInfo resolveInfo : activities)
            {
                debug(resolveInfo.activityInfo.toString());
            }
        }
        else
        {
            debug("None");
        }
        debug("-~-~-~-~-~-~-~-~-~-~-~-~-~-");
    }

    public static void logAaidStart()
    {
        debug("****************************");
        debug("* START ASM AAID RETRIEVAL *");
        debug("****************************");
    }

    public static void logAaidEnd()
    {
        debug("**************************");
        debug("* END ASM AAID RETRIEVAL *");
        debug("**************************");
    }

    /**
     * asmIndex is printed as given. Null or empty aaids print "No Retrieved AAIDs" instead of a
     * list.
     */
    public static void logAaidUpdate(int asmIndex, AsmAuthenticatorInfo[] aaids)
    {
        debug("*****************************");
        debug("* UPDATE ASM AAID RETRIEVAL *");
        debug("*****************************");
        debug("ASM index: " + asmIndex);
        if (aaids != null && aaids.length > 0)
        {
            debug("Retrieved AAIDs:");
            for (AsmAuthenticatorInfo aaid : aaids)
            {
                debug(aaid.aaid);
            }
        }
        else
        {
            debug("No Retrieved AAIDs");
        }
    }

    public static void logAaidContinue(int asmIndex)
    {
        debug("*******************************");
        debug("* CONTINUE ASM AAID RETRIEVAL *");
        debug("*******************************");
        debug("ASM index: " + asmIndex);
    }

    /**
     * Prints nothing when the ResolveInfo or its activityInfo is null, and skips whichever of
     * package name or class name is null.
     */
    public static void logActivity(ResolveInfo asmActivity)
    {
        if (asmActivity != null && asmActivity.activityInfo != null)
        {
            if (asmActivity.activityInfo.packageName != null)
            {
                debug("UAF ASM package name: " + asmActivity.activityInfo.packageName);
            }
            if (asmActivity.activityInfo.name != null)
            {
                debug("UAF ASM class: " + asmActivity.activityInfo.name);
            }
        }
    }

}
