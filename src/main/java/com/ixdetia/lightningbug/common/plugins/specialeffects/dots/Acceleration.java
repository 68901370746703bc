/*
 * A two-component vector for acceleration, built from another vector, from separate x and y
 * values, from one value used for both axes, or from an array.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

public class Acceleration extends TwoSpaceVector {

    public Acceleration(TwoSpaceVector o) {
        super(o);
    }

    public Acceleration(float axVal, float ayVal) {
        super(axVal, ayVal);
    }

    public Acceleration(float aVal) {
        this(aVal, aVal);
    }

    public Acceleration (float[] values) {
        super(values);
    }
}
