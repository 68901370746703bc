/*
 * Groups a scene id with the UI manager and render manager used for that scene, and releases both
 * together. Either manager may be null; release() skips a null one.
 */
package com.ixdetia.lightningbug.scenes;

import com.ixdetia.lightningbug.common.scenes.ISceneRenderManager;

public class SceneManager {
	private final String mSceneId;
	private final SceneUiManager mUiManager;
	private final ISceneRenderManager mRenderManager;

	public SceneManager(String sceneId, SceneUiManager uiManager, ISceneRenderManager renderManager) {
		mSceneId = sceneId;
		mUiManager = uiManager;
		mRenderManager = renderManager;
	}

	public String getSceneId() {
		return mSceneId;
	}

	public final SceneUiManager getUiManager() {
		return mUiManager;
	}

	public final ISceneRenderManager getRenderManager() {
		return mRenderManager;
	}

	/**
	 * Releases the UI side before the render side; the scene id is kept.
	 */
	public void release() {
		if (mUiManager != null) {
			mUiManager.release();
		}
		if (mRenderManager != null) {
			mRenderManager.release();
		}
	}
}
