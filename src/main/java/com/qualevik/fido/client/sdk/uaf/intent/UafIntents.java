package com.qualevik.fido.client.sdk.uaf.intent;

import android.content.Intent;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.error.SdkState;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.extension.SettingsHolder;
import com.qualevik.fido.client.sdk.log.Logger;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.model.UAFMessage;
import com.qualevik.fido.client.sdk.model.Version;
import com.google.gson.Gson;

/**
 * Contains the methods required to create intents for the FIDO UAF client
 * and to read the data returned in the UAF client's response intents.
 */
public class UafIntents {

	/**
	 * Creates a request to perform a UAF operation using the UAF protocol message
	 * passed in <code>uafProtocolMessage</code>.
	 *
	 * @param operationType The type of UAF operation to perform.
	 * @param uafProtocolMessage The UAF protocol message to be processed.
	 * @return The intent for the requested UAF operation.
	 * @exception RuntimeException Thrown if an invalid operation type is specified
	 *
	 * @see #getUafClientResponse
	 */
	public static Intent createIntent(OperationType operationType,
									  String uafProtocolMessage) {
		// A null operationType throws NullPointerException from the switch itself.
		switch (operationType) {
			case Registration:
			case Authentication:
			case Deregistration: {
				Intent intent = createRequest(uafProtocolMessage).toIntent();
				ClientRegistry.prepareIntent(intent, operationType);
				return intent;
			}
			default: {
				throw new RuntimeException("Invalid FIDO operation type specified: " +
						operationType.toString());
			}
		}
	}

	/**
	 * Creates a request to perform a discover operation.
	 *
	 * @return The intent for the discover operation.
	 *
	 * @see #createIntent
	 * @see #getUafClientResponse
	 */
	public static Intent createDiscoverIntent() {
		return createDiscoverRequest().toIntent();
	}

	public static Intent createCompletionIntent(String message, int errorCode, String channelBindings) {
		return createCompletionRequest(message, errorCode, channelBindings).toIntent();
	}

	/**
	 * @param operationType The FIDO operation type being used when the UAF client's response intent was created.
	 * @param intent The intent containing the data set by the UAF client in its response back to the relying party.
	 *
	 * @return The UAF protocol message when the FIDO operation is a registration,
	 * authentication or deregistration, or the discovery data string when the operation type is
	 * {@link OperationType#Discover} or null when the operation type is
	 * {@link OperationType#CheckPolicy}.
	 *
	 * @throws UafProcessingException If the FIDO operation failed when processed by the UAF client.
	 *
	 * @see #createIntent
	 */
	public static String getUafClientResponse(OperationType operationType, Intent intent) throws UafProcessingException {

		Logger.debug("getUafClientResponse called.");

		short errorCode;
		String uafProtocolMessage, discoveryData;

		// Runs before the error code is read, so it sees failed responses as well as successful
		// ones.
		ClientRegistry.processResponse(intent, operationType);

		// A missing errorCode extra becomes -1, which matches no ErrorCode. fromCode then throws
		// IllegalArgumentException instead of UafProcessingException.
		errorCode = intent.getShortExtra("errorCode", (short)-1);
		if (errorCode == Error.NO_ERROR.getCode()) {

			// Get the type of response that has been received.
			String intentType = intent.getStringExtra("UAFIntentType");
			if (intentType != null) {

				// Get the intent data based on its type.
				switch (intentType) {
					case "DISCOVER_RESULT":
						discoveryData = intent.getStringExtra("discoveryData");
						return(discoveryData);
					case "CHECK_POLICY_RESULT":
						return (null);
					case "UAF_OPERATION_RESULT":
						uafProtocolMessage = intent.getStringExtra("message");
						if (uafProtocolMessage != null) {
							// The message extra holds a JSON-encoded UAFMessage, and only its
							// uafProtocolMessage field is returned. An absent extra yields null.
							return (new Gson().fromJson(uafProtocolMessage, UAFMessage.class).getUafProtocolMessage());
						}
						return(null);
					default:
						// An unknown or absent intent type raises RuntimeException, not
						// UafProcessingException, so callers catching only the checked exception
						// will not see it.
						throw new RuntimeException("Unrecognised UAF client response intent type: " + intentType);
				}
			} else {
				throw new RuntimeException("UAF client response intent is missing the UAFIntentType extra.");
			}
		} else {
			throw new UafProcessingException(ErrorCode.fromCode(errorCode).getSdkError());
		}
	}

	public static void checkSamsungFingerCancel(Intent intent) throws UafProcessingException {

		Logger.debug("checkSamsungFingerCancel called.");

		short errorCode;
		String componentInfo;

		errorCode = intent.getShortExtra("errorCode", (short)-1);
		componentInfo = intent.getStringExtra("componentName");
		// Reports an unexpected error from either of the two listed client activities as a user
		// cancellation. Because && short-circuits, componentName is read only when the code
		// matches.
		if ((errorCode == Error.UNEXPECTED_ERROR.getCode())
				&& ("ComponentInfo{com.sec.android.fido.uaf.client/com.sec.android.fido.uaf.client.OxygenActivity}".equals(componentInfo)
				|| "ComponentInfo{com.samsung.android.authfw/com.samsung.android.authfw.client.OxygenActivity}".equals(componentInfo))) {
			throw new UafProcessingException(Error.USER_CANCELLED);
		}
	}

	private static ClientRequest createRequest(String uafProtocolMessage) {
		// Sends no user name, and channel bindings whose fields are all null.
		return RequestFactory.operationRequest(new UAFMessage(uafProtocolMessage, null), null,
				"{\"serverEndPoint\":null,\"tlsServerCertificate\":null,\"tlsUnique\":null,\"cid_pubkey\":null}");
	}

	private static ClientRequest createDiscoverRequest() {
		return RequestFactory.discoverRequest();
	}

	private static ClientRequest createCompletionRequest(String uafOperationCompletionStatus, int errorCode, String clientAAIDCIDPubKeyTLSUniqueChannelBindings) {
		// Narrowing wraps values outside the short range, so 65536 becomes 0. The result is then
		// boxed to Short.
		return RequestFactory.completionRequest(new UAFMessage(uafOperationCompletionStatus, null), (short)errorCode, clientAAIDCIDPubKeyTLSUniqueChannelBindings);
	}

	/**
	 * Selects the highest UAF version offered by the discovery data that is not above the SDK's own version.
	 */
	public static Version selectUafVersion(DiscoveryData discoveryData) {
		Version selectedVersion = null;
		// The SDK's own version is taken as the first entry of getVersions().
		Version thisVersion = SdkState.getInstance().getVersions()[0];
		for (Version version : discoveryData.getSupportedUAFVersions()) {
			// A result below 1 means at or below the SDK version. For example, with SDK 1.1 and
			// offers of 1.0, 1.1 and 1.2, the choice is 1.1. Returns null if nothing qualifies or
			// the list is empty.
			if (version.compareTo(thisVersion) < 1) {
				if (selectedVersion == null) {
					selectedVersion = version;
				} else if (version.compareTo(selectedVersion) > 0) {
					selectedVersion = version;
				}
			}
		}
		return selectedVersion;
	}

	public static boolean isStrictUpvEnabled() {
		// Only "true", in any letter case, enables it. An absent or other value gives false.
		return Boolean.parseBoolean(SettingsHolder.getSettings().getStringOrDefault("com.qualevik.sdk.fido.strictUPV", "false"));
	}
}
