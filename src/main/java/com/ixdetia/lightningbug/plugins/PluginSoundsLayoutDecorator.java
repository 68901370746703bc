/*
 * Runs one mixer channel that holds a plugin loop. It keeps the channel's SceneLoop, builds the
 * channel icon and settings provider, and shows a properties dialog whose volume, frequency and
 * mute controls write to the settings provider and push each change to AudioService. Clearing or
 * swapping the loop is not done here: the dialog calls back through OnRemoveLoopListener and
 * PluginSceneUiManager.OnLoopChangedListener, which PluginSceneUiManager sets and which replace
 * this decorator. Subclasses react to slider changes through onFrequencyChanged and
 * onVolumeChanged. The seek bar and label fields exist only after buildDialogView has run, so
 * checkSeekersEnabled and the slider listeners rely on that order.
 */
package com.ixdetia.lightningbug.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ixdetia.lightningbug.BitmapCache;
import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.audio.AudioService;
import com.ixdetia.lightningbug.common.BitmapUtil;
import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.plugins.dtos.Loop;
import com.ixdetia.lightningbug.plugins.dtos.SceneLoop;
import com.ixdetia.lightningbug.scenes.SoundsLayoutDecorator;

import java.io.File;

public abstract class PluginSoundsLayoutDecorator extends SoundsLayoutDecorator {
    private PluginSceneUiManager.OnLoopChangedListener mLoopChangedListener;
	/**
	 * Holds the properties dialog while it is open. showLoopPropertiesDialog sets it, and it is
	 * cleared when OK is pressed or when clearLoop dismisses the dialog.
	 */
	AlertDialog mLoopPropertiesDialog;
	private SeekBar seekVolume;
	private TextView txtVolume;
	private TextView txtFrequency;
	private SeekBar seekFrequency;
	/**
	 * The loop this channel shows. Its channel number titles the dialogs, and its id tells
	 * AudioService which channel to change.
	 */
	protected final SceneLoop mSceneLoop;
	private OnRemoveLoopListener mRemoveLoopListener;
	
	public interface OnRemoveLoopListener {
		void OnRemoveLoop(final SceneLoop sceneLoop);
	}
	
	/**
	 * Set delegate for when this loop is removed 
	 */
	public void setOnRemoveLoopListener(final OnRemoveLoopListener removeLoopListener) {
		mRemoveLoopListener = removeLoopListener;
	}
	
	/**
	 * Notify the delegate that this loop has been removed
	 */
	private void notifyRemoveLoopListener() {
		if (mRemoveLoopListener != null) {
			mRemoveLoopListener.OnRemoveLoop(mSceneLoop);
		}
	}
    
	/**
	 * Set delegate for when this loop is changed
	 */
	public void setOnLoopChangedListener(final PluginSceneUiManager.OnLoopChangedListener loopChangedListener) {
		mLoopChangedListener = loopChangedListener;
	}
	
	/**
	 * Notify the delegate that this loop has been changed
	 */
	private void notifyLoopChangedListener(final PluginSoundsLayoutDecorator decorator, final Loop loop) {
		if (mLoopChangedListener != null) {
			// The channel number comes from the decorator passed in. The only caller here passes
			// this decorator, so it is this channel's own number.
			mLoopChangedListener.onLoopChanged(decorator.mSceneLoop.getChannel(), decorator, loop);
		}
	}
	
	/**
	 * Gets the SceneLoop assigned to this decorator.
	 * @return The SceneLoop assigned to this decorator.
	 */
	public SceneLoop getLoop() {
		return mSceneLoop;
	}
	
	/**
	 * Constructor 
	 * @param context
	 * @param sceneLoop
	 */
	public PluginSoundsLayoutDecorator(final Context context, final SceneLoop sceneLoop){
		// The icon and settings provider are built before mSceneLoop is assigned, because the
		// super call must come first. That is why getLoopIcon is static and takes the loop as an
		// argument.
		super(context, getLoopIcon(context, sceneLoop), new PluginSoundsLayoutSettingsProvider(context, sceneLoop));
		LivestreamPreviewUtils.applyRemoteConfig(sceneLoop);
		mSceneLoop = sceneLoop;
	}
	
	/**
	 * Gets the icon bitmap for the given loop.
	 * @param context
	 * @param sceneLoop
	 * @return The icon bitmap for the given loop.
	 */
	protected static BitmapDrawable getLoopIcon(final Context context, final SceneLoop sceneLoop) {
		// Streaming loops use one fixed icon asset, and other loops use their own icon resource
		// name. A missing file falls back to the default button background. A storage error
		// returns null, and that null is passed to the super constructor.
		try {
			final File iconFile = 
					FileUtil.getAsset(
							context,
							sceneLoop.getLoop().getStreaming()? "livestream-icon.png" : sceneLoop.getLoop().getIconResourceName());
			if (iconFile.exists()) {
				return BitmapUtil.bmpDrawableFromFileCompat(context, iconFile);
			} else {
				LogUtil.pluginAssetNotFound(
						"PluginSoundsLayoutDecorator.getLoopIcon()",
						iconFile.getName());
				return BitmapUtil.bmpDrawableFromBmpCompat(
						context,
						BitmapCache.getBitmap(context.getResources(), R.drawable.btn_bg_normal));
			}
		} catch (final FileUtil.StorageUnavailableException e) {
			e.printStackTrace();
			LogUtil.e("Storage error getting icon file!");
			return null;
		}
	}
	
	@Override
	public void onClick(final View v){
		// After the base click handling, the settings provider's current enabled flag is sent to
		// AudioService for this loop's id.
		super.onClick(v);
		AudioService.setChannelEnabled(mContext, Preferences.getSceneId(mContext), 
				getLoop().getId(), mSettingsProvider.getEnabled()); 
	}
	
	@Override
	public boolean onLongClick(final View button) {
		showLoopPropertiesDialog();
		return true;
	}
	
	@Override
	public void loadSoundButtons(final TableLayout table){
		// Adds this channel's sound button to the table first, then lets the decorated handler add
		// its own buttons to the same table.
		addSoundButtonToLayout(mContext, table, btnSound);	
		getDecoratedHandler().loadSoundButtons(table);
	}
	
	/**
	 * Show settings dialog for this loop channel
	 */
	public void showLoopPropertiesDialog() {
		AlertDialog.Builder d = new AlertDialog.Builder(mContext);
		d.setIcon(R.drawable.ic_mixer);
		// Channels are zero-based, so the title shows channel 0 as 1.
		d.setTitle(String.format(
				mResources.getString(R.string.dlgChannelProperties_titleFormat), 
				mSceneLoop.getChannel() + 1));
		
		// Permanent loops get no Clear or Change Loop buttons, only OK.
		if (! mSceneLoop.getPermanent()) {
			final DialogInterface.OnClickListener doNothing = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {}
			};
			// The no-op listener only makes the dialog create the positive button. Its real
			// handler is attached after show.
			d.setPositiveButton(R.string.dlgChannelProperties_btnClear, doNothing);
			d.setNeutralButton(R.string.dlgChannelProperties_btnChangeLoop, mChangeLoopDlgBtnClick);
		}
		
		d.setNegativeButton(R.string.Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mLoopPropertiesDialog = null;
			}
		});
		d.setView(buildDialogView());
		mLoopPropertiesDialog = d.show();
		
		if (! mSceneLoop.getPermanent()) {
			// getButton returns the button only once the dialog is shown. Setting a
			// View.OnClickListener directly on the button replaces the dialog's own handler, which
			// would dismiss the dialog. The dialog therefore stays open while the confirmation
			// shows, and clearLoop dismisses it afterwards.
			Button btnClear = mLoopPropertiesDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			btnClear.setOnClickListener(null);
			btnClear.setOnClickListener(mClearDlgBtnClick);
		}
	}
	
	/**
	 * Show modal dialog to confirm clearing this loop's contents.
	 */
	private void confirmAndClearLoop() {
		// The preference defaults to true. Once the user picks "don't show again", a clear happens
		// at once with no confirmation.
		if (Preferences.getBoolean(mContext, R.string.PREFERENCEKEY_show_dlgChannelProperties_dlgClearConfirm, true) == false) {
			clearLoop();
		} else {
			AlertDialog.Builder d = new AlertDialog.Builder(mContext);
			d.setIcon(R.drawable.ic_logo);
			d.setTitle(String.format(mResources.getString(
					R.string.dlgChannelProperties_dlgClearConfirmTitleFormat), mSceneLoop.getChannel() + 1));
			d.setMessage(mResources.getString(R.string.dlgChannelProperties_dlgClearConfirmMessage));
			d.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					clearLoop();
				}
			});
			// This button stores false under the confirmation key, so later clears skip this
			// dialog, and then it clears the loop.
			d.setNeutralButton( mResources.getString(R.string.Ok)
					+ ", " 
					+ mResources.getString(R.string.dontShowAgain),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Preferences.putBoolean(mContext, R.string.PREFERENCEKEY_show_dlgChannelProperties_dlgClearConfirm, false);
							clearLoop();
						}
					});
			// Cancel has no listener, so it only closes the confirmation and leaves the properties
			// dialog open.
			d.setNegativeButton(R.string.Cancel, null);
			d.show();
		}
	}
	
	/**
	 * Clear loop contents for this channel.
	 */
	private void clearLoop() {
		LogUtil.d("PluginSoundsLayoutDecorator.clearLoop()");
		// The service drops the channel first. Then the listener runs, and PluginSceneUiManager's
		// handler releases the sound effects, deletes the database row and swaps in an empty
		// decorator. Only then is the properties dialog closed.
		AudioService.removeChannel(mContext, Preferences.getSceneId(mContext), getLoop().getId());

		notifyRemoveLoopListener();

		if (mLoopPropertiesDialog != null) {
			mLoopPropertiesDialog.dismiss();
			mLoopPropertiesDialog = null;
		}
	}

	public View.OnClickListener mClearDlgBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			confirmAndClearLoop();
		}
	};
	
	public DialogInterface.OnClickListener mChangeLoopDlgBtnClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// Opens the picker. The chosen loop reaches mOnLoopSelected, which forwards it to the
			// change listener. PluginSceneUiManager.changeLoop ignores a pick whose loop id
			// matches the current one.
			PluginSceneUiManager.showLoopPickerDialog(mContext, mOnLoopSelected);
		}
	};
	
	private LoopPickerView.OnLoopSelectedListener mOnLoopSelected = new LoopPickerView.OnLoopSelectedListener() {
		@Override
		public void onLoopSelected(final Loop loop) {
			PluginSoundsLayoutDecorator.this.notifyLoopChangedListener(PluginSoundsLayoutDecorator.this, loop);
		}
	};

	/**
	 * Assemble the view for the loop properties dialog
	 * @return The assembled view
	 */
	private ViewGroup buildDialogView() {
		ViewGroup channelView = (ViewGroup) View.inflate(mContext, R.layout.channel_view, null);
		
		Button btnMuteToggle = (Button) channelView.findViewById(R.id.CHANNELVIEW_btnMuteToggle);
		setBackgroundDrawable(btnMuteToggle);
		btnMuteToggle.setOnClickListener(mBtnMuteToggleClick);
		
		TextView txtLoopName = (TextView) channelView.findViewById(R.id.CHANNELVIEW_txtLoopName);
		txtLoopName.setText(mSceneLoop.getLoop().getName());
		
		TextView txtLoopCredits = (TextView) channelView.findViewById(R.id.CHANNELVIEW_txtLoopCredits);
		txtLoopCredits.setText(mSceneLoop.getLoop().getCredits());

		txtFrequency = (TextView)channelView.findViewById(R.id.CHANNELVIEW_txtFrequency);		
		// The label shows a range from half to one and a half times the frequency, using integer
		// division. For example, 60 gives 30 to 90, and 1 gives 0 to 1.
		txtFrequency.setText(mResources.getString(R.string.dlgChannelProperties_frequencyFormat, 
				mSettingsProvider.getFrequency() / 2, 
				mSettingsProvider.getFrequency() * 3 / 2));
		seekFrequency = (SeekBar)channelView.findViewById(R.id.CHANNELVIEW_sbFrequency);
		// The slider spans 0 to 300. The listener raises 0 to 1.
		seekFrequency.setMax(300);
		seekFrequency.setProgress(mSettingsProvider.getFrequency());
		// The listener is attached after setProgress, so setting the starting value does not fire
		// a change back to the service.
		seekFrequency.setOnSeekBarChangeListener(mSeekFrequencyChanged);
		
		// Streaming loops only hide the frequency controls. checkSeekersEnabled still changes
		// their enabled state.
		if (mSceneLoop.getLoop().getStreaming()) {
			txtFrequency.setVisibility(View.INVISIBLE);
			seekFrequency.setVisibility(View.INVISIBLE);
		}

		txtVolume = (TextView)channelView.findViewById(R.id.CHANNELVIEW_txtVolume);		
		txtVolume.setText(String.format(
				mResources.getString(R.string.dlgChannelProperties_volumeFormat),
				mSettingsProvider.getVolume()));
		seekVolume = (SeekBar)channelView.findViewById(R.id.CHANNELVIEW_sbVolume);
		// Volume spans 0 to 100, and progress is passed to the service as the level unchanged.
		seekVolume.setMax(100);
		seekVolume.setProgress(mSettingsProvider.getVolume());
		seekVolume.setOnSeekBarChangeListener(mSeekVolumeChanged);
		
		checkSeekersEnabled();
		
		return channelView;
	}

	/**
	 * Set states of seekers based on the on state of this loop.
	 */
	private void checkSeekersEnabled() {
		// The enabled state follows mSceneLoop's on flag as it reads at the time of the call. The
		// mute toggle calls this method again after each click.
		if (mSceneLoop.getOn()) {
			txtFrequency.setEnabled(true);
			seekFrequency.setEnabled(true);
			txtVolume.setEnabled(true);
			seekVolume.setEnabled(true);
		} else {
			txtFrequency.setEnabled(false);
			seekFrequency.setEnabled(false);
			txtVolume.setEnabled(false);
			seekVolume.setEnabled(false);
		}

		// for continuous, always disable frequency and label, no matter the mute selection
		if (mSceneLoop.getLoop().getContinuous()) {
			// For continuous loops, this replaces the frequency range text that buildDialogView
			// wrote.
			txtFrequency.setText(R.string.dlgChannelProperties_frequencyNA);
			txtFrequency.setEnabled(false);
			seekFrequency.setEnabled(false);
		}
	}

	/**
	 * Delegate for frequency changes.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekFrequencyChanged = 
			new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, 
				final int progress, 
				boolean fromUser) {
			// The listener ignores fromUser, so any progress change goes through this path. A
			// value of 0 is clamped so the stored frequency is at least 1.
			int selectedFrequency = progress;
			
			if (selectedFrequency < 1) {
				selectedFrequency = 1;
			}

			mSettingsProvider.setFrequency(selectedFrequency);
			
			// When the channel is disabled, moving a slider runs this class's onClick as if the
			// sound button were pressed. That pushes the resulting enabled flag to AudioService
			// before the new frequency is sent.
			if (mSettingsProvider.getEnabled() == false) {
				onClick(btnSound);
			}
			
			txtFrequency.setText(mResources.getString(
					R.string.dlgChannelProperties_frequencyFormat, 
					selectedFrequency / 2, 
					selectedFrequency * 3 / 2));
			// The subclass hook runs before the new frequency is sent to the service.
			onFrequencyChanged(selectedFrequency);
			
			AudioService.setChannelFrequency(mContext, 
					Preferences.getSceneId(mContext),
					getLoop().getId(), 
					selectedFrequency);
		}
	};
	
	/**
	 * Delegate for frequency changes. 
	 * @param newFrequency - The new frequency.
	 */
	protected abstract void onFrequencyChanged(int newFrequency);

	/**
	 * Delegate for volume changes.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekVolumeChanged =
			new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Unlike frequency, volume is not clamped, so 0 is stored and sent as is.
			mSettingsProvider.setVolume(progress);
			
			if (mSettingsProvider.getEnabled() == false) {
				onClick(btnSound);
			}
			
			txtVolume.setText(String.format(
					mResources.getString(R.string.dlgChannelProperties_volumeFormat), 
					progress));
			onVolumeChanged(progress);
			
			
			// The level is sent on every progress step while the slider is dragged.
			AudioService.setChannelLevel(mContext,
					Preferences.getSceneId(mContext),
					getLoop().getId(),
					progress);
		}
	};
	
	private View.OnClickListener mBtnMuteToggleClick = new View.OnClickListener() {
		
		@Override
		public void onClick(final View view) {
			// Runs the same click path as the sound button, then redraws this toggle's background
			// and reapplies the enabled state of the seek bars.
			PluginSoundsLayoutDecorator.this.onClick(view);
			setBackgroundDrawable((Button)view);
			checkSeekersEnabled();
		}
	};
	
	/**
	 * Delegate for volume changes. 
	 * @param newVolume - The new volume.
	 */
	protected abstract void onVolumeChanged(int newVolume);
}
