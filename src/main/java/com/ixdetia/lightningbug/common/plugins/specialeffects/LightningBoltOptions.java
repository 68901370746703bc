/*
 * Holds the settings read once by the public LightningBolt.initialize. Branches derive theirs from
 * the parent bolt rather than from these fields.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects;

import android.graphics.Paint;

import java.util.Random;

public class LightningBoltOptions
{
    public int intensity;
    public int initialX;
    public int initialY;
    public int xAttractor;
    public int yMax;
    public boolean boundByXAttractor = true;
    public int pathDeltaYLBound = 5;
    /**
     * A span: each step moves down pathDeltaYLBound plus 0 to this value minus one rows, which is
     * 5 to 14 by default.
     */
    public int pathDeltaYUBound = 10;
    public int pathDeltaXRange = 30;
    public int childLimit = 6;
    public int childProbability = 15;
    public int lifeSpanInTicks;
    public Random r;
    
    public Paint glowBrush;
    public Paint sparkBrush;
    
    public int canvasWidth;
    public int canvasHeight;
}
