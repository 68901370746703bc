// Stand-in for com.google.firebase.FirebaseApp: keeps the Context that the other Firebase stand-ins read from.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp sInstance;

	private final Context mContext;

	private FirebaseApp(Context context) {
		mContext = context.getApplicationContext();
	}

	public static FirebaseApp initializeApp(Context context) {
		// Each call replaces the instance; Firebase returns the existing default app instead.
		sInstance = new FirebaseApp(context);
		return sInstance;
	}

	/**
	 * Throws IllegalStateException before initializeApp, as Firebase does.
	 */
	public static FirebaseApp getInstance() {
		if (sInstance == null)
			throw new IllegalStateException("Default FirebaseApp is not initialized");
		return sInstance;
	}

	public Context getApplicationContext() {
		return mContext;
	}
}
