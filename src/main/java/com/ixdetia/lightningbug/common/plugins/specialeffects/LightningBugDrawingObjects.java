/*
 * Holds the two paints a bug draws with. LightningBug.render paints the same circle with the glow
 * paint first, then the light paint on top.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects;

import android.graphics.Paint;

public class LightningBugDrawingObjects {
    private Paint mGlowBrush;
    private Paint mLightBrush;
    
    public LightningBugDrawingObjects(Paint glowBrush, Paint lightBrush) {
        this.mGlowBrush = glowBrush;
        this.mLightBrush = lightBrush;
    }
    
    public Paint getGlowBrush() {
        return this.mGlowBrush;
    }
    
    public Paint getLightBrush() {
        return this.mLightBrush;
    }
}
