/*
 * Sets up a lightning scene on the bottom-overlay lightning base. Each bolt starts on the top edge
 * within about 60 px of the horizontal centre and ends 70 px above the canvas bottom, up to 60 px
 * to either side of its start. Bolts are drawn in mLightningColor with a random stroke width.
 */
package com.ixdetia.lightningbug.plugins.starterpack;

import android.content.Context;

import com.ixdetia.lightningbug.common.plugins.BottomOverlayLightningRenderManager;

public class MonasteryRenderManager extends BottomOverlayLightningRenderManager {
    private static final int HEIGHT_OFFSET = 70;
    
    public MonasteryRenderManager(Context context, String sceneId, String optionsXml) {
        super(context, sceneId, optionsXml);
    }
    
    @Override
    protected void onAfterInitializeParameters() {
        super.onAfterInitializeParameters();
        
        mLightningLifeSpanLBoundInTicks = 8;
        mLightningLifeSpanRangeInTicks = 16;
    }
    
    @Override
    protected void initializeBrushColors() {
        int brushThickness = mR.nextInt(3) + 1;
        mLightningSparkBrush.setStrokeWidth(brushThickness);
        mLightningGlowBrush.setStrokeWidth(brushThickness + 2);
        
        mLightningGlowBrush.setColor(mLightningColor);
        mLightningSparkBrush.setColor(mLightningColor);
    }

    @Override
    protected int calculateInitalX() {
        // nextInt(120) yields 0..119, so the offset runs from +60 down to -59; a draw of 100 puts
        // the start 40 px left of centre.
        return mCanvasHalfWidth + (60 - mR.nextInt(120));
    }

    @Override
    protected int calculateInitalY() {
        return 0;
    }

    @Override
    protected int calculateLightningBoltTargetX() {
        return mLightningBoltOptions.initialX + (60 - mR.nextInt(120));
    }

    @Override
    protected int calculateLightningBoltTargetY(int initialY) {
        return mCanvasHeight - HEIGHT_OFFSET;
    }
}
