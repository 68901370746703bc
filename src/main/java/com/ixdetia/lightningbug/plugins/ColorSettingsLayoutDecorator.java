/*
 * Lets the user edit a scene option that holds a color, stored as a decimal integer string.
 * Opening the dialog shows a color picker seeded with the current and default values. A picked
 * color is saved and the scene is reloaded.
 */
package com.ixdetia.lightningbug.plugins;

import android.content.Context;

import com.ixdetia.lightningbug.ColorPickerDialogBuilder;
import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.OnColorChangedListener;
import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.dtos.SceneOptionsCollection;

public class ColorSettingsLayoutDecorator extends SceneOptionsSettingsLayoutDecorator 
{
	public ColorSettingsLayoutDecorator(Context context, String sceneId,
			SceneOptionsCollection sceneOptions, SceneOption sceneOption) 
	{
		super(context, sceneId, sceneOptions, sceneOption, R.drawable.btn_ic_color);
	}

	private OnColorChangedListener mColorChangedListener = new OnColorChangedListener()
	{
		@Override
		public void colorChanged(int color) 
		{
			// The int is stored in decimal, so opaque red 0xFFFF0000 is saved as "-65536".
			saveSceneOptionsValue(Integer.toString(color));
			// The reload happens after the save so the scene picks up the new value.
			reloadScene();
		}
	};
	
	@Override
	protected void openSceneOptionsDialog() 
	{
		// Both the current and the default value must parse as decimal ints. Otherwise
		// Integer.parseInt throws NumberFormatException before the dialog opens.
		ColorPickerDialogBuilder.show(
				mContext, 
				mColorChangedListener, 
				Integer.parseInt(getCurrentSceneOptionValue()), 
				mSceneOption.getDialogTitle(), 
				mResources.getString(R.string.dlgColorPicker_longClickHelp), 
				Integer.parseInt(mSceneOption.getDefaultValue()));
	}
}
