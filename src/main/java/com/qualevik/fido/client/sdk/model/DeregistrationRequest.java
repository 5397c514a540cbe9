package com.qualevik.fido.client.sdk.model;

/**
 * Deregister Request message. Sent from the Client to the Server.
 *
 */
public class DeregistrationRequest extends UafProtocolMessageBase {


	/** List of deregistration information containers used as parameter in the Deregister message. */
	public DeregisterAuthenticator[] authenticators;

	public DeregistrationRequest() {
        super();
    }


	/**
	 * Create a Deregistration Request object from the contents of an existing one.
	 *
	 * @param source Deregistration request object to copy data from.
	 */
	public DeregistrationRequest(DeregistrationRequest source) {
		super();

        // A null source leaves both header and authenticators null.
        if(source != null) {
            // The header is always created here, even when source.header is null, in which case
            // the copy has all fields null.
            this.header = new OperationHeader(source.header);
            if(source.authenticators != null) {
                this.authenticators = new DeregisterAuthenticator[source.authenticators.length];
                for(int i = 0; i < source.authenticators.length; i++) {
                    // Each entry is rebuilt, so changing the copy does not touch the source's
                    // entries. Only aaid and keyID are carried over, and a null element in the
                    // source array throws NullPointerException.
                    this.authenticators[i] = new DeregisterAuthenticator();
                    this.authenticators[i].aaid = source.authenticators[i].aaid;
                    this.authenticators[i].keyID = source.authenticators[i].keyID;
                }
            }
        }
	}

}
