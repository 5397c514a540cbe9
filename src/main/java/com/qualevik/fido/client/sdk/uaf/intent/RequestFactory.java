/*
 * Builds ClientRequest objects for discover, UAF operation and completion-status calls; each fills
 * only the constructor slots its operation uses and passes null for the rest.
 */
package com.qualevik.fido.client.sdk.uaf.intent;

import com.qualevik.fido.client.sdk.model.UAFMessage;

public class RequestFactory{

	public static ClientRequest discoverRequest(){
		return new ClientRequest(ClientOperation.DISCOVER, null, null, null, null, null);
	}

	public static ClientRequest operationRequest(UAFMessage message, String userName, String clientAAIDCIDPubKeyTLSUniqueChannelBindings){
		return new ClientRequest(ClientOperation.UAF_OPERATION, message, userName, clientAAIDCIDPubKeyTLSUniqueChannelBindings, null, null);
	}

	public static ClientRequest completionRequest(UAFMessage uafOperationCompletionStatus, Short errorCode, String clientAAIDCIDPubKeyTLSUniqueChannelBindings){
		// The channel bindings go in the sixth constructor slot here, while operationRequest puts
		// them in the fourth.
		return new ClientRequest(ClientOperation.UAF_OPERATION_COMPLETION_STATUS, uafOperationCompletionStatus, null, null, errorCode, clientAAIDCIDPubKeyTLSUniqueChannelBindings);
	}


}
