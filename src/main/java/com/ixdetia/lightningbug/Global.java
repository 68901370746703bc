package com.ixdetia.lightningbug;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.TimePickerPreference;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.plugins.DbAdapter;

import java.util.Calendar;

/*
 * Static class for global convenience methods
 */
public class Global
{
	/**
	 * Used as the authority of android.resource URIs, so it must equal the application package.
	 */
	public static final String PACKAGENAME = "com.ixdetia.lightningbug";
	
	private Global() {
	}
	
	/**
	 * convenience method to build appropriate Uri for given resource id
	 */
	public static Uri buildResourceUri(final int resId)
	{
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
				"://" + PACKAGENAME + "/" + resId);
	}
	
	
	/**
	 * Calculates the next alarm time based upon the time input.
	 * @return Time of next alarm based on time String.  If time is null or empty, no alarm, 0 time in milliseconds.
	 */
	public static Calendar calculateNextAlarm(final String time)
	{
		// Make an object for the calendar date now
    	Calendar calendar = Calendar.getInstance();
    	
    	// If the alarm time is not set, we'll return an empty calendar time (milliseconds = 0)
    	if(StringUtil.isNullOrEmpty(time))
    	{
    		// Epoch zero means "no alarm". Callers must test for it rather than schedule it.
    		calendar.setTimeInMillis(0);
    		return calendar;
    	}    	
    	
    	// Hour and minute are read in the device's default time zone.
    	calendar.setTimeInMillis(System.currentTimeMillis());
    	int hour = calendar.get(Calendar.HOUR_OF_DAY);
    	int minute = calendar.get(Calendar.MINUTE);
    	
    	int alarmHour = TimePickerPreference.parseHour(time);
    	int alarmMin = TimePickerPreference.parseMinute(time);

    	// If the alarm hour is less than the current hour, this date-time is already passed.
    	// Add 24 hours to the calendar time to get alarm date-time in soonest future.
    	if ((alarmHour < hour) ||
    		((alarmHour == hour) && (alarmMin <= minute)))
    	{
    		// An alarm at the current minute counts as already passed. Example: at 07:30, "07:30"
    		// gives tomorrow at 07:30 and "07:31" gives today at 07:31. add() carries over month
    		// and year ends.
    		calendar.add(Calendar.DAY_OF_YEAR, 1);
    	}

    	// Set the new date-time and zero out seconds and milliseconds
    	calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
    	calendar.set(Calendar.MINUTE, alarmMin);
    	// Seconds and milliseconds are zeroed so the alarm lands exactly on the minute.
    	calendar.set(Calendar.SECOND, 0);
    	calendar.set(Calendar.MILLISECOND, 0);

    	return calendar;
	}
	
	
	/**
	 * Calculate next alarm using input for minutes to snooze
	 * @param minutes
	 * @return
	 */
	public static Calendar calculateSnoozeAlarm(int minutes)
	{
		// Zero and negative values become one minute, so a snooze is always in the future.
		// Example: -5 gives now + 1 minute.
		minutes = Math.max(minutes, 1);
		Calendar snoozeTime = Calendar.getInstance();
  	  	snoozeTime.setTimeInMillis(System.currentTimeMillis());
  	  	snoozeTime.add(Calendar.MINUTE, minutes);
  	  	return snoozeTime;
	}


	/**
	 * Removes all children from each row in a table layout.  This method leaves
	 * table rows in place.
	 * 
	 * @param tableLayout
	 */
	public static void removeViewsFromRows(final TableLayout tableLayout) {
		// For each row in the table layout
		int numRows = tableLayout.getChildCount();
		// Every child of the table must be a TableRow, otherwise the cast throws
		// ClassCastException.
		for(int rowNum = 0; rowNum < numRows; rowNum++) {			
			// Remove all children from this row
			((TableRow) tableLayout.getChildAt(rowNum)).removeAllViews();
		}
	}
	
	
	/**
	 * Places a view in the first empty cell in a table
	 * @param context
	 * @param tableLayout
	 * @param view
	 */
	public static void addViewToTableInColumnOrder(final Context context, final TableLayout tableLayout, final View view, int numColumns, int numRows) {
		// Fills each column top to bottom before moving right. Example: with 3 empty rows, views
		// 1-3 go to rows 0-2 and view 4 goes to row 0. numRows must not exceed the table's row
		// count. When every cell is full, the view is not added.
		for(int col = 0; col < numColumns; col++) {			
			for(int row = 0; row < numRows; row++) {
				TableRow tableRow = (TableRow)tableLayout.getChildAt(row);
				if(tableRow.getChildAt(col) == null) {
					tableRow.addView(view);
					return;
				}
			}
		}
	}
	

	/**
	 * Cross references input key in the two resource arrays and returns the corresponding value.  
	 * If no key-value found, defaultString is returned.
	 * 
	 * @param resource
	 * @param keysId
	 * @param valuesId
	 * @param matchKey
	 * @param defaultString
	 * @return
	 */
	public static String crossReferenceInResourceArrays(Resources resource, int keysId, int valuesId, String matchKey, String defaultString) {
		// Keys and values are paired by index, so valuesAry must be at least as long as keysAry.
		String keysAry[] = resource.getStringArray(keysId);
		String valuesAry[]	= resource.getStringArray(valuesId);
		String retValue = defaultString;

		
		for(int i = 0; i < keysAry.length; i++) {
			// Matching ignores case and the first match wins. A null matchKey never matches, so
			// defaultString is returned.
			if(keysAry[i].equalsIgnoreCase(matchKey)) {
				retValue = valuesAry[i];
				break;
			}
		}
		
		return retValue;
	}
	
	
	/**
	 * Given a scene_id, looks up the corresponding scene name.
	 * 
	 * @param context
	 * @param sceneId
	 * @return
	 */
	public static String getSceneName(Context context, String sceneId) {
		// With the plugin manager enabled, only the database is consulted. Otherwise only the
		// bundled arrays are consulted.
		if(Preferences.getEnablePluginManager(context)) {
			DbAdapter dbAdapter = new DbAdapter(context);
			dbAdapter.openReadOnly();
			String sceneName = dbAdapter.getSceneName(sceneId);
			// The adapter is opened and closed on every lookup.
			dbAdapter.close();
			
			// Scene name returned?
			if(!StringUtil.isNullOrEmpty(sceneName)) {
				return sceneName;
			}
		}
		else {
			Resources res = context.getResources();
			
			String[] sceneIds = res.getStringArray(R.array.EDITPREFERENCESACTIVITY_scene_ids);
			String[] sceneNames = res.getStringArray(R.array.EDITPREFERENCESACTIVITY_scene_names);
			
			for(int i = 0; i < sceneIds.length; i++) {
				// sceneId must not be null on this path, because compareToIgnoreCase throws on
				// null.
				if(sceneIds[i].compareToIgnoreCase(sceneId) == 0) {
					return sceneNames[i];
				}
			}
		}
		
		// Returned for any unmatched id from either source, and for an empty name from the
		// database.
		return "Forgotten";
	}


	/**
	 * Checks Preferences class to veryify whether or not to show this dialog.  If so,
	 * the dialog will be shown.  If user selects to hide dialog, an update is made
	 * back to the Preferences class.
	 * 
	 * @param context
	 * @param titleStringId
	 * @param messageStringId
	 * @param textToCheck
	 * @return Alert Dialog shown.
	 */
	public static AlertDialog showOptionalDialog(Context context, int titleStringId, int messageStringId, int textToCheck) {
		return showOptionalDialog(context, titleStringId, messageStringId, textToCheck, android.R.drawable.ic_dialog_alert);
	}
	

	/**
	 * Checks Preferences class to veryify whether or not to show this dialog.  If so,
	 * the dialog will be shown.  If user selects to hide dialog, an update is made
	 * back to the Preferences class.
	 * 
	 * @param context
	 * @param titleStringId
	 * @param messageStringId
	 * @param textToCheck
	 * @param iconId
	 * @return
	 */
	public static AlertDialog showOptionalDialog(Context context, int titleStringId, int messageStringId, int textToCheck, int iconId) {
		String title = context.getResources().getString(titleStringId);
		String message = context.getResources().getString(messageStringId);
		return showOptionalDialog(context, title, message, textToCheck, iconId);
	}
	
	
	/**
	 * Checks Preferences class to veryify whether or not to show this dialog.  If so,
	 * the dialog will be shown.  If user selects to hide dialog, an update is made
	 * back to the Preferences class.
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param textToCheck
	 * @param iconId
	 * @return
	 */
	public static AlertDialog showOptionalDialog(Context context, CharSequence title, CharSequence message, int textToCheck, int iconId) {
		return showOptionalDialog(context, title, message, textToCheck, iconId, null);
	}
	
	
	/**
	 * Checks Preferences class to veryify whether or not to show this dialog.  If so,
	 * the dialog will be shown.  If user selects to hide dialog, an update is made
	 * back to the Preferences class.
	 * 
	 * @param context
	 * @param title				Title of dialog.
	 * @param message			Message to show in dialog.
	 * @param textToCheck		Id of Preference to check to see if dialog should be shown or not.
	 * @param iconId			Icon to include in dialog
	 * @param onDone			OnClickListener to perform action after user dismisses dialog.
	 * @return
	 */
	public static AlertDialog showOptionalDialog(final Context context, CharSequence title, CharSequence message, final int textToCheck, int iconId, final DialogInterface.OnClickListener onDone) {
		AlertDialog dialog = null;
		

		// Show this dialog?  Based on user preference.
		if(Preferences.getBoolean(context, textToCheck, true))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
	
			// Set icon to attach to dialog
			builder.setIcon(iconId);
			
			// Set dialog title
			builder.setTitle(title);
			
			// Set dialog message
			builder.setMessage(message);
			
			// Add ok/close button
			builder.setNeutralButton(R.string.Ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (onDone != null) {
						onDone.onClick(dialog, whichButton);
					}
				}
			});
			
			// Add don't show again button
			builder.setPositiveButton(R.string.dontShowAgain,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Storing false makes later calls skip the dialog and return null.
					Preferences.putBoolean(context, textToCheck, false);
					
					if (onDone != null) {
						onDone.onClick(dialog, whichButton);
					}
				}
			});
			
			dialog = builder.show();
		}
		
		
		// Null when the user has opted out; callers must allow for that.
		return dialog;
	}



	/**
	 * Shows an alert error dialog and allows user to dismiss.
	 * @param context
	 * @param titleStringId
	 * @param messageStringId
	 */
	public static void showErrorDialog(final Context context, final int titleStringId, final int messageStringId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setIcon(android.R.drawable.ic_dialog_alert);
    	builder.setTitle(titleStringId);
    	builder.setMessage(messageStringId);
		// A null listener just closes the dialog.
		builder.setNeutralButton(R.string.Ok, null);
		builder.show();
	}
	
}
