/*
 * Renders the New York skyline lightning scene on LightningSceneRenderManager and adds a pulsing
 * tower light. The constructor reads the bolt colour and display metrics only when the context is
 * an Activity. Drawing-object setup loads the glow matte and skyline overlay, builds two yellow
 * tower-light paints and places the light for the current orientation. Each clock tick has
 * TowerLight change the paints' alpha, and the light is drawn after the overlay.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.BitmapUtil;
import com.ixdetia.lightningbug.common.WindowManagerUtil;

public class SkylineNewYorkRenderManager extends LightningSceneRenderManager {

	/**
	 * Bolts end this many pixels above the canvas bottom; at a height of 800 the target y is 685.
	 */
	private static final int HEIGHT_OFFSET = 115;
	
	private Bitmap mGlowMatteBmp;
	private Bitmap mOverlayBmp;
	private int mInitialBrushColor;
	private DisplayMetrics mMetrics;
	
	private Paint mTowerLightBrush;
	private Paint mTowerLightGlowBrush;
	private int mTowerLightX, mTowerLightY;
	private TowerLight mTowerLight;
	
	public SkylineNewYorkRenderManager(Context context) {
		super(context);
		// For a context that is not an Activity none of these fields are set, so the bolt colour
		// stays 0 and mMetrics stays null.
		if (mContext instanceof Activity) {
			mLightningBoltOptions.childProbability = 20;
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			mMetrics = new DisplayMetrics();
			((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
			
			Resources r = context.getResources();
			mInitialBrushColor = prefs.getInt(r.getString(R.string.PREFERENCEKEY_skylineNewYorkScene_boltColor), Color.WHITE);

		}
	}
	
	@Override
	protected void onAfterInitializeParameters() {
		mLightningLifeSpanLBoundInTicks = 8;
		mLightningLifeSpanRangeInTicks = 16;
	}
	
	@Override
	protected void onClockIncremented(long worldTime) {
		// mTowerLight is created only in onAfterInitializeDrawingObjects, so ticks that arrive
		// earlier are skipped.
		if (mTowerLight!=null){
			mTowerLight.handleWorldTimeIncremented(worldTime);
		}
	}
	
	@Override
	protected void onAfterInitializeDrawingObjects(){
		super.onAfterInitializeDrawingObjects();
		
		DisplayMetrics m = new DisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(m);
		mGlowMatteBmp = BitmapUtil.createBitmapScaledToWidth(mContext, R.drawable.skyline_newyork_glowmatte, m);
		mOverlayBmp = BitmapUtil.createBitmapScaledToWidth(mContext, R.drawable.skyline_newyork, m);

		
		
		final BlurMaskFilter sparkGlowMaskFilter = new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL);
		
		mTowerLightGlowBrush =new Paint();
		mTowerLightGlowBrush.setStyle(Style.STROKE);
		mTowerLightGlowBrush.setAntiAlias(true);
		mTowerLightGlowBrush.setStrokeWidth(3);
		mTowerLightGlowBrush.setColor(Color.YELLOW);
		mTowerLightGlowBrush.setMaskFilter(sparkGlowMaskFilter);
		
		mTowerLightBrush = new Paint();
		mTowerLightBrush.setStyle(Style.FILL);
		mTowerLightBrush.setAntiAlias(true);
		mTowerLightBrush.setColor(Color.YELLOW);
		
		//On large canvases, hide tower light:
		if(mCanvasWidth > 1000 || mCanvasHeight > 1000){
			mTowerLightGlowBrush.setColor(Color.TRANSPARENT);
			mTowerLightBrush.setColor(Color.TRANSPARENT);
		}

		
		mTowerLight = new TowerLight(mTowerLightGlowBrush, mTowerLightBrush);
		
		// In landscape the reference point (380, 109) is scaled by height/320; a 480px-high canvas
		// gives a factor of 1.5 and a light at (570, 163).
		if(WindowManagerUtil.getActualOrientation((Activity)mContext) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			//Landscape Positioning:
			float factor = mCanvasHeight / 320f;//Scale from a 320px reference height.
			mTowerLightX = (int)(380f * factor);
			mTowerLightY = (int)(109f * factor);
		}
		else{
			// In portrait x is 228 and y sits 224 px above the bottom of a 533px reference, both
			// scaled by height/533; at height 800 the light lands at about (342, 463).
			float factor = mCanvasHeight / 533f;//Scale from a 533px reference height.
			mTowerLightX = (int)(228f * factor);
			mTowerLightY = (int)(factor * (533 - 224));
		}
		
	}
	
	@Override
	protected void initializeBrushColors() {
		
		//Random stroke width of 1 - 3;
		int strokewidth = mR.nextInt(3) + 1;
		mLightningSparkBrush.setStrokeWidth(strokewidth);
		mLightningGlowBrush.setStrokeWidth(strokewidth + 2);
		
		//Initial Brush Color:
		mLightningGlowBrush.setColor(mInitialBrushColor);
		mLightningSparkBrush.setColor(mInitialBrushColor);
	}
	
	@Override
	protected int calculateInitalX() {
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
		canvas.drawColor(mLightningGlowBrush.getColor() - 0xAA000000);
		canvas.drawBitmap(mGlowMatteBmp, 0, mCanvasHeight - mGlowMatteBmp.getHeight(), null);
	}
	
	@Override
	protected void onAfterRenderScene(Canvas canvas){
		//Draw overlay on top of paths, etc
		canvas.drawBitmap(mOverlayBmp, 0, mCanvasHeight - mOverlayBmp.getHeight(), null);
		// Relies on onAfterInitializeDrawingObjects having created mTowerLight; drawn after the
		// overlay so the light shows over the buildings.
		mTowerLight.render(canvas, mTowerLightX, mTowerLightY);
	}
	
	/**
	 * Keeps the Paint objects built by the outer class, so alpha set here changes those paints
	 * directly.
	 */
	private class TowerLight{


		public TowerLight(Paint glowBrush, Paint lightBrush){
			mGlowBrush = glowBrush;
			mLightBrush = lightBrush;
		}
		
		private Paint mGlowBrush;
		private Paint mLightBrush;
		
		public void handleWorldTimeIncremented(long worldTime){

			final int FACTOR = 128;

			// The sine term spans -255..255, so after adding 128 the value runs from -127 to 383
			// and is clamped to 0..255, staying fully off and fully on for part of each cycle; at
			// worldTime 0, sin(3.14) is near 0 and a is 128. A cycle lasts about 2π/0.035 ≈ 180
			// ticks.
			int a = (int)(Math.sin((worldTime * 0.035f) +3.14f) * 255) + FACTOR;
			
			a = Math.max(0, a);
			a = Math.min(255, a);
		
			mGlowBrush.setAlpha(a);
			mLightBrush.setAlpha(a);
		}
		
		public void render(Canvas canvas, int x, int y){
			
			canvas.drawCircle(x, y, 1, mGlowBrush);
			canvas.drawCircle(x, y, 1, mLightBrush);
		}
	}
}
