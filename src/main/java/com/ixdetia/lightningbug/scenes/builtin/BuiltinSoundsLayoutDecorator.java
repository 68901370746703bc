/*
 * Base class for the built-in scene sound controls. The constructor turns a drawable resource into
 * the button icon and builds a settings provider that keeps the channel's enabled flag and volume
 * under the given preference keys. After the superclass handles a toggle or a slider move, the new
 * state is sent to AudioService. Each call is keyed by the current scene id from Preferences and
 * by the channel id that the subclass returns from getId().
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.SeekBar;

import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.audio.AudioService;
import com.ixdetia.lightningbug.scenes.SoundsLayoutDecorator;

public abstract class BuiltinSoundsLayoutDecorator extends SoundsLayoutDecorator {
	public BuiltinSoundsLayoutDecorator(Context context, int enabledPreferenceKeyId, int volumePreferenceKeyId,
			int iconId, boolean defaultEnabled, int defaultVolume) {
		// The icon is decoded from a bitmap resource. The provider takes the defaults first and
		// the two preference key ids last, which is a different order from this constructor's
		// parameters.
		super(context, new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), iconId)),
				new BuiltinSoundsLayoutSettingsProvider(context, defaultEnabled, defaultVolume, enabledPreferenceKeyId,
						volumePreferenceKeyId));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The enabled flag is read from the provider only after the superclass has handled the
		// click, so AudioService gets whatever value the provider holds once that handling is
		// done.
		AudioService.setChannelEnabled(mContext, Preferences.getSceneId(mContext), getId(), mSettingsProvider.getEnabled());
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		super.onProgressChanged(seekbar, progress, fromUser);
		// The raw SeekBar progress is passed as the channel level, unscaled.
		AudioService.setChannelLevel(mContext, Preferences.getSceneId(mContext), getId(), progress);
	}

	/**
	 * The value returned is the channel id passed to both AudioService calls above.
	 */
	public abstract String getId();

	public abstract int getFrequency();

	public abstract int[] getSampleIds();

	public abstract boolean getBroadcastEvents();

	public abstract String getEventTag();
}
