/*
 * Adds one scene-option button to a settings table after the wrapped handler has added its own.
 * The dialog that button opens is left to subclasses. Subclasses read the value through
 * getCurrentSceneOptionValue, which falls back to the option's default, and store a new value with
 * saveSceneOptionsValue. They can also ask the root handler to reload the scene. Saving changes
 * the option object in place but writes the whole options collection under the scene id, so the
 * change is persisted only if the option is a member of that collection.
 */
package com.ixdetia.lightningbug.plugins;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.dtos.SceneOptionsCollection;
import com.ixdetia.lightningbug.common.scenes.SettingsLayoutDecorator;
import com.ixdetia.lightningbug.scenes.SceneUiManager;

public abstract class SceneOptionsSettingsLayoutDecorator extends SettingsLayoutDecorator {
	protected final String mSceneId;
	protected final SceneOptionsCollection mSceneOptions;
	protected final SceneOption mSceneOption;
	protected final int mButtonIconResId;

	public SceneOptionsSettingsLayoutDecorator(Context context, String sceneId, SceneOptionsCollection sceneOptions, SceneOption sceneOption, int buttonIconResId) {
		super(context);
		mSceneId = sceneId;
		mSceneOptions = sceneOptions;
		mSceneOption = sceneOption;
		mButtonIconResId = buttonIconResId;
	}

	@Override
	public void loadSettingsButtons(TableLayout tableLayout) {

		// The decorated handler adds its buttons first, so this button lands after them in the
		// table.
		getDecoratedHandler().loadSettingsButtons(tableLayout);
		
		Button btnSceneOption = new Button(mContext);
		SceneUiManager.setSettingsButtonBackground(mResources, btnSceneOption, mButtonIconResId);
		btnSceneOption.setLayoutParams(SceneUiManager.getSettingsButtonLayoutParams(mContext));
		btnSceneOption.setOnClickListener(btnSceneOptionClickListener);
		SceneUiManager.addSettingsButtonToLayout(mContext, tableLayout, btnSceneOption);
	}

	protected View.OnClickListener btnSceneOptionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openSceneOptionsDialog();
		}
	};
	
	protected abstract void openSceneOptionsDialog();
	
	protected String getCurrentSceneOptionValue() {
		String currentValue = mSceneOption.getCurrentValue();
		// A null or empty stored value counts as no choice yet; e.g. current "" with default "5"
		// returns "5".
		return StringUtil.isNullOrEmpty(currentValue) ? mSceneOption.getDefaultValue() : currentValue;
	}	
	
	protected void saveSceneOptionsValue(String newValue) {
		DbAdapter dbAdapter = new DbAdapter(mContext);
		dbAdapter.openWritable();
		
		// close sits in finally so the writable connection is released even if setting or updating
		// throws.
		try {
			mSceneOption.setCurrentValue(newValue);
			dbAdapter.updateSceneOptions(mSceneId, mSceneOptions);
		}
		finally {
			dbAdapter.close();
		}
	}
	
	protected void reloadScene() {
		// Walks to the root of the decorator chain, so the reload listener registered there is
		// notified however deep this decorator sits.
		getRootHandler(this).notifyReloadSceneListener();
	}
	
}
