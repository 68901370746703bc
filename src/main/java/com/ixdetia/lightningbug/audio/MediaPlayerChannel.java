/*
 * Plays one sample at a time through a single MediaPlayer, freeing any earlier player before
 * building the next one. Looping samples start at a random offset and keep the channel's current
 * level. One-shot samples get a new level each time and, when they finish, ask PlayNextRunnable to
 * queue the next play on this channel. After an error the player is released and the field is
 * cleared.
 */
package com.ixdetia.lightningbug.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.ixdetia.lightningbug.common.LogUtil;

/**
 * Plays a sample.
 *
 */
public class MediaPlayerChannel extends AudioChannel {
	MediaPlayer mPlayer;

	public MediaPlayerChannel(Context context, int audioStream) {
		super(context, audioStream);
	}

	@Override
	protected void onSetVolume(float volume) {
		// The new volume reaches only a player that is playing at that moment; a prepared or
		// paused player keeps its earlier volume.
		if(mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.setVolume(volume, volume);
		}
	}
	
	@Override
	public void onPlayNextSample(Uri sample, boolean looping) {
		// Frees the previous player first, so at most one player exists per channel.
		onRelease();
		
		mPlayer = new MediaPlayer();
		
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mp.stop();
				mp.release();
				// The released player is dropped, so volume changes and release pass it by.
				mPlayer = null;
				
				LogUtil.e("MediaPlayerChannel.mp.error - " + what + ", " + extra);
				
				return true;
			}
		});
		
		if(!looping) {
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Queue another from this channel
					AudioChannel.PlayNextRunnable.queueNext(mHandler, MediaPlayerChannel.this, false);
				}
			});
		}

		mPlayer.setLooping(looping);
		
		try {
			// Looping samples keep the channel's current level, while each one-shot sample draws a
			// fresh level from nextChannelLevel.
			int channelLevel = this.channelLevel;
			if(!looping) {
				channelLevel = nextChannelLevel();
			}
			float volume = calculateVolume(channelLevel);
			
			mPlayer.setDataSource(mContext, sample);
			mPlayer.setVolume(volume, volume);

			mPlayer.setAudioAttributes(new AudioAttributes.Builder()
					.setLegacyStreamType(AudioManager.STREAM_MUSIC)
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build());
			// prepare blocks until the source is ready, so getDuration is valid for the seek
			// below.
			mPlayer.prepare();
			// If getDuration is not positive, nextInt throws; the catch below logs it and the
			// player is left prepared but never started.
			if(looping) {
				// Skip some data to 'randomize' playback
				mPlayer.seekTo(mR.nextInt(mPlayer.getDuration()));
			}
			mPlayer.start();
		} catch(Throwable e) {
			LogUtil.e("MediaPlayerChannel.onPlayNextSample() - failed to play sample: " + sample.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void onRelease() {
		LogUtil.d("MediaPlayerChannel.onRelease()");

		if(mPlayer != null) {
				try {
				// stop is called only while playing; an IllegalStateException from stop or release
				// is ignored, and finally still clears the field.
				if(mPlayer.isPlaying()) {
						mPlayer.stop();
				}

				mPlayer.release();

			} catch (IllegalStateException ignored) {

			} finally {
				mPlayer = null;
			}
		}
	}
}
