/*
 * Moves a dot along its surface's perimeter each tick by a fixed step, ignoring its velocity.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

import android.graphics.Path;

import java.util.Random;

public class TraceSurface implements WorldTimeIncrementHandler {

	private final Path.Direction direction;
	private final int mDelta;

	public TraceSurface(Path.Direction direction) {
		this.direction = direction;
		
		Random r = new Random();
		// nextInt(6) gives 0 to 5, so each instance steps 2 to 7 units.
		mDelta = 2 + r.nextInt(6);
	}

	@Override
	public void onWorldTimeIncrement(Dot dot, Position currentPosition, Velocity currentVelocity,
			Random prng) {

		dot.setPosition(dot.getSurface().traceToNextPoint(currentPosition, mDelta, direction));
	}
}
