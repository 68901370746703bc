/*
 * Holds one directed edge from start to end, with values computed once for the queries: bounds,
 * slope and intercept, a unit direction u, a full displacement v, and a copy trimmed by DEADZONE
 * at each end. The constructor sorts the edge into horizontal, vertical or slanted and trims along
 * it accordingly. getClosestPointTo and getDistanceTo measure to the trimmed copy, while the True
 * variants measure to the full edge.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

import static com.ixdetia.lightningbug.common.FloatUtil.areEqual;
import static com.ixdetia.lightningbug.common.FloatUtil.areNotEqual;
import static com.ixdetia.lightningbug.common.FloatUtil.isGreaterThan;
import static com.ixdetia.lightningbug.common.FloatUtil.isLessThan;

public class Segment {
	private static final float DEADZONE = 10;

	public final Position start;
	public final Position end;
	public final float minX;
	public final float maxX;
	public final float minY;
	public final float maxY;
	public final float slope;
	public final float intercept;
	public final TwoSpaceVector u;
	public final TwoSpaceVector v;
	public final boolean isHorizontal;
	public final boolean isVertical;

	private final Position start_adjusted;
	private final Position end_adjusted;
	private final float dX_adjusted;
	private final float dY_adjusted;
	private final float lengthSquared_adjusted;

	public Segment(float x1, float y1, float x2, float y2) {
		this(new Position(x1, y1), new Position(x2, y2));
	}

	public Segment(Position start, Position end) {
		this.start = start;
		this.end = end;
		minX = Math.min(start.x, end.x);
		maxX = Math.max(start.x, end.x);
		minY = Math.min(start.y, end.y);
		maxY = Math.max(start.y, end.y);
		// A vertical edge divides by zero here, giving an infinite or NaN slope. contains checks
		// isVertical before it uses slope.
		slope = (end.y - start.y) / (end.x - start.x);
		intercept = start.y - start.x * slope;
		v = end.getVectorTo(start);
		if (areEqual(start.y, end.y) && areNotEqual(start.x, end.x)) {
			isHorizontal = true;
			isVertical = false;
			u = new TwoSpaceVector(Math.signum(end.x - start.x), 0);
			if (isLessThan(start.x, end.x)) {
				// For example, (0,5) to (100,5) trims to (10,5)-(90,5), so dX_adjusted is 80 and
				// lengthSquared_adjusted is 6400.
				start_adjusted = (new Position(start.x + DEADZONE, start.y));
				end_adjusted = (new Position(end.x - DEADZONE, end.y));
			} else {
				start_adjusted = (new Position(start.x - DEADZONE, start.y));
				end_adjusted = (new Position(end.x + DEADZONE, end.y));
			}
			dX_adjusted = (end_adjusted.x - start_adjusted.x);
			dY_adjusted = (0);
			lengthSquared_adjusted = (dX_adjusted * dX_adjusted);
		} else if (areEqual(start.x, end.x) && areNotEqual(start.y, end.y)) {
			isHorizontal = false;
			isVertical = true;
			u = new TwoSpaceVector(0, Math.signum(end.y - start.y));
			if (isLessThan(start.y, end.y)) {
				start_adjusted = (new Position(start.x, start.y + DEADZONE));
				end_adjusted = (new Position(end.x, end.y - DEADZONE));
			} else {
				start_adjusted = (new Position(start.x, start.y - DEADZONE));
				end_adjusted = (new Position(end.x, end.y + DEADZONE));
			}
			dX_adjusted = (0);
			dY_adjusted = (end_adjusted.y - start_adjusted.y);
			lengthSquared_adjusted = (dY_adjusted * dY_adjusted);
		} else {
			isHorizontal = false;
			isVertical = false;
			u = end.getUnitVectorTo(start);
			// DEADZONE along the segment, split between x and y by the unit vector.
			float dX = DEADZONE * Math.abs(u.x), dY = DEADZONE * Math.abs(u.y);
			// With a positive slope, x and y grow together, so both offsets share a sign; with a
			// negative slope the signs are opposite. For (0,0) to (30,40) the offsets are 6 and 8,
			// which trims the edge to (6,8)-(24,32).
			if (Math.signum(slope) > 0) {
				if (isLessThan(start.x, end.x)) {
					start_adjusted = (new Position(start.x + dX, start.y + dY));
					end_adjusted = (new Position(end.x - dX, end.y - dY));
				} else {
					start_adjusted = (new Position(start.x - dX, start.y - dY));
					end_adjusted = (new Position(end.x + dX, end.y + dY));
				}
			} else {
				if (isLessThan(start.x, end.x)) {
					start_adjusted = (new Position(start.x + dX, start.y - dY));
					end_adjusted = (new Position(end.x - dX, end.y + dY));
				} else {
					start_adjusted = (new Position(start.x - dX, start.y + dY));
					end_adjusted = (new Position(end.x + dX, end.y - dY));
				}
			}
			dX_adjusted = (end_adjusted.x - start_adjusted.x);
			dY_adjusted = (end_adjusted.y - start_adjusted.y);
			float m = start_adjusted.getDistanceTo(end_adjusted); // magnitude
			// The trimmed length is the full length minus 2·DEADZONE, 30 in that example, which
			// squares to 900.
			lengthSquared_adjusted = (m * m);
		}
	}

	/**
	 * A new Segment recomputes every derived value for the shifted endpoints.
	 */
	public final Segment moveBy(float[] v) {
		return new Segment(start.x + v[0], start.y + v[1], end.x + v[0], end.y + v[1]);
	}

	/**
	 * Projects p onto the trimmed edge as a fraction t and clamps to its ends. With (10,5)-(90,5),
	 * p=(50,0) gives t=0.5 and returns (50,5), while p=(0,0) gives t<0 and returns (10,5).
	 */
	public final Position getClosestPointTo(Position p) {
		float dPX = p.x - start_adjusted.x;
		float dPY = p.y - start_adjusted.y;
		float t = (dPX * dX_adjusted + dPY * dY_adjusted) / lengthSquared_adjusted;
		if (isLessThan(t, 0)) {
			return start_adjusted;
		} else if (isGreaterThan(t, 1)) {
			return end_adjusted;
		} else {
			return new Position(start_adjusted.x + dX_adjusted * t, start_adjusted.y + dY_adjusted * t);
		}
	}

	public final float getDistanceTo(Position position) {
		return position.getDistanceTo(getClosestPointTo(position));
	}

	public final Position getTrueClosestPointTo(Position position) {
		// Uses the same projection against the full edge, with v.m as its length. Outside 0..1 the
		// segment's own start or end object is returned, not a copy.
		float t = position.getVectorTo(start).getDotProduct(v) / (v.m * v.m);
		if (isLessThan(t, 0)) {
			return start;
		} else if (isGreaterThan(t, 1)) {
			return end;
		} else {
			return start.moveBy(v.magnify(t));
		}
	}

	public final float getTrueDistanceTo(Position position) {
		return position.getDistanceTo(getTrueClosestPointTo(position));
	}
}
