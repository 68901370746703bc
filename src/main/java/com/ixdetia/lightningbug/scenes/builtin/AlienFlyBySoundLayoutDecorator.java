/*
 * Configures DelayedLoopSoundDecorator for the alien fly-by sound: a spaceship icon, two samples,
 * no event broadcasting, a fixed identifier and a fixed frequency.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

public class AlienFlyBySoundLayoutDecorator extends DelayedLoopSoundDecorator {

    public AlienFlyBySoundLayoutDecorator(Context context,
            int settingsPreferenceKeyNameResourceId,
            int volumePreferenceKeyNameResourceId,
            boolean enabledByDefault) {
        // Forwards the two preference key resources and enabledByDefault, together with the
        // spaceship icon and fixed numeric values for the parent to use.
        super(context, settingsPreferenceKeyNameResourceId,
                      volumePreferenceKeyNameResourceId,
                      R.drawable.btn_ic_spaceship,
                      enabledByDefault,
                      70,
                      0.3f,
                      10000,
                      35000);
    }

    @Override
    protected void loadSoundPool() {
        // Loads the same two raw resources that getSampleIds reports, in the same order.
        loadSound(R.raw.alienflyby_a, 1);
        loadSound(R.raw.alienchime_a, 1);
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
        return "e96eee6a-b3ec-47bd-9143-9ca213add812";
    }

    @Override
    public int[] getSampleIds() {
        return new int[] { R.raw.alienflyby_a, R.raw.alienchime_a };
    }

    /**
     * Returns the constant 30 regardless of any state of this object.
     */
    @Override
    public int getFrequency() {
        return 30;
    }
}
