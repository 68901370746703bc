package com.ixdetia.lightningbug.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.ixdetia.lightningbug.util.OsUtil;

import java.lang.reflect.Field;

/**
 * The fullscreen helpers do nothing when OsUtil.apiLevel is 30 or higher. Button brightness is set
 * through reflection on WindowManager.LayoutParams.
 */
public class WindowManagerUtil {
	
	private static final String HARDWAREBUTTON_BRIGHTNESS_FIELDNAME = "buttonBrightness";
	private static final float HARDWAREBUTTON_BRIGHTNESS_OFF = 0.0f;
	/**
	 * -1.0f is the LayoutParams value for no override, which leaves brightness to the system; 0.0f
	 * turns the button backlight off.
	 */
	private static final float HARDWAREBUTTON_BRIGHTNESS_DEFAULT = -1.0f;
	private static final Object HARDWAREBUTTON_BRIGHTNESS_SYNCROOT = new Object();
	/**
	 * The IS_SET flag records that the probe has run, so a false result is cached as well and the
	 * probe is not repeated.
	 */
	private static boolean HARDWAREBUTTON_BRIGHTNESS_IS_SUPPORTED_IS_SET = false;
	private static boolean HARDWAREBUTTON_BRIGHTNESS_IS_SUPPORTED = false;
	
	/**
	 * Clears all FullScreen flags that might have been set on the Window for the specified activity.
	 * Does nothing on API level 30 and above.
	 * @param activity
	 */
	public static void clearAllScreenFlags(Activity activity) {
		if (OsUtil.apiLevel < 30) {
			Window window = activity.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Clearing both flags leaves the window with neither forced state.
			window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}
	
	/**
	 * Sets the Window for fullscreen turned off for the specified activity.
	 * @param activity
	 */
	public static void setNotFullScreen(Activity activity)
	{
		if (OsUtil.apiLevel < 30) {
			Window window = activity.getWindow();
			// Clear possible fullscreen flag
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Set at least one flag to say we are not in fullscreen.
			window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}
	
	/**
	 * Sets the Window for fullscreen turned on for the specified activity.
	 * @param activity
	 */
	public static void setFullScreen(Activity activity)
	{
		if (OsUtil.apiLevel < 30) {
			Window window = activity.getWindow();
			// FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it must be cleared or the
			// fullscreen flag has no effect.
			window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * Checks the dimensions of the default display and returns the current actual physical orientation of the device:
	 * landscape if the display is wider than it is tall, portrait otherwise.
	 * 
	 * @param activity
	 * @return
	 */
	public static int getActualOrientation(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		// A square display, where height equals width, reports portrait.
		if (display.getHeight() < display.getWidth()) {
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}
	
	/**
	 * Checks the android.view.WindowManager.LayoutParams class using reflection to determine if 
	 * the buttonBrightness field is supported by the currently running version of the Android OS.
	 * Returns true if supported; false if not.
	 * @param activity
	 * @return
	 */
	public static boolean isButtonBrightnessSupported(Activity activity) 
	{
		// The reflection probe runs only once; its result is cached.
		synchronized (HARDWAREBUTTON_BRIGHTNESS_SYNCROOT) {
			if (HARDWAREBUTTON_BRIGHTNESS_IS_SUPPORTED_IS_SET) {
				return HARDWAREBUTTON_BRIGHTNESS_IS_SUPPORTED;
			}
			HARDWAREBUTTON_BRIGHTNESS_IS_SUPPORTED = false;
			// Inspects the runtime class of the window's params. getDeclaredFields lists only
			// fields declared on that exact class, not inherited ones.
			Field[] declaredFields = activity.getWindow().getAttributes().getClass().getDeclaredFields();
			for (Field field : declaredFields) {
				if (field.getName().equals(HARDWAREBUTTON_BRIGHTNESS_FIELDNAME)) {
					HARDWAREBUTTON_BRIGHTNESS_IS_SUPPORTED = true;
				}
			}
			HARDWAREBUTTON_BRIGHTNESS_IS_SUPPORTED_IS_SET = true;
		}
		return HARDWAREBUTTON_BRIGHTNESS_IS_SUPPORTED;
	}
	
	/**
	 * Turns off the keyboard button brightness for the specified activity. If the device is not supported, this does nothing.
	 * @param activity
	 */
	public static void turnOffHardwareButtons(Activity activity)
	{
		if (isButtonBrightnessSupported(activity)) {
			try {
				Window window = activity.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				// The field is looked up by name each call. Any reflection failure is swallowed,
				// leaving the brightness setting as it was.
				Field field = lp.getClass().getDeclaredField(HARDWAREBUTTON_BRIGHTNESS_FIELDNAME);
				field.setFloat(lp, HARDWAREBUTTON_BRIGHTNESS_OFF);
				// The window only picks up the changed field once the params are passed back
				// through setAttributes.
				window.setAttributes(lp);
			} catch (Exception e) {
				// Suppress any errors here.
			}
		}
	}
	
	/**
	 * Turns on the keyboard button brightness for the specified activity. If the device is not supported, this does nothing.
	 * @param activity
	 */
	public static void turnOnHardwareButtons(Activity activity)
	{
		if (isButtonBrightnessSupported(activity)) {
			try {
				Window window = activity.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				Field field = lp.getClass().getDeclaredField(HARDWAREBUTTON_BRIGHTNESS_FIELDNAME);
				field.setFloat(lp, HARDWAREBUTTON_BRIGHTNESS_DEFAULT);
				window.setAttributes(lp);
			} catch (Exception e) {
				// Suppress any errors here.
			}
		}
	}
	
	private WindowManagerUtil() {
		
	}

}
