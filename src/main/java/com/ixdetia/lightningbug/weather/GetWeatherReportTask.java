/*
 * Fetches a weather report off the main thread and hands the parsed result to one listener on
 * completion. doInBackground first uses the cached JSON when caching is not bypassed and the cache
 * is younger than 30 minutes. Otherwise, given a location, it requests a one-day JSON report for
 * that latitude and longitude, stores the raw text in the cache and parses it. Any exception or a
 * missing location yields null, which the listener receives as the failure signal.
 */
package com.ixdetia.lightningbug.weather;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.util.CacheUtil;
import com.ixdetia.lightningbug.util.HttpUtil;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

public class GetWeatherReportTask extends AsyncTask<Void, Void, WeatherResult> {
    private final Context mContext;
    private final Location mLocation;
    /**
     * When true, the cached report is ignored and the service is always queried.
     */
    private final boolean mBypassCache;
    private onPostExecuteListener mOnPostExecuteListener;

    public GetWeatherReportTask(Context context, Location location, boolean bypassCache) {
        mContext = context;
        mLocation = location;
        mBypassCache = bypassCache;
    }

    /**
     * Age limit for the cached report, the same 30 minutes as the view's regular refresh delay.
     */
    private static final int CACHE_DURATION = 1800000; // 30 minutes
    /**
     * The placeholders are filled in order with the API key, the latitude and the longitude.
     */
    private static final String wwo_URLFORMAT = "https://api.worldweatheronline.com/premium/v1/weather.ashx?key=%s&q=%s,%s&num_of_days=1&format=json";
    private static final String wwo_APIKEY = "YOUR_API_KEY";

    @Override
    protected WeatherResult doInBackground(Void... params) {
        try {
            // Check to see if we have a cached weather report
            if (mBypassCache == false) {
                Calendar now = Calendar.getInstance();
                Calendar lastUpdated = CacheUtil.getWeatherDataTime(mContext);
                // Example: a report cached 10 minutes ago gives 600000 < 1800000, so the cached
                // text is parsed; a null parse falls through to a fresh request.
                if (now.getTimeInMillis() -  lastUpdated.getTimeInMillis() < CACHE_DURATION) {
                    LogUtil.d("GetWeatherReportTask.doInBackground() - getting weather report from cache");

                    WeatherResult cachedResult = WeatherResult.fromJson(CacheUtil.getWeatherData(mContext));
                    if (cachedResult != null) {
                        return cachedResult;
                    }
                }
            }

            // Cached report not available, go get weather from WWO
            if (mLocation == null) {
                LogUtil.w("GetWeatherReportTask.doInBackground() - location not set");
                return null;
            }

            LogUtil.d("GetWeatherReportTask.doInBackground() - getting weather report from wwo");

            // The doubles are formatted with %s, so latitude 47.6 and longitude -122.3 become
            // q=47.6,-122.3.
            String requestUrl = String.format(wwo_URLFORMAT, wwo_APIKEY, mLocation.getLatitude(), mLocation.getLongitude());
            StringBuilder result = new StringBuilder();

            CloseableHttpClient client = HttpClients.createDefault();
            try {
                HttpGet get = new HttpGet(requestUrl);
                get.addHeader("User-Agent", HttpUtil.getUserAgentString(mContext));
                // Both headers ask intermediaries not to serve a stored copy, so the body reflects
                // current conditions.
                get.addHeader("Cache-Control", "no-cache");
                get.addHeader("Pragma", "no-cache");
                HttpResponse response = client.execute(get);

                InputStream stream = response.getEntity().getContent();
                try {
                    InputStreamReader reader = new InputStreamReader(stream);
                    char[] buffer = new char[1024];
                    int count = -1;
                    // Reads 1024-char chunks until read returns -1; the stream is closed in the
                    // finally block even if reading fails, and the client is closed after it.
                    while ((count = reader.read(buffer)) >= 0) {
                        result.append(buffer, 0, count);
                    }
                } finally {
                    stream.close();
                }
            } finally {
                client.close();
            }

            String resultString = result.toString();
            // The raw body is cached before parsing, so later runs within 30 minutes reread this
            // same text instead of making another request.
            CacheUtil.putWeatherData(mContext, resultString);

            // Convert the json to a WeatherResult
            WeatherResult weatherResult = WeatherResult.fromJson(resultString);

            // Return the result
            return weatherResult;
        } catch(Throwable t) {
            t.printStackTrace();
            // Every failure, including network errors and malformed JSON, is logged and turned
            // into a null result instead of propagating.
            LogUtil.e("GetWeatherReportTask.doInBackground() - failed to REST weather data: " + t.getMessage());
        }

        return null;
    }

    public interface onPostExecuteListener {
        void onPostExecute(WeatherResult results);
    }

    public void setOnPostExecuteListener(onPostExecuteListener listener) {
        mOnPostExecuteListener = listener;
    }

    private void notifyOnPostExecuteListener(WeatherResult results) {
        if (mOnPostExecuteListener != null) {
            mOnPostExecuteListener.onPostExecute(results);
        }
    }

    @Override
    protected void onPostExecute(WeatherResult results) {
        // AsyncTask calls this on the main thread, so the listener can update views directly.
        notifyOnPostExecuteListener(results);
    }
}
