/*
 * Fires timed lightning strikes through an Android Handler. start posts the first strike after
 * 5000 ms. Each run notifies the listeners in the order they were added, then reposts itself after
 * a random delay, until stop removes the pending post. Listeners run on the thread whose Looper
 * the Handler is bound to.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Random;

public class LightningSeed {

	private static final int INITIAL_DELAY = 5000;
	
	private ArrayList<OnLightningStrikeListener> mLightningStrikeListeners = new ArrayList<OnLightningStrikeListener>();
	private Random mR = new Random();

	private int mDelayLBound = 500;
	private int mDelayRange = 2250;
	private int mIntensityRange = 112;
	
	public interface OnLightningStrikeListener {
		void onLightningStrike(int intensity);
	}

	/**
	 * A no-argument Handler binds to the Looper of the thread that creates the seed, so the seed
	 * must be made on such a thread.
	 */
	private Handler mHandler = new Handler();
	
	private Runnable mLightningStrikeRunable = new Runnable() {
		public void run() {
			notifyLightningStrikeListeners(calculateIntensity());
			// The self-repost keeps the strikes going, and stop breaks the chain by removing the
			// queued runnable.
			mHandler.postDelayed(mLightningStrikeRunable, calculateDelay());
		}
	};

	protected final void notifyLightningStrikeListeners(int intensity) {
		for (OnLightningStrikeListener l : mLightningStrikeListeners) {
			l.onLightningStrike(intensity);
		}
	}

	public void addOnLightningStrikeListener(OnLightningStrikeListener l) {
		mLightningStrikeListeners.add(l);
	}

	public void removeOnLightningStrikeListener(OnLightningStrikeListener l) {
		mLightningStrikeListeners.remove(l);
	}

	public int getDelayLBound() {
		return mDelayLBound;
	}

	public void setDelayLBound(int delayLBound) {
		mDelayLBound = delayLBound;
	}

	public int getDelayRange() {
		return mDelayRange;
	}

	public void setDelayRange(int delayRange) {
		mDelayRange = delayRange;
	}

	public int getIntensityRange() {
		return mIntensityRange;
	}

	public void setIntensityRange(int intensityRange) {
		mIntensityRange = intensityRange;
	}

	public void start() {
		this.mHandler.postDelayed(mLightningStrikeRunable, INITIAL_DELAY);
	}

	public void stop() {
		this.mHandler.removeCallbacks(mLightningStrikeRunable);
	}

	private int calculateDelay() {
		// With the defaults the delay is 500 to 2749 ms. The range must be positive because
		// Random.nextInt rejects bounds of zero or less.
		return mDelayLBound + mR.nextInt(mDelayRange);
	}

	private int calculateIntensity() {
		// With the default range of 112 the intensity is 144 to 255. The range must be positive
		// for the same reason.
		return 0xff - mR.nextInt(mIntensityRange);
	}
}
