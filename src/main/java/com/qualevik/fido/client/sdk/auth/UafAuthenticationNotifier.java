/*
 * Delivers the outcome of a UAF authentication to an externally supplied callback through an
 * Android Handler. A single shared instance is created in a static initializer. setCallback builds
 * a new Handler bound to the Looper of the calling thread, so results reach the callback on that
 * thread. The notify methods post message code 0 with the response string, or code 1 with the
 * error. They do nothing until setCallback has been called.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.Handler;
import android.os.Message;

import com.qualevik.fido.client.sdk.core.IExternalUafAuthenticationCallback;

public class UafAuthenticationNotifier {
    
    private static UafAuthenticationNotifier INSTANCE;

    static {
        INSTANCE = new UafAuthenticationNotifier();
    }
    
    private Handler handler;

    private UafAuthenticationNotifier() {
    }
    
    public static UafAuthenticationNotifier getInstance() {
        return INSTANCE;    
    }
    
    public void setCallback(IExternalUafAuthenticationCallback callback) {
        // Each call replaces the previous Handler, so only the latest callback receives later
        // notifications.
        this.handler = new Handler(new CallbackMessageHandler(callback));            
    }
    
    public void notifyAuthenticationComplete(String response) {
        if (handler != null) {
            handler.obtainMessage(0, response).sendToTarget();            
        }
    }

    public void notifyAuthenticationFailed(com.qualevik.fido.client.sdk.core.Error error) {
        if (handler != null) {
            handler.obtainMessage(1, error).sendToTarget();  
        }
    }

    class CallbackMessageHandler implements Handler.Callback {

        IExternalUafAuthenticationCallback callback;
        
        public CallbackMessageHandler(IExternalUafAuthenticationCallback callback) {
            this.callback = callback;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Returning false for an unknown code lets the Handler's own handleMessage run, which
            // a plain Handler leaves empty.
            switch(msg.what) {
                case 0:
                    callback.onUafAuthenticationComplete((String)msg.obj);
                    return true;
                case 1:
                    callback.onUafAuthenticationFailed((com.qualevik.fido.client.sdk.core.Error)msg.obj);
                    return true;
                default:
                    return false;
            }
        }        
    }    
}
