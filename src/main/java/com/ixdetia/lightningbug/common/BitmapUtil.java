/*
 * Decodes bitmaps from resources or files and scales them to the screen size in a DisplayMetrics.
 * It recycles the decoded original only when scaling returned a different bitmap. Two helpers wrap
 * a file or bitmap in a BitmapDrawable, choosing the constructor by OsUtil.apiLevel.
 */
package com.ixdetia.lightningbug.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.ixdetia.lightningbug.util.OsUtil;

import java.io.File;

public class BitmapUtil {
	public static Bitmap createFullScreenScaledBitmap(
			Context context, int drawable, DisplayMetrics dm) {
		
		Resources r = context.getResources();
		
		Bitmap tempBmp = BitmapFactory.decodeResource(r, drawable);
		Bitmap bmp = Bitmap.createScaledBitmap(
				tempBmp, dm.widthPixels, dm.heightPixels, true);
		// createScaledBitmap can return the same object when the size already matches, and
		// recycling it then would destroy the result.
		if(tempBmp != bmp) {
			tempBmp.recycle();
		}
		
		return bmp;
	}
	
	public static Bitmap createBitmapScaledToWidth(
			Context context, int drawable, DisplayMetrics dm) {
		Resources r = context.getResources();
		
		Bitmap tempBmp = BitmapFactory.decodeResource(r, drawable);
		
		// Scale based on whole screen width
		float scaleFactor = (float)dm.widthPixels / (float)tempBmp.getWidth();
		
		// Keeps the aspect ratio: with a 1080-pixel-wide screen, a 540x300 image has a factor of
		// 2.0 and becomes 1080x600.
		Bitmap bmp = Bitmap.createScaledBitmap(
				tempBmp, dm.widthPixels, (int)(tempBmp.getHeight() * scaleFactor), true);
		if(tempBmp != bmp) {
			tempBmp.recycle();
		}
		
		return bmp;
	}
	
	public static Bitmap createFullScreenScaledBitmap(
			File file, DisplayMetrics dm) {
		
		Bitmap bmp = null;
		
		// A missing file gives null rather than a bitmap.
		if(file.exists()) {
			Bitmap tempBmp = BitmapFactory.decodeFile(file.getPath());
			bmp = Bitmap.createScaledBitmap(
					tempBmp, dm.widthPixels, dm.heightPixels, true);
			if(tempBmp != bmp) {
				tempBmp.recycle();
			}
		}
		
		return bmp;
	}
	
	public static BitmapDrawable bmpDrawableFromFileCompat(Context context, File file) {
		// Above level 3, the constructor that takes Resources is used so the drawable gets the
		// resources' density; otherwise the plain constructor is used.
		if(OsUtil.apiLevel > 3) {
			return new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(file.getPath()));
		} else {
			return new BitmapDrawable(BitmapFactory.decodeFile(file.getPath()));
		}
	}
	
	public static BitmapDrawable bmpDrawableFromBmpCompat(Context context, Bitmap bmp) {
		if(OsUtil.apiLevel > 3) {
			return new BitmapDrawable(context.getResources(), bmp);
		} else {
			return new BitmapDrawable(bmp);
		}
	}
}
