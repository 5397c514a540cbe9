package com.qualevik.sdk.authenticator;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.authenticator.capture.NotSupportedFragment;

/**
 * One capture page per factor, in array order. The constructor used decides whether pages are
 * registration or authentication fragments.
 */
public class CaptureFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private Authenticator.AuthenticatorCallback callback;
    private Bundle bundle;
    private Authenticator.Factor[] factors;
    private Authenticator.KeyInfo[] keyInfos;
    private String userId;
    private boolean useAuthentication = false;
    private boolean locked = false;
    private int lockedPosition;
    
    /**
     * Constructor
     * 
     * @param fm FragmentManager
     * @param factors An array of factors to be added to the View Pager. Note that they are processed in order.
     * @param bundle Extensions bundle
     * @param userId User ID
     * @param callback Authenticator callback
     */
    public CaptureFragmentPagerAdapter(FragmentManager fm, Authenticator.Factor[] factors, Bundle bundle, String userId, Authenticator.AuthenticatorCallback callback) {
    	super(fm);

        this.factors = factors;
        this.bundle = bundle;
        this.userId = userId;
        this.callback = callback;
    }

    /**
     * Constructor
     * 
     * @param fm FragmentManager
     * @param factors An array of factors to be added to the View Pager. Note that they are processed in order.
     * @param bundle Extensions bundle
     * @param keyInfos Key Info
     * @param callback Authenticator callback
     */
    public CaptureFragmentPagerAdapter(FragmentManager fm, Authenticator.Factor[] factors, Bundle bundle, Authenticator.KeyInfo[] keyInfos, Authenticator.AuthenticatorCallback callback) {
    
    	// The cast picks the String overload, since a bare null would match both constructors.
    	// userId stays null in authentication mode.
    	this(fm, factors, bundle, (String)null, callback);
    	this.keyInfos = keyInfos;
    	this.useAuthentication = true;
    }

    /**
     * While locked, the pager shows a single page holding factors[position]. position must be a
     * valid index into factors.
     */
    public void setLocked(boolean locked, int position) {
        this.locked = locked;
        this.lockedPosition = position;
        this.notifyDataSetChanged();
    }

	@Override
	public Fragment getItem(int position) {
		// While locked, every position maps to the locked factor.
		Authenticator.Factor factor = locked ? factors[lockedPosition] : factors[position];
		CaptureFragment fragment = createFragment(factor);
		// A null fragment, from an unsupported factor or a getter that threw, becomes a
		// not-supported page, so getItem never returns null.
		if (fragment != null) {
			return fragment;
		} else {
			return createNotSupportedFragment();
		}
	}

	@Override
	public int getCount() {
		// A null factors array gives zero pages.
		return locked ? 1 : (factors != null ? factors.length : 0);
	}

    private CaptureFragment createNotSupportedFragment() {
        Bundle extras = new Bundle();
        extras.putBoolean("extra.managed", true);

        NotSupportedFragment frag = new NotSupportedFragment();
        frag.setArguments(extras);

        return frag;
    }

    private CaptureFragment createFragment(Authenticator.Factor factor) {

        Authenticator authenticator = AuthenticatorFactory.getAuthenticator(factor);

        if(authenticator != null) {
            try {
            	
            	if (useAuthentication) {
	                return authenticator.getAuthenticationFragment(keyInfos, bundle, callback);
            	} else {
	                return authenticator.getRegistrationFragment(userId, bundle, callback);
            	}
            } catch (Exception e) {
            	// Only the message is logged, at debug level. The caller sees a not-supported page
            	// rather than the exception.
            	Log.d("ACME", "Exception: "+e.getMessage());
            }
        }
        return null;
    }
}
