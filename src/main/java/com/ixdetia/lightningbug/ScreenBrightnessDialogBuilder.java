/*
 * Builds an alert dialog with a 0–255 seek bar for picking screen brightness. Moving the bar
 * reports each value to the listener live. OK saves the value to preferences and reports it again,
 * while Cancel reports the default brightness so the listener can undo the preview. The bar starts
 * at the saved brightness, or at the system brightness when none has been saved.
 */
package com.ixdetia.lightningbug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ScreenBrightnessDialogBuilder extends AlertDialog.Builder{
    private static final int BRIGHTNESS_MAX = 255;
    
	public interface OnScreenBrightnessChangeListener{
		public void onScreenBrightnessChange(int brightness);
	}
	private OnScreenBrightnessChangeListener mOnChangeListener;
	
	private Context mContext;
	
	
	/**
	 * Field initializers run before the constructor body, so these listeners already exist when
	 * they are passed to the button setters.
	 */
	private DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int whichButton){
			// Persist the chosen value.
			Preferences.setScreenBrightness(mContext, getBrightness());
			
			// Then use the chosen value to trigger the change event.
			notifyChangeListener(getBrightness());
		}
	};
	private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int whichButton){
			// Use the default value to trigger the change event.
			notifyChangeListener(getDefaultBrightness(mContext));
		}
	};
	private SeekBar mSeekBar;
	/**
	 * Fires on every progress change, drags included, so the listener sees a live preview before
	 * OK or Cancel is pressed.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Use the current actual value to trigger the change event.
			notifyChangeListener(getBrightness());
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {				
		}
	};
	
	private void notifyChangeListener(int value){
		if(mOnChangeListener != null){
			mOnChangeListener.onScreenBrightnessChange(value);
		}		
	}
	
	public static Dialog show(Context context,OnScreenBrightnessChangeListener onChangeListener){
		ScreenBrightnessDialogBuilder builder = new ScreenBrightnessDialogBuilder(context);
		// Set after construction, and so after the constructor's setProgress, which means the
		// starting value is not reported.
		builder.mOnChangeListener = onChangeListener;
		return builder.show();
	}
	
	public ScreenBrightnessDialogBuilder(Context context) {
		super(context);
		mContext = context;
		setIcon(R.drawable.ic_screenbrightness);
		setTitle(R.string.MAINACTIVITY_MOREMENU_screenBrightness);
		setPositiveButton(R.string.Ok, okClickListener);
		setNegativeButton(R.string.Cancel, cancelClickListener);

		LinearLayout holder = new LinearLayout(context);
		holder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		holder.setMinimumWidth(200);
		holder.setPadding(20, 0, 20, 20);
		
		mSeekBar = new SeekBar(context);
		mSeekBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		mSeekBar.setMax(BRIGHTNESS_MAX);
		// The change listener is attached only after this call, so the initial position raises no
		// event.
		mSeekBar.setProgress(getDefaultBrightness(context));
		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		holder.addView(mSeekBar);
		
		setView(holder);				
	}

	/**
	 * Uses the saved value first. If there is none, it uses the system setting, and if that
	 * setting can't be found, full brightness (255).
	 */
	private int getDefaultBrightness(Context context){
		if(!Preferences.hasScreenBrightnessBeenSet(context)){
			try {
				return Preferences.getSystemBrightness(context);
			} catch (Settings.SettingNotFoundException e) {
				return BRIGHTNESS_MAX;
			}
		}else{
			return Preferences.getScreenBrightness(context);
		}
	}

	private int getBrightness(){
		// Clamps to 0..255; for example, a progress of 300 would give 255.
		return Math.min(BRIGHTNESS_MAX,Math.max(0, mSeekBar.getProgress()));
	}
}
