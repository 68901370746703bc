/*
 * Draws the beach-at-night scene in layers. A full-screen background is darkened, bolts are drawn
 * from the top near the centre down to just above the bottom edge, and then a width-scaled overlay
 * is drawn along the bottom over everything. Each strike also tints the canvas with a translucent
 * wash of the bolt colour, which is read once from the default shared preferences.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.BitmapUtil;

public class BeachAtNightRenderManager extends LightningSceneRenderManager {
    /**
     * Bolts stop this far above the bottom edge, where the overlay image sits.
     */
    private final static int HEIGHT_OFFSET = 30;
    /**
     * Null until onAfterInitializeDrawingObjects runs, which must happen before the render hooks
     * that draw these bitmaps.
     */
    private Bitmap mBackgroundBmp;
    private Bitmap mOverlayBmp;
    private int mInitialBrushColor;

    public BeachAtNightRenderManager(Context context) {
        super(context);

        // Set after super so that it overrides whatever the parent constructor stored.
        mLightningBoltOptions.childProbability = 20;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();
        // The colour is read once and defaults to white, so later preference changes need a new
        // render manager.
        mInitialBrushColor = settings.getInt(res.getString(R.string.PREFERENCEKEY_beachAtNight_boltColor), Color.WHITE);


    }

    @Override
    protected void onAfterInitializeParameters() {

        mLightningLifeSpanLBoundInTicks = 8;
        mLightningLifeSpanRangeInTicks = 16;
    }

    @Override
    protected void onAfterInitializeDrawingObjects() {
        // The parent's drawing objects are set up first, and the scaled bitmaps are built
        // afterwards.
        super.onAfterInitializeDrawingObjects();

        // The context must be an Activity, because the display metrics come from its window
        // manager.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)mContext).getWindowManager()
        .getDefaultDisplay()
        .getMetrics(displayMetrics);

        mBackgroundBmp = BitmapUtil.createFullScreenScaledBitmap(mContext,
                R.drawable.beachatnight_background, displayMetrics);

        mOverlayBmp = BitmapUtil.createBitmapScaledToWidth(mContext,
                R.drawable.beachatnight, displayMetrics);
    }

    @Override
    protected void initializeBrushColors() {
        // Taking nextInt(3) as 0 to 2, the spark is 1 to 3 wide and the glow is always two wider.
        int strokeWidth = mR.nextInt(3) + 1;

        mLightningSparkBrush.setStrokeWidth(strokeWidth);

        mLightningGlowBrush.setStrokeWidth(strokeWidth + 2);
        mLightningGlowBrush.setColor(mInitialBrushColor);
        mLightningSparkBrush.setColor(mInitialBrushColor);
    }

    @Override
    protected void onBeforeRenderScene(Canvas canvas) {
        canvas.drawBitmap(mBackgroundBmp, 0, 0, null);
        // Drawing black at alpha 0x33 over the background dims it slightly before the bolts are
        // drawn.
        canvas.drawColor(0x33000000);
    }

    @Override
    protected int calculateInitalX() {
        // Taking nextInt(120) as 0 to 119, bolts start -59 to 60 from the centre, a wider spread
        // than in the au naturale scene.
        return mCanvasHalfWidth + (60 - mR.nextInt(120));
    }

    @Override
    protected int calculateLightningBoltTargetX() {
        return mLightningBoltOptions.initialX + (60 - mR.nextInt(120));
    }

    @Override
    protected int calculateLightningBoltTargetY(int intialY) {
        // For a canvas 1920 high, bolts end at 1890.
        return this.mCanvasHeight - HEIGHT_OFFSET;
    }

    @Override
    protected void onLightningStrike(Canvas canvas) {
        // For opaque white, 0xFFFFFFFF minus 0xAA000000 gives 0x55FFFFFF, a light full-canvas
        // flash.
        canvas.drawColor(mLightningGlowBrush.getColor() - 0xAA000000);
    }

    @Override
    protected void onAfterRenderScene(Canvas canvas) {
        // Bottom-aligns the overlay and draws it after the bolts, so its opaque parts cover bolt
        // ends near the ground.
        canvas.drawBitmap(mOverlayBmp, 0, this.mCanvasHeight - mOverlayBmp.getHeight(), null);
    }

    @Override
    protected int calculateInitalY() {
        return 0;
    }
}
