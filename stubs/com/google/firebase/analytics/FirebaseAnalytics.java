// Stand-in for com.google.firebase.analytics.FirebaseAnalytics: sends nothing, logs what it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Only writes each call to the debug log, unlike the real FirebaseAnalytics, which records and
 * uploads events; getInstance ignores its context.
 */
public class FirebaseAnalytics {
	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics sInstance;

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new FirebaseAnalytics();
		return sInstance;
	}

	public void setAnalyticsCollectionEnabled(boolean enabled) {
		Log.d(TAG, "setAnalyticsCollectionEnabled " + enabled);
	}

	public void setUserProperty(String name, String value) {
		Log.d(TAG, "setUserProperty " + name + "=" + value);
	}

	public void logEvent(String name, Bundle params) {
		Log.d(TAG, "logEvent " + name + " " + params);
	}

	public static class Param {
		public static final String ITEM_ID = "item_id";
		public static final String ITEM_NAME = "item_name";
		public static final String ITEM_CATEGORY = "item_category";
	}

	public static class Event {
		public static final String VIEW_ITEM = "view_item";
		public static final String VIEW_ITEM_LIST = "view_item_list";
	}
}
