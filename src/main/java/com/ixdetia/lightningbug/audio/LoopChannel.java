package com.ixdetia.lightningbug.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixdetia.lightningbug.common.LogUtil;

/**
 * Plays a sample with control over the volume.
 *
 */
public class LoopChannel extends AudioChannel {
	/**
	 * mPlayer is the one currently playing; mNextPlayer is prepared in the background and chained
	 * with setNextMediaPlayer so the loop continues without a gap.
	 */
	MediaPlayer mPlayer;
	MediaPlayer mNextPlayer;

	Uri mSampleUri;
	float mVolume;
	/**
	 * True from a new sample until its first player is prepared; only that player seeks and starts
	 * itself, and every later player is chained behind mPlayer instead, or started if it has already
	 * become mPlayer.
	 */
	boolean mFirstPlayer;

	MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if(mFirstPlayer) {
				mFirstPlayer = false;
				mNextPlayer = prepareNextPlayerAsync();

				// Skip some data to 'randomize' playback
				mp.seekTo(randomSeek(mp.getDuration()));

				mp.start();
			} else {
				// A player that is already current when it finishes preparing (its predecessor
				// completed first) cannot be chained to itself, so it is started; after an error
				// there is no current player to chain to.
				if(mp != mPlayer && mPlayer != null) {
					try {
						mPlayer.setNextMediaPlayer(mp);
					} catch(IllegalStateException|IllegalArgumentException e) {
						FirebaseCrashlytics.getInstance().log("mPlayer.setNextMediaPlayer(mp) failed, ignore");
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				} else if(mp == mPlayer) {
					mp.start();
				}
			}
		}
	};

	MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The chained next player has already taken over, so the finished one is released, the
			// next one becomes current and another is prepared to follow it.
			mPlayer.release();
			mPlayer = mNextPlayer;
			mNextPlayer = prepareNextPlayerAsync();
		}
	};

	MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			mp.stop();
			mp.release();
			// The released player is dropped, so volume changes and release pass it by.
			if(mp == mPlayer) {
				mPlayer = null;
			} else if(mp == mNextPlayer) {
				mNextPlayer = null;
			}
			LogUtil.e("LoopChannel.mp.error - " + what + ", " + extra);

			return true;
		}
	};

	public LoopChannel(Context context, int audioStream) {
		super(context, audioStream);
	}

	@Override
	protected void onSetVolume(float volume) {
		mVolume = volume;
		if(null != mPlayer) {
			mPlayer.setVolume(volume, volume);
		}

		if(null != mNextPlayer) {
			mNextPlayer.setVolume(mVolume, mVolume);
		}
	}

	@Override
	public void onPlayNextSample(Uri sample, boolean looping) {
		// Volume and URI must be set before prepareNextPlayerAsync, which reads both.
		mVolume = calculateVolume(channelLevel);

		mSampleUri = sample;

		// Releasing first drops both old players before the first flag is raised for the new
		// sample.
		onRelease();
		mFirstPlayer = true;
		mPlayer = prepareNextPlayerAsync();
	}

	@Override
	public void onRelease() {
		LogUtil.d("MediaPlayerChannel.onRelease()");

		if (mPlayer != null) {
			try {
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}

				mPlayer.release();
			} catch (IllegalStateException ignored) {
			} finally {
				mPlayer = null;
			}
		}

		if (mNextPlayer != null) {
			try {
				if (mNextPlayer.isPlaying()) {
					mNextPlayer.stop();
				}

				mNextPlayer.release();
			} catch (IllegalStateException ignored) {
			} finally {
				mNextPlayer = null;
			}
		}
	}

	MediaPlayer prepareNextPlayerAsync() {
		MediaPlayer result = new MediaPlayer();

		result.setOnPreparedListener(mOnPreparedListener);
		result.setOnCompletionListener(mOnCompletionListener);
		result.setOnErrorListener(mOnErrorListener);

		try {
			result.setDataSource(mContext, mSampleUri);
			result.setVolume(mVolume, mVolume);

			result.setAudioAttributes(new AudioAttributes.Builder()
					.setLegacyStreamType(AudioManager.STREAM_MUSIC)
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build());

			// Returns at once; starting or chaining happens in onPrepared. On failure the
			// unprepared player is still returned.
			result.prepareAsync();

		} catch (Throwable e) {
			LogUtil.e("LoopChannel.onPlayNextSample()");
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Samples of 10 s or less start at 0; longer ones start before the last 5 s, e.g. 60000 ms
	 * gives an offset from 0 to 54999.
	 */
	int randomSeek(int duration) {
		int result = 0;

		if(duration > 10000) {
			result = mR.nextInt(duration-5000);
		}

		return result;
	}
}
