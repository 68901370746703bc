/*
 * Reads the app's own version details from PackageManager and derives the package names a plugin
 * may be installed under. Version lookups return null or 0 when the package is not found.
 */
package com.ixdetia.lightningbug.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PackageUtil {
	
	public static String getVersionName(Context context) {
		PackageManager manager = context.getPackageManager();
		
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionName.trim();
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return null;
	}
	
	public static int getBuildNumber(Context context) {
		PackageManager manager = context.getPackageManager();
		
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return 0;
	}
	
	public static String getPublicVersionNumber(Context context)
	{
		PackageManager pm = context.getPackageManager();
		
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			// The pattern is anchored at the start and needs a trailing space, so "2.1.3b (beta)"
			// matches "2.1.3b " and is trimmed to "2.1.3b", while a name with no space, such as
			// "2.1", falls through to the whole trimmed name.
			Matcher matcher = VERSION_NUMBER_PATTERN.matcher(pi.versionName);
			if (matcher.find())
				return matcher.group().trim();

			return pi.versionName.trim();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
	
	private static final Pattern VERSION_NUMBER_PATTERN =
		Pattern.compile("^\\d+([.]\\d+)*\\w*[ ]");
	
	public static boolean equalsPluginPackageName(PackageInfo packageInfo,
		String pluginPackageName)
	{
		for (String validPackageName : getValidPluginPackageNames(pluginPackageName))
		{
			// The comparison ignores case, so only the plugin name's last segment decides the
			// result.
			if (packageInfo.packageName.equalsIgnoreCase(validPackageName))
				return true;
		}
		
		return false;
	}
	
	public static String[] getValidPluginPackageNames(String pluginPackageName)
	{
		// Only a name made solely of dots splits into zero segments; an empty name gives one empty
		// segment and passes the check.
		String[] splitPluginPackageName = pluginPackageName.split("\\.");
		if (splitPluginPackageName.length <= 0)
			throw new IllegalArgumentException("expected dot-delimited plugin package name");
		
		List<String> result = new ArrayList<String>();
		
		// Only the last segment is kept, so "a.b.weather" yields candidates ending in ".weather"
		// under both plugin prefixes.
		String pluginName = splitPluginPackageName[splitPluginPackageName.length - 1];
		result.add(String.format("com.ixdetia.lightningbug.plugins.%s", pluginName));
		result.add(String.format("com.lightningbug.plugins.%s", pluginName));
		
		return result.toArray(new String[0]);
	}
	
	private PackageUtil() {}
}
