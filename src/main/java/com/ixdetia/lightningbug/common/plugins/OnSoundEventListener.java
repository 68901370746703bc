package com.ixdetia.lightningbug.common.plugins;

/**
 * Receives named sound events.
 */
public interface OnSoundEventListener {
	/**
	 * Event names are plain strings, and LightningRenderManager reacts only to "lightningStrike".
	 */
	public void onSoundEvent(String soundEvent);
}
