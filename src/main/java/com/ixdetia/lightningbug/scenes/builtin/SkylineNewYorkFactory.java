/*
 * Assembles the New York skyline lightning scene. The seed sets the lightning delay bounds, and
 * the bolt sound handler uses the skyline's own bolt preference keys. Each getUiManager or
 * getRenderManager call returns a new object bound to the factory's context. The UI manager
 * receives one bolt colour settings decorator and four ambient sound decorators, each tied to its
 * own pair of enabled and volume preference keys.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.scenes.SceneRenderManager;
import com.ixdetia.lightningbug.scenes.SceneUiManager;

public class SkylineNewYorkFactory extends LightningSceneFactory {

	public SkylineNewYorkFactory(Context context) {
		super(context);
	}
	
	@Override
	protected LightningSeed getLightningSeed() {
		LightningSeed seed = new LightningSeed();
		// Both delay values are larger than the Van de Graaff scene's 350 and 3000, and no
		// intensity range is set.
		seed.setDelayLBound(1500);
		seed.setDelayRange(23500);
		return seed;
	}
	
	@Override
	protected LightningSoundLayoutDecorator createLightningSoundsHandler() {
		return new LightningSoundLayoutDecorator(
			mContext, 
			R.string.PREFERENCEKEY_skylineNewYorkScene_sound_bolt_enabled,
			R.string.PREFERENCEKEY_skylineNewYorkScene_sound_bolt_volume);
	}
	
	@Override
	public SceneUiManager getUiManager() {
		SceneUiManager manager = new SceneUiManager(mContext);
		
		manager.decorateSettingsLayout(
			new LightningColorSettingsLayoutDecorator(mContext, R.string.PREFERENCEKEY_skylineNewYorkScene_boltColor));

		manager.decorateSoundsLayout(
				new CarHornsSoundLayoutDecorator(
						mContext, 
						R.string.PREFERENCEKEY_skylineNewYorkScene_sound_carhorns_enabled, 
						R.string.PREFERENCEKEY_skylineNewYorkScene_sound_carhorns_volume));

		manager.decorateSoundsLayout(
				new SirensSoundLayoutDecorator(
						mContext, 
						R.string.PREFERENCEKEY_skylineNewYorkScene_sound_sirens_enabled, 
						R.string.PREFERENCEKEY_skylineNewYorkScene_sound_sirens_volume));
	
		// The final false makes this second rain sound start disabled, unlike the rain sound added
		// next, which uses the constructor that defaults to enabled.
		manager.decorateSoundsLayout(
				new Rain2SoundLayoutDecorator(
						mContext, 
						R.string.PREFERENCEKEY_skylineNewYorkScene_sound_raindrop2_enabled,
						R.string.PREFERENCEKEY_skylineNewYorkScene_sound_raindrop2_volume, false));

		manager.decorateSoundsLayout(
				new RainSoundLayoutDecorator(
						mContext, 
						R.string.PREFERENCEKEY_skylineNewYorkScene_sound_raindrop_enabled,
						R.string.PREFERENCEKEY_skylineNewYorkScene_sound_raindrop_volume));

		return manager;
	}

	@Override
	public SceneRenderManager getRenderManager() {
		return new SkylineNewYorkRenderManager(mContext);
	}
}
