/*
 * Configures DelayedLoopSoundDecorator for a bubbles sound that is off by default, with one
 * sample, no event broadcasting, a fixed identifier and a fixed frequency.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

public class BubblesSoundLayoutDecorator extends DelayedLoopSoundDecorator {

    public BubblesSoundLayoutDecorator(Context context,
            int settingsPreferenceKeyNameResourceId,
            int volumePreferenceKeyNameResourceId) {
        // Passes false in the position where the alien decorators forward their enabledByDefault
        // argument, with the bubbles icon and fixed numeric values.
        super(context, settingsPreferenceKeyNameResourceId,
                      volumePreferenceKeyNameResourceId,
                      R.drawable.btn_ic_bubbels,
                      false,
                      75,
                      0.45f,
                      7000,
                      23000);
    }

    @Override
    protected void loadSoundPool() {
        // Loads the single raw resource that getSampleIds lists.
        loadSound(R.raw.bubbles, 1);
    }

    @Override
    public boolean getBroadcastEvents() {
        return false;
    }

    @Override
    public String getEventTag() {
        return null;
    }

    @Override
    public String getId() {
        return "55f5d366-f6de-4ae6-bee6-b8904494e3e3";
    }

    @Override
    public int[] getSampleIds() {
        return new int[] { R.raw.bubbles };
    }

    /**
     * Returns the constant 15 regardless of any state of this object.
     */
    @Override
    public int getFrequency() {
        return 15;
    }
}
