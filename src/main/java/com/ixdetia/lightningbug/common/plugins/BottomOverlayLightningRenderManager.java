/*
 * Frames lightning with three full-screen bitmaps chosen by orientation, each aligned to the
 * bottom of the canvas. The background is drawn before the scene, the glow matte only during a
 * strike flash, and the foreground after the scene. Bolts start at the top edge near the
 * horizontal centre and strike down to the canvas bottom, and release recycles whichever bitmaps
 * exist.
 */
package com.ixdetia.lightningbug.common.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import com.ixdetia.lightningbug.common.BitmapUtil;
import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;

import java.io.File;

/**
 * A specialized SceneRenderManager that renders Lightning, and an image whose
 * shape mimics a horizon line.
 */
public class BottomOverlayLightningRenderManager extends LightningRenderManager {

	private Bitmap mForegroundBmp;
	private Bitmap mForegroundGlowMatteBmp;
	private Bitmap mBackgroundBmp;
	
	public BottomOverlayLightningRenderManager(Context context, String sceneId, String optionsXml) {
		super(context, sceneId, optionsXml);
	}
	
	@Override
	protected void onAfterInitializeDrawingObjects() {
		super.onAfterInitializeDrawingObjects();
		
		File fForeground = null;
		File fForegroundGlowMatte = null;
		File fBackground = null;
		
		try {
			// Any orientation other than portrait loads the landscape assets; every file name is
			// built from the scene id plus an orientation suffix.
			if(mOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				// load in portrait assets...
				fForeground = FileUtil.getAsset(mContext, String.format("%s_portrait.png", mSceneId));
				fForegroundGlowMatte = FileUtil.getAsset(mContext, String.format("%s_portrait_glowmatte.png", mSceneId));
				fBackground = FileUtil.getAsset(mContext, String.format("%s_portrait_background.jpg", mSceneId));					
			} else {
				// load in landscape assets...
				fForeground = FileUtil.getAsset(mContext, String.format("%s_landscape.png", mSceneId));
				fForegroundGlowMatte = FileUtil.getAsset(mContext, String.format("%s_landscape_glowmatte.png", mSceneId));
				fBackground = FileUtil.getAsset(mContext, String.format("%s_landscape_background.jpg", mSceneId));									
			}
		} catch (FileUtil.StorageUnavailableException e) {
			// On a storage error the files not yet looked up stay null; each draw method checks
			// its bitmap for null before using it.
			e.printStackTrace();
			LogUtil.e("Storage error getting scene file!");			
		}
		
		// get screen metrics...
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// scale bitmaps to fill screen...
		mForegroundBmp = BitmapUtil.createFullScreenScaledBitmap(fForeground, dm);
		mForegroundGlowMatteBmp = BitmapUtil.createFullScreenScaledBitmap(fForegroundGlowMatte, dm);
		mBackgroundBmp = BitmapUtil.createFullScreenScaledBitmap(fBackground, dm);
	}

	@Override
	protected void onBeforeRenderScene(Canvas canvas) {
		// Drawing at y = canvas height minus bitmap height pins the image to the bottom edge; a
		// 1920 px canvas and an 800 px bitmap place it at y 1120.
		if(mBackgroundBmp != null)
			canvas.drawBitmap(mBackgroundBmp, 0, mCanvasHeight - mBackgroundBmp.getHeight(), null);

	}
	
	@Override
	protected void onLightningStrike(Canvas canvas) {
		// A translucent white wash with alpha 0x55 brightens the whole frame, and the glow matte
		// is then laid over it.
		canvas.drawColor(0x55FFFFFF);
		
		if(mForegroundGlowMatteBmp != null)
			canvas.drawBitmap(mForegroundGlowMatteBmp, 0, mCanvasHeight - mForegroundGlowMatteBmp.getHeight(), null);

	}
	
	@Override
	protected int calculateInitalX() {
		// Shifts the start up to 60 px either side of centre: a nextInt return of 0 gives +60, and
		// a return of 119 gives -59.
		return mCanvasHalfWidth + (60 - mR.nextInt(120));
	}

	@Override
	protected int calculateInitalY() {
		return 0;
	}
	
	@Override
	protected int calculateLightningBoltTargetX() {
		// Reads initialX, so it must run after calculateInitalX's result has been stored in the
		// options, as onSoundEvent does.
		return this.mLightningBoltOptions.initialX + (60 - mR.nextInt(120));
	}

	@Override
	protected int calculateLightningBoltTargetY(int targetXCoordinate) {
		return mCanvasHeight;
	}
	
	@Override
	protected void onAfterRenderScene(Canvas canvas) {
		// Drawn after the scene so the horizon covers the lower end of the bolt.
		if(mForegroundBmp != null)
			canvas.drawBitmap(mForegroundBmp, 0, mCanvasHeight - mForegroundBmp.getHeight(), null);
	}

	@Override
	public void release() {
		super.release();
		
		if(this.mForegroundBmp != null)
			this.mForegroundBmp.recycle();
		
		if(this.mForegroundGlowMatteBmp != null)
			this.mForegroundGlowMatteBmp.recycle();
		
		if(this.mBackgroundBmp != null)
			mBackgroundBmp.recycle();
	}
}
