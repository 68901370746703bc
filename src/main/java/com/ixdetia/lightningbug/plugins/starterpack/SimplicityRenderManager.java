/*
 * Renders lightning on the bottom-overlay lightning-and-bugs base. Bolts start within about 15 px
 * of the top centre and end on the bottom edge, up to 60 px sideways from their start.
 * onLightningStrike fills the canvas with a translucent mLightningColor.
 */
package com.ixdetia.lightningbug.plugins.starterpack;

import android.content.Context;
import android.graphics.Canvas;

import com.ixdetia.lightningbug.common.plugins.BottomOverlayLightningAndBugsRenderManager;

public class SimplicityRenderManager extends BottomOverlayLightningAndBugsRenderManager {
    public SimplicityRenderManager(Context context, String sceneId, String optionsXml) {
        super(context, sceneId, optionsXml);
    }

    @Override
    protected void initializeBrushColors() {
        // Only stroke widths are set here, so the brush colours stay as the base class leaves
        // them.
        int brushThickness = mR.nextInt(3) + 1;
        mLightningSparkBrush.setStrokeWidth(brushThickness);
        mLightningGlowBrush.setStrokeWidth(brushThickness + 2);
    }

    @Override
    protected int calculateInitalX() {
        return mCanvasHalfWidth + (15 - mR.nextInt(30));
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
        return mCanvasHeight;
    }
    
    @Override
    protected void onLightningStrike(Canvas canvas) {
        // Subtracting 0xAA000000 lowers the alpha byte: an opaque 0xFF colour becomes 0x55, about
        // one third opacity.
        final int alphaReduction = 0xAA000000;
        canvas.drawColor(mLightningColor - alphaReduction);
    }
}
