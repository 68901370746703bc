package com.ixdetia.lightningbug.common;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ColorPickerScrollView extends ScrollView {
	private ColorPickerView mPicker;
	/**
	 * Set in onInterceptTouchEvent and read in onTouchEvent, so interception must run first.
	 */
	private Boolean mWillHandleMotionEvent;

	public ColorPickerScrollView(Context context, ColorPickerView picker) {
		super(context);

		// Create a linear layout so controls align in the center of the screen
		LinearLayout l = new LinearLayout(context);
		l.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		l.setOrientation(LinearLayout.HORIZONTAL);
		l.setGravity(Gravity.CENTER);

		l.addView(picker);
		addView(l);
		
		mPicker = picker;
	}
	
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// Scrolling takes precedence; only when the scroll view does not intercept does the picker
    	// decide whether to take the gesture.
    	if(!super.onInterceptTouchEvent(ev)) {
    		mWillHandleMotionEvent = mPicker.willHandleMotionEvent(ev);
    		return mWillHandleMotionEvent;
    	}

        return true;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	if(mWillHandleMotionEvent) {
    		// Adds the scroll offset and takes off the picker's place in the content, e.g. a touch at
    		// y 100 with scrollY 250 reaches a picker at the top of the content as 350.
    		return mPicker.onTouchEvent(ev, ev.getX() + getScrollX() - mPicker.getLeft(), ev.getY() + getScrollY() - mPicker.getTop());
    	} else {
			return super.onTouchEvent(ev);
    	}
    }
}
