/*
 * show() builds and displays the dialog in one call: it stores the client listener on a fresh
 * builder, wires Ok and Cancel, wraps a ColorPickerView in a scroll view, and keeps the shown
 * Dialog so the picker's own callback can close it. Both result paths go through
 * notifyClientColorChangedListener, which skips a null listener; Cancel only dismisses.
 */
package com.ixdetia.lightningbug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixdetia.lightningbug.common.ColorPickerScrollView;
import com.ixdetia.lightningbug.common.ColorPickerView;
import com.ixdetia.lightningbug.common.OnColorChangedListener;

/**
 * Shows a color picker in an alert dialog. Picking a color or pressing Ok
 * reports the selected color to the given listener.
 */
public class ColorPickerDialogBuilder extends AlertDialog.Builder {
    private OnColorChangedListener mClientColorChangedListener;
    private Dialog mDialog;
    private ColorPickerView mPicker;
    
    /**
     * Runs when the picker itself reports a color; it closes the dialog through mDialog, which is
     * assigned only once show() has displayed it.
     */
    private OnColorChangedListener mLocalColorChangedListner = new OnColorChangedListener() {
        public void colorChanged(int color) {
        	notifyClientColorChangedListener(color);
        	mDialog.dismiss();
        }
    };

    private void notifyClientColorChangedListener(int color) {
        if (mClientColorChangedListener != null) {
        	mClientColorChangedListener.colorChanged(color);
        }
    }

    static public Dialog show(Context context, OnColorChangedListener listener, int startColor, String title, String colorType, int colorPickerMode) {
    	ColorPickerDialogBuilder ccdb = new ColorPickerDialogBuilder(context);
    	ccdb.setTitle(title);
    	ccdb.mClientColorChangedListener = listener;
    	ccdb.setPositiveButton(R.string.Ok, ccdb.mOkClickListener);
    	ccdb.setNegativeButton(R.string.Cancel, ccdb.mCancelClickListener);
    	
    	ccdb.mPicker = new ColorPickerView(context, ccdb.mLocalColorChangedListner, startColor, colorPickerMode, colorType);
    	ccdb.setView(new ColorPickerScrollView(context, ccdb.mPicker));
    	
    	ccdb.mDialog = ccdb.show();
        return ccdb.mDialog;
    }

    private ColorPickerDialogBuilder(Context context) {
        super(context);
    }
    

	public DialogInterface.OnClickListener mOkClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Ok reports whatever the picker currently holds as selected, which is the start color
			// if the user changed nothing.
			notifyClientColorChangedListener(mPicker.getSelectedColor());
			dialog.dismiss();
		}
	};

	public DialogInterface.OnClickListener mCancelClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {	dialog.dismiss(); }
	};
}
