// Stand-in for com.google.android.exoplayer2.source.ProgressiveMediaSource: holds the MediaItem to play.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class ProgressiveMediaSource {
	private final MediaItem mMediaItem;

	private ProgressiveMediaSource(MediaItem mediaItem) {
		mMediaItem = mediaItem;
	}

	public MediaItem getMediaItem() {
		return mMediaItem;
	}

	public static final class Factory {
		/**
		 * The data source factory is ignored; MediaPlayer reads the Uri itself.
		 */
		public Factory(DefaultDataSourceFactory dataSourceFactory) {
		}

		public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
			return new ProgressiveMediaSource(mediaItem);
		}
	}
}
