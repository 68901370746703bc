/*
 * Paints a thunderstorm scene in three layers: a full-screen background bitmap in
 * onBeforeRenderScene, a fading white flash in onRenderScene and a foreground bitmap in
 * onAfterRenderScene. The two bitmaps are picked by orientation from scene assets named after the
 * scene id, and are scaled to the display when drawing objects are initialized. A lightning-strike
 * or thunderclap sound event starts a flash by setting a tick countdown of random length. Each
 * clock increment lowers that countdown, and the render step turns the ticks left into the
 * overlay's opacity.
 */
package com.ixdetia.lightningbug.common.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import com.ixdetia.lightningbug.common.Constants;
import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;

import java.io.File;

public class SkyThunderRenderManager extends PluginSceneRenderManager {
	
	private Bitmap mForegroundBmp;
	private Bitmap mBackgroundBmp;
	/**
	 * Ticks left in the current flash; zero means no flash is drawn.
	 */
	private int mFlashDecayCounter;
	/**
	 * Full length of the current flash, set together with the counter, so it is at least 4
	 * whenever the counter is positive and the division in onRenderScene never sees zero.
	 */
	private int mFlashDecayTimeInTicks;
	
	private static final int FLASHDECAY_LBOUND_MILLISECONDS = 100;
	private static final int FLASHDECAY_RANGE_MILLISECONDS = 1000;
	/**
	 * nextInt(FLASHDECAY_RANGE_TICKS) yields 0 to 39, so a flash lasts 4 to 43 ticks.
	 */
	private static final int FLASHDECAY_LBOUND_TICKS = 4;
	private static final int FLASHDECAY_RANGE_TICKS = 40;
	
	public SkyThunderRenderManager(Context context, String sceneId, String sceneName) {
		super(context, sceneId, sceneName);
	}
	
	@Override
	protected void onAfterInitializeDrawingObjects() {
		super.onAfterInitializeDrawingObjects();
		
		// Load foreground/background wallpaper
		File foreground = null;
		File background = null;
		try {
			// Only portrait picks the portrait assets; every other orientation uses the landscape
			// names.
			if(mOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				foreground = FileUtil.getAsset(mContext, String.format("%s_portrait.png", mSceneId));
				background = FileUtil.getAsset(mContext, String.format("%s_portrait_background.jpg", mSceneId));
			} else {
				foreground = FileUtil.getAsset(mContext, String.format("%s_landscape.png", mSceneId));
				background = FileUtil.getAsset(mContext, String.format("%s_landscape_background.jpg", mSceneId));
			}
		} catch (FileUtil.StorageUnavailableException e) {
			e.printStackTrace();
			LogUtil.e("Storage error getting scene file!");
			// On a storage error both bitmaps stay null, and the render hooks then draw nothing
			// for them.
			return;
		}
		
        // Reading the display size needs mContext to be an Activity; any other Context fails the
        // cast with ClassCastException.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if(foreground.exists()) {
            mForegroundBmp = BitmapFactory.decodeFile(foreground.getPath());
            // Scaled to exactly the screen's width and height, ignoring aspect ratio, so drawing
            // at 0,0 covers the whole screen.
            mForegroundBmp = Bitmap.createScaledBitmap(mForegroundBmp, metrics.widthPixels, metrics.heightPixels, true);
		} else { LogUtil.pluginAssetNotFound("SkyThunderRenderManager.onAfterInitializeDrawingObjects()", foreground.getName()); }
		if(background.exists()) {
	           mBackgroundBmp = BitmapFactory.decodeFile(background.getPath());
	           mBackgroundBmp = Bitmap.createScaledBitmap(mBackgroundBmp, metrics.widthPixels, metrics.heightPixels, true);
		} else { LogUtil.pluginAssetNotFound("SkyThunderRenderManager.onAfterInitializeDrawingObjects()", background.getName()); }
	}

	@Override
	public void onSoundEvent(String eventKey) {
		// A new event restarts the countdown even while a flash is still fading.
		if(eventKey.equalsIgnoreCase(Constants.SOUND_EVENT_LIGHTNINGSTRIKE) ||
		   eventKey.equalsIgnoreCase(Constants.SOUND_EVENT_THUNDERCLAP)) {
			// Set burst counter
			mFlashDecayCounter = mFlashDecayTimeInTicks = FLASHDECAY_LBOUND_TICKS + mR.nextInt(FLASHDECAY_RANGE_TICKS);
		}
	}
	
	@Override
	protected void onClockIncremented(long worldTime) {
		// Stops at zero, so the flash stays off until the next sound event.
		if(mFlashDecayCounter > 0) {
			mFlashDecayCounter--;
		}
	}
	
	@Override
	protected void onBeforeRenderScene(Canvas canvas) {
		if(mBackgroundBmp != null) {
	    	canvas.drawBitmap(mBackgroundBmp, 0, 0, null);
		}
	}
	
	@Override
	protected final void onRenderScene(Canvas canvas) {
		if(mFlashDecayCounter > 0 ) {
			// alpha grows from 0 toward 255 as ticks pass: with 20 total ticks and 5 left it is
			// 15*255/20 = 191 after truncation. Subtracting alpha<<24 from -1 (0xFFFFFFFF) lowers
			// only the top byte, giving opaque 0xFFFFFFFF at the start and 0x40FFFFFF here.
			int alpha = (int) ((float) ((mFlashDecayTimeInTicks - mFlashDecayCounter) * 255) / mFlashDecayTimeInTicks);
			// White whose opacity fades as the counter runs down
			int color = -1 - (alpha << 24);
			canvas.drawColor(color);
		}
	}

	@Override
	protected void onAfterRenderScene(Canvas canvas) {
		if(mForegroundBmp != null) {
	    	canvas.drawBitmap(mForegroundBmp, 0, 0, null);
		}
	}
}
