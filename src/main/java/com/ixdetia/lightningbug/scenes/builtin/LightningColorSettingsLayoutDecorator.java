/*
 * Adds a lightning-colour button to a scene's settings table and keeps the chosen colour as an int
 * preference under a key taken from a string resource. loadSettingsButtons lets the decorated
 * handler fill the table, then adds a button whose click opens a colour picker that starts on the
 * stored colour. Picking a colour saves the preference and asks the decorated handler to notify
 * its scene-reload listener, so the scene is rebuilt and reads the new value.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import com.ixdetia.lightningbug.ColorPickerDialogBuilder;
import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.OnColorChangedListener;
import com.ixdetia.lightningbug.common.scenes.SettingsLayoutDecorator;
import com.ixdetia.lightningbug.scenes.SceneUiManager;

public class LightningColorSettingsLayoutDecorator extends
        SettingsLayoutDecorator {

	public LightningColorSettingsLayoutDecorator(Context context,
			int preferenceKeyId) {
		super(context);
		
		// The resource id is resolved once here, and every later read and write of the colour uses
		// this string key.
		mPreferenceKey = mResources.getString(preferenceKeyId);
	}

	@Override
	public void loadSettingsButtons(TableLayout tlButtons) {
		// The wrapped handler runs before this button is created and added, so its buttons are
		// placed in the table first.
		this.getDecoratedHandler().loadSettingsButtons(tlButtons);

		// set lightning bolt color button
		Button btnBoltColor = new Button(mContext);
		SceneUiManager.setSettingsButtonBackground(
		        mResources, btnBoltColor, R.drawable.btn_ic_color);
		btnBoltColor.setLayoutParams(SceneUiManager.getSettingsButtonLayoutParams(mContext));
		btnBoltColor.setOnClickListener(this.btnBoltColorClickListener);
		SceneUiManager.addSettingsButtonToLayout(mContext, tlButtons, btnBoltColor);			
	}
	
    private View.OnClickListener btnBoltColorClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LightningColorSettingsLayoutDecorator.this.showBoltColorPickerDialog();
		}
    };

    private void showBoltColorPickerDialog() {
    	ColorPickerDialogBuilder.show(
    	        mContext, this.mBoltColorChangedListener,
    			this.getLightningBoltColor(),
    	        mResources.getString(
    	                R.string.dlgColorPicker_lightningTitle),
    	        mResources.getString(
    	                R.string.dlgColorPicker_longClickHelp), -1);
    }

    private OnColorChangedListener mBoltColorChangedListener = new OnColorChangedListener() {
        public void colorChanged(int color) {
            // The value is saved before the reload notification, so the rebuilt scene reads the
            // new colour rather than the old one.
            Preferences.putInt(mContext, mPreferenceKey, color);

            getDecoratedHandler().notifyReloadSceneListener();
        }
    };

    private int getLightningBoltColor() {
    	// White is returned when the key has never been written, and the picker opens on that
    	// colour.
    	return Preferences.getInt(mContext, mPreferenceKey, Color.WHITE);
    }

    private String mPreferenceKey;
}
