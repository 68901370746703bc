/*
 * A four-corner polygon whose segments are ordered nw→ne→se→sw→nw. Polygon uses a Prism as its own
 * bounding box.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

public class Prism extends Polygon {

	private static final long serialVersionUID = 1L;

	public final Position nw;
	public final Position ne;
	public final Position se;
	public final Position sw;

	public Prism(float left, float right, float top, float bottom) {
		this(new Position(left, top), new Position(right, top), new Position(right, bottom), new Position(left, bottom));
	}

	public Prism(Position nw, Position se) {
		this(nw, new Position(se.x, nw.y), se, new Position(nw.x, se.y));
	}

	public Prism(Position nw, Position ne, Position se, Position sw) {
		super(new Segment[] { new Segment(nw, ne), new Segment(ne, se), new Segment(se, sw), new Segment(sw, nw) });
		// The corner fields are assigned only after super returns, so they are still null while
		// Polygon's constructor runs.
		this.nw = nw;
		this.ne = ne;
		this.se = se;
		this.sw = sw;
	}
}
