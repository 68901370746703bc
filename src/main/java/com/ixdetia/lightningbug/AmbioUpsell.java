/*
 * Full-screen activity that promotes another app, with three HTML texts and Cancel, Remind me and
 * Yes buttons. Each button records a response time in the Settings preferences before leaving.
 * Settings.show() uses that stored state to decide whether to display the screen. Every exit goes
 * through the overridden finish(), which marks the screen as seen.
 */
package com.ixdetia.lightningbug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixdetia.lightningbug.common.FlurryAgentUtil;
import com.ixdetia.lightningbug.util.OsUtil;

import java.util.Calendar;

public class AmbioUpsell extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// remove status bar
		Window window = getWindow();
		// Window flags are changed before setContentView so the layout is laid out without a
		// status bar.
		window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
		setContentView(R.layout.ambio_upsell);
		
		linkifyText((TextView)findViewById(R.id.upsellOne), getString(R.string.ambioUpsellOne));
		linkifyText((TextView)findViewById(R.id.upsellTwo), getString(R.string.ambioUpsellTwo));
		linkifyText((TextView)findViewById(R.id.upsellThree), getString(R.string.ambioUpsellThree));
		
		// Cancel appears only once an earlier response time has been stored.
		if (Settings.showCancelButton(this)) {
			findViewById(R.id.cancel).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.cancel).setVisibility(View.GONE);
		}
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Settings.updateLastRespondedOn(AmbioUpsell.this);
				// Once cancelled is set, show() returns false from then on, unless the seen flag
				// is false.
				Settings.setCancelled(AmbioUpsell.this, true);
				
				FlurryAgentUtil.onEvent(AmbioUpsell.this, "ambio upsell", "action", "cancel");
				
				startActivity(new Intent(AmbioUpsell.this, MainActivity.class));
				finish();
			}
		});
		
		findViewById(R.id.remindMe).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the timestamp is stored, so show() stays false for a week.
				Settings.updateLastRespondedOn(AmbioUpsell.this);

				FlurryAgentUtil.onEvent(AmbioUpsell.this, "ambio upsell", "action", "remind");
				
				startActivity(new Intent(AmbioUpsell.this, MainActivity.class));
				finish();
			}
		});
		
		findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Settings.updateLastRespondedOn(AmbioUpsell.this);

				FlurryAgentUtil.onEvent(AmbioUpsell.this, "ambio upsell", "action", "upgrade");
				
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.happyexabytes.ambio&referrer=utm_source%3Dlightningbug%26utm_medium%3Dupsell")));
				
				// No MainActivity is started here, unlike the other two buttons.
				finish();
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgentUtil.onStartSession(this);
		FlurryAgentUtil.onEvent(this, "ambio upsell - onstart()");
	}
	
	@Override
    public void onStop() {
       super.onStop();
       FlurryAgentUtil.onEndSession(this);
    }
	
	@Override
	@SuppressLint("NewApi")
	public void onBackPressed() {
		// The default back handling finishes the activity through the overridden finish(), so
		// backing out also marks the screen as seen.
		super.onBackPressed();
		FlurryAgentUtil.onEvent(AmbioUpsell.this, "ambio upsell", "action", "back");
	}
	
	@Override
	public void finish() {
		// Runs on every exit, including back. After it, show() moves on to the installed,
		// cancelled and one-week checks.
		Settings.setSeenAtLeastOnce(this, true);
		super.finish();
	}
	
	public static void linkifyText(TextView view, String text) {
		view.setLinksClickable(true);
		view.setMovementMethod(LinkMovementMethod.getInstance());
		// Html.fromHtml turns anchor tags into link spans, and LinkMovementMethod makes them
		// respond to taps.
		view.setText(Html.fromHtml(text));
	}
	
	public static class Settings {
		/**
		 * The preference file is named after the fully qualified class name, and MODE_PRIVATE
		 * keeps it to this app.
		 */
		private static final String BUCKET = AmbioUpsell.class.getName();
		
		private static SharedPreferences getPreferences(Context c) {
			return c.getSharedPreferences(BUCKET, MODE_PRIVATE);
		}

		public static boolean show(Context c) {
			// upsellEnabled always returns false, so show() always returns false as written. The
			// remaining checks run only if that changes.
			if (!upsellEnabled() || OsUtil.getOsVersion() < 9) {
				return false;
			}
			
			// did we ever dismiss the dialog?
			if (!seenAtLeastOnce(c)) {
				// Before the first finish(), the screen is shown even when the other app is
				// installed or the user cancelled.
				return true;
			}
			
			// is Ambio already installed?
			if (isAmbioInstalled(c)) {
				return false;
			}
			
			// did they ever cancel out of this?
			if (getCancelled(c)) {
				return false;
			}
			
			// did they answer "remind me in a week"?
			Calendar now = Calendar.getInstance();
			long difference = now.getTimeInMillis() - lastRespondedOn(c);
			// For a response 3 days ago, 259,200,000 <= 604,800,000, so the screen is not shown.
			// With no stored response the default 0 makes the difference huge, so the check
			// passes.
			if (difference <= Settings.ONE_WEEK) {
				return false;
			}
			
			return true;
		}

		private static boolean upsellEnabled() {
			return false;
		}
		
		/**
		 * 604,800,000 ms is computed in int arithmetic and stays below Integer.MAX_VALUE, so it
		 * does not overflow.
		 */
		private static final long ONE_WEEK = 1000 * 60 * 60 * 24 * 7; // 7 days, in millis
		
		private static boolean seenAtLeastOnce(Context c) {
			return getPreferences(c).getBoolean("seenAtLeastOnce", false);
		}

		/* package */ static void setSeenAtLeastOnce(Context c, boolean seenAtLeastOnce) {
			SharedPreferences.Editor editor = getPreferences(c).edit();
			editor.putBoolean("seenAtLeastOnce", seenAtLeastOnce);
			// commit writes synchronously, so the value is persisted before the activity finishes.
			editor.commit();
		}
		
		private static long lastRespondedOn(Context c) {
			return getPreferences(c).getLong("lastRespondedOn", 0);
		}
		
		/* package */ static void updateLastRespondedOn(Context c) {
			SharedPreferences.Editor editor = getPreferences(c).edit();
			editor.putLong("lastRespondedOn", Calendar.getInstance().getTimeInMillis());
			editor.commit();
		}
		
		/* package */ static boolean showCancelButton(Context c) {
			// 0 is the default, so any stored response time makes this true.
			return lastRespondedOn(c) > 0;
		}
		
		/* package */ static boolean getCancelled(Context c) {
			return getPreferences(c).getBoolean("cancelled", false);
		}
		
		/* package */ static void setCancelled(Context c, boolean cancelled) {
			SharedPreferences.Editor editor = getPreferences(c).edit();
			editor.putBoolean("cancelled", cancelled);
			editor.commit();
		}
		
		private static boolean isAmbioInstalled(Context c) {
			PackageManager pm = c.getPackageManager();
			try {
				// Only existence matters here: NameNotFoundException means the package is not
				// installed.
				pm.getPackageInfo("com.happyexabytes.ambio", 0);
				return true;
			}
			catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}
}
