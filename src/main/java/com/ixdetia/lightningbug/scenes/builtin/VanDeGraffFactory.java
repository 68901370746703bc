/*
 * Assembles the Van de Graaff lightning scene. It returns a lightning seed with short delays and
 * an intensity range, and uses SparkSoundLayoutDecorator as the lightning sound handler. Each call
 * builds a new SceneUiManager or VanDeGraffRenderManager tied to the factory's context. The UI
 * manager receives a bolt colour settings decorator and bubbles, laboratory and white noise sound
 * decorators, each bound to its own enabled and volume preference keys.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.scenes.SceneRenderManager;
import com.ixdetia.lightningbug.scenes.SceneUiManager;

public class VanDeGraffFactory extends LightningSceneFactory {

	public VanDeGraffFactory(Context context) {
		super(context);
	}
	
	@Override
	protected LightningSeed getLightningSeed() {
		LightningSeed seed = new LightningSeed(); 
		seed.setDelayLBound(350);
		seed.setDelayRange(3000);
		// Of the two factories here, only this seed sets an intensity range; SkylineNewYorkFactory
		// leaves it unset.
		seed.setIntensityRange(32);
		return seed;
	}
	
	@Override
	protected LightningSoundLayoutDecorator createLightningSoundsHandler() {
		return new SparkSoundLayoutDecorator(
				mContext, 
				R.string.PREFERENCEKEY_vanDeGraffScene_sound_spark_enabled, 
				R.string.PREFERENCEKEY_vanDeGraffScene_sound_spark_volume);
	}

	@Override
	public SceneUiManager getUiManager() {
		SceneUiManager manager = new SceneUiManager(mContext);

		manager.decorateSettingsLayout(
			new LightningColorSettingsLayoutDecorator(mContext, R.string.PREFERENCEKEY_vanDeGraffScene_boltColor));

		manager.decorateSoundsLayout(
			new BubblesSoundLayoutDecorator(
				mContext, 
				R.string.PREFERENCEKEY_vanDeGraffScene_sound_bubbles_enabled, 
				R.string.PREFERENCEKEY_vanDeGraffScene_sound_bubbles_volume));
		
		manager.decorateSoundsLayout(
			new LaboratorySoundLayoutDecorator(
				mContext, 
				R.string.PREFERENCEKEY_vanDeGraffScene_sound_lab_enabled, 
				R.string.PREFERENCEKEY_vanDeGraffScene_sound_lab_volume));
		
		manager.decorateSoundsLayout(
			new WhiteNoiseSoundLayoutDecorator(
				mContext, 
				R.string.PREFERENCEKEY_vanDeGraffScene_sound_whitenoise_enabled, 
				R.string.PREFERENCEKEY_vanDeGraffScene_sound_whitenoise_volume));
		
		return manager;
	}

	@Override
	public SceneRenderManager getRenderManager() {
		return new VanDeGraffRenderManager(mContext);
	}

	
}
