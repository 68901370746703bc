/*
 * Configures DelayedLoopSoundDecorator for alien voices: an alien icon, three voice samples, no
 * event broadcasting, a fixed identifier and a fixed frequency.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;

public class AlienVoicesSoundLayoutDecorator extends DelayedLoopSoundDecorator {

    public AlienVoicesSoundLayoutDecorator(Context context,
            int settingsPreferenceKeyNameResourceId,
            int volumePreferenceKeyNameResourceId,
            boolean enabledByDefault) {
        // Forwards both preference key resources and the caller's enabledByDefault, together with
        // the alien icon and fixed numeric values for the parent.
        super(context, settingsPreferenceKeyNameResourceId,
                      volumePreferenceKeyNameResourceId,
                      R.drawable.btn_ic_alien,
                      enabledByDefault,
                      55,
                      0.4f,
                      5000,
                      30000);
    }

    @Override
    protected void loadSoundPool() {
        // Loads the same three raw resources that getSampleIds lists, in the same order.
        loadSound(R.raw.alienvoice_a, 1);
        loadSound(R.raw.alienvoice_b, 1);
        loadSound(R.raw.alienvoice_c, 1);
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
        return "6a54c8ed-1fd4-4e0f-a311-5877c1afc1ad";
    }

    @Override
    public int[] getSampleIds() {
        return new int[] { R.raw.alienvoice_a, R.raw.alienvoice_b, R.raw.alienvoice_c };
    }

    /**
     * Returns the constant 20 regardless of any state of this object.
     */
    @Override
    public int getFrequency() {
        return 20;
    }
}
