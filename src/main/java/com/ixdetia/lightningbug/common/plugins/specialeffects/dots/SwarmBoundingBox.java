/*
 * Per-tick steering that keeps a dot near its surface's bounding box. A dot that is not contained
 * by its surface, and is not already coming about, is steered by the nearest box edge. If it is
 * moving away from that edge it gets a come-about on that axis; otherwise it gets a small random
 * push toward the edge. A contained dot may take a random maneuver instead, and slanted edges get
 * no response.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

import java.util.Random;

public class SwarmBoundingBox implements WorldTimeIncrementHandler {

	@Override
	public void onWorldTimeIncrement(Dot dot, Position currentPosition, Velocity currentVelocity,
			Random prng) {
		if (!dot.acceptingNewManeuvers())
			return;

		if (!dot.getContainedBySurface()) {
			if (!dot.isComingAbout()) {
				Segment closestEdge = dot.getSurface().getBoundingBox().getClosestSegmentTo(
						currentPosition);
				if (closestEdge == null) {
					return;
				}
				if (closestEdge.isHorizontal) {
					// -1 if the dot's y is less than the line's y, +1 if greater
					float s = Math.signum(currentPosition.y - closestEdge.start.y);
					// A velocity with the same sign as s means the dot is moving away from the
					// edge.
					if ((s < 0 && currentVelocity.y < 0) || (s > 0 && currentVelocity.y > 0)) {
						dot.addComeAboutManeuver(new AccelerationManeuver.ComeAboutY(prng, currentPosition, currentVelocity));
					} else {
						// pushes back toward the line, magnitude below .45f
						Acceleration a = new Acceleration(0, -s * prng.nextFloat() * 0.45f);
						dot.addComeAboutManeuver(new AccelerationManeuver.ComeAboutVector(prng, currentPosition, currentVelocity, a));
					}
				} else if (closestEdge.isVertical) {
					float s = Math.signum(currentPosition.x - closestEdge.start.x);
					if ((s < 0 && currentVelocity.x < 0) || (s > 0 && currentVelocity.x > 0)) {
						dot.addComeAboutManeuver(new AccelerationManeuver.ComeAboutX(prng, currentPosition, currentVelocity));
					} else {
						Acceleration a = new Acceleration(-s * prng.nextFloat() * 0.45f, 0);
						dot.addComeAboutManeuver(new AccelerationManeuver.ComeAboutVector(prng, currentPosition, currentVelocity, a));
					}
				}
			}
		} else if (dot.feelsLikeAcceptingRandomManeuver()) {
			dot.addManeuver(new AccelerationManeuver.Random(prng, currentPosition, currentVelocity));
		}
	}
}
