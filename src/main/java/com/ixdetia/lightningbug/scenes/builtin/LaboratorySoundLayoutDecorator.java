/*
 * Configures a looping laboratory sound control: the base class receives the enabled and volume
 * preference keys, the lab button icon, fixed flags and the laboratory sample, while the overrides
 * report no event tag, no broadcasting, zero frequency and that single sample.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

public class LaboratorySoundLayoutDecorator extends LoopingSoundLayoutDecorator {

	public LaboratorySoundLayoutDecorator(Context context, int enabledPrefKeyId, int volumePrefKeyId) {
		super(context, 
			enabledPrefKeyId,
			volumePrefKeyId,
			R.drawable.btn_ic_lab, 
			false,
			15,
			R.raw.laboratory
		);
	}
	
	@Override
	public String getEventTag() {
		return null;
	}
	
	@Override
	public boolean getBroadcastEvents() {
		return false;
	}

	@Override
	public String getId() {
		return "4f684ba8-3779-4dc0-a270-189b326c863b";
	}

	@Override
	public int getFrequency() {
		return 0;
	}

	@Override
	public int[] getSampleIds() {
		return new int[] {
			R.raw.laboratory
		};
	}

}
