/*
 * Two-component float vector whose operations each return a new instance rather than changing the
 * receiver. The constructor stores the components as final fields, copies them into the
 * two-element array v and computes the Euclidean magnitude once, so these are never recomputed
 * later. Two vectors are equal when FloatUtil.areEqual accepts both pairs of components.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

import com.ixdetia.lightningbug.common.FloatUtil;

public class TwoSpaceVector
{
    public final float x;
    public final float y;
    public final float m; // magnitude
    /**
     * Holds the same values as x and y, in that order, and is read by getDotProduct.
     */
    public final float[] v;

    public TwoSpaceVector(TwoSpaceVector v)
    {
        this(v.x, v.y);
    }

    public TwoSpaceVector(float[] v)
    {
        this(v[0], v[1]);
    }

    public TwoSpaceVector(float x, float y)
    {
        this.x = x;
        this.y = y;
        this.v = new float[] { x, y };
        // Computed once per instance; for example (3, 4) gives m = 5.
        this.m = (float)Math.sqrt(x*x + y*y);
    }
    
    /**
     * Swaps the components and negates the new x, so (1, 0) becomes (0, 1) and (0, 1) becomes (-1,
     * 0).
     */
    public final TwoSpaceVector getOrthogonalVector()
    {
        return new TwoSpaceVector(-this.y, this.x);
    }

    public final TwoSpaceVector add(TwoSpaceVector u)
    {
        return this.add(u.v);
    }

    public final TwoSpaceVector add(float[] u)
    {
        return new TwoSpaceVector(this.x + u[0], this.y + u[1]);
    }

    public final TwoSpaceVector magnify(float scalar)
    {
        return new TwoSpaceVector(scalar * this.x,
              scalar * this.y);
    }

    /**
     * Subtracts u from this, so the result points from u toward this: (5, 5) to (2, 1) gives (3,
     * 4).
     */
    public final TwoSpaceVector getVectorTo(TwoSpaceVector u)
    {
        return new TwoSpaceVector(this.x - u.x, this.y - u.y);
    }
    
    public final TwoSpaceVector getVectorTo(TwoSpaceVector u, float divideBy)
    {
        return new TwoSpaceVector((this.x - u.x)/divideBy, (this.y - u.y)/divideBy);
    }

    /**
     * Divides that difference by its own length. If the two points coincide, the distance is 0 and
     * both components become NaN.
     */
    public final TwoSpaceVector getUnitVectorTo(TwoSpaceVector u)
    {
        return getVectorTo(u, this.getDistanceTo(u));
    }

    public final float getDistanceTo(TwoSpaceVector u)
    {
        float p = this.x - u.x;
        float q = this.y - u.y;
        return (float)Math.sqrt(p*p + q*q);
    }

    public final float getDotProduct(TwoSpaceVector u)
    {
        return this.getDotProduct(u.v);
    }

    public final float getDotProduct(float[] u)
    {
        return this.v[0]*u[0] + this.v[1]*u[1];
    }

    @Override public boolean equals(Object o)
    {
        // instanceof is false for null, so a null argument returns false before the cast.
        if (!(o instanceof TwoSpaceVector)) return false;
        return this.equals((TwoSpaceVector)o);
    }

    public final boolean equals(TwoSpaceVector v)
    {
        // Only x and y are compared, because m and v are derived from them.
        return FloatUtil.areEqual(this.x, v.x) &&
               FloatUtil.areEqual(this.y, v.y);
    }
    
}
