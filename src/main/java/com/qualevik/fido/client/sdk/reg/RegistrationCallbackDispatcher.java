/*
 * Delivers registration results to an external callback through an Android Handler, held as a
 * process-wide singleton. setCallback builds a Handler bound to the calling thread's Looper.
 * sendComplete and sendFailed post messages with what 0 or 1, which CallbackHandler turns into the
 * matching callback call on that thread.
 */
package com.qualevik.fido.client.sdk.reg;

import android.os.Handler;
import android.os.Message;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IExternalUafRegistrationCallback;

public class RegistrationCallbackDispatcher{
    private static RegistrationCallbackDispatcher INSTANCE = new RegistrationCallbackDispatcher();
    private Handler handler;

    class CallbackHandler implements Handler.Callback {

        IExternalUafRegistrationCallback callback;

        public CallbackHandler(IExternalUafRegistrationCallback cb) {
            callback = cb;
        }

        @Override
        public boolean handleMessage(Message msg) {

            switch(msg.what){
                case 0:
                    callback.onUafRegistrationComplete((String)msg.obj);
                    return true;
                case 1:
                    callback.onUafRegistrationFailed((Error) msg.obj);
                    return true;
            }

            return false;
        }
    }

    private RegistrationCallbackDispatcher(){

    }

    public static RegistrationCallbackDispatcher getInstance(){
        return INSTANCE;
    }

    public void setCallback(IExternalUafRegistrationCallback cb){
        // Each call replaces the Handler, so only the latest callback gets later messages; calling
        // from a thread without a Looper makes the Handler constructor throw.
        handler = new Handler(new CallbackHandler(cb));
    }

    public void sendComplete(String registrationResult){
        // Before setCallback has run, results are dropped without any notice.
        if(handler != null){
            handler.obtainMessage(0, registrationResult).sendToTarget();
        }
    }

    public void sendFailed(Error error){
        if(handler != null){
            handler.obtainMessage(1, error).sendToTarget();
        }
    }
}
