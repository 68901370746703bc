/*
 * A two-dimensional point built on TwoSpaceVector. Each moveBy overload builds a new Position
 * offset by a velocity, a float pair or a vector, and ORIGIN is the shared zero point used when
 * rotating.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

public class Position extends TwoSpaceVector {
	public final static Position ORIGIN = new Position(0, 0);

	public Position(float[] v) {
		super(v);
	}

	public Position(float x, float y) {
		super(x, y);
	}

	public Position(TwoSpaceVector rhs) {
		super(rhs);
	}

	public final Position moveBy(Velocity velocity) {
		return new Position(x + velocity.x, y + velocity.y);
	}

	public final Position moveBy(float[] vector) {
		return new Position(add(vector));
	}

	public final Position moveBy(TwoSpaceVector vector) {
		return moveBy(vector.v);
	}
}
