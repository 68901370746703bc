// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig: there is no server, so the values
// are those of the defaults XML resource (<defaultsMap><entry><key/><value/></entry>...</defaultsMap>).
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
	private static final String TAG = "FirebaseRemoteConfig";
	private static FirebaseRemoteConfig sInstance;

	private final Map<String, String> mValues = new HashMap<String, String>();

	public static synchronized FirebaseRemoteConfig getInstance() {
		// Fails as Firebase does when no FirebaseApp was initialized.
		FirebaseApp.getInstance();
		if (sInstance == null)
			sInstance = new FirebaseRemoteConfig();
		return sInstance;
	}

	/**
	 * Reads the entries at once from the Context handed to FirebaseApp.initializeApp.
	 */
	public synchronized void setDefaultsAsync(int resourceId) {
		XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
		try {
			String key = null;
			String value = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					if (parser.getName().equals("key"))
						key = parser.nextText();
					else if (parser.getName().equals("value"))
						value = parser.nextText();
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry")) {
					if (key != null && value != null)
						mValues.put(key, value);
					key = null;
					value = null;
				}
			}
		} catch (XmlPullParserException | IOException e) {
			Log.e(TAG, "setDefaultsAsync: cannot read the defaults", e);
		} finally {
			parser.close();
		}
	}

	public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
		Log.d(TAG, "setConfigSettingsAsync: minimum fetch interval " + settings.getMinimumFetchIntervalInSeconds() + " s");
	}

	/**
	 * No server to fetch from: the defaults stay the active values.
	 */
	public void fetchAndActivate() {
		// Returns void, unlike Firebase's Task<Boolean>, so no completion listener can be
		// attached.
		Log.d(TAG, "fetchAndActivate: no server, keeping the defaults");
	}

	public synchronized String getString(String key) {
		String value = mValues.get(key);
		return value == null ? "" : value;
	}
}
