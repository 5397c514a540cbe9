/*
 * Checks FIDO UAF protocol message JSON against the SDK's rules, turns it into typed request or
 * response objects, and builds values the SDK sends back. validateUafMessage makes two passes over
 * the same JSON: first it binds every element to the base message type and checks each header and
 * the supported versions. Then dispatchByOperation binds it again to the operation's request or
 * response class and runs the per-operation checks, which may write a generated challenge into the
 * objects it returns. Header extensions are read out into a Bundle or merged into message headers,
 * including one-shot values loaded from DekStore. getFacetId computes the app's facet ID once and
 * caches it in SdkState; appID validation and createFinalChallenge both rely on it.
 */
package com.qualevik.fido.client.sdk.uaf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.util.Base64;

import com.qualevik.fido.client.sdk.ados.DekStore;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.crypto.CryptoUtils;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.AuthenticationRequest;
import com.qualevik.fido.client.sdk.model.AuthenticationResponse;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.ChannelBinding;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;
import com.qualevik.fido.client.sdk.model.Extension;
import com.qualevik.fido.client.sdk.model.FinalChallengeParams;
import com.qualevik.fido.client.sdk.model.Operation;
import com.qualevik.fido.client.sdk.model.Policy;
import com.qualevik.fido.client.sdk.model.RegistrationRequest;
import com.qualevik.fido.client.sdk.model.RegistrationResponse;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;
import com.qualevik.fido.client.sdk.model.UafRequestWithPolicy;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.fido.client.sdk.util.Base64Decoder;
import com.qualevik.fido.client.sdk.util.PolicyUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Has no fields of its own and every method is static; the only shared state it reads or writes
 * lives in SdkState (supported versions, context, cached facet ID) and DekStore.
 */
public class UafMessageUtils {

    /**
     * Binds the policy JSON with Gson and returns it only if accepted is present and both the
     * outer array and its first set are non-empty. A null argument throws NullPointerException
     * rather than UafProcessingException.
     */
    public static Policy validateUafPolicy(String policyJSON) throws UafProcessingException {
        if(policyJSON == null) {
            throw new NullPointerException("policy is null.");
        }
        Logger.debug("Validate policy: " + policyJSON);
        Gson gson = new Gson();
        Policy policy = gson.fromJson(policyJSON, Policy.class);

        if(policy.accepted == null) {
            Logger.error("Missing policy accepted field");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        // Only index 0 is inspected: {"accepted":[[]]} fails here, while {"accepted":[[x],[]]}
        // passes because the later empty set is never looked at.
        if(policy.accepted.length == 0 || policy.accepted[0].length == 0) {
            Logger.error("Empty policy accepted field");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        return policy;
    }

    /**
     * Treats a challenge as one-shot when its leading text parses with the same pattern and UTC
     * zone that generateChallenge uses to write its timestamp. A null challenge is never one-shot.
     */
    public static boolean isOneShot(UafRequestWithPolicy uafRequestWithPolicy) {
        boolean result = false;
        String challenge = uafRequestWithPolicy.challenge;
        if(challenge == null) {
            return false;
        }
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        dateFormat2.setTimeZone(utcTimeZone);
        ParsePosition pos = new ParsePosition(0);
        // Parsing with a ParsePosition reads only a prefix and does not require the whole string
        // to match, so a challenge of the form timestamp + "__" + random still parses. Text that
        // does not start with a matching timestamp yields null.
        Date d = dateFormat2.parse(uafRequestWithPolicy.challenge, pos);
        if(d != null)
        {
            // A second guard: the position must have moved past the start for the parse to count.
            if(pos.getIndex() > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the header extensions of the single message as id-to-data string entries, or an
     * empty Bundle when there is no header or no extension list. If two extensions share an id,
     * putString keeps the later one. JSON that is not a one-element array raises PROTOCOL_ERROR
     * through parseHeaderExtensions.
     */
    public static Bundle getHeaderExtensions(@NonNull String jsonUafMessage) {
        Extension[] headerExts = parseHeaderExtensions(jsonUafMessage);
        Bundle bundle = new Bundle();
        if(headerExts != null) {
            for(Extension ext : headerExts) {
                bundle.putString(ext.id, ext.data);
            }
        }
        return bundle;
    }

    /**
     * Unlike validateUafMessage, this accepts exactly one message and does no version, appID or
     * operation checks. It only reads header.exts, which may itself be null.
     */
    private static Extension[] parseHeaderExtensions(String jsonUafMessage) {
        if(jsonUafMessage == null) {
            return null;
        }
        Gson gson = new Gson();
        UafProtocolMessageBase[] uafMessages = null;
        try {
            uafMessages = gson.fromJson(jsonUafMessage, UafProtocolMessageBase[].class);
        } catch(Exception e) {
            Logger.error("UAF Messages have an invalid structure.");
            // A parsing failure usually means the UAF message JSON has the wrong structure,
            // e.g. the messages are not sent as an array.
            Logger.error(Logger.stackTraceToString(e));
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        // We only deal with one UAF message at a time, so expect an array of length 1
        if(uafMessages.length != 1) {
            Logger.error("Unexpected number of UAF Messages in UAF message JSON. JSON: " + jsonUafMessage);
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        UafProtocolMessageBase uafMessageBase = uafMessages[0];
        if(uafMessageBase.header == null) {
            return null;
        }
        return uafMessageBase.header.exts;
    }

    public static boolean authRequestContainsConfirmationOTP(String rawMessage) {
        // Runs full request validation for Auth first, so an invalid or wrongly typed message
        // throws here instead of returning false. The cast holds because the Auth request path of
        // dispatchByOperation returns an AuthenticationRequest array.
        AuthenticationRequest[] uafMessages = (AuthenticationRequest[])validateUafMessage(rawMessage, UafMessageUtils.OpDirection.Request, Operation.Auth);
        // Only the first message's extensions are searched. A match needs the exact id and data
        // equal to "true" in any letter case.
        if((uafMessages != null) && (uafMessages.length > 0) && (uafMessages[0].header.exts != null)) {
            for (Extension ext : uafMessages[0].header.exts) {
                if (ext.id.equals("com.qualevik.sdk.otpEnabled")) {
                    if (ext.data.equalsIgnoreCase("true")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies only when the policy supports one-shot and the challenge looks like a generated
     * timestamp challenge. In that case it adds the DEC chain, DEK ID and SDK version extensions,
     * in that order, skipping any the message already has or that DekStore returns as null.
     */
    public static void processOneShotMessage(UafRequestWithPolicy uafRequestWithPolicy) {
        if(PolicyUtils.supportsOneShot(uafRequestWithPolicy))
        {
            if (isOneShot(uafRequestWithPolicy)) {
                List<Extension> extensionsList = new ArrayList<>();

                // add DEC Chain
                if (!containsExtension(uafRequestWithPolicy, "com.qualevik.sdk.ados.decChain")) {
                    // A null from the store means nothing is added for this id, and the request
                    // goes on without it.
                    String decChain = DekStore.loadDecChain();
                    if (decChain != null) {
                        Extension decChainExtension = new Extension();
                        decChainExtension.id = "com.qualevik.sdk.ados.decChain";
                        decChainExtension.data = decChain;
                        extensionsList.add(decChainExtension);
                    }

                }

                // add dek ID
                if (!containsExtension(uafRequestWithPolicy, "com.qualevik.sdk.ados.dekId")) {
                    String dekID = DekStore.loadDekId();
                    if (dekID != null) {
                        Extension dekIDExtension = new Extension();
                        dekIDExtension.id = "com.qualevik.sdk.ados.dekId";
                        dekIDExtension.data = dekID;
                        extensionsList.add(dekIDExtension);
                    }
                }

                //add SDK version
                if (!containsExtension(uafRequestWithPolicy, "com.qualevik.identityx.version")) {
                    String sdkVersion = DekStore.loadIdxVersion();
                    if (sdkVersion != null) {
                        Extension sdkVersionExtension = new Extension();
                        sdkVersionExtension.id = "com.qualevik.identityx.version";
                        sdkVersionExtension.data = sdkVersion;
                        extensionsList.add(sdkVersionExtension);
                    }
                }

                // The new extensions are placed ahead of any existing ones. When all three were
                // skipped the list is empty, and the header is left untouched.
                appendExtensions(extensionsList, uafRequestWithPolicy);
            }
        }
    }

    /**
     * Expects base.header to be non-null. A null extension array counts as "not present", and ids
     * are compared exactly and case-sensitively.
     */
    private static boolean containsExtension(UafProtocolMessageBase base, String extensionName) {
        Extension[] extensions = base.header.exts;
        if(extensions == null) {
            return false;
        }
        for(Extension extension : extensions) {
            if(extension.id.equals(extensionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces header.exts with a new array: the given extensions first, then the existing ones.
     * For example, existing [a] plus new [dec, dek] gives [dec, dek, a]. It does not check for
     * duplicate ids; processOneShotMessage filters them beforehand with containsExtension.
     */
    private static void appendExtensions(List<Extension> extensionsList, UafProtocolMessageBase extensionsMessage) {
        if(extensionsList == null || extensionsList.size() == 0) {
            return;
        }

        Extension[] extensionsArray = null;
        // Copying into a new ArrayList keeps the caller's list unchanged while the existing
        // extensions are added.
        List<Extension> mutableExtensions = new ArrayList<>(extensionsList);

        if(extensionsMessage.header.exts != null) {
            Collections.addAll(mutableExtensions, extensionsMessage.header.exts);
        }

        extensionsArray = mutableExtensions.toArray(new Extension[mutableExtensions.size()]);

        extensionsMessage.header.exts = extensionsArray;
    }

    // Adds the bundle entries with non-null values as header extensions to every message.
    public static void addExtensions(Bundle extensions, UafProtocolMessageBase[] uafMessages) {
        if(extensions != null) {
            for(UafProtocolMessageBase base : uafMessages) {
                // Existing extensions stay first and bundle entries come after them. Ids are not
                // deduplicated, so a bundle key that is already an extension id ends up in the
                // header twice.
                List<Extension> extensionsList = base.header.exts != null ? new ArrayList<>(Arrays.asList(base.header.exts)) : new ArrayList<Extension>();
                for(String key : extensions.keySet()) {
                    Extension ext = new Extension();
                    ext.id = key;
                    // Bundle.getString gives null for a missing key or a non-String value, and
                    // such entries are dropped by the check below.
                    ext.data = extensions.getString(key);
                    if(ext.data != null) {
                        extensionsList.add(ext);
                    }
                }
                base.header.exts = extensionsList.toArray(new Extension[extensionsList.size()]);
            }
        }
    }

    // Validate that the uafMessage conforms to the restrictions imposed by the SDK.
    // If not suitable for this SDK then a UafProcessingException is thrown.
    public static UafProtocolMessageBase[] validateUafMessage(String uafMessage, OpDirection direction, Operation expectedOperation) {
        // Passes generateChallenge as false, so a request with a missing or empty challenge is
        // rejected instead of being given a new one.
        return validateUafMessage(uafMessage, direction, expectedOperation, false);
    }

    /**
     * Phase one checks headers on the generic binding and maps every failure to
     * UafProcessingException. Phase two hands off to dispatchByOperation, which binds again to the
     * concrete classes. A null expectedOperation is filled in from the first message's header. The
     * returned array holds subclass instances, so callers cast it according to the operation and
     * direction they passed in.
     */
    public static UafProtocolMessageBase[] validateUafMessage(String uafMessage, OpDirection direction, Operation expectedOperation, boolean generateChallenge) throws UafProcessingException {

        Logger.debug("Perform generic UAF message parsing on message: " + uafMessage);

        UafProtocolMessageBase[] uafMessages = null;
        Gson gson = new Gson();
        // Empty input is rejected before Gson sees it.
        if((uafMessage == null) || (uafMessage.length() == 0)) {
            Logger.error("uafMessage is null or empty");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        try {
            try {
                uafMessages = gson.fromJson(uafMessage, UafProtocolMessageBase[].class);
            } catch(Exception e) {
                Logger.error("UAF Messages have an invalid structure.");
                // A parsing failure usually means the UAF message JSON has the wrong structure,
                // e.g. the messages are not sent as an array.
                Logger.error(Logger.stackTraceToString(e));
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }

            // Perform generic header validation of each message and check that
            // at least one of them uses a UAF version supported by the SDK.
            boolean pickedSupportedUafVersion = false;

            // Each message must pass all of the per-message checks: a single bad element rejects
            // the whole array. A single message in a supported version is enough for the version
            // check.
            for(int i = 0; i < uafMessages.length; i++) {
                if(uafMessages[i].header == null) {
                    Logger.error("UAF Message with index " + i + " contains no header.");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }

                if(uafMessages[i].header.upv == null) {
                    Logger.error("UAF Message with index " + i + " contains a header with no upv.");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }

                // Perform appID validation
                String appID = uafMessages[i].header.appID;
                validateAppId(appID);

                String serverData = uafMessages[i].header.serverData;
                // serverData may be at most 1536 characters; a string of exactly 1536 passes.
                if((serverData != null) && (serverData.length() > 1536)) {
                    Logger.error("Invalid serverData length: " + serverData.length());
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }

                // Checks the raw JSON tree for things the bound object cannot show, such as appID
                // given as JSON null or upv.major given as a string.
                validateRawHeader(uafMessage, i);

                // Check whether this message uses one of the versions supported by the SDK.
                if(!pickedSupportedUafVersion) {
                    Version[] supportedVersions = SdkState.getInstance().getVersions();
                    for(Version version : supportedVersions) {
                        if(
                                (uafMessages[i].header.upv.major == version.major) &&
                                        (uafMessages[i].header.upv.minor == version.minor)
                                ) {
                            pickedSupportedUafVersion = true;
                            break;
                        }
                    }
                }

                // Validate the operation in the header
                if(uafMessages[i].header.op == null) {
                    Logger.error("UAF Message with index " + i + " contains an unsupported operation.");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }

                // With no expected operation, the first message's op becomes the expected one.
                // Every later message must then share it, and it decides which parser
                // dispatchByOperation uses.
                if(expectedOperation == null) {
                    expectedOperation = uafMessages[i].header.op;
                }

                if(uafMessages[i].header.op != expectedOperation) {
                    Logger.error("UAF Message with index " + i + " is for an operation of type: " + uafMessages[i].header.op + " rather than the expected type: " + expectedOperation );
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }
            }
            // if we've reached here then the message is basically a valid UAF message.


            if(!pickedSupportedUafVersion) {
                Logger.error("UAF Message contains no supported messages.");
                throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
            }

        } catch(Exception e) {
            Logger.error("UAF Message is not valid. Reason: " + e.getMessage());
            // A runtime failure inside the block is also wrapped, for example a JSON literal null
            // that Gson binds to a null array, or a null array element. Both become
            // PROTOCOL_ERROR, while UafProcessingExceptions keep their own error code.
            throw e instanceof UafProcessingException ? (UafProcessingException) e : new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        // Perform detailed header validation and deserialisation of JSON UAFMessage based on
        // the required operation.
        return dispatchByOperation(gson, direction, expectedOperation, uafMessage, generateChallenge);
    }

    /**
     * A null or empty appID is accepted with no checks. Otherwise it must be at most 512
     * characters and either equal this app's facet ID or begin with "https:". Computing the facet
     * ID can throw UNEXPECTED_ERROR; after the first call the cached value is used.
     */
    private static void validateAppId(String appID) {
        if((appID != null) && !appID.equals("")) {

            if(appID.length() > 512) {
                Logger.error("Invalid appID length: " + appID.length());
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }

            // The appID is accepted if it equals the facet ID of this app;
            // otherwise it must be an https URL.
            String facetID = getFacetId(SdkState.getInstance().getContext());
            boolean appIDMatches = appID.equals(facetID);
            if(!appIDMatches) {
                // Only the prefix is tested, so any value beginning with "https:" passes whatever
                // follows it.
                if (!appID.startsWith("https:")) {
                    Logger.error("Invalid appID");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }
            }
        }
    }

    /**
     * Parses the raw message again and looks at the element at the given index. An appID that is
     * absent is allowed, but one that is present as JSON null is rejected. upv.major and upv.minor
     * must both be JSON numbers. Any failure, including a structural one such as upv not being an
     * object, is rethrown as PROTOCOL_ERROR.
     */
    private static void validateRawHeader(String rawMessage, int index) {

        JsonParser parser = new JsonParser();
        try {
            JsonArray jsonArray = parser.parse(rawMessage).getAsJsonArray();
            JsonObject jsonObject = jsonArray.get(index).getAsJsonObject();
            JsonObject headerObject = jsonObject.get("header").getAsJsonObject();
            JsonElement appID = headerObject.get("appID");

            // Gson leaves the field null both when appID is absent and when it is JSON null, so
            // only the raw element can tell the two apart.
            if(appID != null && appID.isJsonNull()) {
                Logger.error("appID is null.");
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }

            JsonObject upvObject = headerObject.get("upv").getAsJsonObject();
            checkNumericField(upvObject.get("major"), "major");
            checkNumericField(upvObject.get("minor"), "minor");

        } catch(Exception e) {
            Logger.error("Failed to parse Registration Request Message");
            Logger.error(Logger.stackTraceToString(e));

            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
    }

    /**
     * Rejects a field that is absent, not a primitive, or a primitive that is not a number. For
     * example, "major": 1 passes, while "major": "1" or "major": true fails.
     */
    private static void checkNumericField(JsonElement jsonElement, String fieldName) {

        if (jsonElement == null) {
            Logger.error(fieldName + " is null.");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        if (!jsonElement.isJsonPrimitive()) {
            Logger.error(fieldName + " is not a JSON primitive.");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        JsonPrimitive primitive = jsonElement.getAsJsonPrimitive();
        if(!primitive.isNumber()) {
            Logger.error(fieldName + " is not a number.");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
    }

    // Returns the index of the first message that uses the most preferred version supported
    // by the SDK, or -1 if none matches.
    public static int getMostPreferredMessageIndex(UafProtocolMessageBase[] uafMessages) {
        // The outer loop runs over SdkState's versions, so their order sets the preference, and
        // the inner loop returns the earliest message with that version. Example: versions [1.1,
        // 1.0] and messages with upv [1.0, 1.1] return index 1.
        Version[] supportedVersions = SdkState.getInstance().getVersions();
        for(Version version : supportedVersions) {
            for(int i = 0; i < uafMessages.length; i++) {
                if (
                        (uafMessages[i].header.upv.major == version.major) &&
                                (uafMessages[i].header.upv.minor == version.minor)
                        ) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Chooses request or response binding for Reg and Auth; deregistration messages are always
     * bound as requests.
     */
    public enum OpDirection {Request, Response};

    // Parses the uafMessage JSON string into the UafProtocolMessage subclass instance or instances
    // that are stored in the result array.
    private static UafProtocolMessageBase[] dispatchByOperation(Gson gson, OpDirection direction, Operation operation, String uafMessage, boolean generateChallenge) throws UafProcessingException {
        UafProtocolMessageBase[] result = null;
        // Only Reg, Auth and Dereg are handled; any other Operation constant leaves result null.
        // The operation here is never null, because validateUafMessage either filled it in from a
        // header or threw on an empty array.
        switch(operation) {
            case Reg:
                result = parseRegistrationMessages(gson, direction, uafMessage, generateChallenge);
                break;
            case Auth:
                result = parseAuthenticationMessages(gson, direction, uafMessage, generateChallenge);
                break;
            case Dereg:
                result = parseDeregistrationMessages(gson, direction, uafMessage);
                break;
        }
        return result;
    }

    // Performs additional structural checks on top of managed GSON serialisation checks
    private static UafProtocolMessageBase[] parseRegistrationMessages(Gson gson, OpDirection direction, String uafMessage, boolean generateChallenge) throws UafProcessingException {
        UafProtocolMessageBase[] result;

        // Requests get per-object validation and a raw challenge type check. Responses are only
        // bound, with no further checks in this method.
        if(direction.equals(OpDirection.Request)) {

            RegistrationRequest[] uafMessages = null;
            try {
                uafMessages = gson.fromJson(uafMessage, RegistrationRequest[].class);
            } catch(Exception e) {
                Logger.error("Failed to parse Registration Request Message");
                Logger.error(Logger.stackTraceToString(e));
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            result = uafMessages;

            for(RegistrationRequest uafMessage_ : uafMessages) {
                // Validation can write a generated challenge into the object. These are the same
                // objects that are returned, so the caller sees the new challenge.
                validateRegistrationRequest(uafMessage_, generateChallenge);
            }

            // Runs after the per-object checks, on the raw JSON, for every element of the array.
            validateRawChallengeTypes(uafMessage);
        }
        else {

            RegistrationResponse[] uafMessages = null;
            try {
                uafMessages = gson.fromJson(uafMessage, RegistrationResponse[].class);
            } catch(Exception e) {
                Logger.error("Failed to parse Registration Response Message");
                Logger.error(Logger.stackTraceToString(e));
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            result = uafMessages;
        }

        return result;
    }

    /**
     * Rejects any element whose challenge is a JSON primitive other than a string, such as
     * 12345678 or true. A missing or non-primitive challenge is left to the other checks. The raw
     * tree shows the JSON type, which the bound String field does not.
     */
    private static void validateRawChallengeTypes(String rawMessage) {

        JsonParser parser = new JsonParser();
        try {
            JsonArray jsonArrayArray = parser.parse(rawMessage).getAsJsonArray();
            for (JsonElement element : jsonArrayArray) {
                JsonObject jsonObject = element.getAsJsonObject();
                JsonElement challengeElement = jsonObject.get("challenge");
                if (challengeElement != null) {
                    if (challengeElement.isJsonPrimitive()) {
                        if (!challengeElement.getAsJsonPrimitive().isString()) {
                            Logger.error("Challenge is not a string.");
                            throw new UafProcessingException(Error.PROTOCOL_ERROR);
                        }
                    }
                }
            }
        } catch(Exception e) {
            Logger.error("Failed to parse Request Message");
            Logger.error(Logger.stackTraceToString(e));

            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

    }

    // Performs additional structural checks on top of managed GSON serialisation checks
    private static UafProtocolMessageBase[] parseAuthenticationMessages(Gson gson, OpDirection direction, String uafMessage, boolean generateChallenge) throws UafProcessingException {
        UafProtocolMessageBase[] result;

        // Same layout as the registration path: requests are validated object by object and then
        // by raw challenge type, while responses are only bound.
        if(direction.equals(OpDirection.Request)) {

            AuthenticationRequest[] uafMessages = null;
            try {
                uafMessages = gson.fromJson(uafMessage, AuthenticationRequest[].class);
            } catch(Exception e) {
                Logger.error("Failed to parse Authentication Request Message");
                Logger.error(Logger.stackTraceToString(e));
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            result = uafMessages;

            for(AuthenticationRequest uafMessage_ : uafMessages) {
                validateAuthenticationRequest(uafMessage_, generateChallenge);
            }

            validateRawChallengeTypes(uafMessage);
        }
        else {

            AuthenticationResponse[] uafMessages = null;
            try {
                uafMessages = gson.fromJson(uafMessage, AuthenticationResponse[].class);
            } catch(Exception e) {
                Logger.error("Failed to parse Authentication Response Message");
                Logger.error(Logger.stackTraceToString(e));
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            result = uafMessages;
        }

        return result;
    }

    // Performs additional structural checks on top of managed GSON serialisation checks
    private static UafProtocolMessageBase[] parseDeregistrationMessages(Gson gson, OpDirection direction, String uafMessage) throws UafProcessingException {
        UafProtocolMessageBase[] result;

        // Each deregistration request is bound and checked through validateDeregistrationRequest.
        // There is no raw challenge check because this path reads no challenge.
        DeregistrationRequest[] uafMessages = null;
        try {
            uafMessages = gson.fromJson(uafMessage, DeregistrationRequest[].class);
        } catch(Exception e) {
            Logger.error("Failed to parse Deregistration Request Message");
            Logger.error(Logger.stackTraceToString(e));

            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        result = uafMessages;

        for(DeregistrationRequest uafMessage_ : uafMessages) {
            validateDeregistrationRequest(uafMessage_);
        }

        return result;
    }

    /**
     * Checks a registration request's header, challenge, username and policy. The username must be
     * 1 to 128 characters. policy and policy.accepted must be non-null, but unlike
     * validateUafPolicy an empty accepted array passes here.
     */
    private static void validateRegistrationRequest(RegistrationRequest uafMessage, boolean generateChallenge) throws UafProcessingException {
        Logger.debug("Validate registration request.");

        if(uafMessage.header == null) {
            Logger.error("Missing header");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        // A challenge is generated only when generateChallenge is true and the challenge is null
        // or empty; every other case validates it. A challenge that is present is therefore never
        // replaced, even when generation was asked for.
        if(!generateChallenge || (uafMessage.challenge != null && uafMessage.challenge.length() != 0)) {
            // validate base64URL safe,  padding is optional
            validateChallenge(uafMessage.challenge);
        }
        else {
            uafMessage.challenge = generateChallenge();
        }


        if((uafMessage.username == null) || (uafMessage.username.length() == 0)) {
            Logger.error("Missing or empty username");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        if(uafMessage.username.length() > 128) {
            Logger.error("Invalid username length: " + uafMessage.username.length());
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        // policy is described by the Google GSON object which will need checking
        if(uafMessage.policy == null) {
            Logger.error("Missing policy");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        // Reject policies with no accepted authenticator lists.
        if(uafMessage.policy.accepted == null) {
            Logger.error("Missing policy accepted field");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
    }

    /**
     * Builds the challenge as the current UTC time in the same pattern isOneShot parses, then
     * "__", then 8 random bytes in unpadded URL-safe Base64 (11 characters). The "Z" pattern
     * letter writes the zone as +0000. A failure in the random source becomes UNEXPECTED_ERROR.
     */
    private static String generateChallenge() {
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        dateFormat2.setTimeZone(utcTimeZone);
        String currentTime = dateFormat2.format(new Date());

        byte[] randomBytes = null;
        try {
            randomBytes = CryptoUtils.randomBytes(8);
        } catch(Exception e) {
            Logger.error("Failed to generate random.");
            Logger.error(Logger.stackTraceToString(e));
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }

        String b64Random = encodeBase64URLSafeString(randomBytes);
        String challengeB64 = currentTime + "__" + b64Random;
        return  challengeB64;
    }

    /**
     * Rejects a challenge that is null or empty, that Base64Decoder fails to decode, or that
     * decodes with the URL-safe decoder to fewer than 8 or more than 64 bytes.
     */
    private static void validateChallenge(String challenge) {
        if ((challenge == null) || (challenge.length() == 0)) {
            Logger.error("Missing challenge");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        try {
            Base64Decoder decoder = new Base64Decoder();
            decoder.decode(challenge, new ByteArrayOutputStream());
        } catch (Exception e) {
            Logger.error("Challenge is not correctly base64 encoded.");
            Logger.error(Logger.stackTraceToString(e));
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        byte[] challengeBytes = decodeBase64URL(challenge);

        // Example: 11 unpadded characters decode to 8 bytes and pass, 10 characters give 7 bytes
        // and fail, 86 characters give 64 bytes and pass, and 88 characters give 66 bytes and
        // fail.
        if(challengeBytes.length < 8 || challengeBytes.length > 64) {
            Logger.error("Invalid challenge length: " + challengeBytes.length);
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
    }


    /**
     * Uses the same header and challenge rules as registration but has no username check. Every
     * transaction, when present, needs non-empty content and contentType, and the policy with its
     * accepted field must be non-null.
     */
    private static void validateAuthenticationRequest(AuthenticationRequest uafMessage, boolean generateChallenge) throws UafProcessingException{
        Logger.debug("Validate authentication request.");

        if(uafMessage.header == null) {
            Logger.error("Missing header");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        if(!generateChallenge || (uafMessage.challenge != null && uafMessage.challenge.length() != 0)) {
            // validate base64URL safe,  padding is optional
            validateChallenge(uafMessage.challenge);
        }
        else {
            uafMessage.challenge = generateChallenge();
        }


        // optional transactions are described by the Google GSON object which will need checking
        if(uafMessage.transaction != null) {
            int i = 0;
            // The counter i only labels the failing transaction in the log; the first bad entry
            // stops validation.
            for(Transaction transaction : uafMessage.transaction) {
                if((transaction.content == null) || (transaction.content.length() == 0)) {
                    Logger.error("Transaction with index " + i + " has missing or empty content");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }
                if((transaction.contentType == null) || (transaction.contentType.length() == 0)) {
                    Logger.error("Transaction with index " + i + " has missing or empty contentType");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }
                i++;
            }
        }

        // policy is described by the Google GSON object which will need checking
        if(uafMessage.policy == null) {
            Logger.error("Missing policy");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        if(uafMessage.policy.accepted == null) {
            Logger.error("Missing policy accepted field");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
   }

    /**
     * Requires at least one authenticator entry. A non-empty aaid must be 9 characters made of two
     * hex parts split by '#'. A non-empty keyID must be unpadded Base64 that decodes to 32 or 36
     * bytes. An empty aaid needs an empty keyID and must be the only entry, while a non-empty aaid
     * with an empty keyID is allowed.
     */
    private static void validateDeregistrationRequest(DeregistrationRequest uafMessage)throws UafProcessingException {
        Logger.debug("Validate deregistration request.");

        if(uafMessage.header == null) {
            Logger.error("Missing header");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        // authenticators are described by the Google GSON object which will need checking
        if(uafMessage.authenticators == null) {
            Logger.error("Missing authenticators");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        // Ensure that at least one deregister authenticator is given
        if(uafMessage.authenticators.length == 0) {
            Logger.error("Empty authenticators structure");
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }

        int i = 0;
        for(DeregisterAuthenticator authenticator : uafMessage.authenticators) {
            if(authenticator.aaid == null) {
                Logger.error("DeregisterAuthenticator with index " + i + " has missing aaid");
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }

            // An empty aaid skips the format checks here and is handled by the tuple rule further
            // down.
            if(authenticator.aaid.length() > 0) {
                if(authenticator.aaid.length() != 9) {
                    Logger.error("DeregisterAuthenticator with index " + i + " has invalid aaid length");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }

                try {
                    // Any failure inside validateAaid, including a NumberFormatException from
                    // non-hex text, is turned into PROTOCOL_ERROR here.
                    validateAaid(authenticator.aaid);
                }
                catch(Exception e) {
                    Logger.error("DeregisterAuthenticator with index " + i + " has invalid aaid");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }
            }

            if(authenticator.keyID == null) {
                Logger.error("DeregisterAuthenticator with index " + i + " has missing keyID");
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }

            if(authenticator.keyID.length() > 0) {

                // Validate that the keyID is correct base64 URL safe
                try {
                    Base64Decoder decoder = new Base64Decoder();
                    decoder.decode(authenticator.keyID, new ByteArrayOutputStream());
                } catch (Exception e) {
                    Logger.error("DeregisterAuthenticator with index " + i + ": KeyID is not correctly base64 encoded.");
                    Logger.error(Logger.stackTraceToString(e));
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }

                // If the base64 data is padded then we throw an error
                if(authenticator.keyID.endsWith("=")) {
                    Logger.error("DeregisterAuthenticator with index " + i + " has an invalid (padded) keyID");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }

                // Here we accept 32 or 36 byte sized key Ids.
                byte[] bytes = decodeBase64URL(authenticator.keyID);

                // In unpadded Base64, 43 characters decode to 32 bytes and 48 characters to 36
                // bytes; other lengths fail.
                if(bytes.length != 32 && bytes.length != 36) {
                    Logger.error("DeregisterAuthenticator with index " + i + " has invalid keyID length of " + bytes.length);
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }
            }

            // Validate the combination of empty AAID and keyIDs
            if(authenticator.aaid.equals("")) {
                if(!authenticator.keyID.equals("")) {
                    Logger.error("Invalid AAID / Key ID tuple in DeregistrationRequest with a Key ID and no AAID.");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }

                // An entry with an empty AAID and key ID must be the only one in the request.
                if(uafMessage.authenticators.length > 1) {
                    Logger.error("DeregistrationRequest contains a request contains more than one DeregisterAuthenticator even though the first DeregisterAuthenticator has an empty aaid and keyID.");
                    throw new UafProcessingException(Error.PROTOCOL_ERROR);
                }
            }
            i++;
        }
    }

    /**
     * Splits on '#', requires exactly two tokens, and parses each one as hex. StringTokenizer
     * skips empty tokens, so the count is taken over non-empty parts only.
     */
    private static void validateAaid(String keys) {
        StringTokenizer tokenizer = new StringTokenizer(keys, "#");
        int nrTokens = tokenizer.countTokens();
        if(nrTokens != 2)
        {
            throw new RuntimeException("Invalid AAID");
        }
        String authenticatorID = tokenizer.nextToken();
        String signalID = tokenizer.nextToken();
        validateAaidPart(authenticatorID);
        validateAaidPart(signalID);
    }

    private static void validateAaidPart(String keyPart) {

        // parseInt with radix 16 throws NumberFormatException for non-hex text. Example: a
        // length-9 value "12345#678" has a first part of 0x12345, which is above 0xFFFF and is
        // rejected.
        int parsedKey = Integer.parseInt(keyPart, 16);
        if(parsedKey < 0 || parsedKey > 0xFFFF)
        {
            throw new RuntimeException("Invalid AAID");
        }
        return;
    }

    // Returns a FacetID that can be used in the FIDO protocol.
    // This is the unpadded Base64 encoded SHA1 hash of the signing certificate for the app
    public static String getFacetId(Context context) throws UafProcessingException {
        // The result is cached in SdkState's appId slot. After the first call, the context
        // argument is ignored, and clearing that slot makes the next call compute it again.
        Logger.debug("Get facet ID");

        String cachedFacetId = SdkState.getInstance().getAppId();
        if(cachedFacetId != null) {
            Logger.debug("Return cached Facet ID: " + cachedFacetId);
            return cachedFacetId;
        }

        Logger.debug("Calculate Facet ID");

        String packageName = context.getPackageName();

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signature returned for the package is used.
            byte[] rawCert = packageInfo.signatures[0].toByteArray();

            InputStream certStream = new ByteArrayInputStream(rawCert);

            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(certStream);

            MessageDigest md = MessageDigest.getInstance("SHA1");

            // The digest covers the certificate's full encoded form, not only its key; SHA-1 gives
            // 20 bytes.
            byte[] publicKey = md.digest(x509Cert.getEncoded());

            // Uses the standard alphabet (not URL-safe), with no line breaks and no padding, so 20
            // digest bytes become 27 characters.
            String hex = Base64.encodeToString(publicKey, Base64.NO_WRAP | Base64.NO_PADDING);

            String facetID = "android:apk-key-hash:" + hex;

            SdkState.getInstance().setAppId(facetID);

            Logger.debug("Return calculated Facet ID: " + facetID);

            return facetID;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Package manager name not found: " + e.getMessage());
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        } catch (CertificateException e) {
            Logger.error("Android certificate has an unexpected format: " + e.getMessage());
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        } catch (NoSuchAlgorithmException e) {
            Logger.error("Unhandled crypto algorithm error: " + e.getMessage());
            throw new UafProcessingException(Error.UNEXPECTED_ERROR);
        }
    }

    /**
     * Fills FinalChallengeParams with the caller's appID, this app's facet ID, the challenge and
     * an empty ChannelBinding. It serialises them with the given Gson and returns padded URL-safe
     * Base64; unlike the other encoders here, this one keeps padding. The JSON bytes use the
     * platform default charset.
     */
    public static String createFinalChallenge(String appID, String challenge, Gson gson) throws Exception {
        FinalChallengeParams finalChallenge = new FinalChallengeParams();
        finalChallenge.appID = appID;
        finalChallenge.facetID = getFacetId(SdkState.getInstance().getContext());
        finalChallenge.challenge = challenge;
        finalChallenge.channelBinding = new ChannelBinding();
        return encodeBase64URLSafeStringWithPadding(gson.toJson(finalChallenge).getBytes());
    }

    public static String uafEncodeKeyId(String keyId) {
        // Encodes the string's default-charset bytes; uafDecodeKeyId turns them back into a string
        // with the same charset.
        return encodeBase64URLSafeString(keyId.getBytes());
    }

    public static String uafEncodeKeyId(byte[] keyId) {
        return encodeBase64URLSafeString(keyId);
    }

    /**
     * The URL-safe decoder accepts padded or unpadded input and decodes the bytes into a string
     * with the default charset.
     */
    public static String uafDecodeKeyId(String keyId) {
        return new String(decodeBase64URL(keyId));
    }


    public static String encodeBase64URLSafeString(byte[] bytes) {
        // URL-safe alphabet, no padding and no line breaks: for example, 8 bytes encode to 11
        // characters.
        int base64Options = android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP;
        return android.util.Base64.encodeToString(bytes, base64Options);
    }

    public static String encodeBase64URLSafeStringWithPadding(byte[] bytes) {
        // Keeps padding, so 8 bytes encode to 12 characters ending in "=".
        int base64Options = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
        return android.util.Base64.encodeToString(bytes, base64Options);
    }

    public static byte[] decodeBase64URL(String base64URLEncodedString) {
        // Android's decoder accepts input with or without padding and throws
        // IllegalArgumentException on characters it cannot decode.
        int base64Options = android.util.Base64.URL_SAFE;
        return android.util.Base64.decode(base64URLEncodedString, base64Options);
    }

    // Checks whether the given set of chosen authenticators is a valid set of choices for an SDK.
    public static void validateAuthenticatorSet(Authenticator[] chosenAuthenticatorSet, Authenticator[][] allowedAuthenticatorSets) {
        // Wraps the single chosen set in a one-element array so the same matching and duplicate
        // rules apply.
        Authenticator[][] chosenAuthenticatorSets = new Authenticator[1][];
        chosenAuthenticatorSets[0] = chosenAuthenticatorSet;

       validateAuthenticatorSets(chosenAuthenticatorSets, allowedAuthenticatorSets);
    }

    // Checks whether the given sets of chosen authenticators are valid choices for an SDK.
    public static void validateAuthenticatorSets(Authenticator[][] chosenAuthenticatorSets, Authenticator[][] allowedAuthenticatorSets) {

        // An empty choice is reported as NO_SUITABLE_AUTHENTICATOR rather than as a protocol
        // error.
        if(chosenAuthenticatorSets.length == 0) {
            throw new UafProcessingException(Error.NO_SUITABLE_AUTHENTICATOR);
        }

        // Holds the indexes of allowed sets already matched; j is autoboxed, so contains compares
        // Integer values.
        List indexList =  new ArrayList();
        for(Authenticator[] chosenAuthenticatorSet : chosenAuthenticatorSets) {

            // Compare chosen set with each allowed set
            int j = 0;
            for( ; j < allowedAuthenticatorSets.length; j++) {
                // Each chosen set takes only the first allowed set it matches. Example: allowed
                // [[A],[B]] and chosen [[A],[A]]: the second [A] matches index 0 again and fails
                // as a duplicate.
                if( matchesAaids(chosenAuthenticatorSet, allowedAuthenticatorSets[j]) ) {
                    if(indexList.contains(j)) {
                        Logger.error("Duplicate chosen authenticator set supplied to the SDK.");
                        throw new UafProcessingException(Error.PROTOCOL_ERROR);
                    }
                    indexList.add(j);
                    break;
                }
            }

            // j reaches the array length only when the loop ended with no match and no break,
            // which means the chosen set is not allowed.
            if(j == allowedAuthenticatorSets.length) {
                Logger.error("A chosen authenticator set is not allowed by the SDK.");
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }

        }

        return;
    }

    /**
     * The sets must have the same length and equal AAIDs position by position, so order matters:
     * [A, B] does not match [B, A].
     */
    private static boolean matchesAaids(Authenticator[] chosenAuthenticatorSet, Authenticator[] allowedAuthenticatorSet) {
        if(chosenAuthenticatorSet.length != allowedAuthenticatorSet.length) {
            return false;
        }
        for(int i = 0; i < chosenAuthenticatorSet.length; i++) {
            if(!chosenAuthenticatorSet[i].getAaid().equals(allowedAuthenticatorSet[i].getAaid())) {
                return false;
            }
        }
        return true;
    }
}
