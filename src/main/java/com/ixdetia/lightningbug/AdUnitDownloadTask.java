/*
 * Background task that yields the current ad units, or null on any failure. If the fetch time
 * stored in Preferences is less than 24 hours old and the cached JSON parses, that result is
 * returned with no network access. Otherwise the JSON is downloaded, written through
 * AdUnitCacheUtil, timestamped, parsed, and each unit's image is then downloaded into the cache.
 * Every Throwable is caught, logged and turned into null.
 */
package com.ixdetia.lightningbug;

import android.content.Context;
import android.os.AsyncTask;

import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.taskmanager.DownloadTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class AdUnitDownloadTask extends AsyncTask<Void, Void, AdUnitResults> {
	private static final String URL = "http://cdn.adservice.example/adunits/get.aspx";
	private static final String CACHETIMEPREF = "--adunits-cachetime";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
	 */
	private static final int CACHE_DURATION = 24 * 60 * 60 * 1000; // 24 hours, in millis
	
	private final Context mContext;
	
	public AdUnitDownloadTask(final Context context) {
		mContext = context;
	}
	
	@Override
	protected AdUnitResults doInBackground(Void... args) {
		try {
			// determine cache validity
			Calendar cacheTime = Calendar.getInstance();
			// The default of 0 makes the age enormous on first run, so the network is always used
			// then.
			cacheTime.setTimeInMillis(Preferences.getLong(mContext, CACHETIMEPREF, 0));
			
			Calendar now = Calendar.getInstance();
			if (now.getTimeInMillis() - cacheTime.getTimeInMillis() < CACHE_DURATION) {
				LogUtil.d("AdUnitDownloadTask.doInBackground() - getting from cache");
				
				// return the results out of the cache
				AdUnitResults results = AdUnitResults.parseResult(AdUnitCacheUtil.getAdUnitData(mContext));
				// A null result means the cache file is missing or empty, and the code falls
				// through to a fresh download.
				if (results != null) {
					return results;
				}
			}
			
			// okay, now we're going to the intarwebs
			StringBuilder sb = new StringBuilder();
			
			URLConnection con = makeConnection(mContext, URL);
			InputStream inputStream = con.getInputStream();
			try {
				InputStreamReader reader = new InputStreamReader(inputStream);
				char[] buffer = new char[1000];
				
				int read = 0;
				while ((read = reader.read(buffer)) >= 0) {
					sb.append(buffer, 0, read);
				}
			}
			finally {
				inputStream.close();
			}
			
			String jsonData = sb.toString();
			AdUnitCacheUtil.putAdUnitData(mContext, jsonData);
			// The stored time is taken at the start of the call. It is saved before the images are
			// fetched, so an image failure still leaves the JSON counted as fresh for the next 24
			// hours.
			Preferences.putLong(mContext, CACHETIMEPREF, now.getTimeInMillis());
			AdUnitResults results = AdUnitResults.parseResult(jsonData);
			
			// now get the images
			for (AdUnitResults.AdUnitData unit : results.adUnits) {
				// Each image gets its own connection. putAdUnitImage closes the stream, and any
				// IOException aborts the loop, so the task returns null.
				con = makeConnection(mContext, unit.imageUrl);
				AdUnitCacheUtil.putAdUnitImage(mContext, unit, con.getInputStream());
			}

			return results;
		}
		catch (Throwable t) {
			t.printStackTrace();
			LogUtil.e("failed to download ad units: " + t.getMessage());
		}

		return null;
	}
	
	/**
	 * Sets only a connect timeout. The no-cache headers ask intermediate caches to fetch a fresh
	 * copy.
	 */
	private URLConnection makeConnection(Context context, String urlString) throws IOException {
		URL url = new URL(urlString);
		URLConnection con = url.openConnection();
		con.setConnectTimeout(10000); // 10 seconds
		con.addRequestProperty("User-Agent", DownloadTask.getUserAgentString(context));
		con.addRequestProperty("Cache-Control", "no-cache");
		con.addRequestProperty("Pragma", "no-cache");
		return con;
	}
}
