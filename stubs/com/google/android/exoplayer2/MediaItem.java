// Stand-in for com.google.android.exoplayer2.MediaItem: holds the Uri to play.
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {
	private final Uri mUri;

	private MediaItem(Uri uri) {
		mUri = uri;
	}

	public static MediaItem fromUri(Uri uri) {
		return new MediaItem(uri);
	}

	public Uri getUri() {
		return mUri;
	}
}
