/*
 * Adds a looping ocean sound to a scene's sound layout. The constructor hands the ocean icon, an
 * enabled flag of true and the ocean raw resource to LoopingSoundLayoutDecorator, and getSampleIds
 * reports that same resource.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

public class OceanSoundLayoutDecorator extends LoopingSoundLayoutDecorator {

	public OceanSoundLayoutDecorator(Context context, int keyEnabled_resId, int keyVolume_resId) {
		super(context, keyEnabled_resId, keyVolume_resId, R.drawable.btn_ic_ocean, true, 45, R.raw.ocean);
	}

	@Override
	public String getEventTag() {
		return null;
	}

	@Override
	public String getId() {
		return "e79495e6-c985-4a98-a614-519634304b7d";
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
		return new int[] { R.raw.ocean };
	}

}
