// Stand-in for com.google.android.exoplayer2.C: the constants ExoChannel uses, as android.media.AudioAttributes values.
package com.google.android.exoplayer2;

import android.media.AudioAttributes;

public final class C {
	public static final long TIME_UNSET = Long.MIN_VALUE + 1;

	public static final int USAGE_ALARM = AudioAttributes.USAGE_ALARM;
	public static final int USAGE_MEDIA = AudioAttributes.USAGE_MEDIA;
	public static final int CONTENT_TYPE_MUSIC = AudioAttributes.CONTENT_TYPE_MUSIC;
}
