package com.ixdetia.lightningbug.common;

import android.util.Log;

/**
 * Every method logs under the single tag LOGTAG, so all of this app's output can be filtered by
 * that one tag.
 */
public class LogUtil {

	/**
	 * This value is used for the log tag value.
	 */
	public static final String LOGTAG = "LightningBug";
	/**
	 * Use a flag to indicate logging is enabled or not.
	 */
	public static final boolean ENABLED = true;

	/**
	 * Write an INFO message to the log.
	 * 
	 * @param message
	 */
	public static void i(String message) {
		Log.i(LOGTAG, message);
	}

	/**
	 * Write an ERROR message to the log.
	 * 
	 * @param message
	 */
	public static void e(String message) {
		Log.e(LOGTAG, message);
	}
	
	/**
	 * Write an ERROR message in response to a plugin asset that was expected to be present but not found.
	 * 
	 * @param associatedPluginAssembly
	 * @param assetName
	 */
	public static void pluginAssetNotFound(String associatedPluginAssembly, String assetName) {
		// Both arguments are formatted with %s, so a null name prints as "null" instead of
		// throwing.
		e(String.format("%s - plugin asset not found: %s", associatedPluginAssembly, assetName));
	}

	/**
	 * Write a DEBUG message to the log.
	 * 
	 * @param message
	 */
	public static void d(String message) {
		Log.d(LOGTAG, message);
	}

	/**
	 * Write a VERBOSE message to the log.
	 * 
	 * @param message
	 */
	public static void v(String message) {
		Log.v(LOGTAG, message);
	}

	/**
	 * Write a WARNING message to the log.
	 * 
	 * @param message
	 */
	public static void w(String message) {
		Log.w(LOGTAG, message);
	}

}
