/*
 * Supplies the spark sound for lightning events by overriding LightningSoundLayoutDecorator's
 * sound setup. It loads one spark sample into a SoundPool, plays it at a randomly lowered rate and
 * uses the event tag "lightning".
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ixdetia.lightningbug.R;

import java.util.ArrayList;

public class SparkSoundLayoutDecorator extends LightningSoundLayoutDecorator {

	public SparkSoundLayoutDecorator(Context context,
			int keyEnabled_resId, int keyVolume_resId) {
		super(context, keyEnabled_resId, keyVolume_resId, true, 25);
	}

	@Override
	protected void initializeSoundFx() {
		// Create sound pool:
		mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		mSoundIds = new ArrayList<Integer>();

		mSoundIds.add(mSoundPool.load(mContext, R.raw.spark, 1));

		// The pool allows 3 simultaneous streams on the music stream; with one sample loaded,
		// mSoundCount is 1.
		mSoundCount = mSoundIds.size();
	}
	
	@Override
	protected float calculatePlaybackRate(){
		// The rate falls in [0.75, 1.0); a draw of 0.4 gives 0.85, playing the spark slightly
		// slower and lower than recorded.
		return (0.25f * mR.nextFloat() + 0.75f);
	}

	@Override
	public int[] getSampleIds() {
		return new int[]{R.raw.spark};
	}

	@Override
	public String getEventTag() {
		return "lightning";
	}

	@Override
	public String getId() {
		return "240fe7ef-9609-4adb-bb85-a07e48ee6f8a";
	}

	@Override
	public int getFrequency() {
		return 8;
	}
}
