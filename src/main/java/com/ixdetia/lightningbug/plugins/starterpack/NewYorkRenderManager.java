/*
 * Renders lightning that starts on the top edge near the centre and ends 10 px above the canvas
 * bottom, and adds a small pulsing yellow light at a fixed spot. Drawing-object setup builds two
 * yellow brushes and wraps them in a TowerLight. It also scales the light's position to the canvas
 * from a reference size chosen by orientation. Each clock increment passes the tick count to the
 * light, which rewrites both brushes' alpha, and after the base scene renders the light is drawn
 * on top with that alpha.
 */
package com.ixdetia.lightningbug.plugins.starterpack;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixdetia.lightningbug.common.plugins.BottomOverlayLightningRenderManager;

public class NewYorkRenderManager extends BottomOverlayLightningRenderManager {
    private static final int HEIGHT_OFFSET = 10;
    private TowerLight mTowerLight;
    private Paint mTowerLightGlowBrush;
    private Paint mTowerLightBrush;
    private int mTowerLightX;
    private int mTowerLightY;
    
    /**
     * Holds references to the brushes it is given, so alpha set here changes mTowerLightGlowBrush
     * and mTowerLightBrush themselves.
     */
    private class TowerLight {
        private Paint mGlowBrush;
        private Paint mLightBrush;
        public TowerLight(Paint glowBrush, Paint lightBrush) {
            mGlowBrush = glowBrush;
            mLightBrush = lightBrush;
        }
        
        public void handleWorldTimeIncremented(long worldTime) {
            // The sine swings between -255 and 255 over about 180 ticks (2π / 0.035). Adding 128
            // and clamping to 0..255 leaves the light fully off for roughly a third of each cycle
            // and fully on for another third. At worldTime 0, sin(3.14) is near zero, so alpha
            // becomes 128.
            int alpha = (int) (Math.sin(worldTime
                    * 0.035F + 3.14F) * 255.0);
            alpha = Math.max(0, (alpha + 128));
            alpha = Math.min(255, alpha);
            
            mGlowBrush.setAlpha(alpha);
            mLightBrush.setAlpha(alpha);
        }
        
        public void render(Canvas canvas, int x, int y) {
            // The blurred 3 px stroke circle forms the halo, and the filled circle drawn over it
            // forms the core.
            canvas.drawCircle(x, y, 1, mGlowBrush);
            canvas.drawCircle(x, y, 1, mLightBrush);
        }
    }
    
    public NewYorkRenderManager(Context context, String sceneId, String optionsXml) {
        super(context, sceneId, optionsXml);
    }

    @Override
    protected void onAfterInitializeParameters() {
        super.onAfterInitializeParameters();
        
        mLightningLifeSpanLBoundInTicks = 8;
        mLightningLifeSpanRangeInTicks = 16;
    }
    
    @Override
    protected void onAfterInitializeDrawingObjects() {
        super.onAfterInitializeDrawingObjects();
        
        final float strokeWidth = 3;
        
        BlurMaskFilter blurFilter = new BlurMaskFilter(strokeWidth,
                BlurMaskFilter.Blur.NORMAL);
        mTowerLightGlowBrush = new Paint();
        mTowerLightGlowBrush.setStyle(Paint.Style.STROKE);
        mTowerLightGlowBrush.setAntiAlias(true);
        mTowerLightGlowBrush.setStrokeWidth(strokeWidth);
        mTowerLightGlowBrush.setColor(0xFFFFFF00);
        mTowerLightGlowBrush.setMaskFilter(blurFilter);
        
        mTowerLightBrush = new Paint();
        mTowerLightBrush.setStyle(Paint.Style.FILL);
        mTowerLightBrush.setAntiAlias(true);
        mTowerLightBrush.setColor(0xFFFFFF00);
        
        mTowerLight = new TowerLight(mTowerLightGlowBrush, mTowerLightBrush);
        
        // Only an exact landscape value picks the 570x320 reference; every other orientation value
        // uses the portrait one.
        if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // scale the tower light position from a 570x320 reference canvas
            mTowerLightX = this.getTowerLightCoordinate(570, mCanvasWidth, 406);
            mTowerLightY = this.getTowerLightCoordinate(320, mCanvasHeight, 95);
        } else {
            // scale the tower light position from a 320x480 reference canvas
            mTowerLightX = this.getTowerLightCoordinate(320, mCanvasWidth, 228);
            mTowerLightY = this.getTowerLightCoordinate(480, mCanvasHeight, 259);
        }
    }
    
    private int getTowerLightCoordinate(int referenceCanvasSize,
            int canvasSize, int desiredCoordinate) {
        // Scales desiredCoordinate by canvasSize / referenceCanvasSize and rounds up. For
        // example, a 1140-wide landscape canvas gives ceil(1140 / 570 * 406) = 812.
        return (int) Math.ceil(((float) canvasSize) / referenceCanvasSize
                * desiredCoordinate);
    }
    
    @Override
    protected void initializeBrushColors() {
        // super runs first, so the widths and colour set below replace whatever it set; thickness
        // is 1..3 px, with the glow 2 px wider.
        super.initializeBrushColors();
        
        int brushThickness = mR.nextInt(3) + 1;
        mLightningSparkBrush.setStrokeWidth(brushThickness);
        mLightningGlowBrush.setStrokeWidth(brushThickness + 2);
        
        mLightningGlowBrush.setColor(mLightningColor);
        mLightningSparkBrush.setColor(mLightningColor);
    }
    
    @Override
    protected void onClockIncremented(long ticks) {
        super.onClockIncremented(ticks);
        // mTowerLight is only created in onAfterInitializeDrawingObjects; this check skips ticks
        // that arrive before that.
        if (mTowerLight != null) {
            mTowerLight.handleWorldTimeIncremented(ticks);
        }
    }

    @Override
    protected int calculateInitalX() {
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
    
    @Override
    protected void onAfterRenderScene(Canvas canvas) {
        super.onAfterRenderScene(canvas);
        mTowerLight.render(canvas, mTowerLightX, mTowerLightY);
    }
}
