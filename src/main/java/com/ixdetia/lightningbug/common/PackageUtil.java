/*
 * Reads this app's version name from the package manager and keeps only its leading version
 * number.
 */
package com.ixdetia.lightningbug.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PackageUtil {

    /**
     * Anchored at the start and ending in a space, so it matches only when text follows the
     * number; "1.2.3beta (42)" matches "1.2.3beta ".
     */
    private static final Pattern VERSION_NUMBER_PATTERN = Pattern.compile("^\\d+([.]\\d+)*\\w*[ ]");

    public static String getPublicVersionNumber(Context context) {
        String releaseVersion = null;

        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(),
                    0
            );

            Matcher versionNumberMatcher = VERSION_NUMBER_PATTERN.matcher(packageInfo.versionName);
            // With no match, as for "1.2.3", the whole trimmed name is returned.
            releaseVersion = versionNumberMatcher.find() ? versionNumberMatcher.group().trim() : packageInfo.versionName.trim();
        } catch (PackageManager.NameNotFoundException e) {
            //Nothing to do
        }

        // Stays null only when the package lookup fails.
        return releaseVersion;
    }

    private PackageUtil() {}

}
