// Stand-in for com.google.android.exoplayer2.SimpleExoPlayer: plays through android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Like ExoPlayer, it reports a source that cannot be played to the log and throws nothing; it then
 * plays nothing, its duration is unset and seeks are ignored. Audio focus is not requested.
 */
public class SimpleExoPlayer implements Player {
	private static final String TAG = "SimpleExoPlayer";

	private final Context mContext;
	private final MediaPlayer mPlayer = new MediaPlayer();
	private boolean mPlayWhenReady;
	private Uri mUri;
	private boolean mPrepared;
	private final List<EventListener> mListeners = new ArrayList<>();

	private SimpleExoPlayer(Context context) {
		mContext = context;
	}

	/**
	 * Heeded when prepare() is done.
	 */
	public void setPlayWhenReady(boolean playWhenReady) {
		// Only stored: after prepare() this neither starts nor pauses playback, whereas ExoPlayer
		// applies it at once.
		mPlayWhenReady = playWhenReady;
	}

	public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {
		mPlayer.setAudioAttributes(attributes.getAudioAttributesV21());
	}

	public void setVolume(float volume) {
		mPlayer.setVolume(volume, volume);
	}

	public void setRepeatMode(int repeatMode) {
		mPlayer.setLooping(repeatMode == REPEAT_MODE_ONE);
	}

	public void setMediaSource(ProgressiveMediaSource mediaSource, boolean resetPosition) {
		mUri = mediaSource.getMediaItem().getUri();
	}

	public void addListener(EventListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(EventListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Prepares at once, so the duration is known when this returns; the listeners hear
	 * STATE_READY before it does.
	 */
	public void prepare() {
		try {
			mPlayer.setDataSource(mContext, mUri);
			mPlayer.prepare();
			mPrepared = true;
			if (mPlayWhenReady)
				mPlayer.start();
			for (EventListener listener : new ArrayList<>(mListeners))
				listener.onPlaybackStateChanged(STATE_READY);
		} catch (IOException e) {
			Log.e(TAG, "cannot play " + mUri, e);
		}
	}

	public long getDuration() {
		return mPrepared ? mPlayer.getDuration() : C.TIME_UNSET;
	}

	/**
	 * ExoPlayer keeps a seek made before prepare; here it is dropped.
	 */
	public void seekTo(long positionMs) {
		if (mPrepared)
			mPlayer.seekTo((int) positionMs);
	}

	public void release() {
		mPlayer.release();
	}

	public static final class Builder {
		private final Context mContext;

		public Builder(Context context, RenderersFactory renderersFactory) {
			mContext = context;
		}

		public SimpleExoPlayer build() {
			return new SimpleExoPlayer(mContext);
		}
	}
}
