package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

/**
 * Looping white-noise control. It broadcasts no events, has no event tag and reports frequency 0.
 */
public class WhiteNoiseSoundLayoutDecorator extends LoopingSoundLayoutDecorator {
	public WhiteNoiseSoundLayoutDecorator(Context context, int barX, int barY, Boolean barIsVertical) {
		super(context, barX, barY, R.drawable.btn_ic_whitenoise, barIsVertical, 20, R.raw.whitenoise);
	}

	/**
	 * Same as the full constructor with barIsVertical set to true.
	 */
	public WhiteNoiseSoundLayoutDecorator(Context context, int barX, int barY) {
		super(context, barX, barY, R.drawable.btn_ic_whitenoise, true, 20, R.raw.whitenoise);
	}

	@Override
	public boolean getBroadcastEvents() {
		return false;
	}

	@Override
	public int[] getSampleIds() {
		return new int[] {R.raw.whitenoise};
	}

	@Override
	public String getId() {
		// Constant identifier, returned unchanged on every call.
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
