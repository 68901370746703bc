/*
 * Shows the app's settings screen from the preferences XML resource and keeps each setting's
 * summary text in step with its stored or newly chosen value. onCreate looks up each preference by
 * its key string and attaches a listener to every one except the analytics checkbox. It then looks
 * for a launchable clock app, fills the summaries from stored values and sets which alarm controls
 * are enabled. Change listeners rebuild summaries from the incoming value, show optional warning
 * dialogs, and broadcast an alarm-changed intent to MainReceiver when the alarm settings change.
 * The clock launch intent is found once and is shared by the enable rules and the manage-alarm
 * click handler.
 */
package com.ixdetia.lightningbug;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.AlarmVolumePreference;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.TimePickerPreference;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Calendar;

import com.ixdetia.lightningbug.audio.AudioService;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.StringUtil;

public class EditPreferencesActivity extends PreferenceActivity {

	/**
	 * Properties
	 */
	private Resources mResources;
	/**
	 * Created in onCreate and used only by the media player checkbox handler, which logs the
	 * checkbox's new value.
	 */
	private Analytics mAnalytics;
	/**
	 * Launch intent of the first clock package found by initializeSystemAlarmIntent, or null if
	 * none was found; null keeps the manage control disabled and the built-in alarm checkbox
	 * enabled.
	 */
	private Intent mSystemAlarmIntent;
	
	/**
	 * Preference Properties
	 */
	private CheckBoxPreference 	cbpEnableClock;
	private ListPreference 		lpTimeFormat;
	private ListPreference 		lpDateFormat;

	private CheckBoxPreference 	cbpEnableExoPlayer;

	private CheckBoxPreference 	cbpUseSystemAlarm;
	/**
	 * A plain Preference with no stored value, used as a button through its click listener.
	 */
	private Preference 			pManageSystemAlarm;
	private CheckBoxPreference 	cbpEnableAlarm;
	private TimePickerPreference 	tppAlarmTime;
	private CheckBoxPreference cbpEnableRecurringAlarm;
	private RingtonePreference 	rtpAlarmRingtone;
	private AlarmVolumePreference 	avpDefault;
	private ListPreference 		lpAlarmSnoozeTime;
	
	private CheckBoxPreference 	cbpEnableSleepTimer;
	private ListPreference 		lpSleepTime;
	private CheckBoxPreference 	cbpResetMediaVolumeAfterSleep;

	/**
	 * Screen Timeout
	 */
	private CheckBoxPreference cbpEnableScreenTimeout;
	private ListPreference lpScreenTimeoutTime;

	/**
	 * Looked up but given no listener here, so its checkbox is saved by the default preference
	 * handling alone.
	 */
	private CheckBoxPreference cbpEnableAnalytics;

	/**
	 * OnCreate (Activity)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before getPreferenceScreen and the lookups below, because those lookups only
		// search preferences that have already been inflated from the XML.
		addPreferencesFromResource(R.xml.preferences);

		mResources = getResources();
		mAnalytics = new Analytics(this);
		
		PreferenceScreen ps = this.getPreferenceScreen();
		
		// Each key must exist in the XML with the matching preference type. A wrong type throws
		// ClassCastException here, and a missing key gives null, which fails later when a listener
		// is attached.
		cbpEnableClock = (CheckBoxPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_enableClock));
		lpTimeFormat = (ListPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_timeFormat));
		lpDateFormat = (ListPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_dateFormat));
		
		cbpEnableExoPlayer = (CheckBoxPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_enableExoPlayer));
		
		cbpUseSystemAlarm = (CheckBoxPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_useSystemAlarm));
		pManageSystemAlarm = ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_manageSystemAlarm));
		cbpEnableAlarm = (CheckBoxPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_enableAlarm));
		tppAlarmTime = (TimePickerPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_alarmTime));
		cbpEnableRecurringAlarm = (CheckBoxPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_enableRecurringAlarm));
		rtpAlarmRingtone = (RingtonePreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_alarmRingtone));
		avpDefault = (AlarmVolumePreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_alarmVolume));
		lpAlarmSnoozeTime = (ListPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_alarmSnoozeTime));

		cbpEnableSleepTimer = (CheckBoxPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_enableSleepTimer));
		lpSleepTime = (ListPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_sleepTimeInMinutes));
		cbpResetMediaVolumeAfterSleep = (CheckBoxPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_resetMediaVolumeAfterSleep));

		/**
		 * Screen Timeout.
		 */
		cbpEnableScreenTimeout = (CheckBoxPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_enableScreenTimeout));
		lpScreenTimeoutTime = (ListPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_screenTimeoutTimeInMinutes));

		cbpEnableAnalytics = (CheckBoxPreference)ps.findPreference(mResources.getString(R.string.PREFERENCEKEY_enableAnalytics));
		
		// The listener fields are set by field initializers when the activity object is built, so
		// they are already non-null when onCreate runs.
		cbpEnableClock.setOnPreferenceChangeListener(cbpEnableClockOnChangeListener);
		lpTimeFormat.setOnPreferenceChangeListener(lpTimeFormatOnChangeListener);
		lpDateFormat.setOnPreferenceChangeListener(lpDateFormatOnChangeListener);
		
		cbpEnableExoPlayer.setOnPreferenceChangeListener(cbpEnableExoPlayerChangeListener);
		
		cbpUseSystemAlarm.setOnPreferenceChangeListener(cbpUseSystemAlarmOnChangeListener);
		pManageSystemAlarm.setOnPreferenceClickListener(pManageSystemAlarmOnClickListener);
		cbpEnableAlarm.setOnPreferenceChangeListener(cbpEnableAlarmOnChangeListener);
		tppAlarmTime.setOnPreferenceChangeListener(tppAlarmTimeOnChangeListener);
		cbpEnableRecurringAlarm.setOnPreferenceChangeListener(cbpEnableRecurringAlarmOnChangeListener);
		rtpAlarmRingtone.setOnPreferenceChangeListener(rtpAlarmRingtoneOnChangeListener);
		avpDefault.setOnPreferenceChangeListener(avpDefaultOnChangeListener);
		lpAlarmSnoozeTime.setOnPreferenceChangeListener(lpAlarmSnoozeTimeOnChangeListener);

		cbpEnableSleepTimer.setOnPreferenceChangeListener(cbpEnableSleepTimerOnChangeListener);
		lpSleepTime.setOnPreferenceChangeListener(lpSleepTimeOnChangeListener);
		// This checkbox uses a click listener rather than a change listener, so its handler runs
		// on every tap, whatever the new value is.
		cbpResetMediaVolumeAfterSleep.setOnPreferenceClickListener(cbpResetMediaVolumeAfterSleepOnClickListener);

		/**
		 * Screen Timeout.
		 */
		cbpEnableScreenTimeout.setOnPreferenceChangeListener(cbpEnableScreenTimeoutOnChangeListener);
		lpScreenTimeoutTime.setOnPreferenceChangeListener(lpScreenTimeoutTimeOnChangeListener);

        // Must run before setEnableAlarmState, because that method reads mSystemAlarmIntent to
        // choose whether the built-in alarm checkbox is enabled.
        initializeSystemAlarmIntent();
		initializeCurrentPreferenceValues();
		setEnableAlarmState();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Initialize system alarm intent to choose available clock
	 */
	private void initializeSystemAlarmIntent() {

		// The package names are tried in array order, and the first one that yields a launch
		// intent is used.
		String [] alarmClocks = {"com.google.android.deskclock", "com.android.deskclock", "com.android.alarmclock"};
        mSystemAlarmIntent = null;
        PackageManager pm = this.getPackageManager();
        for (int i = 0; i < alarmClocks.length; i++) {
			// Overwrites the field on each attempt, so it keeps null until a match is found and
			// stays null if none of the packages match.
			mSystemAlarmIntent = getLaunchIntent(pm, alarmClocks[i]);
			if (mSystemAlarmIntent != null) break;
		}
        // Applies the enable rules using the checkbox state that is already stored.
        setEnableSystemAlarmControls();
	}
	
	private Intent getLaunchIntent(PackageManager pm, String packageName) {
		Intent intent = null;
		try {
			// Returns null when the package is not installed or has no launcher entry. Any
			// Throwable is also swallowed and turned into null, so the search loop simply moves on
			// to the next name.
			intent = pm.getLaunchIntentForPackage(packageName);
		}
		catch (Throwable ex) {
			// Suppress exception
		}
		return intent;
	}

	/**
	 * Load current preference values into the user interface.
	 */
	private void initializeCurrentPreferenceValues() {

		// Display current time format
		loadCurrentTimeFormat();

		// Display current date format
		loadCurrentDateFormat();

		// Display current alarm time
		loadCurrentAlarmTime();

		// Display current alarm ringtone
		loadCurrentAlarmRingtone();

		// Display current alarm volume
		loadCurrentAlarmVolume();

		// Display current alarm snooze time.
		loadCurrentAlarmSnoozeTime();

		// Display current sleep time.
		loadCurrentSleepTime();

		// Display current screen timeout time.
		loadCurrentScreenTimeoutTime();

	}

	private void setEnableSystemAlarmControls() {
		// Uses the stored checkbox value, for the startup path; the change listener passes the new
		// value directly instead.
		setEnableSystemAlarmControls(cbpUseSystemAlarm.isChecked());
	}

	/**
	 * Disable/enable alarm controls if system alarm used
	 * @param enableControls
	 */
	private void setEnableSystemAlarmControls(Boolean enableControls) {
		// The use-system-alarm checkbox stays enabled in every case, so the user can always switch
		// it back.
		cbpUseSystemAlarm.setEnabled(true);
        // The manage control follows the checkbox only when a clock app was found. Otherwise it
        // stays disabled, and its summary is replaced with a not-available message whatever the
        // checkbox says.
        if (mSystemAlarmIntent != null) {
			pManageSystemAlarm.setEnabled(enableControls);
		}
		else {
        	pManageSystemAlarm.setEnabled(false);
        	pManageSystemAlarm.setSummary(R.string.EDITPREFERENCESACTIVITY_useSystemAlarm_summary_notAvailable);
		}
	}

	private void setEnableAlarmState() {
		setEnableAlarmState(cbpUseSystemAlarm.isChecked());
	}

	/**
	 * Disable alarm if system alarm used and available
	 * @param useSystemAlarm
	 */
	private void setEnableAlarmState(Boolean useSystemAlarm) {
		// The built-in alarm is disabled only when the system alarm is chosen and a clock app
		// exists. With useSystemAlarm true and an intent found it is disabled; with true and no
		// intent, or with false, it stays enabled.
		cbpEnableAlarm.setEnabled(!useSystemAlarm || mSystemAlarmIntent == null);
	}
	
	/**
	 * Delegates to system manager for alarm
	 */
	private void launchSystemAlarmManager() {
		// The guard matters because the manage control can be tapped only when the intent exists,
		// but this method itself does not depend on that.
		if (mSystemAlarmIntent != null) {
			this.startActivity(mSystemAlarmIntent);
		}
	}

	/**
	 * If no alarm ringtone is set, warn user.
	 */
	private void checkAlarmEnabled() {
        // Reads the stored ringtone URI, which turning on the alarm checkbox does not change, so
        // the stored value is the current one here.
        String ringtoneUri = Preferences.getAlarmRingtoneUri(this);
		if (StringUtil.isNullOrEmpty(ringtoneUri)) {
			Global.showOptionalDialog(
				this, 
				R.string.EDITPREFERENCESACTIVITY_dlgNoAlarmRingtoneSet_title, 
				R.string.EDITPREFERENCESACTIVITY_dlgNoAlarmRingtoneSet_message, 
				R.string.PREFERENCEKEY_show_dlgNoAlarmTimeOrRingtoneSet);
		}
	}
	
	/**
	 * Instruct receivers that alarm conditions have changed.
	**/
	private void broadcastAlarmChangedIntent() {
		LogUtil.v("sendBroadcast(ACTION_ALARM_CHANGED)");
		Intent alarmChangedIntent = new Intent(Intents.ACTION_ALARM_CHANGED);
		// setClass makes the intent explicit, so it is delivered to MainReceiver in this app only.
		alarmChangedIntent.setClass(this, MainReceiver.class);
		this.sendBroadcast(alarmChangedIntent);
	}

	/**
	 * If less than 1 minute sleep time is set and 
	 * sleep timer is enabled, warn user.
	 */
	private void checkSleepTimerEnabled() {
		// A stored sleep time of 0, or any negative value, counts as not set and brings up the
		// warning.
		if (Preferences.getSleepTimeInMinutes(this) < 1) {
			Global.showOptionalDialog(
				this, 
				R.string.EDITPREFERENCESACTIVITY_dlgNoSleepTimeSet_title, 
				R.string.EDITPREFERENCESACTIVITY_dlgNoSleepTimeSet_message, 
				R.string.PREFERENCEKEY_show_dlgNoSleepTimeSet);
		}
	}

	/**
	 * Warns when the screen timeout is being enabled while the stored timeout is under one minute,
	 * for example 0.
	 */
	private void checkScreenTimeoutEnabled() {
		if (Preferences.getScreenTimeoutTimeInMinutes(this) < 1) {
			Global.showOptionalDialog(
				this, 
				R.string.EDITPREFERENCESACTIVITY_dlgNoScreenTimeoutTimeSet_title, 
				R.string.EDITPREFERENCESACTIVITY_dlgNoScreenTimeoutTimeSet_message, 
				R.string.PREFERENCEKEY_show_dlgNoScreenTimeoutTimeSet);
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Load Preference User Interface Elements">

	/**
	 * Load user interface with current format setting.
	 */
	private void loadCurrentTimeFormat() {
		// Reads the stored format string and hands it to the overload that the change listener
		// also uses.
		loadCurrentTimeFormat(Preferences.getTimeFormatAsString(this));
	}

	/**
	 * Load user interface with current format setting.
	 * @param timeFormat
	 */
	private void loadCurrentTimeFormat(String timeFormat) {
		// Passes the values and names arrays, the chosen value and a default label, and uses the
		// returned string as the summary text.
		String timeFormatName = Global.crossReferenceInResourceArrays(
			getResources(), 
			R.array.timeFormat_values, 
			R.array.timeFormat_names, 
			timeFormat, 
			getResources().getString(R.string.EDITPREFERENCESACTIVITY_default));
		lpTimeFormat.setSummary(timeFormatName);
	}

	/**
	 * Load user interface with current format setting.
	 */
	private void loadCurrentDateFormat() {
		loadCurrentDateFormat(Preferences.getDateFormatAsString(this));
	}

	/**
	 * Load user interface with given date format.
	 * @param dateFormat
	 */
	private void loadCurrentDateFormat(String dateFormat) {
		String dateFormatName = Global.crossReferenceInResourceArrays(
			getResources(), 
			R.array.dateFormat_values, 
			R.array.dateFormat_names, 
			dateFormat, 
			getResources().getString(R.string.EDITPREFERENCESACTIVITY_default));
		lpDateFormat.setSummary(dateFormatName);
	}

	/**
	 * Load user interface with current alarm time.
	 */
	private void loadCurrentAlarmTime() {
		loadCurrentAlarmTime(Preferences.getAlarmTime(this));
	}

	/**
	 * Load user interface with current alarm time.
	 * @param alarmTime
	 */
	private void loadCurrentAlarmTime(String alarmTime) {
		// Turns the time string into a Calendar for the next alarm occurrence and shows it with
		// the app's time formatting.
		Calendar c = Global.calculateNextAlarm(alarmTime);
		tppAlarmTime.setSummary(Preferences.getFormattedTime(this, c.getTime()));
	}

	/**
	 * Load user interface with current alarm ringtone.
	 */
	private void loadCurrentAlarmRingtone() {
		loadCurrentAlarmRingtone(Preferences.getAlarmRingtoneUri(this));
	}

	/**
	 * Load user interface with current alarm ringtone.
	 * @param ringtoneUri
	 */
	private void loadCurrentAlarmRingtone(String ringtoneUri) {
		// Three cases: no URI shows not set; a URI that Preferences treats as the default shows a
		// fixed label; any other URI is looked up through RingtoneManager.
		if(StringUtil.isNullOrEmpty(ringtoneUri)) {
			rtpAlarmRingtone.setSummary(mResources.getString(R.string.EDITPREFERENCESACTIVITY_notSet));	
		}
		else if (Preferences.isDefaultAlarmRingtone(ringtoneUri)) {
			rtpAlarmRingtone.setSummary("Default");
		}
		else {
			Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUri));
			// If the URI no longer resolves to a ringtone, the summary shows not set and the
			// stored URI is replaced with an empty string.
			if (ringtone == null) {
				rtpAlarmRingtone.setSummary(mResources.getString(R.string.EDITPREFERENCESACTIVITY_notSet));
				Preferences.setAlarmRingtoneUri(this, "");
			}
			else {
				rtpAlarmRingtone.setSummary(ringtone.getTitle(this));
			}
		}
	}

	/**
	 * Load user interface with current alarm volume.
	 */
	private void loadCurrentAlarmVolume() {
		// Runs only when a volume has been stored; otherwise the summary defined in the XML is
		// left unchanged. The snooze, sleep and screen timeout loaders follow the same rule.
		if(Preferences.contains(this, R.string.PREFERENCEKEY_alarmVolume)) {
			loadCurrentAlarmVolume(Preferences.getAlarmVolume(this));
		}
	}

	/**
	 * Load user interface with current alarm volume.
	 * @param volume
	 */
	private void loadCurrentAlarmVolume(int volume) {
		// %% gives a literal percent sign, so a volume of 75 is shown as "75%".
		avpDefault.setSummary(String.format("%s%%", volume));	
	}

	/**
	 * Load user interface with current snooze time setting.
	 */
	private void loadCurrentAlarmSnoozeTime() {
		if(Preferences.contains(this, R.string.PREFERENCEKEY_alarmSnoozeTime)) {
			loadCurrentAlarmSnoozeTime(Preferences.getAlarmSnoozeTime(this));
		}
	}

	/**
	 * Load user interface with current snooze time setting.
	 * @param minutes
	 */
	private void loadCurrentAlarmSnoozeTime(int minutes) {
		// The minutes value fills the shared minutes format resource, which is also used for the
		// sleep time and screen timeout summaries.
		lpAlarmSnoozeTime.setSummary(String.format(mResources.getString(R.string.EDITPREFERENCESACTIVITY_minutesFormat), minutes));
	}

	/**
	 * Load user interface with current sleep time.
	 */
	private void loadCurrentSleepTime() {
		if(Preferences.contains(this, R.string.PREFERENCEKEY_sleepTimeInMinutes)) {
			loadCurrentSleepTime(Preferences.getSleepTimeInMinutes(this));
		}
	}

	/**
	 * Load user interface with current sleep time.
	 * @param minutes
	 */
	private void loadCurrentSleepTime(int minutes) {
		// Values under one minute, such as 0, show not set, which matches the threshold used by
		// checkSleepTimerEnabled.
		if (minutes < 1) {
			lpSleepTime.setSummary(mResources.getString(R.string.EDITPREFERENCESACTIVITY_notSet));
		}
		else {
			String sleep_format = mResources.getString(R.string.EDITPREFERENCESACTIVITY_minutesFormat);
			lpSleepTime.setSummary(String.format(sleep_format, minutes));
		}
	}

	/**
	 * Load user interface with current screen timeout time.
	 */
	private void loadCurrentScreenTimeoutTime() {
		if(Preferences.contains(this, R.string.PREFERENCEKEY_screenTimeoutTimeInMinutes)) {
			loadCurrentScreenTimeoutTime(Preferences.getScreenTimeoutTimeInMinutes(this));
		}
	}

	/**
	 * Load user interface with current screen timeout time.
	 * @param minutes
	 */
	private void loadCurrentScreenTimeoutTime(int minutes) {
		// Same rule as the sleep time: under one minute shows not set, and otherwise the minutes
		// format is filled in.
		if (minutes < 1) {
			lpScreenTimeoutTime.setSummary(mResources.getString(R.string.EDITPREFERENCESACTIVITY_notSet));
		}
		else {
			String screen_format = mResources.getString(R.string.EDITPREFERENCESACTIVITY_minutesFormat);
			lpScreenTimeoutTime.setSummary(String.format(screen_format, minutes));
		}
	}
	
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Preference UI Element Events">

	private OnPreferenceChangeListener cbpEnableClockOnChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Returning true lets the framework store the new checkbox value; no other action is
			// taken.
			return true; 
		}
	};

	private OnPreferenceChangeListener lpTimeFormatOnChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The change listener runs before the value is stored, so the summary is built from
			// newValue, the chosen entry value string, rather than read back from Preferences.
			loadCurrentTimeFormat((String)newValue);
			return true; 
		}
	};

	private OnPreferenceChangeListener lpDateFormatOnChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			loadCurrentDateFormat((String)newValue);
			return true; 
		}
	};
	
	/**
	 * Preference: enableExoPlayer
	 */
	private OnPreferenceChangeListener cbpEnableExoPlayerChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Stops the playing scene and then starts the scene whose id is stored, using the
			// scene-player purpose, so the player setting takes effect right away.
			AudioService.stopScene(EditPreferencesActivity.this);
			AudioService.playScene(
				EditPreferencesActivity.this, 
				Preferences.getSceneId(EditPreferencesActivity.this), 
				AudioService.PURPOSE_SCENEPLAYER,
				100);
			// The value is stored only after this returns, so the new value is logged. The scene
			// restart above runs later, from the service, and reads the stored value.
			mAnalytics.logExoPlayerEvent((Boolean)newValue);
			return true; 
		}
	};

	/**
	 * Preference: useSystemAlarm
	 */
	private OnPreferenceChangeListener cbpUseSystemAlarmOnChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Passes the incoming value to both helpers, because the stored checkbox still holds
			// the old value while this listener runs.
			Boolean useSystemAlarm = (Boolean)newValue;
			EditPreferencesActivity.this.setEnableSystemAlarmControls(useSystemAlarm);
			EditPreferencesActivity.this.setEnableAlarmState(useSystemAlarm);
			// Tells MainReceiver that the alarm conditions have changed.
			EditPreferencesActivity.this.broadcastAlarmChangedIntent();
			return true; 
		}
	};

	/**
	 * Preference: manageSystemAlarm
	 */
	private OnPreferenceClickListener pManageSystemAlarmOnClickListener = new OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			EditPreferencesActivity.this.launchSystemAlarmManager();
			return true;
		}                                   
    };

    /**
	 * Preference: enableAlarm
	 */
	private OnPreferenceChangeListener cbpEnableAlarmOnChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The ringtone warning and the set-at-least-once flag apply only when the alarm is
			// turned on.
			if((Boolean)newValue == true) {
				EditPreferencesActivity.this.checkAlarmEnabled();
				Preferences.setAlarmSetAtLeastOnce(EditPreferencesActivity.this);
			}
			// Sent for both on and off, so the receiver sees the alarm being turned off as well.
			EditPreferencesActivity.this.broadcastAlarmChangedIntent();
			return true; 
		}
	};

	/**
	 * Preference: alarmTime
	 */
	private OnPreferenceChangeListener tppAlarmTimeOnChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String alarmTime = (String)newValue;
			// Refreshes the summary from the incoming time string before it is stored.
			loadCurrentAlarmTime(alarmTime);
			EditPreferencesActivity.this.broadcastAlarmChangedIntent();
			return true;
		}
	};

	/**
	 * Preference: enableRecurringAlarm
	 */
	private OnPreferenceChangeListener cbpEnableRecurringAlarmOnChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Sends the alarm-changed broadcast so the receiver picks up the change to the
			// recurring setting.
			EditPreferencesActivity.this.broadcastAlarmChangedIntent();
			return true;
		}
	};

	/**
	 * Preference: alarmRingtone
	 */
	private OnPreferenceChangeListener rtpAlarmRingtoneOnChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String ringtoneUri = (String)newValue;
			// Uses the same three-case logic as at startup, so an unresolvable pick also clears
			// the stored URI.
			loadCurrentAlarmRingtone(ringtoneUri);
			return true; 
		}
		};

	/**
	 * Preference: alarmVolume
	 */
	private OnPreferenceChangeListener avpDefaultOnChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Expects the new value to be an Integer; it is unboxed to an int, which fails if the
			// value is null.
			int volume = (Integer)newValue;
			loadCurrentAlarmVolume(volume);
			return true; 
		}
	};

	/**
	 * Preference: alarmSnoozeTime
	 */
	private OnPreferenceChangeListener lpAlarmSnoozeTimeOnChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// ListPreference values are strings, so an entry value of "10" becomes 10 here; a
			// non-numeric entry value would throw NumberFormatException.
			int snoozeTime = Integer.parseInt((String)newValue);
			loadCurrentAlarmSnoozeTime(snoozeTime);
			return true; 
		}
	};

	private OnPreferenceChangeListener cbpEnableSleepTimerOnChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Only enabling the timer checks for a sleep time, because the sleep time is a
			// separate key that this change does not modify.
			if((Boolean)newValue == true) {
				EditPreferencesActivity.this.checkSleepTimerEnabled();
			}
			return true;
		}
	};

	private OnPreferenceChangeListener lpSleepTimeOnChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Parses the string entry value, as the snooze handler does; 0 would show not set.
			int sleepTime = Integer.parseInt((String)newValue);
			loadCurrentSleepTime(sleepTime);
			return true;
		}
	};

	private OnPreferenceClickListener cbpResetMediaVolumeAfterSleepOnClickListener = new OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			// Passes the preference key resource along with the title and message, and also an
			// info icon, which the other warning dialogs do not pass.
			Global.showOptionalDialog(
				EditPreferencesActivity.this, 
				R.string.EDITPREFERENCESACTIVITY_dlgToggleResetVolumeAfterSleep_title, 
				R.string.EDITPREFERENCESACTIVITY_dlgToggleResetVolumeAfterSleep_message, 
				R.string.PREFERENCEKEY_show_dlgToggleResetVolumeAfterSleep, 
				android.R.drawable.ic_dialog_info);
			// Returning true reports the click as handled by this listener.
			return true;
		}                                   
	};

	/**
	 * Screen Timeout Handlers
	 */
	private OnPreferenceChangeListener cbpEnableScreenTimeoutOnChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Only enabling the timeout triggers the check against the stored timeout minutes.
			if((Boolean)newValue == true) {
				EditPreferencesActivity.this.checkScreenTimeoutEnabled();
			}
			return true;
		}
	};

	private OnPreferenceChangeListener lpScreenTimeoutTimeOnChangeListener = new OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Parses the string entry value and refreshes the summary before the value is stored.
			int screenTimeoutTime = Integer.parseInt((String)newValue);
			loadCurrentScreenTimeoutTime(screenTimeoutTime);
			return true;
		}
	};

	// </editor-fold>

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, so clearing first stops the inflated items from
		// being added again on every showing.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.editpreferences_activity, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.EDITPREFERENCESACTIVITY_MENU_back:
			// Closes this screen; the settings have already been saved by the preference framework
			// as each one changed.
			finish();
			return true;
		case R.id.EDITPREFERENCESACTIVITY_MENU_about:
			// Opens the URI from the string resource in whichever app handles ACTION_VIEW for it.
			String uriText = this.getResources().getString(R.string.developerWebUri);
			Uri uri = Uri.parse(uriText);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			return true;
		}
		// Returning false for any other item lets the default menu handling process it.
		return false;
	}
}
