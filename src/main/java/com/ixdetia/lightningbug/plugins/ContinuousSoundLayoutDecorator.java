/*
 * Sound decorator for one scene loop, built around a single looping MediaPlayer held in mpLoop.
 * Loading the sound buttons and each click both route to ensureSoundFxPlayBackState. Volume
 * changes adjust the player only while the loop is enabled and playing. releaseSoundFx tears the
 * player down before the base class does its own release.
 */
package com.ixdetia.lightningbug.plugins;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TableLayout;

import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.plugins.dtos.SceneLoop;

public class ContinuousSoundLayoutDecorator extends PluginSoundsLayoutDecorator
{
	private MediaPlayer mpLoop;
	
	public ContinuousSoundLayoutDecorator(Context context, SceneLoop sceneLoop) 
	{
		super(context, sceneLoop);
		initializeSoundFx();
	}

	@Override
	public void releaseSoundFx()
	{
		LogUtil.i("ContinuousSoundLayoutDecorator.releaseSoundFx()");
		
		if (mpLoop != null)
		{
			if (mpLoop.isPlaying())
			{
				mpLoop.stop();				
			}
			
			// The field is set to null after release so that repeat calls and later volume changes
			// skip the released player.
			mpLoop.release();
			mpLoop = null;
		}

		super.releaseSoundFx();
	}
	
	@Override
	public void loadSoundButtons(TableLayout tl) 
	{
		ensureSoundFxPlayBackState();
	}

	@Override
	public void onClick(View v) 
	{
		// Base click handling runs before the playback state is checked again.
		super.onClick(v);
		
		ensureSoundFxPlayBackState();
	}
	
	@Override
	public void onVolumeChanged(int volume) 
	{
		if (getSettingsProvider().getEnabled())
		{
				// Scales 0–100 to the 0.0–1.0 range MediaPlayer expects, so 50 becomes 0.5f on
				// both left and right channels.
				float newVolume = volume / 100.0f;
				
				if (mpLoop != null)
				{
					if (mpLoop.isPlaying())
						mpLoop.setVolume(newVolume, newVolume);
				}
		}
	}

	@Override
	public void onFrequencyChanged(int frequency) 
	{
	}
	
	private void ensureSoundFxPlayBackState()
	{
	}
	
	private void initializeSoundFx()
	{
	}
}
