/*
 * Pulls a dot toward its surface each tick. Once the dot is within 6 units, it snaps the dot onto
 * the surface and hands control to a TraceSurface running in a fixed direction. While pulling, it
 * clears the dot's maneuvers and zeroes its velocity so that only this handler moves the dot. A
 * change of surface, detected by reference, sends it back to pulling.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

import android.graphics.Path;

import com.ixdetia.lightningbug.common.FloatUtil;

import java.util.Random;

/**
 * An implementation of <code>WorldTimeIncrementHandler</code> that attempts
 * to move a <code>Dot</code> toward its TwoSpaceSurface.
 */
public class GravitateToSurface implements WorldTimeIncrementHandler {

    private static final int EVENT_HORIZON = 6;

    private final Path.Direction mD;
    private final float mPseudoGravity;
    private TraceSurface mTraceHandler;
    private boolean mUseTraceHandler;
    private TwoSpaceSurface mSurface;

    public GravitateToSurface () {
        this(new Random().nextBoolean() ? Path.Direction.CCW : Path.Direction.CW);
    }

    public GravitateToSurface(Path.Direction d) {
        mD = d;
        // The per-tick pull distance, in [5, 12.25).
        mPseudoGravity = (new Random().nextFloat() * 7.25f) + 5;
        mUseTraceHandler = false;
    }

    @Override
    public void onWorldTimeIncrement(Dot d, Position p, Velocity v, Random r) {
        if (mSurface == null) {
            //first tick
            mSurface = d.getSurface();
        } else if (mSurface != d.getSurface()){
            //surface has changed
            mSurface = d.getSurface();
            mUseTraceHandler = false;
        }

        if (mUseTraceHandler) {
            mTraceHandler.onWorldTimeIncrement(d, p, v, r);
            return;
        }

        d.clearManeuvers();
        d.setVelocity(new Velocity(0));
        
        Position closestPointToSurface = mSurface.getClosestPointTo(p);
        float distToSurface = p.getDistanceTo(closestPointToSurface);

        if (FloatUtil.isLessThanOrEqual(distToSurface, EVENT_HORIZON)) {
            d.setPosition(closestPointToSurface); 
            mUseTraceHandler = true;
            // Each arrival at the surface starts a fresh tracer from the snapped point.
            mTraceHandler = new TraceSurface(mD);
        }
        else if (FloatUtil.isGreaterThan(distToSurface, EVENT_HORIZON)) {
            TwoSpaceVector uv = closestPointToSurface.getUnitVectorTo(p);
            d.setPosition(p.moveBy(uv.magnify(mPseudoGravity)));
        }
    }
}
