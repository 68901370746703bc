/*
 * A single animated dot that owns its position, velocity, surface, up to three active maneuvers,
 * and a depth that decides whether it is drawn and how large. Each world tick,
 * handleWorldTimeIncremented holds the maneuver-list lock while it: records whether the surface
 * contains the dot; lets the optional WorldTimeIncrementHandler rewrite the dot's state; ages and
 * applies the maneuvers; moves the dot by the resulting velocity; and advances the depth and
 * flicker counters. A surface must be set before the first tick.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Dot {

    private TwoSpaceSurface mSurface;

    /**
     * Set at the start of every tick, before the handler or the kinetics move the dot.
     */
    private boolean mContainedBySurface;

    public TwoSpaceSurface getSurface() { return mSurface; }

    public void setSurface(TwoSpaceSurface s) { mSurface = s; }

    public boolean getContainedBySurface() {
        return mContainedBySurface;
    }

    private Random mR;

    public Random getR() { return mR; }

    private Position mP;

    public Position getPosition() { return mP; }

    public void setPosition(Position p) { mP = p; }

    private Velocity mV;

    public Velocity getVelocity() { return mV; }

    public void setVelocity(Velocity v) { mV = v; }

    private WorldTimeIncrementHandler mWorldTimeHandler;

    public WorldTimeIncrementHandler getWorldTimeHandler() { return mWorldTimeHandler; }

    public void setWorldTimeHandler(WorldTimeIncrementHandler h) { mWorldTimeHandler = h; }

    private List<Maneuver> mManeuvers;

    public void clearManeuvers() {
        // Also drops the come-about reference, so isComingAbout turns false at once instead of
        // waiting for expiry.
        synchronized (mManeuvers) {
            mManeuvers.clear();
            mComeAboutManeuver = null;
        }
    }

    private AccelerationManeuver.ComeAboutVector mComeAboutManeuver;

    public boolean isComingAbout() {
        // The reference is not cleared when the maneuver expires and leaves the list, so this
        // expiry check is what ends the come-about state.
        return ((mComeAboutManeuver != null)
                && (!mComeAboutManeuver.hasExpired()));
    }

    private static final int SIMULTANEOUS_MANEUVERS_LIMIT = 3;

    public boolean acceptingNewManeuvers() {
        synchronized (mManeuvers) {
            // An add is accepted below size 3, so the list holds at most 3 maneuvers.
            return (mManeuvers.size() < SIMULTANEOUS_MANEUVERS_LIMIT);
        }
    }

    private static final float RANDOM_MANEUVER_PROBABILITY = .75f;

    public boolean feelsLikeAcceptingRandomManeuver() {
        // nextFloat is in [0, 1), so when there is room this answers yes about three times in
        // four.
        return (acceptingNewManeuvers()
                && (mR.nextFloat() <= RANDOM_MANEUVER_PROBABILITY));
    }

    /**
     * Holds the maneuvers found expired during one pass so they can be removed after iterating.
     * Removing them inside the for-each would throw ConcurrentModificationException.
     */
    private List<Maneuver> mExpiredManeuvers;

    public void addComeAboutManeuver(AccelerationManeuver.ComeAboutVector maneuver) {
        synchronized (mManeuvers) {
            // Monitors are reentrant, so acceptingNewManeuvers locking the same list again does
            // not block.
            if (acceptingNewManeuvers()) {
                mComeAboutManeuver = maneuver;
                mManeuvers.add(maneuver);
            }
        }
    }

    public void addManeuver(Maneuver maneuver) {
        synchronized (mManeuvers) {
            if (acceptingNewManeuvers()) {
                mManeuvers.add(maneuver);
            }
        }
    }

    public Dot(Paint gPTemplate, Paint p, Random r) {
        mGlow = gPTemplate;
        mLight = p;
        mBrushColor = p.getColor();
        mR = r;
        mManeuvers = new ArrayList<>();
        mExpiredManeuvers = new ArrayList<>();

        //initialize depth
        mDepth = mR.nextInt(DEPTH_RANGE);
        resetNextDepthToggleCounter();
    }

    public void setComeAboutManeuver(AccelerationManeuver.ComeAboutVector m) {
        mComeAboutManeuver = m;
    }

    private final Paint mGlow;
    private final Paint mLight;
    private int mBrushColor;

    public void setBrushColors(int c) { mBrushColor = c; }

    private static final int DEPTH_RANGE = 3;
    private int mDepth;
    private long mNextDepthToggleCounter;
    private int mFlickerCounter;
    private boolean mFlickerOnNextDepthToggle;

    private static final int DEPTH_TOGGLE_LBOUND_MILLISECONDS = 100;
    private static final int DEPTH_TOGGLE_LBOUND_TICKS = 4;

    private static final int DEPTH_TOGGLE_UBOUND_MILLISECONDS = 1000;
    private static final int DEPTH_TOGGLE_UBOUND_TICKS = 40;

    private static final int DEPTH_TOGGLE_RANGE_TICKS =
            DEPTH_TOGGLE_UBOUND_TICKS - DEPTH_TOGGLE_LBOUND_TICKS;

    private static final int FLICKER_DURATION_LBOUND_MILLISECONDS = 250;
    private static final int FLICKER_DURATION_LBOUND_TICKS = 10;

    private static final int FLICKER_DURATION_UBOUND_MILLISECONDS = 2500;
    private static final int FLICKER_DURATION_UBOUND_TICKS = 100;

    private static final int FLICKER_DURATION_RANGE_TICKS =
            FLICKER_DURATION_UBOUND_TICKS - FLICKER_DURATION_LBOUND_TICKS;

    private static final int FLICKER_INTERVAL_LBOUND_MILLISECONDS = 50;
    private static final int FLICKER_INTERVAL_LBOUND_TICKS = 2;

    private static final int FLICKER_INTERVAL_UBOUND_MILLISECONDS = 200;
    private static final int FLICKER_INTERVAL_UBOUND_TICKS = 8;

    private static final int FLICKER_INTERVAL_RANGE_TICKS =
            FLICKER_INTERVAL_UBOUND_TICKS - FLICKER_INTERVAL_LBOUND_TICKS;

    /**
     * Draw the dot on the canvas at its current position
     */
    public void render(Canvas c) {
        // Colors are applied on every render, so a change made through setBrushColors shows on the
        // next frame.
        mGlow.setColor(mBrushColor);
        mLight.setColor(mBrushColor);

        // Depth doubles as the circle radius, and 0 means the dot is currently dark.
        if (mDepth > 0) {
            c.drawCircle(mP.x, mP.y, mDepth, mGlow);
            c.drawCircle(mP.x, mP.y, mDepth, mLight);
        }
    }

    /**
     * Update the position and velocity of the dot according to the world clock
     */
    public void handleWorldTimeIncremented() {
        synchronized (mManeuvers) {
            mContainedBySurface = mSurface.contains(mP);

            if (mWorldTimeHandler != null) {
                // The handler may replace the position, velocity and maneuvers through the
                // setters, and applyKinetics then reads those updated fields.
                mWorldTimeHandler.onWorldTimeIncrement(this, mP, mV, mR);
            }

            applyKinetics();
            applyDepthEffects();
        }
    }

    private void applyKinetics() {
        // Each live maneuver transforms the velocity in list order, so later maneuvers see the
        // result of earlier ones.
        for (Maneuver m : mManeuvers) {
            m.incrementAge();

            if (m.hasExpired()) {
                mExpiredManeuvers.add(m);
                continue;
            }

            mV = m.applyManeuver(mV);
        }

        for(Maneuver m : mExpiredManeuvers) {
            mManeuvers.remove(m);
        }
        mExpiredManeuvers.clear();

        mP = mP.moveBy(mV);
    }

    private void applyDepthEffects() {
        // A counter of N takes N+1 ticks to toggle. For example, 4 counts down to 0 over four
        // ticks and the fifth tick flips the depth.
        if (mNextDepthToggleCounter < 1) {
            if (mDepth > 0) {
                mDepth = 0;
            }
            else {
                mDepth = (mR.nextInt(DEPTH_RANGE-1) + 1); //don't allow 0 depth
            }

            resetNextDepthToggleCounter();
        }
        else {
            mNextDepthToggleCounter--;
        }
    }

    private void resetNextDepthToggleCounter() {
        if (mFlickerCounter < 1) {
            // Outside a flicker, the next toggle is 4 + nextInt(36) ticks away, which is 4 to 39
            // ticks.
            mNextDepthToggleCounter = DEPTH_TOGGLE_LBOUND_TICKS
                    + (mR.nextInt(DEPTH_TOGGLE_RANGE_TICKS));

            // A flicker is only considered right after the dot goes dark. Once started, it lasts
            // 10 + nextInt(90) toggles, which is 10 to 99.
            if (mDepth == 0) {
                //flicker about one time in twenty
                mFlickerOnNextDepthToggle = (mR.nextInt(20) > 18);

                if (mFlickerOnNextDepthToggle) {
                    mFlickerCounter = FLICKER_DURATION_LBOUND_TICKS
                            + (mR.nextInt(FLICKER_DURATION_RANGE_TICKS));
                }
            }
        }
        else {
            // During a flicker, toggles come every 2 + nextInt(6) ticks, which is 2 to 7, and each
            // toggle spends one unit of the flicker budget.
            mNextDepthToggleCounter = FLICKER_INTERVAL_LBOUND_TICKS
                    + (mR.nextInt(FLICKER_INTERVAL_RANGE_TICKS));

            mFlickerCounter--;
        }
    }
}
