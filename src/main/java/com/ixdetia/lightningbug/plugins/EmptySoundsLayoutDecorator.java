/*
 * An empty grid slot that has no sounds of its own. Tapping or long-pressing its button opens the
 * loop picker dialog, and the loop picked there goes to the OnLoopChangedListener together with
 * this slot's channel. The button exists only after buildBtnSound runs, so until then getButton
 * returns null. The button's background switches between a normal and a pressed bitmap.
 */
package com.ixdetia.lightningbug.plugins;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import com.ixdetia.lightningbug.BitmapCache;
import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.plugins.dtos.Loop;
import com.ixdetia.lightningbug.scenes.SoundsLayoutDecorator;

/**
 * An empty spot on the grid to load a "looper".  This implementation has logic
 * that captures user input and notifies the listener of a user-selected Loop.
 *
 */
public class EmptySoundsLayoutDecorator extends SoundsLayoutDecorator {
	private Button btnSound;
	/**
	 * Channel index sent with every loop change, so the listener knows which slot was filled.
	 */
	private final int mChannel;

	// ------------------------------------------------------------------------
	// Event Hooks
	// ------------------------------------------------------------------------
	private PluginSceneUiManager.OnLoopChangedListener mLoopChangedListener;
	public void setOnLoopChangedListener(PluginSceneUiManager.OnLoopChangedListener listener) { mLoopChangedListener = listener; }
	private void notifyLoopChangedListener(Loop newLoop) {
		// The previous loop is always passed as null because this slot held no loop.
		if (mLoopChangedListener != null) { mLoopChangedListener.onLoopChanged(mChannel, null, newLoop); }
	}

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
    public EmptySoundsLayoutDecorator(Context context, int channel ) {
    	// Passes null for the two other base-class arguments, so this decorator carries no loop
    	// data of its own.
    	super(context, null, null);
		mChannel = channel;
    }

    // ------------------------------------------------------------------------
    // Method Overrides
    // ------------------------------------------------------------------------
	@Override
	public Button getButton() { return btnSound; }

	/**
	 * An empty slot has no sound buttons to add to the table.
	 */
	@Override
	public void loadSoundButtons(TableLayout tblSounds) {
		// nop!
	}

	@Override
	protected void buildBtnSound() {
		btnSound = new Button(mContext);
		btnSound.setLayoutParams(getSoundButtonLayoutParams(mContext));
		btnSound.setLongClickable(true);
		// This object handles both gestures, and onClick and onLongClick below both open the same
		// picker.
		btnSound.setOnLongClickListener(this);
		btnSound.setOnClickListener(this);

		setBtnSoundBackground();
	}
	private void setBtnSoundBackground() {
    	Drawable[] layers = new Drawable[1];
    	layers[0] = new BitmapDrawable(BitmapCache.getBitmap(mResources, R.drawable.btn_bg_normal));

    	Drawable[] layersPressed = new Drawable[1];
    	layersPressed[0] = new BitmapDrawable(BitmapCache.getBitmap(mResources, R.drawable.btn_bg_pressed));
    	// The pressed state is added first because StateListDrawable uses the first state that
    	// matches, and the empty state set matches everything; added in the other order, the
    	// pressed image would never show.
    	StateListDrawable stepdrawable = new StateListDrawable();
    	stepdrawable.addState(new int[] { android.R.attr.state_pressed }, new LayerDrawable(layersPressed));
    	stepdrawable.addState(new int[] {}, new LayerDrawable(layers));
    	btnSound.setBackground(stepdrawable);
	}

	// ----------------------------------------------------------------------
	// Event Handlers
	// ----------------------------------------------------------------------
	private LoopPickerView.OnLoopSelectedListener mOnLoopSelected = new LoopPickerView.OnLoopSelectedListener() {
		@Override
		public void onLoopSelected(Loop selectedLoop) {
			notifyLoopChangedListener(selectedLoop);
		}
	};

	@Override
	public void onClick(View v) { PluginSceneUiManager.showLoopPickerDialog(mContext, mOnLoopSelected); }

	@Override
	public boolean onLongClick(View v) {
		PluginSceneUiManager.showLoopPickerDialog(mContext, mOnLoopSelected);

		// Returning true consumes the long press so it does not go on to further click handling.
		return true;
	}
}
