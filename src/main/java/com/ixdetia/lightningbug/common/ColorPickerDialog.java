/*
 * Dialog that shows a ColorPickerView inside a ColorPickerScrollView. It sends the picked color to
 * the caller's listener and then closes itself. The picker is built only in onCreate, so it does
 * not exist before the dialog is first created.
 */
package com.ixdetia.lightningbug.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

public class ColorPickerDialog extends Dialog {

	private OnColorChangedListener mColorChangedListener;
	private int mInitialColor;
	private int mDefaultColor;
	private String mTitle;
	private ColorPickerView mPicker;
	private String mLongClickHelp;

	public ColorPickerDialog(Context context,
			OnColorChangedListener listener,
			int initialColor, String title,
			String longClickHelp) {
		// Without an explicit default color, white is used.
		this(context, listener, initialColor, title, longClickHelp, Color.WHITE);
	}
	
    public ColorPickerDialog(Context context,
            OnColorChangedListener listener,
            int initialColor, String title,
            String longClickHelp, int defaultColor) {
        super(context);

        mColorChangedListener = listener;
        mInitialColor = initialColor;
        mTitle = title;
        mLongClickHelp = longClickHelp;
        mDefaultColor = defaultColor;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(mTitle);

		// Wraps the caller's listener so that a null listener is allowed and the dialog is
		// dismissed after every pick.
		OnColorChangedListener l = new OnColorChangedListener() {
			public void colorChanged(int color) {
				if(mColorChangedListener != null) {
					mColorChangedListener.colorChanged(color);
				}
				dismiss();
			}
		};

		mPicker = new ColorPickerView(getContext(), l, mInitialColor, mDefaultColor, mLongClickHelp);

		setContentView(new ColorPickerScrollView(getContext(), mPicker));
	}
}
