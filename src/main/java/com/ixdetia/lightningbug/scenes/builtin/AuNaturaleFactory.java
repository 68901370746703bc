/*
 * Assembles the au naturale lightning scene from a seed with delay settings, a bolt sound handler,
 * a UI manager and a render manager. The UI manager carries a bolt-colour setting and four ambient
 * sound decorators, each tied to this scene's own preference keys. The colour key given to the
 * settings decorator is the same key that AuNaturaleRenderManager reads, so the colour chosen in
 * the UI reaches the renderer.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.scenes.SceneRenderManager;
import com.ixdetia.lightningbug.scenes.SceneUiManager;

public class AuNaturaleFactory extends LightningSceneFactory {

    public AuNaturaleFactory(Context context) {
        super(context);
    }

    @Override
    protected LightningSeed getLightningSeed() {
        LightningSeed seed = new LightningSeed();
        seed.setDelayLBound(1500);
        seed.setDelayRange(16000);
        return seed;
    }

    /**
     * The bolt sound uses this scene's own enabled and volume keys, so it stays independent of
     * other scenes that use the same decorator class.
     */
    @Override
    protected LightningSoundLayoutDecorator createLightningSoundsHandler() {
        return new LightningSoundLayoutDecorator(mContext,
                R.string.PREFERENCEKEY_auNaturaleScene_sound_bolt_enabled,
                R.string.PREFERENCEKEY_auNaturaleScene_sound_bolt_volume);
    }

    /**
     * Builds a new manager on each call, adding the colour settings decorator and then four sound
     * decorators; the raindrop2 one is the only one given an explicit false argument here.
     */
    @Override
    public SceneUiManager getUiManager() {
        SceneUiManager manager = new SceneUiManager(mContext);

        manager.decorateSettingsLayout(
                new LightningColorSettingsLayoutDecorator(
                        mContext,
                        R.string.PREFERENCEKEY_auNaturaleScene_boltColor));

        manager.decorateSoundsLayout(
                new CricketsSoundLayoutDecorator(
                        mContext,
                        R.string.PREFERENCEKEY_auNaturaleScene_sound_crickets_enabled,
                        R.string.PREFERENCEKEY_auNaturaleScene_sound_crickets_volume));

        manager.decorateSoundsLayout(
                new BellsSoundLayoutDecorator(
                        mContext,
                        R.string.PREFERENCEKEY_auNaturaleScene_sound_bells_enabled,
                        R.string.PREFERENCEKEY_auNaturaleScene_sound_bells_volume));

        manager.decorateSoundsLayout(
                new Rain2SoundLayoutDecorator(
                        mContext,
                        R.string.PREFERENCEKEY_auNaturaleScene_sound_raindrop2_enabled,
                        R.string.PREFERENCEKEY_auNaturaleScene_sound_raindrop2_volume,
                        false));

        manager.decorateSoundsLayout(
                new RainSoundLayoutDecorator(
                        mContext,
                        R.string.PREFERENCEKEY_auNaturaleScene_sound_raindrop_enabled,
                        R.string.PREFERENCEKEY_auNaturaleScene_sound_raindrop_volume));

        return manager;
    }

    /**
     * Returns a new renderer on each call, so it picks up whatever bolt colour is stored at that
     * moment.
     */
    @Override
    protected SceneRenderManager getRenderManager() {
        return new AuNaturaleRenderManager(mContext);
    }
}
