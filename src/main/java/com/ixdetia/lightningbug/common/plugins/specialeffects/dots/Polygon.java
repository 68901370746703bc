/*
 * Models a closed shape as an ordered ring of segments and answers the geometric queries that dot
 * handlers make against it. Construction collects the distinct endpoints, then derives the
 * centroid, radius, bounding box and drawing path from them. Nearest-segment queries measure
 * either to deadzone-trimmed segments or to the full ones. Tracing follows the array order given
 * to the constructor. Moving or rotating builds a new Polygon instead of changing this one.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

import static com.ixdetia.lightningbug.common.FloatUtil.areEqual;
import static com.ixdetia.lightningbug.common.FloatUtil.isGreaterThan;
import static com.ixdetia.lightningbug.common.FloatUtil.isGreaterThanOrEqual;
import static com.ixdetia.lightningbug.common.FloatUtil.isLessThan;
import static com.ixdetia.lightningbug.common.FloatUtil.isLessThanOrEqual;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class Polygon extends TwoSpaceSurface {

	private static final long serialVersionUID = 1L;

	private List<Segment> mSegments;
	private List<Position> mPoints;

	public Polygon(Segment[] segments) {
		loadSegments(segments);
	}

	private void loadSegments(Segment[] segments) {
		mSegments = new ArrayList<Segment>(segments.length);
		mPoints = new ArrayList<Position>(segments.length);
		for (Segment s : segments) {
			mSegments.add(s);
			// Shared endpoints are stored once, by the list's equals-based contains, so a square
			// yields four points, not eight.
			if (!mPoints.contains(s.start))
				mPoints.add(s.start);
			if (!mPoints.contains(s.end))
				mPoints.add(s.end);
		}
		initializeCentroid();
		initializeBoundingBox();
		initializePath();
	}

	private void initializeCentroid() {
		// This is the plain mean of the distinct vertices, not the area centroid. An empty array
		// leaves n at zero, and get(0) then throws.
		int n = mPoints.size();
		float x = 0, y = 0;
		for (Position p : mPoints) {
			x += p.x;
			y += p.y;
		}
		mCenter = new Position(x / n, y / n);
		// The radius is the distance to the first collected vertex only, not to the farthest one.
		mRadius = mCenter.getDistanceTo(mPoints.get(0));
	}

	private void initializeBoundingBox() {
		// Prism's constructor reaches this method through Polygon's, so building a new Prism here
		// would recurse without end. A Prism therefore serves as its own box.
		if (this instanceof Prism) {
			mBoundingBox = (Prism) this;
			return;
		} else {
			float left = Integer.MAX_VALUE, right = Integer.MIN_VALUE, top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;

			int n = mSegments.size();
			if (n < 3) {
				// no real edges here
				mBoundingBox = new Prism(150, 50, 150, 50);
				return;
			} else {
				for (Position p : mPoints) {
					if (isGreaterThan(left, p.x))
						left = p.x;
					if (isLessThan(right, p.x))
						right = p.x;
					if (isGreaterThan(top, p.y))
						top = p.y;
					if (isLessThan(bottom, p.y))
						bottom = p.y;
				}
			}
			mBoundingBox = new Prism(left, right, top, bottom);
			return;
		}
	}

	private void initializePath() {
		// Each segment becomes its own subpath, so the path is a set of separate lines, not one
		// joined contour.
		mPath = new Path();
		for (Segment s : mSegments) {
			mPath.moveTo(s.start.x, s.start.y);
			mPath.lineTo(s.end.x, s.end.y);
		}
	}

	public int getN() {
		return mSegments.size();
	}

	@Override
	public Position traceToNextPoint(Position startPoint, float delta, Path.Direction direction) {
		Segment startSegment = getTrueClosestSegmentTo(startPoint);
		Position currentPoint = startSegment.getTrueClosestPointTo(startPoint);
		float distance;
		Segment destinationSegment;

		if (direction == Path.Direction.CW) {
			distance = currentPoint.getDistanceTo(startSegment.end);
			// Only one vertex is crossed per call. On segment (0,0)-(10,0), starting from (8,0)
			// with delta 5, the distance is 2, so the result is the next segment's start moved 3
			// along its unit vector.
			if (isLessThan(distance, delta)) {
				destinationSegment = nextSegment(startSegment);
				delta -= distance;
				currentPoint = destinationSegment.start;
			} else {
				destinationSegment = startSegment;
			}
		} else {
			distance = currentPoint.getDistanceTo(startSegment.start);
			if (isLessThan(distance, delta)) {
				destinationSegment = previousSegment(startSegment);
				delta -= distance;
				currentPoint = destinationSegment.end;
			} else {
				destinationSegment = startSegment;
			}
			// Backward motion runs against the unit vector, hence the sign flip.
			delta *= -1;
		}
		return currentPoint.moveBy(destinationSegment.u.magnify(delta));
	}

	private Segment nextSegment(Segment startSegment) {
		int index = mSegments.indexOf(startSegment);
		if (index < 0)
			return null;
		if (index == mSegments.size() - 1)
			index = -1;
		return mSegments.get(index + 1);
	}

	private Segment previousSegment(Segment startSegment) {
		int index = mSegments.indexOf(startSegment);
		if (index < 0)
			return null;
		if (index == 0)
			index = mSegments.size();
		return mSegments.get(index - 1);
	}

	@Override
	public TwoSpaceSurface moveTo(TwoSpaceVector destination) {
		int n = mSegments.size();
		// Shifting every endpoint by this vector lands the centroid on destination. The result is
		// always a plain Polygon.
		TwoSpaceVector centerToDestination = destination.getVectorTo(mCenter);

		Segment[] newSegments = new Segment[n];
		Segment hold;
		for (int i = 0; i < n; i++) {
			hold = mSegments.get(i);
			newSegments[i] = new Segment(hold.start.moveBy(centerToDestination), hold.end
					.moveBy(centerToDestination));
		}

		return new Polygon(newSegments);
	}

	@Override
	public TwoSpaceSurface rotateSurface(double radians) {
		if (radians == 0)
			return this;
		int n = mSegments.size();
		float sin = (float) Math.sin(radians);
		float cos = (float) Math.cos(radians);
		// These are the rows of the standard rotation matrix: a point dotted with top gives x cos
		// − y sin, and dotted with bottom gives x sin + y cos.
		float[] top = { cos, -sin };
		float[] bottom = { sin, cos };

		Segment hold;
		Segment[] newSegments = new Segment[n];
		TwoSpaceVector originToCenter = Position.ORIGIN.getVectorTo(mCenter);
		for (int i = 0; i < n; i++) {
			// Shift the centroid to the origin, rotate, then shift back, so the shape turns about
			// its own centroid. At π/2 a relative point (1,0) becomes (0,1).
			hold = mSegments.get(i).moveBy(originToCenter.v);
			newSegments[i] = new Segment(hold.start.getDotProduct(top) - originToCenter.v[0], hold.start
					.getDotProduct(bottom)
					- originToCenter.v[1], hold.end.getDotProduct(top) - originToCenter.v[0], hold.end
					.getDotProduct(bottom)
					- originToCenter.v[1]);
		}
		return new Polygon(newSegments);
	}

	@Override
	public Segment getClosestSegmentTo(Position position) {
		// Starting from the first segment means this returns non-null for any non-empty list,
		// while getTrueClosestSegmentTo starts from null.
		Segment shortestSegment = mSegments.get(0);
		float shortestDistance = Float.MAX_VALUE;

		float currentDistance;
		for (Segment s : mSegments) {
			currentDistance = s.getDistanceTo(position);
			if (isGreaterThan(shortestDistance, currentDistance)) {
				shortestDistance = currentDistance;
				shortestSegment = s;
			}
		}
		return shortestSegment;
	}

	public Segment getTrueClosestSegmentTo(Position position) {
		Segment shortestSegment = null;
		float shortestDistance = Float.MAX_VALUE;

		float currentDistance;
		for (Segment s : mSegments) {
			currentDistance = s.getTrueDistanceTo(position);
			if (isGreaterThan(shortestDistance, currentDistance)) {
				shortestDistance = currentDistance;
				shortestSegment = s;
			}
		}
		return shortestSegment;
	}

	@Override
	public Position getClosestPointTo(Position origin) {
		Segment segment = getClosestSegmentTo(origin);

		return segment.getClosestPointTo(origin);
	}

	@Override
	public boolean contains(Position p) {
		// even-odd rule: count edges lying above the point; points on an edge count as inside

		int hits = 0;
		// For the square (0,0)-(10,10): at (5,5) only the edge at y=10 has p.y below its y, so one
		// hit means inside. At (5,-5) both horizontal edges do, so two hits mean outside.
		for (Segment s : mSegments) {
			if (s.isHorizontal) {
				if (isGreaterThanOrEqual(p.x, s.minX) && isLessThanOrEqual(p.x, s.maxX)) {
					if (areEqual(p.y, s.start.y)) {
						return true;
					} else if (isLessThan(p.y, s.start.y)) {
						hits++;
					}
				}
			} else if (s.isVertical) {
				// Vertical edges are only checked for the point lying on them and never add a hit.
				if (areEqual(p.x, s.start.x)) {
					if (isGreaterThanOrEqual(p.y, s.minY) && isLessThanOrEqual(p.y, s.maxY)) {
						return true;
					}
				}
			} else if (isGreaterThanOrEqual(p.x, s.minX) && isLessThanOrEqual(p.x, s.maxX)) {
				if (isLessThan(p.y, s.slope * p.x + s.intercept)) {
					hits++;
				}
			}
		}
		return hits % 2 != 0;
	}

	@Override
	public TwoSpaceSurface moveBy(TwoSpaceVector rhs) {
		int n = mSegments.size();
		List<Segment> newSegments = new ArrayList<Segment>(n);

		Segment hold;
		for (int i = 0; i < n; i++) {
			hold = mSegments.get(i);
			newSegments.add(hold.moveBy(rhs.v));
		}
		return new Polygon(newSegments.toArray(new Segment[n]));
	}
}
