/*
 * Configures DelayedLoopSoundDecorator for a single aum sample that is off by default, with a
 * fixed identifier, no event broadcasting and a fixed frequency.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

public class AumSoundLayoutDecorator extends DelayedLoopSoundDecorator {

    public AumSoundLayoutDecorator(Context context,
            int settingsPreferenceKeyNameResourceId,
            int volumePreferenceKeyNameResourceId) {
        // Passes false in the position where the alien decorators forward their enabledByDefault
        // argument, with the aum icon and fixed numeric values.
        super(context, settingsPreferenceKeyNameResourceId,
                      volumePreferenceKeyNameResourceId,
                      R.drawable.btn_ic_aum,
                      false,
                      35,
                      0.2f,
                      25000,
                      65000);
    }

    @Override
    protected void loadSoundPool() {
        // Loads the one raw resource that getSampleIds reports.
        loadSound(R.raw.aum, 1);
    }

    @Override
    public boolean getBroadcastEvents() {
        return false;
    }

    @Override
    public String getEventTag() {
        return null;
    }

    /**
     * Returns the constant 55 regardless of any state of this object.
     */
    @Override
    public int getFrequency() {
        return 55;
    }

    @Override
    public String getId() {
        return "e7c6f5b7-cc27-4baf-a18f-79b5a3c0fbb3";
    }

    @Override
    public int[] getSampleIds() {
        return new int[] { R.raw.aum };
    }
}
