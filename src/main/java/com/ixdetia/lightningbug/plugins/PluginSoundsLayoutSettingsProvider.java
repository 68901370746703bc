/*
 * Backs the sound layout settings with a SceneLoop record. The constructor seeds the base provider
 * with the loop's on flag, volume and frequency. Each getter then reads the loop directly. Each
 * setter writes the loop and persists it through a newly opened writable DbAdapter.
 */
package com.ixdetia.lightningbug.plugins;

import android.content.Context;

import com.ixdetia.lightningbug.plugins.dtos.SceneLoop;
import com.ixdetia.lightningbug.scenes.SoundsLayoutSettingsProvider;

public class PluginSoundsLayoutSettingsProvider extends SoundsLayoutSettingsProvider {

	private final SceneLoop mSceneLoop;
	
	public PluginSoundsLayoutSettingsProvider(Context context, SceneLoop sceneLoop) {
		super(context, sceneLoop.getOn(), sceneLoop.getVolume(), sceneLoop.getFrequency());
		mSceneLoop = sceneLoop;
	}

	@Override
	public Boolean getEnabled() {
		return mSceneLoop.getOn();
	}

	@Override
	public void setEnabled(Boolean value) {
		mSceneLoop.setOn(value);
		updateSceneLoop();
	}

	@Override
	public int getVolume() {
		return mSceneLoop.getVolume();
	}

	@Override
	public void setVolume(int value) {
		mSceneLoop.setVolume(value);
		updateSceneLoop();
	}

	@Override
	public int getFrequency() {
		return mSceneLoop.getFrequency();
	}

	@Override
	public void setFrequency(int value) {
		mSceneLoop.setFrequency(value);
		updateSceneLoop();
	}

	/**
	 * Writes the whole loop row, so any one setter call persists all three values, not just the
	 * one it changed.
	 */
	private void updateSceneLoop() {
		DbAdapter dbAdapter = new DbAdapter(mContext);
		dbAdapter.openWritable();
		dbAdapter.updateSceneLoop(mSceneLoop);
		dbAdapter.close();
	}

}
