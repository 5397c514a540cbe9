/*
 * Passes events inside the app through LocalBroadcastManager on one fixed action. send puts a
 * status string and an optional Bundle into an intent with that action, and every receiver added
 * through register gets it. The instance is created on the first getInstance call and returned on
 * every later call.
 */
package com.qualevik.sdk.authenticator.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class EventHandler {

	// Intent actions
	public static final String EVENT_CANCEL_AUTH_UI = "CancelAuthUI";
	
	// Extras keys
	public static final String EXTRA_EVENT = "status";
	public static final String EXTRA_DATA = "info";
	
	// Intent filter
	public static final String FILTER = "com.qualevik.sdk.authenticator";
	
	// Attributes
	private final LocalBroadcastManager broadcastManager;
	private static EventHandler instance;	
	
	/**
	 * The context is used only on the first call; later calls ignore it.
	 */
	public static EventHandler getInstance(Context context) {
		if (instance == null) {
			instance = new EventHandler(context);
		}
		return instance;
	}
	
	private EventHandler(Context context) {
		broadcastManager = LocalBroadcastManager.getInstance(context);
	}
	
	public void register(EventReceiver receiver) {
		if (receiver != null) {
			IntentFilter filter = new IntentFilter(FILTER);			
			broadcastManager.registerReceiver(receiver, filter);
		}
	}
	
	public void unregister(EventReceiver receiver) {
		if (receiver != null) {
			broadcastManager.unregisterReceiver(receiver);
		}
	}
	
	public boolean send(String status, Bundle data) {
		Intent intent = new Intent(FILTER);
		
		intent.putExtra(EXTRA_EVENT, status);
		if (data != null) {
			intent.putExtra(EXTRA_DATA, data);
		}
		
		// Returns true only if at least one registered receiver matched the intent.
		return broadcastManager.sendBroadcast(intent);		
	}

}
