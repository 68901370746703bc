/*
 * Lightning sound decorator that loads two samples into a SoundPool when built and listens for
 * strikes. On each strike, while sound is enabled and the pool is unreleased, it scales the
 * configured volume by the strike intensity and picks a random playback rate. releaseSoundFx frees
 * the pool before letting the superclass release its own resources.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.scenes.builtin.LightningSeed.OnLightningStrikeListener;

import java.util.ArrayList;
import java.util.Random;

public class LightningSoundLayoutDecorator 
	extends BuiltinSoundsLayoutDecorator implements
		OnLightningStrikeListener {

	public LightningSoundLayoutDecorator(
			Context context, int enabledPrefKeyId, int volumePrefKeyId) {
		// Sound is enabled by default at volume 65.
		this(context, enabledPrefKeyId, volumePrefKeyId, true, 65);
	}
	
	public LightningSoundLayoutDecorator(Context context,
		int enabledPrefKeyId, int volumePrefKeyId, 
		boolean enabledByDefault, int volumeByDefault) {
		
		// initializeSoundFx runs from this constructor after this class's field initializers. An
		// override in a subclass therefore runs before that subclass's own fields are initialized.
		super(context, 
			enabledPrefKeyId, volumePrefKeyId, R.drawable.btn_ic_bolt, 
			enabledByDefault, volumeByDefault);

		// intitialize stuff (can be overridden)
		this.initializeSoundFx();
	}

	@Override
	public int[] getSampleIds(){
		return new int[] {
				R.raw.lightning_a,
				R.raw.lightning_b
			};
	}

	protected void initializeSoundFx() {
		// The pool allows up to 10 streams on the music stream. The sample ids are added in order:
		// lightning_a, then lightning_b.
		mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		mSoundIds = new ArrayList<Integer>();
		mSoundIds.add(mSoundPool.load(mContext, R.raw.lightning_a, 1));
		mSoundIds.add(mSoundPool.load(mContext, R.raw.lightning_b, 1));

		mSoundCount = mSoundIds.size();
	}
	
	public void onLightningStrike(int intensity) {
		// Returns at once when sound is disabled or the pool has already been released.
		if(!this.getSettingsProvider().getEnabled() || mSoundPool == null){
			return;
		}

		// volume scaled by the strike intensity, randomized rate
		float pct = (float)intensity / 255;

		// Intensity 200 gives a factor of about 0.784, and at volume 65 that yields about 0.51.
		float leftVolume = (this.getSettingsProvider().getVolume() / 100f) * pct;
		float rate = this.calculatePlaybackRate();

		if(leftVolume < 0f)
			leftVolume = 0f;
		if(rate < 0f)
			rate = 0f;
	}

	/**
	 * nextFloat is in [0,1), so the rate lies in [0.5,1.0).
	 */
	protected float calculatePlaybackRate(){
		return 0.5f + (mR.nextFloat() * 0.5f);
	}
	
	@Override
	public void releaseSoundFx(){
		LogUtil.i("LightningSoundLayoutDecorator.releaseSoundFx()");

		if (mSoundPool != null) {
			mSoundPool.release();
			// Nulling the pool makes later strikes take the early return in onLightningStrike.
			mSoundPool = null;
		}

		super.releaseSoundFx();
	}

	protected ArrayList<Integer> mSoundIds;
	protected int mSoundCount;
	protected Random mR = new Random();
	protected SoundPool mSoundPool;

	@Override
	public boolean getBroadcastEvents() {
		return true;
	}

	@Override
	public String getEventTag() {
		return "lightning";
	}

	@Override
	public int getFrequency() {
		return 30;
	}

	@Override
	public String getId() {
		return "4b2ee7f1-0689-4809-87a0-bdec17fbac56";
	}
}
