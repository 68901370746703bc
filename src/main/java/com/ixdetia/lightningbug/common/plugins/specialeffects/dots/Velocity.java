/*
 * Velocity vector whose Accelerate step adds an acceleration and limits each component separately
 * to the range from -6 to 6.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

public class Velocity extends TwoSpaceVector
{
    private static final float MAX = 6;
    private static final float MIN = -6;

    public Velocity(TwoSpaceVector v)
    {
        super(v);
    }

    public Velocity(float[] v)
    {
        super(v);
    }

    public Velocity(float x, float y)
    {
        super(x, y);
    }

    /**
     * Uses the same value for both components.
     */
    public Velocity(float v)
    {
        this(v, v);
    }

    public Velocity(Velocity v)
    {
        this(v.x, v.y);
    }

    public Velocity Accelerate(Acceleration a)
    {
        // Each axis is clamped on its own. For example, x = 5 with a.x = 3 gives 6, and -5 with -2
        // gives -6. The magnitude can therefore reach 6√2, about 8.49.
        float x = Math.max(Math.min(this.x + a.x, MAX), MIN);
        float y = Math.max(Math.min(this.y + a.y, MAX), MIN);
        return new Velocity(x, y);
    }
}
