/*
 * Keeps a built-in channel's enabled flag and volume in Preferences, each under its own
 * string-resource key id. When nothing is stored yet, the getters fall back to the defaults held
 * by the superclass. Frequency is not stored for built-in channels.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;

import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.scenes.SoundsLayoutSettingsProvider;

public class BuiltinSoundsLayoutSettingsProvider extends SoundsLayoutSettingsProvider {

	/**
	 * Resource id of the preference key for the enabled flag. The volume key below works the same
	 * way.
	 */
	private final int mEnabledPreferenceKeyId;
	private final int mVolumePreferenceKeyId;

	public BuiltinSoundsLayoutSettingsProvider(Context context, boolean defaultEnabled, int defaultVolume,
			int enabledPreferenceKeyId, int volumePreferenceKeyId) {
		super(context, defaultEnabled, defaultVolume);
		mEnabledPreferenceKeyId = enabledPreferenceKeyId;
		mVolumePreferenceKeyId = volumePreferenceKeyId;
	}

	@Override
	public final Boolean getEnabled() {
		// mEnabledByDefault, set through the superclass constructor, is the fallback passed to
		// Preferences.
		return Preferences.getBoolean(mContext, mEnabledPreferenceKeyId, mEnabledByDefault);
	}

	@Override
	public final void setEnabled(Boolean enabled) {
		Preferences.putBoolean(mContext, mEnabledPreferenceKeyId, enabled);
	}

	@Override
	public final int getVolume() {
		return Preferences.getInt(mContext, mVolumePreferenceKeyId, mDefaultVolume);
	}

	@Override
	public final void setVolume(int volume) {
		Preferences.putInt(mContext, mVolumePreferenceKeyId, volume);
	}

	/**
	 * Frequency is fixed at 0 here, and setFrequency discards its argument, so nothing set through
	 * the provider changes it.
	 */
	@Override
	public int getFrequency() {
		return 0;
	}

	@Override
	public void setFrequency(int frequency) {
		return;
	}
}
