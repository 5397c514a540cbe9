/*
 * ViewPager whose user swiping can be switched off by making both touch-handling methods report
 * every event as unhandled.
 */
package com.qualevik.sdk.authenticator;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CaptureFragmentViewPager extends ViewPager {

	/**
	 * Starts true, so the pager behaves like a plain ViewPager until setSwipingEnabled(false) is
	 * called.
	 */
	private boolean swipingEnabled = true; 
    
	public CaptureFragmentViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (swipingEnabled) {
			return super.onTouchEvent(event);
		} else {
			return false;			
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (swipingEnabled) {
			return super.onInterceptTouchEvent(event);
		} else {
			return false;
		}
	}
	
	public void setSwipingEnabled(boolean value) {
		swipingEnabled = value;
	}

}
