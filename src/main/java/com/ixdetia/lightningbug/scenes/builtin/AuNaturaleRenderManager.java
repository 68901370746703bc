/*
 * Draws plain lightning for the au naturale scene. Bolts start at the top near the horizontal
 * centre and end at the bottom edge, in a colour read once from preferences. Each strike washes
 * the canvas with a translucent tint of that colour.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.R;

public class AuNaturaleRenderManager extends LightningSceneRenderManager {
    private int mInitialBrushColor;

    public AuNaturaleRenderManager(Context context) {
        super(context);
        // The colour is read only here and defaults to white, so a later preference change takes
        // effect only in a new render manager.
        mInitialBrushColor = Preferences.getInt(context, R.string.PREFERENCEKEY_auNaturaleScene_boltColor, Color.WHITE);
    }

    @Override
    protected void onAfterInitializeParameters() {

        mLightningLifeSpanLBoundInTicks = 8;
        mLightningLifeSpanRangeInTicks = 16;
    }

    @Override
    protected void initializeBrushColors() {
        // Taking nextInt(3) as 0 to 2, the spark is 1 to 3 wide and the glow is always two wider,
        // 3 to 5.
        int strokeWidth = mR.nextInt(3) + 1;

        mLightningSparkBrush.setStrokeWidth(strokeWidth);

        mLightningGlowBrush.setStrokeWidth(strokeWidth + 2);
        mLightningGlowBrush.setColor(mInitialBrushColor);
        mLightningSparkBrush.setColor(mInitialBrushColor);
    }

    @Override
    protected int calculateInitalX() {
        // Taking nextInt(30) as 0 to 29, the offset 15 - nextInt(30) runs from -14 to 15 around
        // the centre.
        return mCanvasHalfWidth + (15 - mR.nextInt(30));
    }

    @Override
    protected int calculateLightningBoltTargetX() {
        // The end column lies -59 to 60 from the start column, so bolts slant only a little.
        return mLightningBoltOptions.initialX + (60 - mR.nextInt(120));
    }

    @Override
    protected int calculateLightningBoltTargetY(int intialY) {
        return this.mCanvasHeight;
    }

    @Override
    protected void onLightningStrike(Canvas canvas) {
        // Subtracting 0xAA000000 lowers the alpha byte: opaque white 0xFFFFFFFF becomes
        // 0x55FFFFFF, a faint flash over the whole canvas.
        canvas.drawColor(mLightningGlowBrush.getColor() - 0xAA000000);
    }

    @Override
    protected int calculateInitalY() {
        return 0;
    }

}
