// Stand-in for com.google.android.exoplayer2.audio.AudioAttributes: builds android.media.AudioAttributes.
package com.google.android.exoplayer2.audio;

public final class AudioAttributes {
	private final android.media.AudioAttributes mAttributes;

	private AudioAttributes(android.media.AudioAttributes attributes) {
		mAttributes = attributes;
	}

	public android.media.AudioAttributes getAudioAttributesV21() {
		return mAttributes;
	}

	public static final class Builder {
		/**
		 * Without setUsage this gives USAGE_UNKNOWN, where ExoPlayer's builder defaults to
		 * USAGE_MEDIA.
		 */
		private final android.media.AudioAttributes.Builder mBuilder = new android.media.AudioAttributes.Builder();

		public Builder setUsage(int usage) {
			mBuilder.setUsage(usage);
			return this;
		}

		public Builder setContentType(int contentType) {
			mBuilder.setContentType(contentType);
			return this;
		}

		public AudioAttributes build() {
			return new AudioAttributes(mBuilder.build());
		}
	}
}
