/*
 * Car horn channel. It is a delayed-loop sound that uses the horn icon, is off by default, has a
 * default volume of 35, a rate of 0.30 and delay bounds of 25000 and 65000. It has one sample,
 * carhorn_a.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

public class CarHornsSoundLayoutDecorator extends DelayedLoopSoundDecorator {
	public CarHornsSoundLayoutDecorator(Context context, int enabledPreferenceKeyId, int volumePreferenceKeyId) {
		super(context, enabledPreferenceKeyId, volumePreferenceKeyId, R.drawable.btn_ic_carhorns, false, 35, 0.30F, 25000, 65000);
	}

	@Override
	protected void loadSoundPool() {
		loadSound(R.raw.carhorn_a, 1);
	}

	@Override
	public String getId() {
		// This fixed string is the channel id that the base class sends to AudioService.
		return "d4d08661-80e8-4f90-9085-f110a261c096";
	}

	@Override
	public int getFrequency() {
		return 45;
	}

	@Override
	public int[] getSampleIds() {
		return new int[] { R.raw.carhorn_a };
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
