// Stand-in for com.google.analytics.tracking.android.Tracker: sends nothing, logs what it is given.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	public void sendEvent(String category, String action, String label, Long value) {
		Log.d("EasyTracker", "sendEvent " + category + ", " + action + ", " + label + ", " + value);
	}
}
