/*
 * Builds the HTTP User-Agent string once from the app's public version number and the Android
 * release, then returns the cached copy under a lock.
 */
package com.ixdetia.lightningbug.util;

import android.content.Context;
import android.os.Build;

import com.ixdetia.lightningbug.common.StringUtil;

public class HttpUtil {
    
    public static String getUserAgentString(Context context)
    {
    	synchronized (mUserAgentStringSyncRoot) {
    		// Only a null or empty cached value triggers a rebuild.
    		if (StringUtil.isNullOrEmpty(mUserAgentString)) {
        		mUserAgentString = String.format(
        			"Lightning Bug/%s Android/%s",
        			PackageUtil.getPublicVersionNumber(context),
        			Build.VERSION.RELEASE);
        	}    
        	return mUserAgentString;
    	}
    }
    
    private final static Object mUserAgentStringSyncRoot = new Object();
    private static String mUserAgentString;
    
    private HttpUtil() {}
}
