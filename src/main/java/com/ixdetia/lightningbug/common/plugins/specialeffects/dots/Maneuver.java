/*
 * Base for per-tick velocity changes whose lifetime is counted in ticks. Dot increments the age
 * before checking expiry and only then applies the maneuver, so a lifespan of L is applied L
 * times.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

import java.util.Random;

public abstract class Maneuver {

    private final int mLifeSpan;
    protected int mAge = 0;

    protected Position mP0;

    protected Velocity mV0;


    /**
     * Predetermined life span in ticks
     */
    public Maneuver(int lifeSpan, Position p0, Velocity v0) {
        mLifeSpan = lifeSpan;
        mP0 = p0;
        mV0 = v0;
    }

    public final boolean hasExpired() {
        return (mAge > mLifeSpan);
    }

    public final void incrementAge() { mAge++; }

    private static final int LIFESPAN_LBOUND = 10;
    private static final int LIFESPAN_UBOUND = 25;

    public static int getRandomLifeSpan(Random r) {
        // nextInt(25) adds 0 to 24, so lifespans run from 10 to 34 ticks.
        return (LIFESPAN_LBOUND + r.nextInt(LIFESPAN_UBOUND));
    }

    /**
     * Random life span in ticks
     */
    public Maneuver(Random r, Position p0, Velocity v0) {
        this(getRandomLifeSpan(r), p0, v0);
    }

    public abstract Velocity applyManeuver(Velocity v);

}
