// Stand-in for com.google.android.exoplayer2.Player: the repeat modes, the ready state and its listener.
package com.google.android.exoplayer2;

public interface Player {
	int REPEAT_MODE_OFF = 0;
	int REPEAT_MODE_ONE = 1;

	int STATE_READY = 3;

	interface EventListener {
		default void onPlaybackStateChanged(int state) {
		}
	}
}
