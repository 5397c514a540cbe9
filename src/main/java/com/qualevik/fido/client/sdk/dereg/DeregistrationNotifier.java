/*
 * Delivers deregistration results to one IUafDeregistrationCallback through an Android Handler
 * held by a process-wide singleton. Until setCallback is called, notifyComplete and notifyFailed
 * do nothing, and each later setCallback replaces the target.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.os.Handler;
import android.os.Message;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;

public class DeregistrationNotifier {
	
	private static DeregistrationNotifier instance = new DeregistrationNotifier();
	private Handler handler;
	
	private DeregistrationNotifier() {

	}
	
	public static DeregistrationNotifier getInstance() {
		return instance;
	}
	
	/**
	 * new Handler(Callback) binds to the calling thread's Looper, so callbacks run on the thread
	 * that called setCallback, which must have a Looper.
	 */
	public void setCallback(IUafDeregistrationCallback callback) {
		
		handler = new Handler(new MessageHandlerCallback(callback));
		
	}
	
	public void notifyComplete() {
		
		if (handler != null) {
			handler.obtainMessage(MessageHandlerCallback.DEREG_COMPLETE).sendToTarget();
		}

	}
	
	public void notifyFailed(Error error) {
		
		if (handler != null) {
			handler.obtainMessage(MessageHandlerCallback.DEREG_FAILED, error).sendToTarget();
		}

	}

	class MessageHandlerCallback implements Handler.Callback {

		private static final int DEREG_COMPLETE = 0;
		private static final int DEREG_FAILED = 1;
		
		IUafDeregistrationCallback callback;
		
		public MessageHandlerCallback(IUafDeregistrationCallback callback) {
			
			this.callback = callback;
			
		}
		
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
				case DEREG_COMPLETE:
					callback.onUafDeregistrationComplete();
					break;
				case DEREG_FAILED:
					// The failure message carries the Error as msg.obj, unpacked here into code
					// and message.
					callback.onUafDeregistrationFailed(((Error)msg.obj).getCode(), ((Error)msg.obj).getMessage());
					break;
				default: return false;

			}
			
			return true;
			
		}

	}

}
