/*
 * A circular surface for dots. It tests whether a point is inside, finds the nearest rim point and
 * the tangent segment there, and steps a point along the rim by rotation. Moving returns a new
 * circle and leaves this one unchanged. Rotating returns the same object, since a circle looks the
 * same after turning. The constructor also builds a bounding box from two opposite corners and a
 * clockwise Android Path.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

import android.graphics.Path;

import com.ixdetia.lightningbug.common.FloatUtil;

public class Circle extends TwoSpaceSurface {

    private final float mCircumference;

    public Circle(Position c, float radius) {
        mCenter = c;
        mRadius = radius;
        mCircumference = (float) (2 * radius * Math.PI);

        mBoundingBox = new Prism(
                c.moveBy(new float[] {-radius, radius}),
                c.moveBy(new float[] {radius, -radius})
        );

        mPath = new android.graphics.Path();
        mPath.addCircle(c.x, c.y, radius, android.graphics.Path.Direction.CW);
    }

    @Override
    public boolean contains(Position p) {
        return FloatUtil.isLessThanOrEqual(p.getDistanceTo(mCenter), mRadius);
    }

    @Override
    public Position getClosestPointTo(Position p) {
        // Takes the unit vector between the center and p, scales it to the negated radius, and
        // adds it to the center, so the result lies at distance radius from the center.
        return new Position(mCenter.add(
                mCenter.getUnitVectorTo(p).magnify(mRadius * -1)
        ));
    }

    @Override
    public Segment getClosestSegmentTo(Position p) {
        Position closestP = getClosestPointTo(p);
        TwoSpaceVector uv = mCenter.getUnitVectorTo(closestP);
        TwoSpaceVector ortho = uv.getOrthogonalVector();
        // The orthogonal of the radial direction at the rim point gives the tangent direction
        // there.
        return new Segment(closestP, closestP.moveBy(ortho));
    }

    @Override
    public TwoSpaceSurface moveBy(TwoSpaceVector by) {
        return new Circle(mCenter.moveBy(by), mRadius);
    }

    @Override
    public TwoSpaceSurface moveTo(TwoSpaceVector to) {
        return new Circle(new Position(to), mRadius);
    }

    @Override
    public Position traceToNextPoint(Position p, float stepLength, android.graphics.Path.Direction d) {
        float stepWeightUnit = 4.0f;
        // theta is the rotation angle in radians. With radius 50 the circumference is about
        // 314.16, so a stepLength of 10 gives 40 / 314.16 ≈ 0.127.
        float theta = stepLength * stepWeightUnit / mCircumference;

        if (d == android.graphics.Path.Direction.CCW) {
            theta *= -1;
        }

        //2D rotation matrix rows
        float[] row1 = new float[] {(float) Math.cos(theta), (float) -Math.sin(theta) };
        float[] row2 = new float[] {(float) Math.sin(theta), (float) Math.cos(theta) };

        //get a vector from origin to mC
        TwoSpaceVector oTc = Position.ORIGIN.getVectorTo(mCenter);
        //translate p by the origin-to-center vector
        Position norm = p.moveBy(oTc);
        //calc dot product for norm and rows of matrix
        float x1 = norm.getDotProduct(row1);
        float y1 = norm.getDotProduct(row2);
        //rotated point minus the vector from origin to mC
        return new Position(x1 - oTc.v[0], y1 - oTc.v[1]);
    }

    @Override
    public TwoSpaceSurface rotateSurface(double theta) {
        return this;
    }
}
