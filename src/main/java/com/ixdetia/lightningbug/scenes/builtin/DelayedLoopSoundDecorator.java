/*
 * Middle layer between LoopingSoundLayoutDecorator and the built-in channels that take a rate and
 * two delay bounds. The short constructor forwards to the long one with a loop resource of 0. The
 * long constructor hands the icon, the defaults and the loop resource to the superclass.
 * Subclasses implement loadSoundPool and call loadSound for their samples. releaseSoundFx frees
 * this class's pool before the superclass releases its own resources.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;
import android.media.SoundPool;
import android.view.View;
import android.widget.TableLayout;

import com.ixdetia.lightningbug.common.LogUtil;

public abstract class DelayedLoopSoundDecorator extends LoopingSoundLayoutDecorator {

	private SoundPool mSoundPool;
	/**
	 * Stream id that releaseSoundFx passes to stop() before the pool is released.
	 */
	private int mLatestSoundStreamId;
	
	public DelayedLoopSoundDecorator(Context context, int enabledPreferenceKeyId, 
			int volumePreferenceKeyId, int iconId, boolean defaultEnabled, int defaultVolume, 
			float rate, int delayL, int delayR) {
		// The short form passes 0 for loopResId.
		this(context, enabledPreferenceKeyId, volumePreferenceKeyId, iconId, defaultEnabled, defaultVolume, rate, delayL, delayR, 0);
	}
	
	public DelayedLoopSoundDecorator(Context context, int enabledPreferenceKeyId, 
			int volumePreferenceKeyId, int iconId, boolean defaultEnabled, int defaultVolume, 
			float rate, int delayL, int delayR, int loopResId) {
		super(context, enabledPreferenceKeyId, volumePreferenceKeyId, iconId, defaultEnabled, defaultVolume, loopResId);
		initializeSoundFx();
	}
	
	private void initializeSoundFx() {
	}

	@Override
	public void loadSoundButtons(TableLayout parent) {
		super.loadSoundButtons(parent);
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
	}
	
	@Override
	public void releaseSoundFx() {
		LogUtil.i("DelayedLoopSoundDecorator.releaseSoundFx()");
		// The field is set to null after release, so a second call skips this block instead of
		// touching a released pool.
		if (mSoundPool != null) {
			mSoundPool.stop(mLatestSoundStreamId);
			mSoundPool.release();
			mSoundPool =  null;
		}
		// The superclass cleanup runs last, after this class's pool is gone.
		super.releaseSoundFx();
	}
	
	protected final void loadSound(int soundFx, int loopCount ) {
	}
	
	/**
	 * The shown subclasses call loadSound here with one raw resource and a loop count of 1.
	 */
	protected abstract void loadSoundPool();
}
