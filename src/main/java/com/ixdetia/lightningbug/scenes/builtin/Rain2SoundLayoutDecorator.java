/*
 * Adds a looping rain sound on LoopingSoundLayoutDecorator, passing the rain2 icon and the rain2
 * raw resource, which getSampleIds also reports.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

public class Rain2SoundLayoutDecorator extends LoopingSoundLayoutDecorator {

	public Rain2SoundLayoutDecorator(Context context, int keyEnabled_resId, int keyVolume_resId) {
		super(context, keyEnabled_resId, keyVolume_resId, R.drawable.btn_ic_rain2, true, 45, R.raw.rain2);
	}
	
	/**
	 * Lets the caller choose whether the sound starts enabled; the three-argument constructor
	 * passes true in this position, and SkylineNewYorkFactory passes false here.
	 */
	public Rain2SoundLayoutDecorator(Context context, int keyEnabled_resId, int keyVolume_resId, boolean enabledByDefault) {
		super(context, keyEnabled_resId, keyVolume_resId, R.drawable.btn_ic_rain2, enabledByDefault, 45, R.raw.rain2);
	}

	@Override
	public String getEventTag() {
		return null;
	}

	@Override
	public String getId() {
		return "53bfa034-a84f-4abe-828d-dc1e911be625";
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
		return new int[] { R.raw.rain2 };
	}

}
