// Stand-in for com.google.android.exoplayer2.DefaultRenderersFactory: MediaPlayer renders, so it holds nothing.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {
	public DefaultRenderersFactory(Context context) {
	}
}
