/*
 * Sets up Firebase when the process starts: it initializes the default Firebase app, then
 * configures Remote Config with defaults from an XML resource and a one-day (86400 s) minimum
 * fetch interval, and starts a fetch-and-activate whose result is not awaited.
 */
package com.ixdetia.lightningbug;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before Remote Config is touched, so getInstance finds an initialized default app.
        FirebaseApp.initializeApp(this);
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Set default FirebaseRemoteConfig values from the R.xml file.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Fetch at most once a day
        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(86400L)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(remoteConfigSettings);

        // Fetch remote config.
        mFirebaseRemoteConfig.fetchAndActivate();
    }
}
