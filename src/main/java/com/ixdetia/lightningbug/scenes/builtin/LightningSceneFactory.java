/*
 * Builds a LightningSceneManager from four parts that subclasses supply. On each
 * createSceneManager call it asks for a lightning seed, an optional lightning sound handler, a UI
 * manager and a render manager. A given sound handler is added to the UI manager's sound layout
 * and registered for the seed's strikes, and the scene manager then registers the UI and render
 * managers too.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.SceneFactory;
import com.ixdetia.lightningbug.common.scenes.SceneRenderManager;
import com.ixdetia.lightningbug.scenes.SceneManager;
import com.ixdetia.lightningbug.scenes.SceneUiManager;

/**
 * SceneFactory base class for scenes that show lightning strikes
 * driven by a LightningSeed.
 */

public abstract class LightningSceneFactory extends SceneFactory {

    public LightningSceneFactory(Context context) {
    	super(context);
    }

	@Override
	public SceneManager createSceneManager(String name) {
		
		LightningSeed lightningSeed = this.getLightningSeed();
		LightningSoundLayoutDecorator lightningSoundsHandler = this.createLightningSoundsHandler();

		SceneUiManager uiManager = this.getUiManager();
		SceneRenderManager renderManager = this.getRenderManager();

		// A null sound handler skips all sound wiring, but the scene is still built.
		if(lightningSoundsHandler != null){
			uiManager.decorateSoundsLayout(lightningSoundsHandler);
			lightningSeed.addOnLightningStrikeListener(lightningSoundsHandler);
		}
		
		return new LightningSceneManager(name, uiManager, renderManager, lightningSeed);
	}
	
	protected abstract SceneUiManager getUiManager();

	protected abstract SceneRenderManager getRenderManager();

	protected abstract LightningSeed getLightningSeed();

	protected abstract LightningSoundLayoutDecorator createLightningSoundsHandler();
}
