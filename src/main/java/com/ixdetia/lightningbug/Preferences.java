/*
 * Static facade over the app's default SharedPreferences that reads and writes app settings by
 * key. Most keys come from string resources and a few are literals. Most methods first check
 * getIsInitialized and, if needed, call initialize with the given Context, which caches the
 * Resources and the default preferences in static fields. Later calls find keys and the store
 * through those fields. Getters return a per-setting fallback when a key is absent. Some numeric
 * settings are stored as strings and parsed back. Writes go through an Editor using either commit
 * or apply.
 */
package com.ixdetia.lightningbug;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.preference.TimePickerPreference;
import android.provider.Settings;
import android.text.format.DateFormat;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.ixdetia.lightningbug.common.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Holds only static members; the private constructor at the end prevents instances.
 */
public class Preferences {
	/**
	 * Default SharedPreferences for the package, assigned by initialize and null until then, which
	 * is why each use sits behind the initialization check.
	 */
	private static SharedPreferences mPreferences;
	/**
	 * Resources used to turn string-resource ids into preference keys, taken by initialize from
	 * the Context it is handed.
	 */
	private static Resources mResources ;
	/**
	 * Fallback ringtone URI returned by getAlarmRingtoneUri and the value isDefaultAlarmRingtone
	 * compares against.
	 */
	public static final String defaultAlarmRingtone = "android.resource://com.ixdetia.lightningbug/2131623936";

	/**
	 * Reports whether any value is stored under the resource-named key, whatever its type. Unlike
	 * the getters, this lets callers tell an absent key from one that holds the fallback value.
	 */
	public static boolean contains(Context context, int resourceId) {
		if (getIsInitialized() == false)	{ initialize(context); }
		return mPreferences.contains(mResources.getString(resourceId));
	}

	
	/**
	 * Resolves the resource id to its key string and delegates to the String overload, so both
	 * overloads read the same entry; isDefault is returned when the key is absent.
	 */
	public static boolean getBoolean(Context context, int defaultBoolId, boolean isDefault) {
		if (getIsInitialized() == false) { initialize(context); }	
		return getBoolean(context,mResources.getString(defaultBoolId), isDefault); 
	}

	public static boolean getBoolean(Context context, String defaultBoolId, boolean isDefault) {
		if (getIsInitialized() == false) { initialize(context); }
		return mPreferences.getBoolean(defaultBoolId, isDefault); 
	}

	/**
	 * Resolves the key, then delegates to the String overload. Both are static synchronized, so
	 * they share the class lock with initialize and the other synchronized setters.
	 */
	public synchronized static void putBoolean(Context context, int ResourceId, boolean on) {
		if (getIsInitialized() == false) { initialize(context); }
		putBoolean(context, mResources.getString(ResourceId), on);
	}
	
	/**
	 * apply updates the in-memory store at once and queues the disk write, so a following
	 * getBoolean already sees the new value.
	 */
	public synchronized static void putBoolean(Context context, String preferenceKey, boolean on) {
		if (getIsInitialized() == false)	{ initialize(context); }
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(preferenceKey, on);
		editor.apply();
	}

	/**
	 * Same lookup as getBoolean but for int values; the last argument is returned when the key is
	 * absent.
	 */
	public static int getInt(Context context, int defaultIntId, int isDefault) {
		if (getIsInitialized() == false) { initialize(context); }
		return mPreferences.getInt(mResources.getString(defaultIntId), isDefault); 
	}

	public static int getInt(Context context, String defaultIntId, int isDefault) {
		if (getIsInitialized() == false) { initialize(context); }	
		return mPreferences.getInt(defaultIntId, isDefault); 
	}
	
	public synchronized static void putInt(Context context, int ResourceId, int on) {
		if (getIsInitialized() == false)	{ initialize(context); }
		putInt(context, mResources.getString(ResourceId), on);
	}
	
	/**
	 * Unlike putBoolean, this uses commit, which writes to disk on the calling thread before
	 * returning.
	 */
	public synchronized static void putInt(Context context, String preferenceKey, int on) {
		if (getIsInitialized() == false) { initialize(context); }
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(preferenceKey, on);
		editor.commit();
	}
		
	/**
	 * The only string setter here takes a resource id, not a key string; the value is committed
	 * synchronously.
	 */
	public synchronized static void putString(Context context, int preferenceKeyResourceId,	String value) {

		if (getIsInitialized() == false) {	initialize(context); }

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(mResources.getString(preferenceKeyResourceId), value);
		editor.commit();

	}


	/**
	 * This method works the same as getBoolean(), for long values.
     */
	public static long getLong(Context context, int longId, long defaultValue) {
		if (getIsInitialized() == false) { initialize(context); }
		return getLong(context, mResources.getString(longId), defaultValue);
	}

	public static long getLong(Context context, String longId, long defaultValue) {
		if (getIsInitialized() == false)	{ initialize(context); }
		return mPreferences.getLong(longId, defaultValue);
	}


	/**
	 * This method works the same as putBoolean(), for long values.
     */
	public synchronized static void putLong(Context context, String preferenceKey, long on) {
		if (getIsInitialized() == false) { initialize(context); }
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(preferenceKey, on);
		editor.commit();
	}

	
	/**
	 * Lazily creates the identifier. On the first call, or whenever the stored value is null or
	 * empty, a random UUID is generated and committed. Later calls return that same string.
	 */
	public static String getUid(Context context) {
		if (getIsInitialized() == false)	{ initialize(context); }
		
		String uid = mPreferences.getString(mResources.getString(R.string.PREFERENCEKEY_uid), null);
		
		if (StringUtil.isNullOrEmpty(uid)) {
			uid = UUID.randomUUID().toString();
 			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putString(mResources.getString(R.string.PREFERENCEKEY_uid), uid);
			editor.commit();
		}
		
		return uid;

	}    
	
	public static boolean getEnablePluginManager(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_enablePluginManager), false);
	}
	
	/**
	 * Delegates to putBoolean, so the value is saved with apply.
	 */
	public synchronized static void setEnablePluginManager(Context context, boolean enabled) {
		if (getIsInitialized() == false)	{ initialize(context); }
		putBoolean(context, R.string.PREFERENCEKEY_enablePluginManager, enabled);
	}

	/**
	 * Defaults to true, so the dialog keeps showing until setShowDlgChoseIntegrationPreset stores
	 * false.
	 */
	public static boolean getShowDlgChoseIntegrationPreset(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_show_dlgChoseIntegrationPreset), true);
	}
	
	public synchronized static void setShowDlgChoseIntegrationPreset(Context context, boolean enabled) {
		if (getIsInitialized() == false)	{ initialize(context); }
		putBoolean(context, R.string.PREFERENCEKEY_show_dlgChoseIntegrationPreset, enabled);
	}


	public static String getSceneId(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		// "6" is the beach scene
		return mPreferences.getString(mResources.getString(R.string.PREFERENCEKEY_sceneId), "6" );
	}
	
	/**
	 * Stored as a string; SceneFactory.createFactory parses it as an integer when the plugin
	 * manager is off.
	 */
	public synchronized static void setSceneId(Context context, String newSceneId) {
		if (getIsInitialized() == false) { initialize(context); }
		putString(context, R.string.PREFERENCEKEY_sceneId, newSceneId);
	}
	
	/**
	 * Maps the stored id, or its "6" fallback, to a name through Global.getSceneName.
	 */
	public static String getSceneName(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return Global.getSceneName(context, getSceneId(context));
	}
	
	/**
	 * The clock defaults to on, while the fullscreen clock, weather, sleep timer and screen
	 * timeout below default to off.
	 */
	public static boolean getEnableClock(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_enableClock), true);
	}

	public static boolean getEnableClockFullscreen(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_enableClockFullscreen), false);
	}

	public static boolean getEnableWeather(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_enableWeather), false);
	}

	/**
	 * "c" for Celsius, anything else for Fahrenheit.
	 */
	public static String getTemperatureScale(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getString(mResources.getString(R.string.PREFERENCEKEY_temperatureScale), "f");
	}
	
	public static boolean getEnableSleepTimer(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_enableSleepTimer), false);
	}	
	
	/**
	 * The minutes value is stored as a string and parsed here, with "30" when absent. A stored
	 * value that is not an integer makes Integer.parseInt throw NumberFormatException.
	 */
	public static int getSleepTimeInMinutes(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return Integer.parseInt(mPreferences.getString(mResources.getString(R.string.PREFERENCEKEY_sleepTimeInMinutes), "30"));
	}
	
	/**
	 * Defaults to true, unlike getCloseAppAfterSleep, which defaults to false.
	 */
	public static boolean getResetMediaVolumeAfterSleep(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_resetMediaVolumeAfterSleep), true);
	}

	public static boolean getCloseAppAfterSleep(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_closeAppAfterSleep), false);
	}	
	
	public static boolean getEnableScreenTimeout(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_enableScreenTimeout), false);
	}

	public static boolean getLeaveClockOnAfterTimeout(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_leaveClockOnAfterTimeout), false);
	}


	/**
	 * Same string-to-int parsing as getSleepTimeInMinutes, with a fallback of "5".
	 */
	public static int getScreenTimeoutTimeInMinutes(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return Integer.parseInt(mPreferences.getString(mResources.getString(R.string.PREFERENCEKEY_screenTimeoutTimeInMinutes), "5"));
	}	
	
	public static boolean getEnableAlarm(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_enableAlarm), false);
	}

	/**
	 * Writes the enable flag with apply. Only when enabling does it then record the sticky flag
	 * through setAlarmSetAtLeastOnce; disabling leaves that flag untouched.
	 */
	public synchronized static void setEnableAlarm(Context context, boolean enabled) {
		
		if (getIsInitialized() == false) { initialize(context);	}

		SharedPreferences.Editor editor = mPreferences.edit();
 		editor.putBoolean(mResources.getString(R.string.PREFERENCEKEY_enableAlarm), enabled);
 		editor.apply();
 		
 		if (enabled) { setAlarmSetAtLeastOnce(context); }
		
	}

	/**
	 * Only ever stores true and nothing in this class clears it, so once set it stays set in the
	 * stored preferences.
	 */
	public synchronized static void setAlarmSetAtLeastOnce(Context context) {

		if (getIsInitialized() == false) { initialize(context); }

		SharedPreferences.Editor editor = mPreferences.edit();
		// This key is a literal rather than a string resource. getAlarmSetAtLeastOnce must use
		// exactly the same text.
		editor.putBoolean("alarm set at least once", true);
		editor.apply();

	}

	/**
	 * Returns false until setAlarmSetAtLeastOnce has run at least once.
	 */
	public static boolean getAlarmSetAtLeastOnce(Context context) {

		if (getIsInitialized() == false) { initialize(context);	}

		return mPreferences.getBoolean("alarm set at least once", false);

	}


	public static boolean getUseSystemAlarm(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_useSystemAlarm), false);
	}
	
	/**
	 * Returns an empty string when no font path is stored.
	 */
	public static String getClockFontPath(Context context){
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getString(mResources.getString(R.string.PREFERENCEKEY_clockFontPath), "");
	}
	
	/**
	 * Committed synchronously. Storing an empty path is indistinguishable from the unset fallback
	 * returned by getClockFontPath.
	 */
	public synchronized static void setClockFontPath(Context context, String fontPath) {
		if (getIsInitialized() == false) { initialize(context);	}

 		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(mResources.getString(R.string.PREFERENCEKEY_clockFontPath), fontPath);
		editor.commit();
	}
	
	/**********************************************************************************************/
	/* ALARM PREFERENCES **************************************************************************/
	/**********************************************************************************************/
	
	public static int getAlarmSnoozeTime(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		// Snooze time is kept as a string and parsed, with "9" when absent; non-numeric text
		// throws NumberFormatException.
		return Integer.parseInt(mPreferences.getString(mResources.getString(R.string.PREFERENCEKEY_alarmSnoozeTime), "9"));
	}

	/**
	 * Calls equals on the constant, so a null argument gives false rather than throwing; the
	 * result is a boxed Boolean.
	 */
	public static Boolean isDefaultAlarmRingtone(String alarmRingtoneUri) {
		return defaultAlarmRingtone.equals(alarmRingtoneUri);
	}
	/**
	 * When no ringtone is stored, this returns defaultAlarmRingtone, so isDefaultAlarmRingtone is
	 * true for the result.
	 */
	public static String getAlarmRingtoneUri(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}

		return mPreferences.getString(mResources.getString(R.string.PREFERENCEKEY_alarmRingtone), defaultAlarmRingtone);

	}

	/**
	 * Read as an int with 100 when unset, unlike snooze time, which is stored as a string.
	 */
	public static int getAlarmVolume(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getInt(mResources.getString(R.string.PREFERENCEKEY_alarmVolume), 100);
	}

	/**
	 * Per the SharedPreferences.Editor contract, passing null removes the key, so
	 * getAlarmRingtoneUri then returns defaultAlarmRingtone again.
	 */
	public synchronized static void setAlarmRingtoneUri(Context context, String alarmRingtoneUri) {

		if (getIsInitialized() == false) { initialize(context);	}

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(mResources.getString(R.string.PREFERENCEKEY_alarmRingtone), alarmRingtoneUri);
		editor.commit();

	}

	/**
	 * Checks the stored string with TimePickerPreference.isValidTimeString. It returns "08:00"
	 * both when the key is absent and when the stored text fails that check.
	 */
	public static String getAlarmTime(Context context) {

		if (getIsInitialized() == false) { initialize(context);	}
		String alarmTime = mPreferences.getString(mResources.getString(R.string.PREFERENCEKEY_alarmTime), "08:00");
		return TimePickerPreference.isValidTimeString(alarmTime) ? alarmTime : "08:00";
	}
	
	/**
	 * Stores the string as given without checking it; getAlarmTime applies the check on read.
	 */
	public synchronized static void setAlarmTime(Context context, String newAlarmTime) {
		if (getIsInitialized() == false)	{ initialize(context); }
		
 		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(mResources.getString(R.string.PREFERENCEKEY_alarmTime), newAlarmTime);
		editor.commit();
	}

	public static boolean getEnableRecurringAlarm(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_enableRecurringAlarm), false);
	}

	
	/**********************************************************************************************/
	/* FULLSCREEN PREFERENCES *********************************************************************/
	/**********************************************************************************************/	
	
	public static boolean getEnableNotifications(Context context) {
		// Notifications and system bars default to on, and hardware buttons to off.
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_enableNotifications), true);
	}	

	public static boolean getEnableHardwareButtons(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_enableHardwareButtons), false);
	}	
	
	public static boolean getEnableSystemBars(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_enableSystemBars), true);
	}	


	/**
	 * Kept as a string holding an ActivityInfo orientation constant. When absent,
	 * SCREEN_ORIENTATION_PORTRAIT is formatted to text and parsed straight back to the same int.
	 */
	public static int getScreenOrientation(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return Integer.parseInt(mPreferences.getString(mResources.getString(R.string.PREFERENCEKEY_screenOrientation),
						Integer.toString(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)));
	}
	
	/**
	 * Writes the int as its decimal string so getScreenOrientation can parse it.
	 */
	public static void setScreenOrientation(Context context, int screenOrientation) {
		if (getIsInitialized() == false) { initialize(context);	}
		
 		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(mResources.getString(R.string.PREFERENCEKEY_screenOrientation), Integer.toString(screenOrientation));
		editor.commit();
	}

	/**
	 * The fallback colour comes from the CLOCKFACEVIEW_default colour resource via ContextCompat,
	 * using the passed Context rather than the cached Resources.
	 */
	public static int getClockColor(Context context) {
		if (getIsInitialized() == false) { initialize(context); }
		return mPreferences.getInt(mResources.getString(R.string.PREFERENCEKEY_clockColor), ContextCompat.getColor(context, R.color.CLOCKFACEVIEW_default));
	}

	/**
	 * Saved with apply, while setScreenBrightness and setScreenOrientation commit.
	 */
	public static void setClockColor(Context context, int clockColor) {
		if (getIsInitialized() == false) { initialize(context);	}

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(mResources.getString(R.string.PREFERENCEKEY_clockColor), clockColor);
		editor.apply();
	}

	/**
	 * Reads the system-wide setting from Settings.System, not this app's preferences, so no
	 * initialization is needed. It throws SettingNotFoundException when the setting is absent.
	 */
	public static int getSystemBrightness(Context context) throws Settings.SettingNotFoundException {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
	}

	/**
	 * Needed because getScreenBrightness returns 255 both for a stored 255 and for an absent key;
	 * contains tells those two cases apart.
	 */
	public static boolean hasScreenBrightnessBeenSet(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return contains(context, R.string.PREFERENCEKEY_screenBrightness);
	}

	/**
	 * Returns the screen brightness set in the app, an integer between 0 and 255.
	 * If no app-specific screen brightness has been set, this returns full brightness (255).
	 */
	public static int getScreenBrightness(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getInt(mResources.getString(R.string.PREFERENCEKEY_screenBrightness), 255);
	}

	/**
	 * Converts a 0-255 brightness to a fraction with a floor of 0.15. For example, 255 gives 1.0
	 * and 128 gives about 0.502, while 20 gives about 0.078, which is raised to 0.15.
	 */
	public static float computeRelativeBrightness(int screenBrightness) {
		return Math.max((float)screenBrightness / 255f, .15f);
	}

	/**
	 * Stored as an int and committed; the value is not limited to 0-255 here.
	 */
	public static void setScreenBrightness(Context context, int screenBrightness) {
		if (getIsInitialized() == false) { initialize(context); }

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(mResources.getString(R.string.PREFERENCEKEY_screenBrightness), screenBrightness);
		editor.commit();
	}

	/**
	 * Indicates whether the plugin directory should be updated automatically.
	 */
	public static Boolean getAutoUpdatePluginDirectory(Context context) {
		// Defaults to true and is returned as a boxed Boolean.
		if (getIsInitialized() == false) { initialize(context);	}
		return getBoolean(context, R.string.PREFERENCEKEY_autoUpdatePluginDirectory, true);
	}

	/**
	 * Returns the stored pattern, empty when unset, with "kk:mm" rewritten. In SimpleDateFormat,
	 * kk counts hours 1-24 and HH counts 0-23, so after the rewrite a quarter past midnight shows
	 * as 00:15 instead of 24:15.
	 */
	public static String getTimeFormatAsString(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		String timeFormat = mPreferences.getString(mResources.getString(R.string.PREFERENCEKEY_timeFormat), "");

		// Normalizes the 24-hour pattern kk:mm to HH:mm
		return timeFormat.replace("kk:mm", "HH:mm");
	}

	/**
	 * With an empty pattern, this uses the device time format from android.text.format.DateFormat,
	 * which follows the system 12/24-hour setting. Otherwise the stored pattern builds a
	 * SimpleDateFormat in the default locale. Initialization happens inside getTimeFormatAsString.
	 */
	public static String getFormattedTime(Context context, Date date) {
		java.text.DateFormat dateFormat = null;
		String timeFormat = getTimeFormatAsString(context);

		if (StringUtil.isNullOrEmpty(timeFormat)) {
			dateFormat = DateFormat.getTimeFormat(context);
		} else {
			dateFormat = new SimpleDateFormat(timeFormat);
		}

		return dateFormat.format(date);
	}

	public static String getDateFormatAsString(Context context) {
		if (getIsInitialized() == false) { initialize(context);	}
		return mPreferences.getString(mResources.getString(R.string.PREFERENCEKEY_dateFormat), "");
	}

	/**
	 * An empty pattern uses the device date format. Otherwise each 'e' becomes 'E', the
	 * SimpleDateFormat day-of-week letter, and the whole output is lowercased. For example, "eee,
	 * MMM d" becomes "EEE, MMM d", whose English-locale output "Mon, Jan 5" turns into "mon, jan
	 * 5".
	 */
	public static String getFormattedDate(Context context, Date date) {
		String dateFormatLB = getDateFormatAsString(context);
		java.text.DateFormat dateFormat = null;
		// Starts false so the device-format path is never lowercased.
		Boolean displayDay = false;

		if (StringUtil.isNullOrEmpty(dateFormatLB)) {
			dateFormat = DateFormat.getDateFormat(context);
		} else {

			if (dateFormatLB.contains("e")) {
				dateFormatLB = dateFormatLB.replace('e','E');
				displayDay = true;
			}

			dateFormat = new SimpleDateFormat(dateFormatLB);
		}

		if (displayDay) {
			return dateFormat.format(date).toLowerCase();
		}
		else {
			return dateFormat.format(date);
		}

	}

	/**
	 * Indicates whether the ExoPlayer should be used.
     */
	public static Boolean getEnableExoPlayer(Context context) {
		// Defaults to false and is returned as a boxed Boolean.
		if (getIsInitialized() == false) { initialize(context); }
		return getBoolean(context, R.string.PREFERENCEKEY_enableExoPlayer, false);
	}

	/**
	 * Read under a literal key that addTotalPlaytimeMinutes also writes, so both must keep
	 * identical text.
	 */
	public static int getTotalPlaytimeMinutes(Context context) {
		if (getIsInitialized() == false) { initialize(context); }
		return mPreferences.getInt("PREFERENCECEY_totalPlaytimeMinutes", 0);
	}

	/**
	 * Reads the total, adds the argument and commits the sum: 120 stored plus 30 stores and
	 * returns 150. Plain int addition is used, so a negative argument lowers the total and sums
	 * past Integer.MAX_VALUE wrap.
	 */
	public static int addTotalPlaytimeMinutes(Context context, int totalMinutesAdded) {
		int newTotal = getTotalPlaytimeMinutes(context) + totalMinutesAdded;
		putInt(context, "PREFERENCECEY_totalPlaytimeMinutes", newTotal);
		return newTotal;
	}

	public static Boolean getCrossfadeSceneTransitions(Context context) {
		if (getIsInitialized() == false) { initialize(context); }
		return mPreferences.getBoolean(mResources.getString(R.string.PREFERENCEKEY_crossfadeSceneTransitions), false);
	}

	/**
	 * Uses the literal key "crossfadeTime", shared with setCrossfadeTime, with 30 as the fallback.
	 */
	public static int getCrossfadeTime(Context context) {
		if (getIsInitialized() == false) { initialize(context); }
		return getInt(context, "crossfadeTime", 30);
	}

	public static void setCrossfadeTime(Context context, int crossfadeTime) {
		if (getIsInitialized() == false) { initialize(context); }
		putInt(context, "crossfadeTime", crossfadeTime);
	}

	/**
	 * Uses the literal key "shuffleInterval", shared with setShuffleInterval, with 60000 as the
	 * fallback.
	 */
	public static int getShuffleInterval(Context context) {
		if (getIsInitialized() == false) { initialize(context); }
		return getInt(context, "shuffleInterval", 60000);
	}

	public static void setShuffleInterval(Context context, int shuffleInterval) {
		if (getIsInitialized() == false) { initialize(context); }
		putInt(context, "shuffleInterval", shuffleInterval);
	}

    /**
     * Analytics count as enabled when no choice is stored.
     */
    public static boolean getAnalyticsEnabled(Context context) {
        if (getIsInitialized() == false) {
			initialize(context);
		}
		return getBoolean(context, R.string.PREFERENCEKEY_enableAnalytics, true);
	}
	
	/**********************************************************************************************/
	/* BEGIN INITIALIZATION **************************************************************************/
	/**********************************************************************************************/	
	
	private static boolean mIsInitialized;

	/**
	 * Synchronized like getIsInitialized, so writes and reads of the flag share the class lock.
	 */
	private static synchronized void setIsInitialized(boolean newValue){ mIsInitialized = newValue;	}

	
	public static synchronized boolean getIsInitialized(){ return mIsInitialized; }
	
	/**
	 * Caches the Context's Resources and default SharedPreferences, then sets the flag last, so
	 * getIsInitialized is true only after both fields are assigned. Calling it again replaces the
	 * cached objects.
	 */
	public static synchronized void initialize(Context context) {		
		
		mResources = context.getResources();
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		setIsInitialized(true);
	}
	
	/**********************************************************************************************/
	/* END INITIALIZATION **************************************************************************/
	/**********************************************************************************************/	
		

	private Preferences(){}

}
