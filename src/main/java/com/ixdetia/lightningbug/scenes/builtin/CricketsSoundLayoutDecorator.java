/*
 * Cricket channel. It is a delayed-loop sound that uses the bugs icon, is off by default, has a
 * default volume of 35, a rate of 0.10 and delay bounds of 10000 and 50000. It has one sample,
 * crickets_a.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

public class CricketsSoundLayoutDecorator extends DelayedLoopSoundDecorator {
	public CricketsSoundLayoutDecorator(Context context, int enabledPreferenceKeyId, int volumePreferenceKeyId) {
		super(context, enabledPreferenceKeyId, volumePreferenceKeyId, R.drawable.btn_ic_bugs, false, 35, 0.10F, 10000, 50000);
	}

	@Override
	protected void loadSoundPool() {
		loadSound(R.raw.crickets_a, 1);
	}

	@Override
	public String getId() {
		// This fixed string is the channel id that the base class sends to AudioService.
		return "69332ffe-6ed1-4dde-8944-75ee09595db1";
	}

	@Override
	public int getFrequency() {
		return 30;
	}

	@Override
	public int[] getSampleIds() {
		return new int[] { R.raw.crickets_a };
	}

	@Override
	public boolean getBroadcastEvents() {
		return false;
	}

	@Override
	public String getEventTag() {
		// There is no event tag, which matches getBroadcastEvents returning false.
		return null;
	}
}
