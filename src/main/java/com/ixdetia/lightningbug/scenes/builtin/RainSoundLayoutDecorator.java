/*
 * Adds a looping rain sound on LoopingSoundLayoutDecorator, passing the rain icon and the rain raw
 * resource, which getSampleIds also reports.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

public class RainSoundLayoutDecorator extends LoopingSoundLayoutDecorator {

	public RainSoundLayoutDecorator(Context context, int keyEnabled_resId, int keyVolume_resId) {
		super(context, keyEnabled_resId, keyVolume_resId, R.drawable.btn_ic_rain, true, 45, R.raw.rain);
	}
	
	/**
	 * Matches the three-argument constructor except that the caller sets the enabled default,
	 * which that constructor fixes at true.
	 */
	public RainSoundLayoutDecorator(Context context, int keyEnabled_resId, int keyVolume_resId, boolean enabledByDefault) {
		super(context, keyEnabled_resId, keyVolume_resId, R.drawable.btn_ic_rain, enabledByDefault, 45, R.raw.rain);
	}

	@Override
	public String getEventTag() {
		return null;
	}

	@Override
	public String getId() {
		return "d7cda093-dfb5-406c-97ec-0f1042fd2e28";
	}

	@Override
	public int getFrequency() {
		return 0;
	}

	@Override
	public boolean getBroadcastEvents() {
		return false;
	}

	@Override
	public int[] getSampleIds() {
		return new int[] { R.raw.rain };
	}

}
