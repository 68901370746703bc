/*
 * Persists two text payloads, weather data and usage data, as fixed-name files in the app's cache
 * directory. Each public method locks on its file's name constant before calling the shared
 * private helpers. A read, write or timestamp query on one file therefore never interleaves with
 * another on the same file, while the two files lock independently.
 */
package com.ixdetia.lightningbug.util;

import android.content.Context;

import com.ixdetia.lightningbug.common.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Calendar;

public class CacheUtil {

	private final static String USAGEDATA_FILENAME = "usagedata.json";
	private final static String WEATHER_FILENAME = "weather.json";
	
	public static Calendar getWeatherDataTime(Context context) {
		synchronized (WEATHER_FILENAME) {
			return getCacheFileTime(context, WEATHER_FILENAME);	
		}
	}
	
	public static String getWeatherData(Context context) {
		synchronized (WEATHER_FILENAME) {
			return readCacheFileToString(context, WEATHER_FILENAME);	
		}
	}
	
	public static void putWeatherData(Context context, String data) {
		synchronized (WEATHER_FILENAME) {
			writeStringToCacheFile(context, WEATHER_FILENAME, data);		
		}
	}
	
	public static Calendar getUsageDataTime(Context context) {
		synchronized (USAGEDATA_FILENAME) {
			return getCacheFileTime(context, USAGEDATA_FILENAME);
		}
	}
	
	public static String getUsageData(Context context) {
		synchronized (USAGEDATA_FILENAME) {
			return readCacheFileToString(context, USAGEDATA_FILENAME);
		}
	}

	public static void putUsageData(Context context, String data) {
		synchronized (USAGEDATA_FILENAME) {
			writeStringToCacheFile(context, USAGEDATA_FILENAME, data);
		}
	}
	
	private static File getCacheFile(Context context, String filename) {
		File cacheDir = context.getCacheDir();
		return new File(cacheDir, filename);
	}
	
	/**
	 * A missing file reports a lastModified of 0, so the returned Calendar is then set to the
	 * epoch instead of being null.
	 */
	private static Calendar getCacheFileTime(Context context, String filename) {
		File file = getCacheFile(context, filename);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(file.lastModified());
		return cal;
	}
	
	private static void writeStringToCacheFile(Context context, String filename, String data)
	{
		File file = getCacheFile(context, filename);
		BufferedWriter bw = null;
		try {
			// FileWriter truncates any existing file, so each put replaces the whole payload; with
			// an 8-char buffer, longer strings are written out in pieces, and close in the finally
			// block flushes the rest.
			bw = new BufferedWriter(new FileWriter(file), 8);
			bw.write(data);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(e.getMessage());
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (Exception e) {}
			}
		}
	}
	
	private static String readCacheFileToString(Context context, String filename) {
		File file = getCacheFile(context, filename);
		FileInputStream fis = null;
		// A missing file yields null, which callers receive as "no cached data".
		if (!file.exists())
		{
			return null;		
		}
	    
		// The buffer is sized from the file length, so an empty file reads back as an empty
		// string.
		byte[] data = new byte[(int)file.length()];
		
		try {
			fis = new FileInputStream(file);
			fis.read(data);
			// Decodes with the platform default charset, the same one FileWriter used when the
			// data was written.
			return new String(data);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(e.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {}
			}
		}
		return null;
	}
	
	private CacheUtil() {

	}
}
