/*
 * Holds the Activity and request code that a UI component uses to start screens for a result;
 * subclasses check isInitialised before they launch anything.
 */
package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;

public abstract class AbstractFidoSdkUI implements IFidoSdkUI {

    private Activity activity;
    private int requestCode;

	public AbstractFidoSdkUI() {}
	
	public AbstractFidoSdkUI(Activity activity, int requestCode) {
        this.activity = activity;
		this.requestCode = requestCode;
	}
	
	
	@Override
	public void setRequestCode(int requestCode) {
        // Zero is refused because isInitialised treats a zero code as not yet set.
        if (requestCode <= 0) {
            throw new IllegalArgumentException("Request code must be greater than zero. Supplied value: " + requestCode);
		}
		this.requestCode = requestCode;
	}

    protected Activity getActivity() {
        return activity;
    }

    protected int getRequestCode() {
        return requestCode;
    }
	
	/**
	 * True once an Activity is present and the request code is nonzero.
	 */
	protected boolean isInitialised() {

        return !((activity == null) ||
                (requestCode == 0));
		
	}

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

}
