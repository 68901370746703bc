/*
 * Abstract sound decorator that holds a MediaPlayer and the resource id of a loop.
 * ensureSoundFxPlayBackState matches playback to the settings: when sound is enabled and a player
 * exists, it sets the volume and starts playback if stopped, and otherwise it pauses a playing
 * player. releaseSoundFx stops, releases and clears the player, then lets the superclass release
 * its own resources.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TableLayout;

import com.ixdetia.lightningbug.common.LogUtil;

public abstract class LoopingSoundLayoutDecorator extends
		BuiltinSoundsLayoutDecorator
		{

	public LoopingSoundLayoutDecorator(Context context,
			int enabledPrefKeyId, int volumePrefKeyId, 
			int iconResId, boolean enabledByDefault, int volumeByDefault,
			int loopResId) {
		
		super(context, 
			enabledPrefKeyId, volumePrefKeyId, iconResId, 
			enabledByDefault, volumeByDefault);
		
		this.mLoopResId = loopResId;

		// intitialize stuff
		this.initializeSoundFx();
	}

	private MediaPlayer mpLoop;
	private final int mLoopResId;

	@Override
	public void loadSoundButtons(TableLayout tlButtons) {
		super.loadSoundButtons(tlButtons);
	}

	private void ensureSoundFxPlayBackState(){
		int volume = this.getSettingsProvider().getVolume();

		if(this.getSettingsProvider().getEnabled() 
				&& mpLoop != null){
			// The volume setting is a percentage, applied equally to both channels: 65 becomes
			// 0.65 left and right.
			mpLoop.setVolume(
					volume/100f, volume/100f);

			if (!mpLoop.isPlaying()) {
				mpLoop.start();
			}
		}
		else {
			// Pausing keeps the player prepared, so a later start resumes it, whereas stop would
			// require preparing it again.
			if (mpLoop != null
				&& mpLoop.isPlaying()) {
				mpLoop.pause();
			}
		}
	}

	private void initializeSoundFx(){
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	
	// ********** Seekbar listeners

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		super.onProgressChanged(seekBar, progress, fromUser);
	}

	// ********** End of seekbar listeners
	
	@Override
	public void releaseSoundFx(){
		LogUtil.i("LoopingSoundLayoutDecorator.releaseSoundFx()");
		if(mpLoop != null){
			// stop is called only while playing. Clearing the field after release means a second
			// call skips the player.
			if (mpLoop.isPlaying()) {
				mpLoop.stop();
			}
			mpLoop.release();
			mpLoop = null;
		}

		super.releaseSoundFx();
	}
}
