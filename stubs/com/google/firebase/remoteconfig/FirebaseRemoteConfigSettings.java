// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings: holds the fetch interval.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
	private final long mMinimumFetchIntervalInSeconds;

	private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
		mMinimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
	}

	public long getMinimumFetchIntervalInSeconds() {
		return mMinimumFetchIntervalInSeconds;
	}

	public static class Builder {
		/**
		 * Starts at 0 here; Firebase's builder defaults to 12 hours.
		 */
		private long mMinimumFetchIntervalInSeconds;

		public Builder setMinimumFetchIntervalInSeconds(long seconds) {
			mMinimumFetchIntervalInSeconds = seconds;
			return this;
		}

		public FirebaseRemoteConfigSettings build() {
			return new FirebaseRemoteConfigSettings(mMinimumFetchIntervalInSeconds);
		}
	}
}
