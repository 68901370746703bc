package com.ixdetia.lightningbug.common.plugins.specialeffects;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Random;

/**
 * A dot that drifts by its velocity each tick, steered by timed acceleration maneuvers, turned
 * back at the bounds, and blinking by toggling its radius.
 */
public class LightningBug
{
    private static final int FLICKER_DURATION_LBOUND_MILLISECONDS = 250;
    private static final int FLICKER_DURATION_UBOUND_MILLISECONDS = 2500;
    /**
     * Tick counts match the millisecond bounds at 25 ms per tick, e.g. 250 ms is 10 ticks.
     */
    private static final int FLICKER_DURATION_LBOUND_TICKS = 10;
    private static final int FLICKER_DURATION_UBOUND_TICKS = 100;
    /**
     * nextInt excludes its bound, so a flicker lasts 10..99 toggles.
     */
    private static final int FLICKER_DURATION_RANGE_TICKS = FLICKER_DURATION_UBOUND_TICKS - FLICKER_DURATION_LBOUND_TICKS;
    
    private static final int FLICKER_INTERVAL_LBOUND_MILLISECONDS = 50;
    private static final int FLICKER_INTERVAL_UBOUND_MILLISECONDS = 200;
    private static final int FLICKER_INTERVAL_LBOUND_TICKS = 2;
    private static final int FLICKER_INTERVAL_UBOUND_TICKS = 8;
    private static final int FLICKER_INTERVAL_RANGE_TICKS = FLICKER_INTERVAL_UBOUND_TICKS - FLICKER_INTERVAL_LBOUND_TICKS;
    
    private static final int DEPTH_TOGGLE_LBOUND_MILLISECONDS = 100;
    private static final int DEPTH_TOGGLE_UBOUND_MILLISECONDS = 1000;
    private static final int DEPTH_TOGGLE_LBOUND_TICKS = 4;
    private static final int DEPTH_TOGGLE_UBOUND_TICKS = 40;
    private static final int DEPTH_TOGGLE_RANGE_TICKS = DEPTH_TOGGLE_UBOUND_TICKS - DEPTH_TOGGLE_LBOUND_TICKS;
    
    /**
     * Depth is the drawn radius and 0 hides the bug; initial depth is 0..2, a relit bug gets 1..2.
     */
    private static final int DEPTH_RANGE = 3;
    
    private static final float INITIAL_VELOCITY_RANGE = 1.5f;
    private static final float VELOCITY_COMPONENT_LIMIT = 6f;
    private static final float RANDOM_MANEUVER_PROBABILITY = 0.55f;
    private static final int SIMULTANEOUS_MANEUVERS_LIMIT = 3;
    
    private final int mBoundaryXMin, mBoundaryXMax, mBoundaryYMin, mBoundaryYMax;
    
    private Random mR;
    private float mX, mY, mVelocityX, mVelocityY;
    private ArrayList<LightningBugManeuver> mManeuvers;
    private ArrayList<LightningBugManeuver> mExpiredManeuvers;
    private ComeAboutXManeuver mComeAboutX;
    private ComeAboutYManeuver mComeAboutY;
    private LightningBugDrawingObjects mDrawingObjects;
    
    private int mDepth;
    private long mNextDepthToggleCounter;
    private boolean mFlickerOnNextDepthToggle;
    private int mFlickerCounter;

    
    
    // Ctors.
    
    public LightningBug(int x, int y, int boundaryXMin, int boundaryXMax, int boundaryYMin, int boundaryYMax, LightningBugDrawingObjects drawingObjects, 
            Random r) 
    {
        this.mX = x;
        this.mY = y;
        this.mBoundaryXMin = boundaryXMin;
        this.mBoundaryXMax = boundaryXMax;
        this.mBoundaryYMin = boundaryYMin;
        this.mBoundaryYMax = boundaryYMax;
        this.mDrawingObjects = drawingObjects;
        this.mR = r;
        
        this.mVelocityX = this.calculateInitialVelocity();
        this.mVelocityY = this.calculateInitialVelocity();

        this.mManeuvers = new ArrayList<LightningBug.LightningBugManeuver>();
        this.mExpiredManeuvers = new ArrayList<LightningBug.LightningBugManeuver>();
        
        // mFlickerCounter starts at 0, so the first countdown uses the normal 4..39 tick range.
        this.mDepth = this.mR.nextInt(DEPTH_RANGE);
        this.resetNextDepthToggleCounter();
    }

    
    // Private Methods.
    
    private float calculateInitialVelocity() {
        // nextFloat is in [0, 1), so the result lies in (-1.5, 1.5].
        return INITIAL_VELOCITY_RANGE - this.mR.nextFloat() * 2f * INITIAL_VELOCITY_RANGE;
    }


    // Public Methods.
    
    public void render(Canvas canvas) {
        // Light is drawn after glow so it sits on top at the same radius.
        if (this.mDepth > 0) {
            canvas.drawCircle(this.mX, this.mY, this.mDepth, this.mDrawingObjects.getGlowBrush());
            canvas.drawCircle(this.mX, this.mY, this.mDepth, this.mDrawingObjects.getLightBrush());
        }
    }

    
    public void handleWorldTimeIncremented() {
        // Check for boundary conditions.
        boolean isXBoundaryConditionTriggered = false;
        boolean isYBoundaryConditionTriggered = false;
        
        // Bounds are tested against the position after this tick's move, so the turn begins before
        // the bug crosses.
        float nextX = this.mX + this.mVelocityX;
        float nextY = this.mY + this.mVelocityY;
        
        if (nextX <= this.mBoundaryXMin) {
            isXBoundaryConditionTriggered = true;
            
            // Don't re-create a ComeAbout if it was just recently created (regardless of currently active) because it
            // will already handle turning the X coordinate in the correct direction.
            if (this.mComeAboutX == null || this.mComeAboutX.hasExpired()) {
                if (this.mVelocityX < 0f) {
                    // Moving in the same direction as the boundary. Keep the velocity but turn it around.
                    this.mComeAboutX = new ComeAboutXManeuver(this.mVelocityX, this.mR);
                }
                else if (this.mVelocityX == 0f) {
                    // No velocity in this direction but still near the boundary. Come about away from it.
                    this.mComeAboutX = new ComeAboutXManeuver(Math.abs(this.calculateInitialVelocity()) * -1f, this.mR);
                }
            }
            
        }
        else if (nextX >= this.mBoundaryXMax) {
            isXBoundaryConditionTriggered = true;
            
            if (this.mComeAboutX == null || this.mComeAboutX.hasExpired()) {
                if (this.mVelocityX > 0f) {
                    // Moving in the same direction as the boundary. Keep the velocity but turn it around.
                    this.mComeAboutX = new ComeAboutXManeuver(this.mVelocityX, this.mR);
                }
                else if (this.mVelocityX == 0f) {
                    // No velocity in this direction but still near the boundary. Come about away from it.
                    this.mComeAboutX = new ComeAboutXManeuver(Math.abs(this.calculateInitialVelocity()), this.mR);
                }
            }
        }
        
        // Do the same check for Y.
        if (nextY <= this.mBoundaryYMin) {
            isYBoundaryConditionTriggered = true;
            
            if (this.mComeAboutY == null || this.mComeAboutY.hasExpired()) {
                if (this.mVelocityY < 0f) {
                    // Moving in the same direction as the boundary. Keep the velocity but turn it around.
                    this.mComeAboutY = new ComeAboutYManeuver(this.mVelocityY, this.mR);
                }
                else if (this.mVelocityY == 0f) {
                    // No velocity in this direction but still near the boundary. Come about away from it.
                    this.mComeAboutY = new ComeAboutYManeuver(Math.abs(this.calculateInitialVelocity()) * -1f, this.mR);
                }
            }
        }
        else if (nextY >= this.mBoundaryYMax) {
            isYBoundaryConditionTriggered = true;
            
            if (this.mComeAboutY == null || this.mComeAboutY.hasExpired()) {
                if (this.mVelocityY > 0f) {
                    // Moving in the same direction as the boundary. Keep the velocity but turn it around.
                    this.mComeAboutY = new ComeAboutYManeuver(this.mVelocityY, this.mR);
                }
                else if (this.mVelocityY == 0f) {
                    // No velocity in this direction but still near the boundary. Come about away from it.
                    this.mComeAboutY = new ComeAboutYManeuver(Math.abs(this.calculateInitialVelocity()), this.mR);
                }
            }
        }
        
        // Handle boundary condition... ensure the current set of maneuvers are new ones that reverse velocity component(s) appropriately based
        // on which we hit.
        if (isXBoundaryConditionTriggered || isYBoundaryConditionTriggered) {
            // Clearing drops random maneuvers, so near a bound only the come-abouts change
            // velocity.
            this.mManeuvers.clear();
            if (isXBoundaryConditionTriggered) {
                // Added even if still running from an earlier tick, so the turn continues while
                // the bug stays past the bound.
                this.mManeuvers.add(this.mComeAboutX);
            }
            if (isYBoundaryConditionTriggered) {
                this.mManeuvers.add(this.mComeAboutY);
            }
        }
        
        // Otherwise, we aren't near the boundary (or are, but our special boundary ComeAbout Maneuver is still active).
        // Let's see if we can add another maneuver.
        else if (this.mManeuvers.size() < SIMULTANEOUS_MANEUVERS_LIMIT) {
            // A 55% chance per tick while fewer than three maneuvers run.
            if (this.mR.nextFloat() <= RANDOM_MANEUVER_PROBABILITY) {
                // Roll the die and add whatever maneuver we get.
                this.mManeuvers.add(new RandomManeuver(this.mR));
            }
        }
        
        this.applyManeuvers();
        this.mX += this.mVelocityX;
        this.mY += this.mVelocityY;
        
        this.applyDepthEffects();
    }

    private void applyManeuvers() {
        for (LightningBugManeuver currentManeuver : this.mManeuvers) {
            currentManeuver.incrementAge();
            
            if (currentManeuver.hasExpired()) {
                this.mExpiredManeuvers.add(currentManeuver);
            }
            else {
                this.mVelocityX = currentManeuver.calculateNewVelocityX(this.mVelocityX);
                this.mVelocityY = currentManeuver.calculateNewVelocityY(this.mVelocityY);
                
                // Caps each component at -6..+6.
                this.mVelocityX = Math.max(-VELOCITY_COMPONENT_LIMIT, Math.min(VELOCITY_COMPONENT_LIMIT, this.mVelocityX));
                this.mVelocityY = Math.max(-VELOCITY_COMPONENT_LIMIT, Math.min(VELOCITY_COMPONENT_LIMIT, this.mVelocityY));
            }
        }
        
        // Removal is deferred to this loop; removing inside the for-each above would throw
        // ConcurrentModificationException.
        for (LightningBugManeuver currentManeuver : this.mExpiredManeuvers) {
            this.mManeuvers.remove(currentManeuver);
        }
        
        this.mExpiredManeuvers.clear();
    }
    
    private void applyDepthEffects() {
        // Counts down one per tick; on reaching 0 the bug toggles between dark and lit.
        if (this.mNextDepthToggleCounter < 1) {
            if (this.mDepth > 0) {
                // Winking off.
                this.mDepth = 0;
            }
            else {
                // Currently inactive and have hit our depth toggle, so light up with a random nonzero depth.
                this.mDepth = this.mR.nextInt(DEPTH_RANGE - 1);
                this.mDepth += 1;
            }
            // Runs after the toggle, so the depth check inside sees the new state, a bug that just
            // went dark.
            this.resetNextDepthToggleCounter();
        }
        else {
            this.mNextDepthToggleCounter--;
        }
    }

    private void resetNextDepthToggleCounter() {
        if (this.mFlickerCounter < 1) {
            // Not currently flickering, so keep this bug bouncing, winking, and turning on and off as an individual
            // pulse outside the context of a flicker storm.
            this.mNextDepthToggleCounter = DEPTH_TOGGLE_LBOUND_TICKS + this.mR.nextInt(DEPTH_TOGGLE_RANGE_TICKS);
            
            // Check for flicker situation. (Better than pure random, because it only has a chance to occur when
            // the bug has no depth, indicating the "end of the flash". Otherwise, it needs to complete its "pulse",
            // or level of depth.)
            if (this.mDepth == 0) {
                // Only 19 passes, a 1 in 20 chance each time the bug goes dark.
                this.mFlickerOnNextDepthToggle = this.mR.nextInt(20) > 18;
                if (this.mFlickerOnNextDepthToggle) {
                    this.mFlickerCounter = FLICKER_DURATION_LBOUND_TICKS + this.mR.nextInt(FLICKER_DURATION_RANGE_TICKS);
                }
            }
        }
        else {
            // Flicker situation, bug will maintain depth beyond the brief pulse it normally maintains.
            this.mNextDepthToggleCounter = FLICKER_INTERVAL_LBOUND_TICKS + this.mR.nextInt(FLICKER_INTERVAL_RANGE_TICKS);
            this.mFlickerCounter--;
        }
    }
    
    
    // Private Classes, all irregular maneuvers derived from base class.
    
    private class LightningBugManeuver {
        protected static final float RANDOM_ACCELERATION_RANGE = 0.1f;
        /**
         * Durations come out as 10 + nextInt(25), i.e. 10..34 ticks.
         */
        protected static final int MANEUVER_DURATION_LBOUND = 10;
        protected static final int MANEUVER_DURATION_UBOUND = 25;
        
        private int mAgeInTicks = 0;
        private float mAccelerationX, mAccelerationY;
        private int mManeuverDurationInTicks;
        
        public LightningBugManeuver(float accelerationX, float accelerationY, int maneuverDurationInTicks) {
            this.mAccelerationX = accelerationX;
            this.mAccelerationY = accelerationY;
            this.mManeuverDurationInTicks = maneuverDurationInTicks;
        }
        
        public boolean hasExpired() {
            return this.mAgeInTicks > this.mManeuverDurationInTicks;
        }
        
        public void incrementAge() {
            this.mAgeInTicks++;
        }
        
        public float calculateNewVelocityX(float currentVelocity) {
            return currentVelocity + this.mAccelerationX;
        }
        
        public float calculateNewVelocityY(float currentVelocity) {
            return currentVelocity + this.mAccelerationY;
        }
    }

    private class RandomManeuver extends LightningBugManeuver
    {
        public RandomManeuver(Random r) {
            // Each acceleration lies in (-0.1, 0.1] per tick.
            super(RANDOM_ACCELERATION_RANGE - r.nextFloat() * 2f * RANDOM_ACCELERATION_RANGE, 
                    RANDOM_ACCELERATION_RANGE - r.nextFloat() * 2f * RANDOM_ACCELERATION_RANGE, 
                    MANEUVER_DURATION_LBOUND + r.nextInt(MANEUVER_DURATION_UBOUND));
        }
        
    }
    
    /**
     * Accelerates by -2v/d for d ticks, turning v into -v; e.g. v = 3, d = 20 gives -0.3 per tick,
     * ending at -3.
     */
    private class ComeAboutXManeuver extends LightningBugManeuver
    {
        public ComeAboutXManeuver(float longitudinalVelocity, Random r) {
            this(longitudinalVelocity, MANEUVER_DURATION_LBOUND + r.nextInt(MANEUVER_DURATION_UBOUND));
        }
        
        public ComeAboutXManeuver(float longitudinalVelocity, int maneuverDurationInTicks) {
            super((-2f * longitudinalVelocity) / maneuverDurationInTicks, 0f, maneuverDurationInTicks);
            
        }
    }
    
    /**
     * Same reversal as ComeAboutXManeuver, on the Y component only.
     */
    private class ComeAboutYManeuver extends LightningBugManeuver
    {
        public ComeAboutYManeuver(float transversalVelocity, Random r) {
            this(transversalVelocity, MANEUVER_DURATION_LBOUND + r.nextInt(MANEUVER_DURATION_UBOUND));
        }
        
        public ComeAboutYManeuver(float transversalVelocity, int maneuverDurationInTicks) {
            super(0f, (-2f * transversalVelocity) / maneuverDurationInTicks, maneuverDurationInTicks);
        }
    }
}
