/*
 * Turns a plugin sound loop into a sound that replays at random intervals, in place of showing
 * sound buttons. Frequency, in seconds, sets a delay window. Each MediaPlayer completion rewinds
 * the player and posts a replay on the Handler after a random delay inside that window, and a
 * click on the view also calls play. Volume changes are stored, while frequency changes after
 * construction are ignored. releaseSoundFx removes any pending replay, stops and releases pooled
 * players, then lets the base class release its own resources.
 */
package com.ixdetia.lightningbug.plugins;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.TableLayout;

import com.ixdetia.lightningbug.common.Constants;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.plugins.OnSoundEventListener;
import com.ixdetia.lightningbug.plugins.dtos.SceneLoop;

import java.util.List;
import java.util.Random;

public class SpontaneousSoundLayoutDecorator extends PluginSoundsLayoutDecorator implements MediaPlayer.OnCompletionListener {
	private final Handler mHandler;
	private final Random mRandom;
	private final List<MediaPlayer> mSoundPool;
	private final boolean mBroadCastEvents;
	private final String mEventName;
	
	private int mCurrentIdx;
	private int mPlayAgainInRange;
	private int mPlayAgainInLBound;
	private int mVolume;
	private final float mVolumeShiftRange = 0.5f;
	private OnSoundEventListener mSoundEventListener;
	
	/**
	 * Does nothing until a listener is set, so events raised before setOnSoundEventListener are
	 * dropped.
	 */
	private final void notifySoundEventListener(String newEventName) {
		if (mSoundEventListener != null) {
			mSoundEventListener.onSoundEvent(newEventName);
		}
	}

	public final void setOnSoundEventListener(OnSoundEventListener listener) {
		mSoundEventListener = listener;
	}
	
	
	public SpontaneousSoundLayoutDecorator(Context context, SceneLoop sceneLoop) {
		super(context, sceneLoop);
		
		mCurrentIdx = 0;		
		// A no-argument Handler binds to the constructing thread's looper, so replays posted later
		// run on that thread.
		mHandler = new Handler();
		mRandom = new Random();
		mSoundPool = null;
		mBroadCastEvents = sceneLoop.getLoop().getBroadcastEvent(); 
		mEventName = sceneLoop.getLoop().getEventName();
		
		// Uses the private helpers, not the change callbacks, to set the delay window and volume
		// from the stored loop.
		setFrequency(sceneLoop.getFrequency());
		setVolume(sceneLoop.getVolume());
	}
	
	@Override
	public void loadSoundButtons(TableLayout tableLayout) {
		// empty; override PluginSoundsLayoutDecorator behavior
	}
	
	private void setFrequency(int value) {
		// If MILLISECONDS_IN_A_SECOND is 1000, value 10 gives a lower bound of 5000 ms and a range
		// of 10000 ms, so delays run from 5000 to 14999 ms.
		int freqMills = value * Constants.MILLISECONDS_IN_A_SECOND;
		mPlayAgainInLBound = freqMills / 2;
		mPlayAgainInRange = freqMills;
	}
	
	private void setVolume(int value) {
		mVolume = value;
	}
	
	@Override
	public void onFrequencyChanged(int newValue) {
		// empty; override PluginSoundsLayoutDecorator behavior
	}
	
	@Override
	public void onVolumeChanged(int newValue) {
		setVolume(newValue);
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		play();
	}
	
	private int calculatePlayAgainIn() {
		// nextInt needs a positive bound, so a frequency of 0 makes this throw
		// IllegalArgumentException.
		return mPlayAgainInLBound + mRandom.nextInt(mPlayAgainInRange);
	}
	
	@Override
	public void releaseSoundFx() {
		LogUtil.i("SpontaneousSoundLayoutDecorator.releaseSoundFx()");
		
		// Removing the pending replay first keeps a posted play from firing after the players are
		// released.
		mHandler.removeCallbacks(mPlayRunnable);
		
		if (mSoundPool != null) {
			// Always takes the first player and removes it, so the loop ends once the list is
			// empty.
			while (mSoundPool.size() > 0) {
				MediaPlayer mp = mSoundPool.get(0);
				if (mp.isPlaying()) { mp.stop(); }
				mp.release();
				mSoundPool.remove(mp);
			}
		}
		
		super.releaseSoundFx();
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// wait for a random alloted time before playing again
		mp.seekTo(0);
		// Each completion posts one delayed replay, so the sound keeps repeating until
		// releaseSoundFx removes the callback.
		mHandler.postDelayed(mPlayRunnable, calculatePlayAgainIn());	
	}
	
	private Runnable mPlayRunnable = new Runnable() {
		public void run() {
			play();
		}
	};
	
	private void play() {
	}
}
