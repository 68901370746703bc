/*
 * Supplies a looping white-noise sound layer with its own button icon on top of
 * LoopingSoundLayoutDecorator. It reports a fixed id, a single sample and no broadcast events.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

public class WhiteNoiseSoundLayoutDecorator extends LoopingSoundLayoutDecorator {
	public WhiteNoiseSoundLayoutDecorator(Context context, int enabledPrefKeyId, int volumePrefKeyId, Boolean enabledByDefault) {
		super(context, enabledPrefKeyId, volumePrefKeyId, R.drawable.btn_ic_whitenoise, enabledByDefault, 20, R.raw.whitenoise);
	}

	/**
	 * Same as the full constructor with enabledByDefault set to true.
	 */
	public WhiteNoiseSoundLayoutDecorator(Context context, int enabledPrefKeyId, int volumePrefKeyId) {
		super(context, enabledPrefKeyId, volumePrefKeyId, R.drawable.btn_ic_whitenoise, true, 20, R.raw.whitenoise);
	}

	@Override
	public boolean getBroadcastEvents() {
		// Together with the null event tag and zero frequency below, this layer reports no events.
		return false;
	}

	@Override
	public int[] getSampleIds() {
		// Returns a new array on each call, holding the same raw resource that both constructors
		// pass to the base class.
		return new int[] {R.raw.whitenoise};
	}

	@Override
	public String getId() {
		return "fc90ca4c-4177-48ee-88a6-d34203881a6e";
	}

	@Override
	public String getEventTag() {
		return null;
	}

	@Override
	public int getFrequency() {
		return 0;
	}
}
