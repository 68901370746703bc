package com.ixdetia.lightningbug.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.widget.Button;
import android.widget.TableRow;

import com.ixdetia.lightningbug.Global;
import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.audio.AudioChannel;
import com.ixdetia.lightningbug.audio.AudioService;
import com.ixdetia.lightningbug.common.Constants;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.WindowManagerUtil;
import com.ixdetia.lightningbug.common.plugins.OnSoundEventListener;
import com.ixdetia.lightningbug.plugins.dtos.Loop;
import com.ixdetia.lightningbug.plugins.dtos.Scene;
import com.ixdetia.lightningbug.plugins.dtos.SceneLoop;
import com.ixdetia.lightningbug.scenes.SceneUiManager;
import com.ixdetia.lightningbug.scenes.SoundsLayoutDecorator;

/**
 * Owns the eight mixer channel decorators for a plugin scene and keeps them, the database and
 * AudioService in step when a loop is removed or swapped. mContext must be an Activity, because
 * the orientation checks cast it.
 */
public class PluginSceneUiManager extends SceneUiManager {
	private final Context mContext;
	private SoundsLayoutDecorator[] mLoopDecorators;
	private OnSoundEventListener mOnSoundEvent;
	
	public interface OnLoopChangedListener {
		void onLoopChanged(final int channel, final PluginSoundsLayoutDecorator decorator, final Loop loop);
	}

	/**
	 * Broadcast receiver for audio events from the audio service
	 */
	private BroadcastReceiver mAudioEventReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The filter already limits delivery to this action; the check makes this receiver
			// ignore anything else if it is ever registered more widely.
			if (intent.getAction().equals(AudioChannel.ACTION_AUDIOEVENT)) {
				if (mOnSoundEvent != null) {
					mOnSoundEvent.onSoundEvent(intent.getStringExtra(AudioChannel.EXTRA_AUDIOEVENT_TAG));
				}
			}
		}
	};
	
	private PluginSoundsLayoutDecorator.OnRemoveLoopListener mOnRemoveLoop = new PluginSoundsLayoutDecorator.OnRemoveLoopListener() {
		
		@Override
		public void OnRemoveLoop(final SceneLoop loop) {
			removeLoop(loop);
		}
	};
	
	private OnLoopChangedListener mOnLoopChanged = new OnLoopChangedListener() {
		
		@Override
		public void onLoopChanged(final int channel, final PluginSoundsLayoutDecorator decorator, final Loop loop) {
			PluginSceneUiManager.this.changeLoop(channel, decorator, loop);
		}
	};
	
	/**
	 * Register our event listener for audio events
	 */
	private void registerAudioEventListener() {
		// Registered in the constructor and only unregistered in release(), so every instance must
		// be released or the receiver stays attached to the context.
		mContext.registerReceiver(mAudioEventReceiver, new IntentFilter(AudioChannel.ACTION_AUDIOEVENT));
	}
	
	/**
	 * Unregister our event listener for audio events
	 */
	private void unregisterAudioEventListener() {
		// unregisterReceiver throws if the receiver is not registered; swallowing it lets
		// release() run more than once.
		try {
			mContext.unregisterReceiver(mAudioEventReceiver);
		} catch (Exception e) {}
	}
	
	/**
	 * Constructor 
	 * @param context - A Context object.
	 */
	public PluginSceneUiManager(final Context context){
		super(context);
		mContext = context;
		registerAudioEventListener();
	}
	
	/**
	 * Set delegate to receive audio events
	 */
	public void setOnSoundEventListener(final OnSoundEventListener listener){
		// Spontaneous decorators copy this listener when they are built, so set it before
		// buildChannelsPanel; a later change does not reach existing decorators.
		mOnSoundEvent = listener;
	}
	
	/**
	 * Builds the mixer channel ui from the given scene.
	 * @param scene - The currently loaded Scene.
	 * @param sceneRenderManagerAdapter - A callback for events from the channel ui  
	 */
	public void buildChannelsPanel(final Scene scene, final SceneRenderManagerAdapter sceneRenderManagerAdapter) {
		// There are always exactly eight channels, numbered 0–7. A scene loop whose channel is
		// outside that range is never shown.
		mLoopDecorators = new SoundsLayoutDecorator[Constants.MAX_LOOPS_PER_SCENE];
		
		for (int i = 0; i < Constants.MAX_LOOPS_PER_SCENE; i++) {
			boolean buildEmpty = true;
			// The first loop found for a channel wins; any other loop with the same channel is
			// ignored. An empty scene yields eight empty decorators.
			for (final SceneLoop loop : scene.getLoops()) {
				if (loop.getChannel() == i) {
					mLoopDecorators[i] = buildDecorator(loop);
					buildEmpty = false;
					break;
				}
			}
			
			if (buildEmpty) {
				mLoopDecorators[i] = buildEmptyDecorator(i);
			}
		}
	}
	
	/**
	 * Build a decorator for an empty channel 
	 * @return The SoundsLayoutDecorator for that channel
	 */
	private SoundsLayoutDecorator buildEmptyDecorator(final int channel) {
		final EmptySoundsLayoutDecorator emptySoundLayoutDecorator = 
				new EmptySoundsLayoutDecorator(mContext, channel);
		emptySoundLayoutDecorator.setOnLoopChangedListener(mOnLoopChanged);
		return emptySoundLayoutDecorator;
	}

	/**
	 * Build a decorator for the given loop.
	 * @param loop - The loop to build the decorator for. 
	 * @return The new decorator.
	 */
	private SoundsLayoutDecorator buildDecorator(final SceneLoop loop) {
		if (loop.getLoop().getContinuous()) {
			final ContinuousSoundLayoutDecorator continuousSoundLayoutDecorator =
					new ContinuousSoundLayoutDecorator(mContext, loop);
			continuousSoundLayoutDecorator.setOnRemoveLoopListener(mOnRemoveLoop);
			continuousSoundLayoutDecorator.setOnLoopChangedListener(mOnLoopChanged);
			return continuousSoundLayoutDecorator;
		} else {
			final SpontaneousSoundLayoutDecorator spontaneousSoundLayoutDecorator = 
					new SpontaneousSoundLayoutDecorator(mContext, loop);
			spontaneousSoundLayoutDecorator.setOnSoundEventListener(mOnSoundEvent);
			spontaneousSoundLayoutDecorator.setOnRemoveLoopListener(mOnRemoveLoop);
			spontaneousSoundLayoutDecorator.setOnLoopChangedListener(mOnLoopChanged);
			return spontaneousSoundLayoutDecorator;
		}
	}
	
	/**
	 * Remove the given loop from the currently loaded scene.
	 * @param sceneLoop
	 */
	private void removeLoop(final SceneLoop sceneLoop) {
		final int channel = sceneLoop.getChannel();
		// The channel must be 0–7 and buildChannelsPanel must already have run, or this indexing
		// fails. Sound is released before the database row goes.
		mLoopDecorators[channel].releaseSoundFx();
		
		final DbAdapter dbAdapter = new DbAdapter(mContext);
		dbAdapter.openWritable();
		dbAdapter.deleteSceneLoop(sceneLoop);
		dbAdapter.close();

		mLoopDecorators[channel] = buildEmptyDecorator(channel);
		// The channel keeps its slot: the empty decorator's button replaces the removed one in
		// place.
		swapButton(mLoopDecorators[channel].getButton(), channel);
	}
	
	/**
	 * Change a sound channel to the given loop type.
	 * @param channel - The channel to change.
	 * @param decorator - The existing decorator attached to the channel (if any).
	 * @param loop - The new loop for the channel.
	 */
	public void changeLoop(final int channel, final PluginSoundsLayoutDecorator decorator, final Loop loop) {
		// The id match ignores case. Picking the loop already on the channel changes nothing, not
		// even the database.
		if (decorator != null && decorator.getLoop().getLoop().getId().equalsIgnoreCase(loop.getId())) {
			// don't swap if the same loop was selected
			return;
		}
		
		final String sceneId = Preferences.getSceneId(mContext);
		
		final SceneLoop newSceneLoop = new SceneLoop();
		newSceneLoop.setSceneId(sceneId);
		newSceneLoop.setLoop(loop);
		// New loops start at volume 35. Only spontaneous loops get a starting frequency, 15.
		newSceneLoop.setVolume(Constants.DEFAULT_SPONTANEOUS_LOOP_VOLUME);
		if ( ! loop.getContinuous()) {
			newSceneLoop.setFrequency(Constants.DEFAULT_SPONTANEOUS_LOOP_FREQUENCY);
		}
		newSceneLoop.setChannel(channel);
		
		final DbAdapter dbAdapter = new DbAdapter(mContext);
		dbAdapter.openWritable();
		
		if (decorator != null) {
			// Sound is released before the database and service are updated, so the old loop is
			// not left playing.
			decorator.releaseSoundFx();
			
			// we are replacing: 
			// transfer over the on state from the removed loop
			// so the new loop doesn't reset muted
			final SceneLoop tempLoop = decorator.getLoop();
			newSceneLoop.setOn(tempLoop.getOn());
		
			// replace: delete current loop and create a new loop 
			dbAdapter.beginTransaction();
			// Delete and insert share one transaction. If either throws, setTransactionSuccessful
			// is skipped and endTransaction rolls back, so the old row stays.
			try {
				dbAdapter.deleteSceneLoop(tempLoop);
				dbAdapter.insertSceneLoop(sceneId, newSceneLoop);
				dbAdapter.setTransactionSuccessful();
			} finally {
				dbAdapter.endTransaction();
			}
			
		} else {
			// this is a new loop: set on state to true
			newSceneLoop.setOn(true);
			dbAdapter.insertSceneLoop(sceneId, newSceneLoop);
		}
		dbAdapter.close();
		
		// tell service to remove and add
		if ((decorator != null) &&(decorator.getLoop() != null))
			AudioService.removeChannel(mContext, sceneId, decorator.getLoop().getId());
		// The service is told only after the rows are written. The old channel is removed by the
		// old loop's id before the new one is added.
		AudioService.addChannel(mContext, sceneId, newSceneLoop.getId());
		
		final PluginSoundsLayoutDecorator newDecorator = (PluginSoundsLayoutDecorator) buildDecorator(newSceneLoop);
		mLoopDecorators[channel] = newDecorator;
		swapButton(newDecorator.getButton(), channel);
		
		// show the properties dialog for the new loop
		newDecorator.showLoopPropertiesDialog();
		
		// The new decorator's sound buttons are added to the table right after the properties
		// dialog is shown.
		newDecorator.loadSoundButtons(tblSounds);
	}

	/**
	 * Swaps a button already on the ui (based on the screen orientation) 
	 * @param button - The button to swap in.
	 * @param index - The index of the new button.
	 */
	private void swapButton(final Button button, final int index) {
		// Portrait passes 4 rows and landscape passes 3 to the overload below.
		if (WindowManagerUtil.getActualOrientation((Activity)mContext) == Configuration.ORIENTATION_PORTRAIT){
			swapButton(button, 4, index);
		} else {
			swapButton(button, 3, index);
		}
	}

	/**
	 * Swaps a button already on the ui (with a set number of rows) 
	 * @param button - The button to swap in.
	 * @param rowCount - The number of rows to use.
	 * @param index - The index of the new button.
	 */
	private void swapButton(final Button button, final int rowCount, final int index) {
		
		// Example: index 6 with 4 rows gives a quotient of 1 and a remainder of 2. The table
		// child at 2 loses its view at position 1, and the new button goes into that same
		// position.
		final int columnIndex = index / rowCount;
		final int rowIndex = index - (rowCount * columnIndex);
		TableRow oldRow = ((TableRow)tblSounds.getChildAt(rowIndex));
		oldRow.removeViewAt(columnIndex);	
		
		TableRow newRow = ((TableRow)tblSounds.getChildAt(rowIndex)); 
		newRow.addView(button, columnIndex);

	}
	
	/**
	 * Adds this scene's loop buttons to the mixer ui, based on the screen orientation
	 */
	@Override
	public void loadSoundButtons() {
		// Nothing is laid out until both the table and the decorators exist, so calling this
		// before buildChannelsPanel does nothing.
		if (tblSounds == null || mLoopDecorators == null) return;
		
		for (final SoundsLayoutDecorator decorator : mLoopDecorators) {
			
			if (decorator == null) continue;
			
			if (WindowManagerUtil.getActualOrientation((Activity)mContext) == Configuration.ORIENTATION_PORTRAIT){
				Global.addViewToTableInColumnOrder(mContext, tblSounds, decorator.getButton(), 2, 4);
			}else{
				Global.addViewToTableInColumnOrder(mContext, tblSounds, decorator.getButton(), 3, 3);					
			}
			
			decorator.loadSoundButtons(tblSounds);
		}
	}
	
    /**
     * Shows a modal dialog to pick a loop 
     * @param context - The context object.
     * @param onLoopSelected - A delegate to call when a loop is selected
     */
	public static void showLoopPickerDialog(final Context context, final LoopPickerView.OnLoopSelectedListener onLoopSelected) {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dlgLoopPicker_title);
    	final LoopPickerView loopPicker = new LoopPickerView(context);
    	builder.setView(loopPicker);
    	final AlertDialog dialog = builder.create();
    	// The picker gets the dialog before show() so the selection listener and the dialog are
    	// tied together from the start.
    	loopPicker.setOnLoopSelectedListener(onLoopSelected, dialog);
    	dialog.show();
	}
	
	/**
	 * Release resources used by this ui
	 */
	@Override
	public void release() {
		LogUtil.i("PluginSceneUiManager.release()");
		
		unregisterAudioEventListener();
		
		if (mLoopDecorators != null)
			for(SoundsLayoutDecorator decorator : mLoopDecorators) {
				if (decorator == null) continue;
				decorator.releaseSoundFx();
			}
	}
}
