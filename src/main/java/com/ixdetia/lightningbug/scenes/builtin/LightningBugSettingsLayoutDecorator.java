/*
 * Adds a bug-count button to a scene's settings panel after the wrapped handler's own buttons.
 * Pressing it opens a single-choice dialog of 1 to 14 with the stored count preselected. Choosing
 * an item stores the new count under the given preference key and asks the wrapped handler to
 * reload the scene.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.scenes.SettingsLayoutDecorator;
import com.ixdetia.lightningbug.scenes.SceneUiManager;

public class LightningBugSettingsLayoutDecorator extends SettingsLayoutDecorator {
	private String mPreferenceKey;
	
	public LightningBugSettingsLayoutDecorator(Context activityContext, int preferenceKeyStringId) {
		super(activityContext);
		
		// The key is resolved once, and both reading and writing the count use it.
		mPreferenceKey = mResources.getString(preferenceKeyStringId);
	}	

	@Override
	public void loadSettingsButtons(TableLayout settingsLayout) {
		// The wrapped handler's buttons are added first, so this button comes after them.
		getDecoratedHandler().loadSettingsButtons(settingsLayout);

		Button btnBug = new Button(mContext);
		SceneUiManager.setSettingsButtonBackground(mResources, btnBug, R.drawable.btn_ic_dot);
		btnBug.setLayoutParams(SceneUiManager.getSettingsButtonLayoutParams(mContext));
		btnBug.setOnClickListener(btnBugClickListener);
		
		SceneUiManager.addSettingsButtonToLayout(mContext, settingsLayout, btnBug);
	}

	private View.OnClickListener btnBugClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showBugPickerDialog();
		}
	};
	
    private void showBugPickerDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
    	
    	builder.setTitle(R.string.dlgLightningBugSettings_title);
    	builder.setSingleChoiceItems(
    		new String[] { "1",  "2",  "3",  "4",  "5",  "6",  "7",  "8",  "9", "10",
    	                   "11", "12", "13", "14"
    		}, 
    		getBugCount() - 1, // one based bug count is transformed to zero base index
    		mBugPickerClickListener)
    	;

		builder.show();
    }
    
    private int getBugCount() {
		// Returns 6 when nothing is stored, the same default the earth-attack renderer uses.
		return Preferences.getInt(mContext, mPreferenceKey, 6);
    }

	DialogInterface.OnClickListener mBugPickerClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// 'which' is zero indexed, so is one lower than intended number of bugs
			Preferences.putInt(mContext, mPreferenceKey, which + 1);
			
			dialog.dismiss();
			// The reload request follows the write, so the reloaded scene reads the new count.
			getDecoratedHandler().notifyReloadSceneListener();
		}
	};
}
