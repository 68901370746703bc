/*
 * Scene manager that subscribes its UI and render managers to a LightningSeed's strikes when they
 * implement OnLightningStrikeListener. A null seed leaves no strike subscriptions.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import com.ixdetia.lightningbug.common.scenes.SceneRenderManager;
import com.ixdetia.lightningbug.scenes.SceneManager;
import com.ixdetia.lightningbug.scenes.SceneUiManager;
import com.ixdetia.lightningbug.scenes.builtin.LightningSeed.OnLightningStrikeListener;

public class LightningSceneManager extends SceneManager {

	private LightningSeed mLightningSeed = null;

	public LightningSceneManager(String name, SceneUiManager uiManager,
			SceneRenderManager renderManager, LightningSeed lightningSeed) {
		
		super(name, uiManager, renderManager);
		
		if (lightningSeed != null) {
			mLightningSeed = lightningSeed;
			
			// The UI manager is registered before the render manager, so each strike reaches it
			// first, after any listener added to the seed earlier, such as the factory's sound
			// handler.
			if (uiManager instanceof OnLightningStrikeListener) {
				mLightningSeed.addOnLightningStrikeListener((OnLightningStrikeListener) uiManager);
			}
			if (renderManager instanceof OnLightningStrikeListener) {
				mLightningSeed.addOnLightningStrikeListener((OnLightningStrikeListener) renderManager);
			}
		}
	}

	@Override
	public void release(){
		super.release();
	}
}
