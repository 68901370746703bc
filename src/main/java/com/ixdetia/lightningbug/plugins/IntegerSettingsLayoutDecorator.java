/*
 * Scene-option setting for integer values. Opening it shows a NumberPicker limited to the option's
 * min and max parameters (0 and 100 when they are absent) and set to the stored value. OK saves
 * the picked number as a string and reloads the scene, while Cancel saves nothing. The stored
 * value and both parameters must be decimal integer strings, or Integer.parseInt throws
 * NumberFormatException before the dialog appears.
 */
package com.ixdetia.lightningbug.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.dtos.SceneOptionsCollection;
import com.ixdetia.lightningbug.widget.NumberPicker;

public class IntegerSettingsLayoutDecorator extends SceneOptionsSettingsLayoutDecorator {
    /** The default for the minimum parameter */
	private final static int PARAMETER_MIN_DEFAULT = 0;
	/** The default for the maximum parameter */
	private final static int PARAMETER_MAX_DEFAULT = 100;
	
	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	public IntegerSettingsLayoutDecorator(Context context, String sceneId, SceneOptionsCollection sceneOptions, SceneOption sceneOption) {
		super(context, sceneId, sceneOptions, sceneOption, R.drawable.btn_ic_dot);
	}

	// ------------------------------------------------------------------------
    // Method Overrides
    // ------------------------------------------------------------------------
	@Override
	protected void openSceneOptionsDialog() {
		final NumberPicker np = new NumberPicker(mContext);
    	np.setRange(getMin(), getMax());
    	// The option value is stored as text, so "42" becomes 42 here.
    	np.setCurrent(Integer.parseInt(getCurrentSceneOptionValue()));

    	AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
		dlg.setTitle(mSceneOption.getDialogTitle());
		// A neutral button with a null listener just closes the dialog without saving.
		dlg.setNeutralButton(R.string.Cancel, null);
		dlg.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The value is saved before reloadScene so the reloaded scene reads the new value.
				saveSceneOptionsValue(Integer.toString(np.getCurrent()));
				reloadScene();
			}
		});
		dlg.setView(np);
		dlg.show();
	}

	// ------------------------------------------------------------------------
    // Private Properties
    // ------------------------------------------------------------------------
	/** @return the minimum value from the SceneOption parameters */
	private int getMin() {
		// With no min parameter the default "0" is used, which parses to 0; the max lookup below
		// works the same way with "100".
		return Integer.parseInt(mSceneOption.getParameterOrDefault(SceneOption.INTEGER_PARAMETER_MIN_KEY, Integer.toString(PARAMETER_MIN_DEFAULT)));
	}

	/** @return the maximum value from the SceneOption parameters */
	private int getMax() {
		return Integer.parseInt(mSceneOption.getParameterOrDefault(SceneOption.INTEGER_PARAMETER_MAX_KEY, Integer.toString(PARAMETER_MAX_DEFAULT)));
	}
}
