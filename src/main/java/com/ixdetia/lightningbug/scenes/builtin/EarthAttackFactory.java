/*
 * Builds the Earth Attack scene. It supplies a lightning timing seed, a bolt sound decorator, a UI
 * manager and a render manager. Every setting and sound control uses preference keys that start
 * with earthAttackScene, so this scene's values are stored apart from other scenes. Each getter
 * builds new objects on every call.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.scenes.SceneRenderManager;
import com.ixdetia.lightningbug.scenes.SceneUiManager;

public class EarthAttackFactory extends LightningSceneFactory {

	public EarthAttackFactory(Context context) {
		super(context);
	}

	@Override
	protected LightningSeed getLightningSeed() {
		// A new seed is built on every call, with a delay lower bound of 500, a delay range of
		// 2500 and an intensity range of 21.
		LightningSeed seed = new LightningSeed();
		seed.setDelayLBound(500);
		seed.setDelayRange(2500);
		seed.setIntensityRange(21);
		return seed;
	}

	@Override
	protected LightningSoundLayoutDecorator createLightningSoundsHandler() {
		// The bolt sound reads and writes its enabled flag and volume under this scene's own two
		// keys.
		return new EarthAttackLightningSoundLayoutDecorator(mContext, 
				R.string.PREFERENCEKEY_earthAttackScene_sound_bolt_enabled, 
				R.string.PREFERENCEKEY_earthAttackScene_sound_bolt_volume);
	}

	@Override
	public SceneUiManager getUiManager() {
		// The settings decorator takes the bug-count key. The three sound decorators are added in
		// this order: voices, fly-by, white noise.
		SceneUiManager ui = new SceneUiManager(mContext);
		ui.decorateSettingsLayout(new LightningBugSettingsLayoutDecorator(mContext, 
				R.string.PREFERENCEKEY_earthAttackScene_bugCount));
		ui.decorateSoundsLayout(new AlienVoicesSoundLayoutDecorator(mContext,
				R.string.PREFERENCEKEY_earthAttackScene_sound_voices_enabled,
				R.string.PREFERENCEKEY_earthAttackScene_sound_voices_volume, false));
		ui.decorateSoundsLayout(new AlienFlyBySoundLayoutDecorator(mContext,
				R.string.PREFERENCEKEY_earthAttackScene_sound_flyby_enabled,
				R.string.PREFERENCEKEY_earthAttackScene_sound_flyby_volume, false));
		// The last constructor argument is true only for white noise. The voices and fly-by
		// decorators pass false.
		ui.decorateSoundsLayout(new WhiteNoiseSoundLayoutDecorator(mContext,
				R.string.PREFERENCEKEY_earthAttackScene_sound_whitenoise_enabled,
				R.string.PREFERENCEKEY_earthAttackScene_sound_whitenoise_volume, 
				true));
		return ui;
	}

	@Override
	public SceneRenderManager getRenderManager() {
		return new EarthAttackRenderManager(mContext);
	}
}
