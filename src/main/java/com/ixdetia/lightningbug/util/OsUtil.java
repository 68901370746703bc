package com.ixdetia.lightningbug.util;

import android.os.Build;

import java.lang.reflect.Field;

public class OsUtil {
	
	/**
	 * Computed once, when the class loads.
	 */
	public final static int apiLevel = getApiLevel();

	public static int getOsVersion()
	{
		return apiLevel;
	}
	
	/*
	 * SDK_INT was introduced in API 4, so it is read through reflection
	 * to avoid a hard reference to the field.
	 */
	private static int getApiLevel()
	{
		try {
			Field f =  Build.VERSION.class.getField("SDK_INT");
			f.setAccessible(true);
			return f.getInt(null);
		} catch (Throwable ex) {
			// Any failure, including a missing field, falls back to level 3.
			return 3; // minimum required (1.5)
		}
	}
}
