// Stand-in for com.google.android.exoplayer2.RenderersFactory: MediaPlayer renders, so it holds nothing.
package com.google.android.exoplayer2;

public interface RenderersFactory {
}
