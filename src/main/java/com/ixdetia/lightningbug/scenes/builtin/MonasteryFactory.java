/*
 * Supplies the monastery scene's parts to LightningSceneFactory. The UI manager gets a bolt-colour
 * setting and four ambient sound decorators, and the seed gets a wider strike delay. The factory
 * also supplies a lightning sound handler and a MonasteryRenderManager. Each method returns a new
 * object on every call.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.scenes.SceneRenderManager;
import com.ixdetia.lightningbug.scenes.SceneUiManager;

public class MonasteryFactory extends LightningSceneFactory {

    public MonasteryFactory(Context context) {
    	super(context);
    }
	
	@Override
	public SceneUiManager getUiManager() {
		SceneUiManager uiManager = new SceneUiManager(mContext);

		// Decorations are applied in this order, and createSceneManager later adds the lightning
		// sound handler to this same UI manager.
		uiManager.decorateSettingsLayout(
			new LightningColorSettingsLayoutDecorator(
				mContext, R.string.PREFERENCEKEY_monastery_boltColor));

		uiManager.decorateSoundsLayout(
			new AumSoundLayoutDecorator(mContext, 
				R.string.PREFERENCEKEY_monastery_sound_aum_enabled, 
				R.string.PREFERENCEKEY_monastery_sound_aum_volume));

		uiManager.decorateSoundsLayout(
			new BellsSoundLayoutDecorator(mContext, 
				R.string.PREFERENCEKEY_monastery_sound_bells_enabled, 
				R.string.PREFERENCEKEY_monastery_sound_bells_volume));

		uiManager.decorateSoundsLayout(
			new Rain2SoundLayoutDecorator(mContext, 
				R.string.PREFERENCEKEY_monastery_sound_raindrop2_enabled, 
				R.string.PREFERENCEKEY_monastery_sound_raindrop2_volume, false));

		uiManager.decorateSoundsLayout(
			new RainSoundLayoutDecorator(mContext, 
				R.string.PREFERENCEKEY_monastery_sound_raindrop_enabled, 
				R.string.PREFERENCEKEY_monastery_sound_raindrop_volume));

		return uiManager;
	}
	
	@Override
	protected LightningSeed getLightningSeed() {
		LightningSeed lightningSeed = new LightningSeed();
		// Strikes come 1200 to 19999 ms apart instead of the default 500 to 2749, and the
		// intensity range keeps its default.
		lightningSeed.setDelayLBound(1200);
		lightningSeed.setDelayRange(18800);
		
		return lightningSeed;
	}
	
	@Override
	protected LightningSoundLayoutDecorator createLightningSoundsHandler() {
		// The three-argument constructor leaves bolt sound enabled by default at volume 65.
		return new LightningSoundLayoutDecorator(
				mContext, R.string.PREFERENCEKEY_monastery_sound_bolt_enabled, R.string.PREFERENCEKEY_monastery_sound_bolt_volume);
	}

	@Override
	protected SceneRenderManager getRenderManager() {
		return new MonasteryRenderManager(mContext);
	}
}
