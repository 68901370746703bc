/*
 * Per-tick steering that draws a dot not contained by its surface back toward the nearest surface
 * edge. The edge and the point on it come from the deadzone-trimmed queries, and the dot's
 * velocity is projected onto the direction toward that point. If the dot is moving away, it gets a
 * come-about built from that component; otherwise it gets a random pull scaled to the distance. A
 * contained dot may take a random maneuver instead.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

import static com.ixdetia.lightningbug.common.FloatUtil.isInfinite;
import static com.ixdetia.lightningbug.common.FloatUtil.isLessThan;
import static com.ixdetia.lightningbug.common.FloatUtil.isNaN;
import static com.ixdetia.lightningbug.common.FloatUtil.isZero;

import java.util.Random;

public class SwarmSurface implements WorldTimeIncrementHandler {

	@Override
	public void onWorldTimeIncrement(Dot dot, final Position currentPosition,
			Velocity currentVelocity, Random prng) {

		if (!dot.acceptingNewManeuvers())
			return;

		if (!dot.getContainedBySurface()) {
			if (!dot.isComingAbout()) {
				Segment closestEdge = dot.getSurface().getClosestSegmentTo(currentPosition);
				if (closestEdge == null) {
					return;
				}

				Position closestPointOnEdge = closestEdge.getClosestPointTo(currentPosition);
				float distance = closestPointOnEdge.getDistanceTo(currentPosition);

				if (isZero(distance) || isNaN(distance) || isInfinite(distance)) {
					// no usable distance to the edge; fall back to a random maneuver
					if (dot.feelsLikeAcceptingRandomManeuver())
						dot.addManeuver(new AccelerationManeuver.Random(prng, currentPosition, currentVelocity));
				} else {
					TwoSpaceVector dotPointingToSegment = closestPointOnEdge.getVectorTo(
							currentPosition, distance);

					// This is negative when the velocity points away from the edge point.
					float shadow = currentVelocity.getDotProduct(dotPointingToSegment);

					if (isLessThan(shadow, 0)) {
						// This is the velocity's component along the toward-edge axis; since
						// shadow is negative, it points away from the edge.
						Velocity cat = new Velocity(dotPointingToSegment.magnify(shadow));
						AccelerationManeuver.ComeAboutVector avertance = new AccelerationManeuver.ComeAboutVector(prng, currentPosition, cat);
						dot.addComeAboutManeuver(avertance);
					} else {
						// The same lifespan sets both the bound below and the maneuver's duration,
						// which keeps the two consistent.
						int lifespan = Maneuver.getRandomLifeSpan(prng);
						// Bound is 2·distance/lifespan², the pull that covers the distance from rest
						// in lifespan ticks; lifespan 20 at distance 100 gives an acceleration below 0.5.
						float acceleration = prng.nextFloat() * (2 * distance / (lifespan * lifespan));
						Acceleration a = new Acceleration(dotPointingToSegment.magnify(acceleration));
						AccelerationManeuver.ComeAboutVector pull = new AccelerationManeuver.ComeAboutVector(lifespan, currentPosition, currentVelocity, a);
						dot.addComeAboutManeuver(pull);
					}
				}
			}
		} else {
			if (dot.feelsLikeAcceptingRandomManeuver())
				dot.addManeuver(new AccelerationManeuver.Random(prng, currentPosition, currentVelocity));
		}
	}
}
