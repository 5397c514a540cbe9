/*
 * Hosts one capture fragment full screen and connects it to the authenticator's notifications and
 * events. onCreate reads the authenticator id, the handler id and the fragment class from the
 * launching Intent, then creates and shows the fragment. It also registers a receiver so that an
 * outside cancel event closes the screen. The activity is the fragment's CaptureCallback and
 * finishes on completion or failure. Back presses go to the fragment's cancel, and touch events
 * are offered to registered listeners before normal dispatch.
 */
package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.qualevik.sdk.authenticator.ErrorCodes;
import com.qualevik.sdk.authenticator.authenticator.AbstractAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.GlobalSettings;
import com.qualevik.sdk.authenticator.common.R;
import com.qualevik.sdk.authenticator.util.BusyIndicator;
import com.qualevik.sdk.authenticator.util.EventHandler;
import com.qualevik.sdk.authenticator.util.EventReceiver;

import java.util.ArrayList;

public class CaptureActivity extends AppCompatActivity implements CaptureFragment.CaptureCallback {

	private CaptureFragment fragment = null;
	private EventReceiver eventReceiver;
	private String authenticatorId = null;
	private String handlerId = null;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // FLAG_SECURE blocks screen capture unless the global setting allows it.
	    if (!GlobalSettings.getInstance().isScreenCaptureEnabled()) {
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	    }

		setContentView(R.layout.activity_capture);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Bundle params = getIntent().getExtras();
		authenticatorId = params.getString("extra.id");
		handlerId = params.getString("extra.handler.id");
		Class<? extends CaptureFragment> type = (Class<? extends CaptureFragment>) params.getSerializable("extra.fragment");

		try {
			fragment = onCreateFragment(type);

			if (fragment != null) {
				// The fragment receives the full Intent extras as its arguments, including the id
				// and handler keys read above.
				fragment.setArguments(params);
				replaceFragment(fragment);
				eventReceiver = onCreateEventReceiver();
			}
			else {
				replaceFragment(new NotSupportedFragment());
			}
			EventHandler.getInstance(this).register(eventReceiver);
			Log.i("DAON", "Daon Authenticator ");
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while creating or showing the fragment is reported to the handler as a
			// fragment-init failure, and the activity finishes.
			AbstractAuthenticator.notifyFailed(handlerId, ErrorCodes.ERROR_FRAGMENT_INIT, e.getLocalizedMessage(), 0L);
			finish();
		}
	}
    
    protected String getAuthenticatorID() {
    	return authenticatorId;
    }
    
    protected String getHandlerID() {
    	return handlerId;
    }

	protected CaptureFragment onCreateFragment(Class<? extends CaptureFragment> type) throws Exception {
		// The fragment is created by reflection, so each fragment class needs an accessible
		// no-argument constructor. A null type gives null, which shows the not-supported screen.
		return (type != null) ? type.newInstance() : null;
	}

	protected EventReceiver onCreateEventReceiver() {
		return new EventReceiver() {
			@Override
			public void onEventReceived(String event, Bundle extras) {
				if (event.equals("CancelAuthUI") && fragment != null) {
					// On the cancel event the fragment is marked as cancelled by its parent, the
					// busy indicator is cleared, the handler is notified with code 5 and the
					// activity finishes.
					fragment.setCancelledByParentActivity(true);
					setBusy(false);
					AbstractAuthenticator.notifyFailed(getHandlerID(), 5, null, 0L);
					finish();
				}
			}
		};
	}

	protected void setBusy(boolean busy) {
		if (busy) {
			BusyIndicator.setBusy(this, null);
		}
		else {
			BusyIndicator.setNotBusy(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate so that events stop arriving after
		// destruction.
		EventHandler.getInstance(this).unregister(eventReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case 0: {
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (fragment != null) {
			// Back does not call super; closing the activity is left to the fragment's cancel
			// handling.
			fragment.cancel();
		}
	}

	@Override
	public void onCaptureComplete(Bundle extras) {
		// Clearing the fragment makes later back presses and cancel events do nothing.
		fragment = null;
		finish();
	}

	@Override
	public void onCaptureFailed(final Bundle extras, int reason, String message) {
		fragment = null;
		finish();
	}

	public void replaceFragment(Fragment fragment) {
		FragmentManager mgr     = getSupportFragmentManager();
		FragmentTransaction txn = mgr.beginTransaction();
		txn.replace(R.id.fragment, fragment);
		txn.commit();
	}

	protected CaptureFragment getFragment() {
		return fragment;
	}

	//Support for touch listeners for any custom captures that need to see the touch event passing through the activity
	private ArrayList<MyOnTouchListener> touchListeners = new ArrayList<>();

	public interface MyOnTouchListener {

		/**
		 * Informs the listener of the touch event.
		 *
		 * @param e The motion event.
		 */
		boolean onTouch(MotionEvent e);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each listener sees every event before normal dispatch. Their return values are ignored,
		// so a listener cannot consume an event.
		for (MyOnTouchListener listener: touchListeners) {
			if (listener != null) {
				listener.onTouch(ev);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public void registerMyOnTouchListener(MyOnTouchListener listener) {
		touchListeners.add(listener);
	}

	public void unregisterMyOnTouchListener(MyOnTouchListener listener) {
		touchListeners.remove(listener);
	}
}
