/*
 * Passes straight through to the framework picker: setRange sets its max and min values, and
 * setCurrent and getCurrent set and read its value.
 */
package com.ixdetia.lightningbug.widget;

import android.content.Context;

/**
 * The framework's number picker under the range and current value calls the app uses. Both ends
 * of the range must be 0 or more.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context) {
		super(context);
	}

	public void setRange(int start, int end) {
		setMaxValue(end);
		setMinValue(start);
	}

	public void setCurrent(int current) {
		setValue(current);
	}

	public int getCurrent() {
		return getValue();
	}
}
