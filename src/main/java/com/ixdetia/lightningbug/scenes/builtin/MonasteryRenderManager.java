/*
 * Draws the monastery lightning scene through the hooks of LightningSceneRenderManager. The
 * constructor reads the bolt colour preference. onAfterInitializeDrawingObjects loads the
 * background, glow matte and overlay bitmaps scaled to the display. The remaining overrides run
 * each bolt from near the top centre down to HEIGHT_OFFSET pixels above the bottom.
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

public class MonasteryRenderManager extends LightningSceneRenderManager {

	/**
	 * Gap in pixels between the canvas bottom and every bolt's end point; on an 800px-high canvas
	 * bolts end at y 710.
	 */
	private static final int HEIGHT_OFFSET = 90;
	
	private Bitmap mBackgroundBmp;
	private Bitmap mGlowMatteBmp;
	private Bitmap mOverlayBmp;
	
	private int mInitialBrushColor;
	
	
	public MonasteryRenderManager (Context context){
		super(context);
		
		mLightningBoltOptions.childProbability = 20;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Resources r = context.getResources();
		
		// Falls back to opaque white when no colour has been saved; initializeBrushColors puts
		// this value on both brushes.
		mInitialBrushColor = prefs.getInt(r.getString(R.string.PREFERENCEKEY_monastery_boltColor), Color.WHITE);
	}
	
	@Override
	protected void onAfterInitializeParameters() {
		mLightningLifeSpanLBoundInTicks = 8;
		mLightningLifeSpanRangeInTicks = 16;
	}
	
	@Override
	protected void onAfterInitializeDrawingObjects(){
		super.onAfterInitializeDrawingObjects();
		
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		mBackgroundBmp = BitmapUtil.createFullScreenScaledBitmap(mContext, R.drawable.monastery_background, metrics);
		mGlowMatteBmp = BitmapUtil.createBitmapScaledToWidth(mContext, R.drawable.monastery_glowmatte, metrics);
		mOverlayBmp = BitmapUtil.createBitmapScaledToWidth(mContext, R.drawable.monastery, metrics);
	}
	
	@Override
	protected void initializeBrushColors() {
		
		//Random stroke width of 1 - 3;
		int strokewidth = mR.nextInt(3) + 1;
		mLightningSparkBrush.setStrokeWidth(strokewidth);
		// The glow brush is kept 2 px wider than the spark brush, so sparks are 1–3 px and glow is
		// 3–5 px.
		mLightningGlowBrush.setStrokeWidth(strokewidth + 2);
		
		//Initial Brush Color:
		mLightningGlowBrush.setColor(mInitialBrushColor);
		mLightningSparkBrush.setColor(mInitialBrushColor);
	}
	
	@Override
	protected void onBeforeRenderScene(Canvas canvas){

		canvas.drawBitmap(mBackgroundBmp, 0, 0, null);
		
		//Draw general scene darkening:
		canvas.drawColor(0x66000000);
	}
	
	@Override
	protected int calculateInitalX() {
		// nextInt(120) yields 0..119, so the start lies between 59 px left and 60 px right of
		// centre; with a half width of 240 and a draw of 100, x is 200.
		return mCanvasHalfWidth + (60 - mR.nextInt(120));
	}
	
	@Override
	protected int calculateInitalY(){
		return 0;
	}
	
	@Override
	protected int calculateLightningBoltTargetX() {
		return mLightningBoltOptions.initialX + (60 - mR.nextInt(120));//Add random horizontal offset.
	}
	
	@Override
	protected int calculateLightningBoltTargetY(int x) {
		return mCanvasHeight - HEIGHT_OFFSET;
	}
	
	@Override
	protected void onLightningStrike(Canvas canvas){
		// Subtracting 0xAA000000 lowers the alpha byte, so the default white 0xFFFFFFFF becomes
		// 0x55FFFFFF, a faint white wash; the matte's y offset below puts its bottom edge on the
		// canvas bottom.
		canvas.drawColor(mLightningGlowBrush.getColor() - 0xAA000000);
		canvas.drawBitmap(mGlowMatteBmp, 0, mCanvasHeight - mGlowMatteBmp.getHeight(), null);
	}
	
	@Override
	protected void onAfterRenderScene(Canvas canvas){
		//Draw overlay on top of paths, etc
		canvas.drawBitmap(mOverlayBmp, 0, mCanvasHeight - mOverlayBmp.getHeight(), null);
	}
}
