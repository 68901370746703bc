/*
 * Full-screen alarm screen shown while the alarm rings, with snooze and dismiss buttons. Each
 * button broadcasts its action to MainReceiver and finishes the activity. Finishing also stops
 * AlarmAlertService and re-enables the keyguard, and it broadcasts a dismiss when no button was
 * clicked. On creation the window is set to show over the lock screen and keep the screen on, the
 * keyguard is disabled, and the preferred orientation is applied. The layout is loaded either
 * right away or from onConfigurationChanged. Volume, camera, back and home keys are swallowed.
 */
package com.ixdetia.lightningbug;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.util.OsUtil;

public class AlarmAlertActivity extends Activity {
	/**
	 * Has any Button been clicked?
	 */
	private boolean mAButtonWasClicked = false;

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Below API level 5 only keep-screen-on is set; the lock screen, wake and fullscreen flags
        // are added from level 5 on.
        if(OsUtil.apiLevel < 5) {
        	getWindow().addFlags(
        			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
        	getWindow().addFlags(
        			// Show the alarm on the lock screen.
        			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        			// Turn the screen on.
        			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        			// Dismiss a non-secure lock screen.
        			| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        			| WindowManager.LayoutParams.FLAG_FULLSCREEN
        			// Keep the screen on.
        			| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        int originalOrientation = getRequestedOrientation();
        int newOreation = Preferences.getScreenOrientation(this);

        // sensor means any orientation is allowed
        if(originalOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        		|| newOreation == ActivityInfo.SCREEN_ORIENTATION_SENSOR
        		|| newOreation == originalOrientation) {
        	// When the orientation needs no change, the layout is loaded here. Otherwise only the
        	// orientation is requested and loadContentView is not called on this path;
        	// onConfigurationChanged is the other place that loads it.
        	loadContentView();
        }
        else {
        	setRequestedOrientation(newOreation);
        }
        // Paired with reenableKeyGuard in finish().
        KeyguardManager.disableKeyguard(this);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LogUtil.v("AlarmAlertActivity.onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		// Reloading after each configuration change rebuilds the buttons and attaches their
		// listeners again.
		loadContentView();
	}

	@Override
	public void finish() {
		// Send a dismiss broadcast if the activity is finished without a button click
		if(!mAButtonWasClicked) {
		    Intent dismiss = new Intent(Intents.ACTION_ALARM_DISMISSED);
		    dismiss.setClass(this, MainReceiver.class);
		    this.sendBroadcast(dismiss);
		}

		// Runs on every finish path, so the ringing stops whether the user tapped a button or the
		// activity closed another way.
		this.stopService(new Intent(this, AlarmAlertService.class));
		KeyguardManager.reenableKeyGuard();
		super.finish();
	}

    /**
     * Initializes the content view and establishes all the event listeners.
     * */
    private void loadContentView() {
    	// Initialize activity
		LogUtil.v("AlarmAlertActivity.loadContentView()");
        this.setContentView(R.layout.alarmalert_activity);
        Resources res = this.getResources();
        int snoozeMinutes = Preferences.getAlarmSnoozeTime(this);

        // Attach listeners to UI
        Button snoozeButton = ((Button)findViewById(R.id.ALARMALERTACTIVITY_btnSnooze));
        // The label shows the configured snooze length, formatted into a string resource.
        snoozeButton.setText(res.getString(R.string.ALARMALERTACTIVITY_btnSnooze_format, snoozeMinutes));
		findViewById(R.id.ALARMALERTACTIVITY_btnSnooze).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Set before snooze() calls finish(), so finish() doesn't also send a dismiss
            	// broadcast after the snooze.
            	mAButtonWasClicked = true;
                snooze();
            }
        });

        findViewById(R.id.ALARMALERTACTIVITY_btnDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mAButtonWasClicked = true;
                dismiss();
            }
        });
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();

		// Returning true consumes these keys: back doesn't close the alarm screen and the volume
		// keys don't reach normal handling. All other keys go through the usual dispatch.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
				keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
				keyCode == KeyEvent.KEYCODE_CAMERA ||
				keyCode == KeyEvent.KEYCODE_BACK ||
				keyCode == KeyEvent.KEYCODE_HOME)
		{
			// Ignore
		}
		else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	/**
     * Snooze the alarm.
	 * */
	private void snooze() {
        Intent snooze = new Intent(Intents.ACTION_ALARM_SNOOZED);
        snooze.setClass(this, MainReceiver.class);
		// Sends a copy of the intent, with the same action and target class.
		this.sendBroadcast(new Intent(snooze));

		// End this Activity
		finish();
	}

    /**
     * Dismiss the alarm.
     * */
	private void dismiss() {
        Intent dismiss = new Intent(Intents.ACTION_ALARM_DISMISSED);
        dismiss.setClass(this, MainReceiver.class);
		this.sendBroadcast(new Intent(dismiss));
        finish();
	}
}
