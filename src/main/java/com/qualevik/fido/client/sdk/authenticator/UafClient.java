/*
 * A client on the device that can register, authenticate and deregister, and that exposes its
 * type, ID and authenticator bindings.
 */
package com.qualevik.fido.client.sdk.authenticator;

/**
 * A UAF client on the device.
 */
public interface UafClient<T extends AuthenticatorWrapper> extends 
AuthenticationOperation,
DeregistrationOperation,
RegistrationOperation {
    
    /**
     * Each type carries a fixed value from 1 to 4, returned by getValue and independent of
     * declaration order.
     */
    public enum ClientType {
        ClientWithIntentInterface(1), AsmWithIntentInterface(2), ADoS(3), Embedded(4);
        
        private int value;
        
        ClientType(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
    }

    ClientType getType();
    
    String getId();
    
    ClientAuthenticatorBinding<T> getAuthenticator(String id);
    
    void addAuthenticator(ClientAuthenticatorBinding<T> authenticator);
    
    ClientAuthenticatorBinding<T>[] getAuthenticators();
}
