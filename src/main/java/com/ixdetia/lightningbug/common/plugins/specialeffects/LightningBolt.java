/*
 * Grows a random branching lightning path in one pass, then draws it from two cached full-canvas
 * bitmaps. The public initialize builds the whole tree first. The trunk steps downward and is
 * pulled toward the attractor column more strongly as it nears its end row. Each step may create a
 * branch that shares the trunk's Random and builds its own shorter, tighter path the same way. The
 * finished tree is drawn once into a glow bitmap at constant width and a spark bitmap whose
 * branches narrow. The caller then advances incrementAge and calls render each frame, which shows
 * the glow briefly and fades the spark in place.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;

import java.util.ArrayList;
import java.util.Random;

public class LightningBolt
{
    /**
     * Completeness at row 0, about 1e-7. The growth factor makes 1e-7·e^(y/factor) reach exactly 1
     * at y = mYMax. Example: mYMax 800 gives a factor near 49.6, a pull of about 0.0003 at row 400
     * and about 0.2 at row 720.
     */
    private static final double Y_COMPLETENESS_INITIALVALUE = 0.0000001f;
    
    private boolean mHasBeenInitialized = false;
    private int mIntensity;
    /**
     * Generation count: 0 for the trunk, and the parent's plus one for each branch.
     * sharpenBrushForChild subtracts it from the spark width.
     */
    private int mDepth;
    /**
     * Created on the first initialize only, so later calls keep the first canvas size.
     */
    private Bitmap mGlowBitmap, mSparkBitmap;
    private int mAgeInTicks;
    private int mLifeSpanInTicks;
    /**
     * One Random shared by the trunk and every branch, so draws made while building one branch
     * shift the sequence for all that follow.
     */
    private Random mR;
    private int mXAttractor;
    private int mYMax;
    private double mYCompletenessGrowthFactor;
    
    // Boundaries for statistical randomness factors.
    private boolean mBoundByXAttractor = false;
    private int mPathDeltaYLBound = 5;
    /**
     * A span, not a maximum: each step moves down mPathDeltaYLBound plus 0 to this value minus one
     * rows.
     */
    private int mPathDeltaYUBound = 10;
    private int mPathDeltaXRange = 35;
    private int mChildLimit;
    private int mChildProbability;
    
    // Precalculated properties.
    private int mPathDeltaXRangeHalf;
    
    // Rolling positional values for use during path buildup.
    private int mXRolling;
    /**
     * Current tip of the path, which is also where any branch created at this step starts.
     */
    private int mYRolling;
    
    private Path mPath = new Path();
    private ArrayList<LightningBolt> mChildren = new ArrayList<LightningBolt>();

    
    // Public Properties.
    
    public boolean hasBeenInitialized() {
        return this.mHasBeenInitialized;
    }
    
    public boolean hasAged() {
        return this.mAgeInTicks > 0;
    }
    
    public int getAgeInTicks() {
        return this.mAgeInTicks;
    }
    
    public int getIntensity() {
        return this.mIntensity;
    }
    
    
    // Public Methods.
    
    public void initialize(LightningBoltOptions options) {
        // Depth 0 marks the trunk. This builds the entire path tree before any bitmap work, so the
        // bitmaps capture the finished shape.
        this.initialize(0, options.intensity, options.initialX, options.initialY, options.xAttractor, options.yMax, options.boundByXAttractor, 
                options.pathDeltaYLBound, options.pathDeltaYUBound, options.pathDeltaXRange, options.childLimit, options.childProbability, 
                options.lifeSpanInTicks, options.r);
        
        // Widths are saved first because the spark pass narrows the shared brush once per branch
        // and never restores it.
        float glowBrushWidth = options.glowBrush.getStrokeWidth();
        float sparkBrushWidth = options.sparkBrush.getStrokeWidth();
        this.initializeBitmaps(options.canvasWidth, options.canvasHeight, options.glowBrush, options.sparkBrush);
        
        // Brush passed by reference, so ensure its state isn't dirtied by the previous call.
        options.glowBrush.setStrokeWidth(glowBrushWidth);
        options.sparkBrush.setStrokeWidth(sparkBrushWidth);
    }
    
    private void initializeBitmaps(int width, int height, Paint glowBrush, Paint sparkBrush) {
        // Make sure we only create the Bitmap objects once, ever.
        if (this.mGlowBitmap == null) {
            this.mGlowBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        
        if (this.mSparkBitmap == null) {
            this.mSparkBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        
        // Render glow and spark static images to be reused later.
        Canvas canvas = new Canvas(this.mGlowBitmap);
        // CLEAR wipes a reused bitmap so nothing from a previous bolt remains.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // renderChildren false only stops the narrowing; branches are still drawn, all at the glow
        // width.
        this.render(canvas, glowBrush, false);

        canvas = new Canvas(this.mSparkBitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        this.render(canvas, sparkBrush, true);
    }
    
    private void initialize(LightningBolt parent) {
        // A branch starts at the parent's tip and ends on an absolute row between a quarter and a
        // half of the parent's end row. For example, 800 gives 201 to 400.
        int depth = parent.mDepth + 1;
        int intensity = parent.mIntensity;
        int initialX = parent.mXRolling;
        int initialY = parent.mYRolling;
        
        // Regardless of where strike is initiated, it should always end halfway very near mYMax.
        int yMax = parent.mYMax / 2 - parent.mR.nextInt(parent.mYMax / 4);
        
        // Ensure that child lines look different than parents.
        boolean boundByXAttractor = false;
        // With the defaults 5, 10 and 30, a child gets 4, 8 and 25, and a grandchild gets 3, 6 and
        // 20, until the floors hold.
        int pathDeltaYLBound = Math.max(1, parent.mPathDeltaYLBound - 1);
        int pathDeltaYUBound = Math.max(4, parent.mPathDeltaYUBound - 2);
        int pathDeltaXRange = Math.max(10, parent.mPathDeltaXRange - 5);
        
        // Make sure that child structure tends to grow rather than shrink if there is no limit on the parent.
        int childLimit = parent.mChildLimit;
        // Rises 10 points per generation up to 100, so 15 becomes 25, then 35.
        int childProbability = Math.min(100, parent.mChildProbability + 10);
        
        // Children live only for the parent's remaining life span.
        int lifeSpanInTicks = parent.mLifeSpanInTicks - parent.mAgeInTicks;
        // The parent's age is still 0 while its path is being built, so each branch gets the full
        // life span.
        Random r = parent.mR;
        
        this.initialize(depth, intensity, initialX, initialY, 0, yMax, boundByXAttractor, pathDeltaYLBound, pathDeltaYUBound, pathDeltaXRange, 
                childLimit, childProbability, lifeSpanInTicks, r);
    }
    
    /**
     * The age is zeroed before buildPaths because branches created during the build take their
     * life span from it. rewind and clear let one object be re-initialized without keeping the old
     * path or branches.
     */
    @SuppressWarnings("unused")
    private void initialize(int pathDepth, int pathIntensity, int pathInitialX, int pathInitialY, int pathXAttractor, int pathYMax, 
            boolean boundPathByXAttractor, int pathDeltaYLBound, int pathDeltaYUBound, int pathDeltaXRange, int pathChildLimit, 
            int pathChildProbability, int pathLifeSpanInTicks, Random pathRandom) 
    {
        this.mPath.rewind();
        this.mPath.moveTo(pathInitialX, pathInitialY);
        
        // Properties
        this.mDepth = pathDepth;
        this.mIntensity = pathIntensity;
        this.mXRolling = pathInitialX;
        this.mYRolling = pathInitialY;
        this.mXAttractor = pathXAttractor;
        this.mYMax = pathYMax;
        this.mBoundByXAttractor = boundPathByXAttractor;
        this.mYCompletenessGrowthFactor = pathYMax / Math.log(1d/Y_COMPLETENESS_INITIALVALUE);
        
        // Statistical randomness limits
        this.mPathDeltaYLBound = pathDeltaYLBound;
        this.mPathDeltaYUBound = pathDeltaYUBound;
        this.mPathDeltaXRange = pathDeltaXRange;
        this.mPathDeltaXRangeHalf = pathDeltaXRange / 2;
        this.mChildLimit = pathChildLimit;
        this.mChildProbability = pathChildProbability;
        this.mChildren.clear();
        
        // Spark-related variables
        this.mLifeSpanInTicks = pathLifeSpanInTicks;
        this.mAgeInTicks = 0;
        this.mR = pathRandom;
        
        this.buildPaths();
        
        this.mHasBeenInitialized = true;
    }
    
    private void buildPaths() {
        while (!this.hasReachedEndY()) {
            this.incrementPath();
        }
    }
    
    private void incrementPath() {
        // If we have an x attractor, calculate each iteration of the bolt relative to that attractor.
        if (this.mBoundByXAttractor) {
            this.incrementPathWithXAttractor();
        } else {
            this.incrementPathWithoutXAttractor();
        }
    }
    
    private void incrementPathWithXAttractor() {
        // Moves down by mPathDeltaYLBound to mPathDeltaYLBound + mPathDeltaYUBound - 1 rows, which
        // is 5 to 14 with the defaults.
        int yDelta = this.mPathDeltaYLBound + this.mR.nextInt(this.mPathDeltaYUBound);

        // Compute the delta on the x-axis; the pull toward the attractor grows exponentially as we approach the y-bound.
        int xDelta = this.mPathDeltaXRangeHalf - this.mR.nextInt(this.mPathDeltaXRange);
        
        this.mYRolling += yDelta;
        double yRollingCompleteness = Y_COMPLETENESS_INITIALVALUE * Math.exp(this.mYRolling / this.mYCompletenessGrowthFactor);
        if (yRollingCompleteness > 1f) {
        	yRollingCompleteness = 1f;
        }

        // Blends the jittered position with the attractor, x = (1-c)(x+dx) + c·attractor,
        // truncated to int. Example: x 100, dx 10, attractor 300 and c 0.2 give 148. At c 1 the
        // tip lands on the attractor.
        this.mXRolling += xDelta + yRollingCompleteness * (this.mXAttractor - this.mXRolling - xDelta);
        this.mPath.lineTo(this.mXRolling, this.mYRolling);
        
        // Children must increment accordingly.
        for (LightningBolt child : this.mChildren) {
            child.incrementPath();
        }
        
        // Tried after the segment is added, so a new branch starts from the updated tip.
        this.tryAppendChild();
    }
    
    private void incrementPathWithoutXAttractor() {
        if (this.mYRolling < this.mYMax) {
            int yDelta = this.mPathDeltaYLBound + this.mR.nextInt(this.mPathDeltaYUBound);
            this.mYRolling += yDelta;
            
            int xDelta = this.mPathDeltaXRangeHalf - this.mR.nextInt(this.mPathDeltaXRange);
            this.mXRolling += xDelta;
            
            this.mPath.lineTo(this.mXRolling, this.mYRolling);
            
            this.tryAppendChild();
        }
        
        // Children must continue to increment even if this trunk has reached terminus.
        for (LightningBolt child : this.mChildren) {
            child.incrementPath();
        }
    }
    
    private void tryAppendChild() {
        if (this.mChildren.size() < this.mChildLimit) {
            int p = this.mR.nextInt(100);
            // p runs 0 to 99 and must exceed 100 - mChildProbability, so the odds are one point
            // below the setting: 15 gives 14 in 100, and 100 gives 99 in 100.
            if (p > 100 - this.mChildProbability) {
                LightningBolt child = new LightningBolt();
                // Builds the branch's entire path at once, drawing from the shared Random.
                child.initialize(this);
                // A branch whose end row lies above this tip builds no path and takes no slot.
                if (child.mYRolling > this.mYRolling) {
                    this.mChildren.add(child);
                }
            }
        }
    }
    
    public boolean hasReachedEndY() {
        // The tip may pass mYMax by up to one step.
        return this.mYRolling >= this.mYMax;
    }

    public void render(Canvas canvas)
    {
        // The glow shows only at ages 0 to 5. A bolt that was never initialized has no bitmaps and
        // draws nothing.
        if (this.mAgeInTicks < 6 && this.mGlowBitmap != null) {
        	canvas.drawBitmap(this.mGlowBitmap, 0, 0, null);
        }
        
        if (this.mSparkBitmap != null) {
	        // The fade alters the bitmap itself before it is drawn, so it compounds with every
	        // render call rather than once per tick.
	        this.fadeBitmap();
	        canvas.drawBitmap(this.mSparkBitmap, 0, 0, null);
        }
	}

    private void fadeBitmap() {
        // The age percentage is used directly as an alpha from 0 upward. With DST_OUT each call
        // removes alpha/255 of the remaining opacity: age 25 of 50 gives alpha 50, which removes
        // about 20%.
        float agePercentage = ((float)this.mAgeInTicks / this.mLifeSpanInTicks) * 100f;
        int newAlpha = (int)agePercentage;
        
        Canvas c = new Canvas(this.mSparkBitmap);
        c.drawColor(Color.argb(newAlpha, 0, 0, 0), PorterDuff.Mode.DST_OUT);
    }
	
	/**
	 * Draws this path and every branch recursively with one shared brush, and draws nothing once
	 * this bolt has expired.
	 */
	private void render(Canvas canvas, Paint brush, boolean renderChildren)
    {
	    if (this.mPath != null) {
	        if (!this.hasExpired()) {
	            canvas.drawPath(this.mPath, brush);

	            for (LightningBolt child : this.mChildren) {
	                if (renderChildren) {
	                    // Narrowing is cumulative, since each branch starts from the width left by
	                    // the one before. Example: width 6 on the trunk with three childless
	                    // branches draws them at 5, 4 and 3.
	                    this.sharpenBrushForChild(brush);
	                }
	                
	                child.render(canvas, brush, renderChildren);
	            }
	        }
	    }
	}

    private void sharpenBrushForChild(Paint brush) {
        float minWidth = 1f;
        float currentWidth = brush.getStrokeWidth();
        // Reduces the width by this bolt's depth plus one, never below 1.
        float newWidth = Math.max(minWidth, currentWidth - this.mDepth - 1f);
        brush.setStrokeWidth(newWidth);
    }
	
	public void incrementAge() {
	    this.mAgeInTicks++;
    }
	
	public boolean hasExpired() {
	    // An age equal to the life span still counts as live; the next tick expires it.
	    return this.mAgeInTicks > this.mLifeSpanInTicks;
	}

    /**
     * Recycled bitmaps can no longer be drawn, so no render or initialize call may follow this
     * one.
     */
    public void release() {
        if (this.mGlowBitmap != null) {
            this.mGlowBitmap.recycle();
        }
        if (this.mSparkBitmap != null) {
            this.mSparkBitmap.recycle();
        }
    }
}
