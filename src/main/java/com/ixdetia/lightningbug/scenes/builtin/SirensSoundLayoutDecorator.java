/*
 * Plays a siren sound through DelayedLoopSoundDecorator, passing the sirens icon, an enabled flag
 * of false and the superclass's timing values.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

public class SirensSoundLayoutDecorator extends DelayedLoopSoundDecorator {

	public SirensSoundLayoutDecorator(Context context,
			int keyEnabled_resId, int keyVolume_resId) {
		super(context, keyEnabled_resId, keyVolume_resId, R.drawable.btn_ic_sirens, false, 35, 0.3f, 45000, 75000);
	}
	
	@Override
	protected void loadSoundPool() {
		// Loads the single siren sample that getSampleIds also reports.
		loadSound(R.raw.sirens, 1);
	}

	@Override
	public int[] getSampleIds() {
		return new int[] {R.raw.sirens};
	}

	@Override
	public String getEventTag() {
		return null;
	}

	@Override
	public String getId() {
		return "49b78d76-16fb-4dd6-960b-c186e92a0413";
	}

	@Override
	public int getFrequency() {
		return 50;
	}

	@Override
	public boolean getBroadcastEvents() {
		return false;
	}

}
