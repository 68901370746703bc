package com.ixdetia.lightningbug;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Provides interface to help user open a bug, which ever form they choose.
 *
 */
public class FixBugRequest {
	/**
	 * Log tag shared by every message this class writes.
	 */
	private final String TAG = "FixBugRequest";
	
	private static final String PREFS_KEY_NOTIFICATION_TYPE = "bugnotificationstype";
	/**
	 * Preference key recording that the user has already answered the dialog. Once it is true,
	 * showNotification returns without showing anything.
	 */
	private static final String PREFS_KEY_NOTIFICATION_SHOWN = "bugnotificationshown";
	/**
	 * Starting value only. showNotification always replaces it with TYPE_WEB or TYPE_TWEET before
	 * it builds the dialog.
	 */
	private static final int TYPE_UNKNOWN = 0;
	private static final int TYPE_WEB = 1;
	private static final int TYPE_TWEET = 2;
	
	private Context context;
	private SharedPreferences prefs;
	private boolean showBugReport;
	/**
	 * Holds the last dialog built by showNotification. It is null until then, which is why
	 * isShowing and dismiss check for null.
	 */
	private AlertDialog alertDialog;
	
	
	/**
	 * Constructor
	 * @param context
	 * @param showBugReport
	 */
	public FixBugRequest(Context context, boolean showBugReport) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.showBugReport = showBugReport;
	}
	
	
	/**
	 * Find an installed package capable of tweeting the bug.
	 * @return the intent to launch the tweet, or null if no known client is installed
	 */
	public Intent getTwitterIntent() {
		// Entries are matched against the activity's class name exactly, not against its package
		// name.
		List<String> twitterClients = new ArrayList<String>();
		twitterClients.add("com.twitter.android.PostActivity");
		twitterClients.add("com.twidroid.activity.SendTweet");
		twitterClients.add("com.twidroydlegacy.SendTweet");
		twitterClients.add("com.seesmic.ui.Composer");
		twitterClients.add("com.tweetdeck.compose.ComposeActivity");
		twitterClients.add("com.handmark.tweetcaster.ShareSelectorActivity");
		twitterClients.add("jp.r246.twicca.statuses.Send");
		
		// get list of activities that can respond to this intent
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		PackageManager pm = this.context.getPackageManager();
		// Only activities that accept a plain-text send are candidates. The first one in resolver
		// order whose class is on the list wins.
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
		
		// loop over twitter comaptible clients, and pick a suitable intent
		if(infos != null) {
			for(ResolveInfo info : infos) {
				if(info == null)
					continue;
				
				ActivityInfo activity = info.activityInfo;
				if(twitterClients.contains(activity.name)) {
					Log.i(TAG, "Using --> " + activity.name);
					// Setting both package and component sends the intent straight to that
					// activity, instead of letting the system offer every send target.
					intent.setPackage(activity.applicationInfo.packageName);
					intent.setComponent(new ComponentName(activity.packageName, activity.name));
					return intent;
				}
			}
		}
		// Null means no listed client is installed. showNotification then falls back to the web
		// form.
		return null;
	}
	

	/**
	 * Any alertDialog shown?
	 * @return true or false determining if alertDialog is showing
	 */
	public boolean isShowing() {
		if(this.alertDialog != null) {
			return this.alertDialog.isShowing();
		}
		
		return false;
	}
	
	
	/**
	 * Dismiss the request, if it exists
	 */
	public void dismiss() {
		Log.d(TAG, "Dismiss called");
		if(this.alertDialog != null) {
			this.alertDialog.dismiss();
		}
	}
	

	/**
	 * Launches a Tweet intent for the user to make a bug request
	 */
	private void sendTweet() {
		Intent tweetIntent = getTwitterIntent();
		if(tweetIntent != null) {
			// The message text is added only here, so the intent from getTwitterIntent carries no
			// body of its own.
			tweetIntent.putExtra(Intent.EXTRA_TEXT, this.context.getText(R.string.fixBugReqTwitterMsg));
	
			// A missing handler shows a toast instead of throwing out of the dialog's click
			// handler.
			try {
				this.context.startActivity(Intent.createChooser(tweetIntent, null));
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "Error sending tweet: " + e.getLocalizedMessage());
				Toast.makeText(this.context, this.context.getText(R.string.fixBugReqBugRptDlgNoTwitterAppFound), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	/**
	 * Visit the web address for the bug report
	 */
	private void visitBug() {
		// The bug address comes from a string resource. Uri.parse does not validate it, so a bad
		// value only fails when startActivity is called.
		Intent visitBugIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.context.getText(R.string.fixBugReqBugRptDlgUrl).toString()));
		
		try {
			this.context.startActivity(visitBugIntent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Error loading bug report: " + e.getLocalizedMessage());
			Toast.makeText(this.context, this.context.getText(R.string.fixBugReqBugRptDlgNoBrowserFound), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Disables future notifications
	 */
	private void disableNotification() {
		Log.d(TAG, "Disabiling future notifications...");
		// commit() writes synchronously, so the flag is stored before the tweet or browser
		// activity takes over.
		this.prefs.edit().putBoolean(PREFS_KEY_NOTIFICATION_SHOWN, true).commit();
	}

	
	/**
	 * Gets whether the dialog has been already shown or not
	 * @return True if it has been shown already
	 */
	public boolean getShown() {
		return this.prefs.getBoolean(PREFS_KEY_NOTIFICATION_SHOWN, false);
	}

	
	/**
	 * Displays the bug request dialog, randomly choosing the tweet form when
	 * a Twitter client is available, otherwise the web form.
	 */
	public void showNotification() {
		// The dialog keeps appearing until the user answers once. The positive button, the
		// negative button and cancelling all set the flag.
		if(getShown()) {
			Log.d(TAG, "Not showing tweet request notification.");
			return;
		}
		
		
		// Make sure a Twitter client exists before we randomly show this option
		int notificationType = TYPE_UNKNOWN;
		Intent twitterIntent = getTwitterIntent();
		// With a client present, the tweet form is picked about half the time. Without a client,
		// the web form is always used.
		if(twitterIntent != null && new Random().nextBoolean()) {
			notificationType = TYPE_TWEET;
		}
		else {
			notificationType = TYPE_WEB;
		}
				
		
		// Use for tweets
		if(notificationType == TYPE_TWEET) {
			alertDialog = new AlertDialog.Builder(this.context)
			.setTitle(this.context.getText(R.string.fixBugReqBugRptDlgTitle))
			.setMessage(R.string.fixBugReqBugRptDlgBodyTwitter)
			.setPositiveButton(this.context.getText(R.string.fixBugReqBugRptDlgSendTweet),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
				            // The flag is set before launching, so a launch that fails still
				            // counts as answered.
				            disableNotification();
							sendTweet();
						}
					})
			.setNegativeButton(this.context.getString(R.string.fixBugReqGeneralCancel), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							disableNotification();
						}
					})
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					disableNotification();
				}
			})
			.setNeutralButton(this.context.getText(R.string.fixBugReqBugRptDlgVisitBug),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Visiting the bug from the tweet dialog does not set the flag, so
							// this dialog can appear again later.
							visitBug();
						}
					}).create();
		}
		// Use for bugs
		else if(notificationType == TYPE_WEB){
			alertDialog = new AlertDialog.Builder(this.context)
			.setTitle(this.context.getText(R.string.fixBugReqBugRptDlgTitle))
			.setMessage(R.string.fixBugReqBugRptDlgBodyBug)
			.setPositiveButton(this.context.getText(R.string.fixBugReqBugRptDlgVisitBug),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
				            disableNotification();
				            visitBug();
						}
					})
			.setNegativeButton(this.context.getString(R.string.fixBugReqGeneralCancel), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							disableNotification();
						}
					})
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					disableNotification();
				}
			})
			.create();
		}

		// Show if we've built a valid notification dialog
		if(alertDialog != null) {
			// One of the two branches always ran, so this is the dialog just built; any dialog
			// from an earlier call has been replaced.
			alertDialog.show();
		}
	}
	

}
