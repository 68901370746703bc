/*
 * Draws a lightning scene in which bolts start near the top centre of the canvas and end on the
 * upper rim of a half-circle of radius RADIUS centred on the bottom middle, where a half-globe
 * image is overlaid. The base class calls the hooks. Drawing objects are set up once, and the
 * overlay position is recomputed whenever the surface is updated. Each frame paints a filled glow
 * disc before the bolts, tints the canvas on a strike, and draws the half-globe bitmap in the
 * after-scene hook. Bolt and glow colours come from a saved preference read in the constructor.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

import com.ixdetia.lightningbug.R;

public class VanDeGraffRenderManager extends LightningSceneRenderManager {
	/**
	 * Radius of the circle on whose rim bolts land; the target X range spans twice this value.
	 */
	private static final int RADIUS = 100;
	
	private Bitmap mOverlayBmp;
	private int mOverlayX;
	private int mOverlayY;
	private Paint mGlobeGlowBrush;
	private DisplayMetrics mMetrics;
	/**
	 * Colour given to both bolt brushes in initializeBrushColors; it is read from preferences only
	 * for an Activity context and otherwise keeps the field default of 0.
	 */
	private int mInitialBrushColor;
		
	public VanDeGraffRenderManager(Context context) {
		super(context);
		
		// Only an Activity context gets the raised child probability, the display metrics and the
		// saved bolt colour, which is white when no preference is stored.
		if (mContext instanceof Activity) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			mLightningBoltOptions.childProbability = 3;
			mMetrics = new DisplayMetrics();
			((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
			mInitialBrushColor = prefs.getInt(context.getResources().getString(R.string.PREFERENCEKEY_vanDeGraffScene_boltColor), Color.WHITE);
		}
	}
	
	@Override
	protected void onAfterInitializeParameters() {
		// Bolts here use a lifespan lower bound of 2 ticks and a range of 5 ticks, set in the
		// after-parameters hook.
		mLightningLifeSpanLBoundInTicks = 2;
		mLightningLifeSpanRangeInTicks = 5;
	}
	
	@Override
	protected void onAfterInitializeDrawingObjects() {
		super.onAfterInitializeDrawingObjects();
        // setOverlayCoordinates needs the bitmap size, so it must run after this decode.
        mOverlayBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.vandegraff_halfglobe);
        setOverlayCoordinates();
        mLightningGlowBrush.setStrokeWidth(4);
        mLightningSparkBrush.setStrokeWidth(1);
        mGlobeGlowBrush = new Paint();
        mGlobeGlowBrush.setAntiAlias(true);
        mGlobeGlowBrush.setDither(true);
        mGlobeGlowBrush.setStyle(Paint.Style.FILL);
        // The globe glow uses the same mask filter as the bolt glow brush.
        mGlobeGlowBrush.setMaskFilter(mLightningGlowMask);
	}
	
	@Override
	protected void onAfterUpdateSurface() {
		setOverlayCoordinates();
	}
	
	/**
	 * Centres the overlay horizontally and puts its bottom edge on the canvas bottom, e.g. a
	 * 200x100 bitmap with half width 360 and height 1280 lands at (360-100, 1280-100) = (260,
	 * 1180). The null check covers a surface update that arrives before the bitmap is decoded.
	 */
	private void setOverlayCoordinates() {
		if (mOverlayBmp != null) {
	        mOverlayX = mCanvasHalfWidth - (mOverlayBmp.getWidth() / 2);
	        mOverlayY = mCanvasHeight - mOverlayBmp.getHeight();
		}
	}
	
	@Override
	protected void initializeBrushColors() {
		super.initializeBrushColors();
		mLightningGlowBrush.setColor(mInitialBrushColor);
		mLightningSparkBrush.setColor(mInitialBrushColor);
	}
	
	@Override
	protected int calculateInitalY() {
		return 0;
	}
	
	@Override
	protected int calculateInitalX() {
		// nextInt(30) gives 0..29, so the start X offset from the centre runs from +15 down to
		// -14.
		return mCanvasHalfWidth + (15 - mR.nextInt(30));
	}
	
	@Override
	protected int calculateLightningBoltTargetX() {
		// nextInt(RADIUS * 2) gives 0..199, so the target X lies from centre +100 down to centre
		// -99, inside the circle's horizontal span, which keeps the square root in
		// calculateLightningBoltTargetY from going negative.
		return mCanvasHalfWidth + RADIUS - mR.nextInt(RADIUS * 2);
	}

	@Override
	protected int calculateLightningBoltTargetY(int x) {
		// Upper half of the circle centred at (mCanvasHalfWidth, mCanvasHeight): for x 60 from the
		// centre, sqrt(10000 - 3600) = 80, so the bolt ends 80 above the bottom; at 100 from the
		// centre it ends on the bottom edge.
		return mCanvasHeight - (int) (Math.sqrt(Math.pow(RADIUS, 2) - Math.pow(x - mCanvasHalfWidth, 2)));
	}
	
	@Override
	protected void onBeforeRenderLightning(Canvas canvas) {
		// The disc takes the current spark colour each frame before it is drawn.
		mGlobeGlowBrush.setColor(mLightningSparkBrush.getColor());
		// Radius 134 centred 8 below the bottom edge, so only the top of the disc is visible.
		canvas.drawCircle(mCanvasHalfWidth, mCanvasHeight + 8, 134, mGlobeGlowBrush);
	}

	@Override
	protected void onLightningStrike(Canvas canvas) {
		// Subtracting 0xBB000000 lowers only the alpha byte, giving a translucent tint over the
		// whole canvas; for Color.WHITE 0xFFFFFFFF this draws 0x44FFFFFF.
		canvas.drawColor(mLightningGlowBrush.getColor() - 0xBB000000);
	}
	
	@Override
	protected void onAfterRenderScene(Canvas canvas) {
		// Drawn with a null paint at the position kept by setOverlayCoordinates.
		canvas.drawBitmap(mOverlayBmp, mOverlayX, mOverlayY, null);
	}
}
