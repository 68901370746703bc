// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics: sends nothing, logs what it is given.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		// Unlike Firebase, works before FirebaseApp.initializeApp.
		return sInstance;
	}

	public void log(String message) {
		Log.d(TAG, message);
	}

	public void recordException(Throwable throwable) {
		Log.w(TAG, "recordException", throwable);
	}
}
