/*
 * Configures DelayedLoopSoundDecorator for a bell sound that is off by default, with one sample,
 * no event broadcasting, a fixed identifier and a fixed frequency.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

public class BellsSoundLayoutDecorator extends DelayedLoopSoundDecorator {

    public BellsSoundLayoutDecorator(Context context,
            int settingsPreferenceKeyNameResourceId,
            int volumePreferenceKeyNameResourceId) {
        // Passes false in the position where the alien decorators forward their enabledByDefault
        // argument, with the bells icon and fixed numeric values for the parent.
        super(context, settingsPreferenceKeyNameResourceId,
                      volumePreferenceKeyNameResourceId,
                      R.drawable.btn_ic_bells,
                      false,
                      55,
                      0.3f,
                      10000,
                      35000);
    }

    @Override
    protected void loadSoundPool() {
        // Loads the single raw resource that getSampleIds lists.
        loadSound(R.raw.bell, 1);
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
     * Returns the constant 30 regardless of any state of this object.
     */
    @Override
    public int getFrequency() {
        return 30;
    }

    @Override
    public String getId() {
        return "184d8d99-44d0-4738-a065-c949b293b30b";
    }

    @Override
    public int[] getSampleIds() {
        return new int[] { R.raw.bell };
    }

}
