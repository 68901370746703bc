/*
 * Lightning bolt sound for the Earth Attack scene. It is enabled by default at volume 35. It loads
 * the single alien lightning sample into its own SoundPool, plays it at a random slowed rate, and
 * reports "lightning" as its event tag.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ixdetia.lightningbug.R;

import java.util.ArrayList;

public class EarthAttackLightningSoundLayoutDecorator extends LightningSoundLayoutDecorator {

	public EarthAttackLightningSoundLayoutDecorator(Context context, int enabledPreferenceKeyId, 
			int volumePreferenceKeyId) {
		super(context, enabledPreferenceKeyId, volumePreferenceKeyId, true, 35);
	}

	@Override
	protected void initializeSoundFx() {
		// The pool allows at most 3 simultaneous streams on the music stream. The last argument is
		// the sample-rate-converter quality, which is 0 here.
		mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		mSoundIds = new ArrayList<Integer>();
		mSoundIds.add(mSoundPool.load(mContext, R.raw.alienlightning_a, 1));
		// The count is taken from the list after loading, so it is 1 here.
		mSoundCount = mSoundIds.size();
	}

	@Override
	protected float calculatePlaybackRate() {
		// nextFloat() lies in [0, 1), so the rate lies in [0.7, 1.0). For example, 0.5 gives 0.7 +
		// 0.15 = 0.85.
		return .7F + (mR.nextFloat() * .3F);
	}

	@Override
	public String getEventTag() {
		return "lightning";
	}

	@Override
	public String getId() {
		// This fixed string is the channel id passed to AudioService.
		return "5312617a-c1b6-443c-a175-07046918ddbb";
	}

	@Override
	public int getFrequency() {
		return 8;
	}

	@Override
	public int[] getSampleIds() {
		return new int[] { R.raw.alienlightning_a };
	}
}
