package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

import android.graphics.Path;

/**
 * Subclass constructors must set all four fields; the getters return them directly, so callers
 * share these objects.
 */
public abstract class TwoSpaceSurface {
	protected Position mCenter;
	protected Prism mBoundingBox;
	protected Path mPath;
	/**
	 * Distance from mCenter to the first vertex in Polygon, not the largest vertex distance.
	 */
	protected float mRadius;

	public Position getCenter() {
		return mCenter;
	}
	
	public float getRadius() {
		return mRadius;
	}

	/**
	 * For a Prism this is the Prism itself.
	 */
	public final Prism getBoundingBox() {
		return mBoundingBox;
	}

	public final Path getPath() {
		return mPath;
	}

	/**
	 * Polygon's implementation returns a new surface and leaves this one unchanged.
	 */
	public abstract TwoSpaceSurface moveTo(TwoSpaceVector destination);

	public final TwoSpaceSurface moveTo(float destinationX, float destinationY) {
		return moveTo(new TwoSpaceVector(destinationX, destinationY));
	}

	/**
	 * Rotates the surface by the specified angle in radians
	 * 
	 * @param radians
	 * @return a rotated surface
	 */
	public abstract TwoSpaceSurface rotateSurface(double radians);

	/**
	 * Returns the closest Edge to the point, even if it is ludicrously far away
	 * 
	 * @param position
	 *            The point whose coordinates are used to measure distance
	 * @return the Edge closest to the specified location.
	 */
	public abstract Segment getClosestSegmentTo(Position position);
	
	/**
	 * Returns the closest point on the closest edge to the origin, whether that is restricted to a vertex or not
	 * 
	 * @param origin The Position for which the point should be closest to
	 * @return the closest point (either on the edge or an arbitrary vertex) to origin
	 */
	public abstract Position getClosestPointTo(Position origin);
	
	/**
	 * Convenience overload; both moveBy forms return a new surface in Polygon.
	 */
	public TwoSpaceSurface moveBy(float dX, float dY) {
		return moveBy(new TwoSpaceVector(dX, dY));
	}

	public abstract TwoSpaceSurface moveBy(TwoSpaceVector vector);
	
	/**
	 * Tells whether a position lies inside this surface or on its edge.
	 * 
	 * @param position
	 *            The point to test
	 * @return true if the position is inside or on the surface
	 */
	public abstract boolean contains(Position position);

	/**
	 * Starting from (startPoint) Return a new position that is (distance) pixels away from it, going around the surface in the direction specified (direction)
	 * 
	 * @param startPoint
	 *            Position to start at; should be on the surface
	 * @param distance
	 *            Distance in pixels to go around
	 * @param direction
	 *            Direction to come around in
	 * @return Position indicating where a particle, starting at (startPoint) should "be" after traveling (distance) pixels around the surface in direction (direction)
	 */
	public abstract Position traceToNextPoint(Position startPoint, float distance, Path.Direction direction);
}
