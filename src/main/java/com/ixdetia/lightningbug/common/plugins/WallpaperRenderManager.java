/*
 * Draws a single wallpaper bitmap, scaled to the display, as the whole scene. The constructor
 * picks the asset name by orientation and loads it through setupWallpaper. release() recycles the
 * bitmap, and the next onRenderScene sees the recycled bitmap and loads the file again before
 * drawing.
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
import com.ixdetia.lightningbug.common.StringUtil;

import java.io.File;

public class WallpaperRenderManager extends PluginSceneRenderManager {
	
	private String mWallpaperAssetName;
	private Bitmap mWallpaper;

	public WallpaperRenderManager(Context context, String sceneId, String sceneName) {
		super(context, sceneId, sceneName);
		
		LogUtil.d("WallpaperRenderManager.ctor()");

		// Only landscape picks the landscape asset; every other orientation value uses the
		// portrait name.
		if(mOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			mWallpaperAssetName = String.format("%s_landscape.jpg", sceneId);
		else
			mWallpaperAssetName = String.format("%s_portrait.jpg", sceneId);
		setupWallpaper();
	}
	
    private void setupWallpaper() {
    	if(!StringUtil.isNullOrEmpty(mWallpaperAssetName)) {
    		try {
	    		File wallpaperFile = FileUtil.getAsset(mContext, mWallpaperAssetName);
	    		// When the file is missing, mWallpaper keeps its previous value (null on the first
	    		// load), and onRenderScene draws nothing.
	    		if(wallpaperFile.exists()) {
			        DisplayMetrics metrics = new DisplayMetrics();
			        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    			mWallpaper = BitmapUtil.createFullScreenScaledBitmap(wallpaperFile, metrics);
	    		}
    		} catch (FileUtil.StorageUnavailableException e) {
    			e.printStackTrace();
    			LogUtil.e("Storage error getting wallpaper file!");
    		}
    	}
    }

    @Override
	protected void onRenderScene(Canvas canvas) {
		if(mWallpaper != null) {
			// After release() recycles the bitmap, it is reloaded from file before drawing,
			// because drawing a recycled bitmap throws. If the reload finds no file, nothing is
			// drawn.
			if(mWallpaper.isRecycled()) {
				setupWallpaper();
			}
			if(!mWallpaper.isRecycled())
				canvas.drawBitmap(mWallpaper, 0, 0, null);
		}
	}
    
    @Override
    public void release() {
    	super.release();
    	
    	// The reference is kept after recycling so onRenderScene can detect isRecycled() and
    	// reload.
    	if(mWallpaper != null) {
    		mWallpaper.recycle();
    	}
    }
}
