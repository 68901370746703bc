/*
 * Plays seagull calls through DelayedLoopSoundDecorator, passing the seagull icon, an enabled flag
 * of false and the superclass's timing values.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

public class SeagullsSoundLayoutDecorator extends DelayedLoopSoundDecorator {

	public SeagullsSoundLayoutDecorator (Context context, int keyEnabled_resId, int keyVolume_resId) {
		super(context, keyEnabled_resId, keyVolume_resId, R.drawable.btn_ic_seagull, false, 30, 0.3f, 10000, 35000);
	}

	@Override
	protected void loadSoundPool() {
		// Loads both seagull samples, the same two raw resources that getSampleIds lists, so the
		// two methods must change together.
		loadSound(R.raw.seagull_a, 1);
		loadSound(R.raw.seagull_b, 1);
	}

	@Override
	public int[] getSampleIds() {
		return new int[] {R.raw.seagull_a, R.raw.seagull_b};
	}

	@Override
	public String getEventTag() {
		return null;
	}

	@Override
	public String getId() {
		return "143a8a29-6f25-456a-a91b-e883eae50047";
	}

	@Override
	public int getFrequency() {
		return 25;
	}

	@Override
	public boolean getBroadcastEvents() {
		return false;
	}

}
