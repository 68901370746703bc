/*
 * A three-segment polygon running a→b→c→a. The point-and-segment constructor takes the segment's
 * end before its start, which reverses that edge's direction in the ring.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

public class Triangle extends Polygon {

	private static final long serialVersionUID = 1L;

	public final Position a;
	public final Position b;
	public final Position c;

	public Triangle(Position point, Segment segment) {
		this(point, segment.end, segment.start);
	}

	public Triangle(Position a, Position b, Position c) {
		super(new Segment[] { new Segment(a, b), new Segment(b, c), new Segment(c, a) });
		this.a = a;
		this.b = b;
		this.c = c;
	}
}
