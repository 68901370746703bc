// Stand-in for com.google.android.exoplayer2.Player: the repeat modes.
package com.google.android.exoplayer2;

public interface Player {
	int REPEAT_MODE_OFF = 0;
	int REPEAT_MODE_ONE = 1;
}
