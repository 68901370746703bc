/*
 * Callback contract that delivers a changed color value as an int.
 */
package com.ixdetia.lightningbug.common;

public interface OnColorChangedListener {
	
	public void colorChanged(int value);
}
