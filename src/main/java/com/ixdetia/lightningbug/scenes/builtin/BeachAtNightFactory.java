/*
 * Assembles the beach-at-night lightning scene from a seed with delay settings, a bolt sound
 * handler, a UI manager and a render manager. The UI manager holds a bolt-colour setting and
 * seagull, ocean and two rain sound decorators, each bound to this scene's preference keys. The
 * colour key matches the one BeachAtNightRenderManager reads at construction, so the colour picked
 * in the UI reaches the renderer.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.scenes.SceneRenderManager;
import com.ixdetia.lightningbug.scenes.SceneUiManager;

public class BeachAtNightFactory extends LightningSceneFactory {

    public BeachAtNightFactory(Context context) {
        super(context);
    }

    @Override
    protected LightningSeed getLightningSeed() {
        LightningSeed seed = new LightningSeed();
        seed.setDelayLBound(1200);
        seed.setDelayRange(18800);
        return seed;
    }

    /**
     * The bolt sound reads and writes this scene's own enabled and volume keys, kept apart from
     * other scenes that use the same decorator.
     */
    @Override
    protected LightningSoundLayoutDecorator createLightningSoundsHandler() {
        return new LightningSoundLayoutDecorator(mContext,
                R.string.PREFERENCEKEY_beachAtNight_sound_bolt_enabled,
                R.string.PREFERENCEKEY_beachAtNight_sound_bolt_volume);
    }

    /**
     * Builds a new manager on each call; both rain decorators here receive an extra false
     * argument, and the seagull and ocean decorators take only the context and their two keys.
     */
    @Override
    public SceneUiManager getUiManager() {
        SceneUiManager manager = new SceneUiManager(mContext);

        manager.decorateSettingsLayout(
                new LightningColorSettingsLayoutDecorator(
                        mContext,
                        R.string.PREFERENCEKEY_beachAtNight_boltColor));

        manager.decorateSoundsLayout(
                new SeagullsSoundLayoutDecorator(
                        mContext,
                        R.string.PREFERENCEKEY_beachAtNight_sound_seagulls_enabled,
                        R.string.PREFERENCEKEY_beachAtNight_sound_seagulls_volume));

        manager.decorateSoundsLayout(
                new OceanSoundLayoutDecorator(
                        mContext,
                        R.string.PREFERENCEKEY_beachAtNight_sound_ocean_enabled,
                        R.string.PREFERENCEKEY_beachAtNight_sound_ocean_volume));

        manager.decorateSoundsLayout(
                new Rain2SoundLayoutDecorator(
                        mContext,
                        R.string.PREFERENCEKEY_beachAtNight_sound_raindrop2_enabled,
                        R.string.PREFERENCEKEY_beachAtNight_sound_raindrop2_volume,
                        false));

        manager.decorateSoundsLayout(
                new RainSoundLayoutDecorator(
                        mContext,
                        R.string.PREFERENCEKEY_beachAtNight_sound_raindrop_enabled,
                        R.string.PREFERENCEKEY_beachAtNight_sound_raindrop_volume,
                        false));


        return manager;
    }

    /**
     * Returns a new renderer on each call, so the stored bolt colour is read again at that point.
     */
    @Override
    protected SceneRenderManager getRenderManager() {
        return new BeachAtNightRenderManager(mContext);
    }
}
