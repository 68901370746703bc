/*
 * Shows a weather icon, temperature and condition text, and keeps them current by posting a
 * repeating runnable on the view's handler. When weather is enabled, attaching to a window starts
 * the first fetch after 50 ms. Each run builds a task from the best location stored so far; when
 * the task finishes, it either fills the views and schedules the next run 30 minutes out, or shows
 * the waiting animation and retries after a growing delay. updateLocation only replaces the stored
 * location, which the next run picks up, and detaching removes pending runs.
 */
package com.ixdetia.lightningbug;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.weather.GetWeatherReportTask;
import com.ixdetia.lightningbug.weather.WeatherResult;

/**
 * Implements a view that contains an icon and text representing the current weather.
 */
public class WeatherView extends RelativeLayout {

    /**
     * Set once by initialize and then written by updateWeather and setViewStyles, while
     * showWaitAnimation looks the same views up again.
     */
    private TextView txtTemperature;
    private TextView txtConditions;
    private ImageView imgIcon;
    /**
     * Best fix chosen so far by updateLocation and read by every run of getWeatherRunnable, so the
     * task gets a null location until a fix arrives.
     */
    private Location mLocation;
    /**
     * Ensures the first focus change starts the waiting animation only once.
     */
    private boolean mInitialWaitShown = false;

    public WeatherView(Context context) {
        super(context);
        initialize();
    }
    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Inflate the layout and store references to the relevant components.
     */
    private void initialize() {
        // Inflating with this as the root attaches the layout's children to this RelativeLayout,
        // so the findViewById calls below find them.
        inflate(this.getContext(), R.layout.weather_view, this);

        imgIcon = (ImageView) findViewById(R.id.icon);
        txtTemperature = (TextView) findViewById(R.id.temperature);
        txtConditions = (TextView) findViewById(R.id.conditions);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (Preferences.getEnableWeather(getContext()) == true) {
            // A short delay for the first fetch; later runs are scheduled from the task's
            // callback, and nothing is posted while getHandler returns null.
            postWeatherRunnable(50);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        try {
            if (Preferences.getEnableWeather(getContext()) == true) {
                // Drops any pending run so no fetch starts for a detached view; a task that is
                // already executing still calls back into updateWeather.
                getHandler().removeCallbacks(getWeatherRunnable);
            }
        } catch(Throwable t) {
            t.printStackTrace();
            LogUtil.e("WeatherView.onDetachedFromWindow() - error while detaching: " + t.getMessage());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Puts up the waiting animation on the first focus change, before any weather data has
        // arrived.
        if (mInitialWaitShown == false) {
            showWaitAnimation();
            mInitialWaitShown = true;
        }
    }

    private void showWaitAnimation() {
        LogUtil.d("WeatherView.showWaitAnimation()");

        ImageView imgIcon = (ImageView) findViewById(R.id.icon);
        imgIcon.setImageResource(R.drawable.wwo_000_x);
        // enable animation
        if (imgIcon != null) {
            // The cast requires the drawable set above to be an animation list, which is started
            // so the icon animates while waiting.
            AnimationDrawable frameAnimation = (AnimationDrawable) imgIcon.getDrawable();
            frameAnimation.start();
        }

        TextView txtTemperature = (TextView) findViewById(R.id.temperature);
        txtTemperature.setText("");

        TextView txtConditions = (TextView) findViewById(R.id.conditions);
        txtConditions.setText("");
    }

    public void updateLocation(Location location) {
        LogUtil.v("WeatherView.updateLocation()");

        if (location == null) {
            LogUtil.w("WeatherView.updateLocation - location is null");
            return;
        }

        if (mLocation == null) {
            mLocation = location;
        } else {
            // Two minutes in milliseconds (120000), used to judge whether a new fix is clearly
            // newer or clearly older than the stored one.
            long timeThreashold = 1000 * 60 * 2;

            long timeDelta = location.getTime() - mLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > timeThreashold;
            boolean isSignificantlyOlder = timeDelta <= -timeThreashold;

            // A fix more than two minutes newer always replaces the stored one, a fix inside the
            // window replaces it only if its accuracy radius is smaller, and one at least two
            // minutes older never does. Example: stored accuracy 20 m and a new fix 60 s later at
            // 8 m give a delta of 60000, which is neither newer nor older, and 8 - 20 < 0, so the
            // new fix is taken.
            if (isSignificantlyNewer == true) {
                mLocation = location;
            } else if (isSignificantlyOlder == false && (location.getAccuracy() - mLocation.getAccuracy()) < 0) {
                mLocation = location;
            }
        }
    }

    //================================================================================
    // Weather data
    //================================================================================

    /**
     * Updates the weather information shown from the provided weather result.
     */
    private void updateWeather(WeatherResult weather) {
        // A null result, missing data or an empty condition list keeps the waiting animation up;
        // otherwise only the first current condition is shown.
        if (weather == null || weather.data == null || weather.data.current_conditions == null || weather.data.current_conditions.size() <= 0) {
            // fail - keep waiting
            showWaitAnimation();
            return;
        }

        WeatherResult.WeatherResultCurrentCondition conditionsData = weather.data.current_conditions.get(0);
        imgIcon.setImageResource(getIconId(conditionsData.getIconCode()));
        txtTemperature.setText(getTemperature(conditionsData));
        txtConditions.setText(conditionsData.getDescription());

        // Styles are reapplied on every update, so color and font changes in preferences take
        // effect at the next refresh.
        setViewStyles();
    }

    /** Returns a formatted temperature string for the provided conditions. */
    private String getTemperature(WeatherResult.WeatherResultCurrentCondition conditionsData) {
        String temperatureScale = Preferences.getTemperatureScale(getContext());
        // Only a value that trims to c or C selects Celsius, and any other scale falls through to
        // Fahrenheit; for example " C " gives temp_C followed by °c.
        if (temperatureScale.trim().equalsIgnoreCase("c")) {
            return conditionsData.temp_C + "°c";
        }

        return conditionsData.temp_F + "°f";
    }

    /** Updates the weather info UI to ensure it respects the user's preferences. */
    private void setViewStyles() {
        // SRC_ATOP tints the icon's drawn pixels with the clock color so that it matches the text.
        imgIcon.setColorFilter(Preferences.getClockColor(getContext()), PorterDuff.Mode.SRC_ATOP);
        txtTemperature.setTextColor(Preferences.getClockColor(getContext()));
        txtConditions.setTextColor(Preferences.getClockColor(getContext()));

        String clockFontPath = Preferences.getClockFontPath(getContext());
        if (StringUtil.isNullOrEmpty(clockFontPath) == false) {
            // The preference holds an asset path, and a new Typeface is created from it on each
            // call.
            Typeface tf = Typeface.createFromAsset(getResources().getAssets(), clockFontPath);
            txtTemperature.setTypeface(tf);
            txtConditions.setTypeface(tf);
        }
    }

    /** Returns the resource ID of the icon that corresponds to the specified icon code. */
    private int getIconId(String iconCode) {
        // Looks the drawable up by name at run time, so code 113 resolves to the drawable named
        // wwo_113; getIdentifier returns 0 when no such drawable exists.
        return getResources().getIdentifier("wwo_" + iconCode, "drawable", getContext().getPackageName());
    }

    //================================================================================
    // Weather update logic
    //================================================================================

    private final int getWeatherRunnable_defaultDelay = 1800000; // weather data is refreshed every 30 minutes
    private final int getWeatherRunnable_failDelayGamma = 10000; // when fails occur, increase retry delay substantially
    private int getWeatherRunnable_failDelay = 0;                // time to wait until the next failed call
    private int getWeatherRunnable_failCtr = 0;                  // number of consequtive failed calls

    /**
     * Runs on the view's handler, starting a task with cache use allowed and posting the next run
     * from the task's completion callback, so a new run is scheduled only after the current fetch
     * finishes.
     */
    private Runnable getWeatherRunnable = new Runnable() {
        @Override
        public void run() {
            GetWeatherReportTask getWeatherTask = new GetWeatherReportTask(getContext(), mLocation, false);
            getWeatherTask.setOnPostExecuteListener(new GetWeatherReportTask.onPostExecuteListener() {
                @Override
                public void onPostExecute(WeatherResult results) {
                    // Called before the null check, so a null result also goes through
                    // updateWeather's fallback to the waiting animation.
                    updateWeather(results);
                    if (results != null) {
                        // Success - reset the retry counter and schedule the regular refresh
                        getWeatherRunnable_failCtr = 0;
                        getWeatherRunnable_failDelay = 0;
                        postWeatherRunnable();
                    } else {
                        // Fail - keep waiting
                        showWaitAnimation();

                        // Dynamically adjust the retry time based on the number of sequential failures
                        getWeatherRunnable_failCtr++;
                        // The delay grows by the failure count times 10 s, so failures 1, 2 and 3
                        // give 10000, 30000 and 60000 ms. From the 19th failure on (sum 1900000),
                        // the 1800000 ms cap holds.
                        getWeatherRunnable_failDelay += (getWeatherRunnable_failCtr * getWeatherRunnable_failDelayGamma); // Adjust the delay
                        getWeatherRunnable_failDelay = Math.min(getWeatherRunnable_defaultDelay, getWeatherRunnable_failDelay); // Cap the delay at defaultDelay

                        LogUtil.w("WeatherView.getWeatherRunnable.run() - task returned null, retry in " + getWeatherRunnable_failDelay + "ms");
                        postWeatherRunnable(getWeatherRunnable_failDelay);
                    }
                }
            });
            getWeatherTask.execute();
        }
    };

    private void postWeatherRunnable() {
        postWeatherRunnable(getWeatherRunnable_defaultDelay);
    }

    /**
     * When the view is not attached, getHandler returns null and nothing is posted, so the chain
     * stops until onAttachedToWindow starts it again.
     */
    private void postWeatherRunnable(long delay) {
        Handler handler = this.getHandler();
        if (handler != null && getWeatherRunnable != null) {
            handler.postDelayed(getWeatherRunnable, delay);
        }
    }
}
