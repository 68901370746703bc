/*
 * Foreground service that plays the alarm tone on a loop until it is stopped or a ten-minute
 * timeout passes. Each start command posts the alarm notification and calls play(), which replaces
 * any running player with one for the configured ringtone and restarts the timeout. play() uses
 * the default tone when no ringtone is set or the configured one fails with an IOException. When
 * the timeout message arrives the service stops itself. onDestroy removes the notification,
 * releases the player and clears the pending timeout. The player field is shared by play(), the
 * error listener and onDestroy, and each nulls it after release.
 */
package com.ixdetia.lightningbug;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.ServiceCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.StringUtil;

import java.io.IOException;

public class AlarmAlertService extends Service {
    private MediaPlayer mMediaPlayer;

    /**
     * Timeout in mSecs for the alarm to be played.
     */
    public static final int TIMEOUT = 10 * 60 * 1000;

    /**
     * Message corresponding to the timeout.
     */
    public static final int MSG_TIMEOUT = 0;

    /**
     * Handles the timeout message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // MSG_TIMEOUT is the only message handled; stopSelf leads to onDestroy, which
                // stops the tone.
                case MSG_TIMEOUT:
                    LogUtil.d("AlarmService.mHandler.handleMessage() - MSG_TIMEOUT");
                    stopSelf();
                    break;
            }
        }
    };

    @Override
	public void onDestroy() {
		LogUtil.i("AlarmAlertService.onDestroy()");

        // Removes the notification posted by startForeground in onStartCommand as the service
        // leaves the foreground.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);

        if(mMediaPlayer != null){
    		mMediaPlayer.stop();
    		mMediaPlayer.release();
    		mMediaPlayer = null;
    	}

        disableTimeout();
	}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d("AlarmService.onStartCommand()");

        // With START_STICKY the system may restart the service with a null intent. In that case
        // the service stops instead of ringing.
        if (intent == null) {
            stopSelf();
            return START_STICKY;
        }

        // Posted before play(), so the service is in the foreground while the tone runs.
        startForeground(Notifications.ALARM_NOTIFICATION_ID, Notifications.buildAlarmAlert(getApplicationContext()));

        this.play();

		return START_STICKY;
	}

	private void play() {
        LogUtil.i("AlarmAlertService.play()");
		Context context = getApplicationContext();
        // A second start while the tone plays replaces the player, so the old one is released.
        if(mMediaPlayer != null){
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        String alert = Preferences.getAlarmRingtoneUri(context);

        // Fall back to the bundled alarm tone if no ringtone is configured
        if(StringUtil.isNullOrEmpty(alert)) {
            LogUtil.w("AlarmAlertService.play() - ringtone is null or empty, using default");
            // The same default tone is the retry target in the catch below.
            alert = Preferences.defaultAlarmRingtone;
        }

        try {
            LogUtil.v("AlarmAlertService.play() - start media player");
            mMediaPlayer = startAlarmPlayer(context, alert);
        }
        catch (IOException ex) {
            // Only an IOException from the configured tone leads to this retry. If the default
            // tone also fails, the error becomes a RuntimeException and enableTimeout is not
            // reached.
            try {
                LogUtil.e("Failed to start user configured alarm player: " + ex.getMessage());
                FirebaseCrashlytics.getInstance().log("Failed to start user configured alarm player: " + ex.getMessage());

                // Try again with default alarm tone
                mMediaPlayer = startAlarmPlayer(context, Preferences.defaultAlarmRingtone);
            } catch (Throwable t) {
                throw new RuntimeException("Failed to start default alarm player: " + t.getMessage());
            }
        }

		// Start the timeout
        enableTimeout();
	}

	private MediaPlayer startAlarmPlayer(Context context, String alarmTone) throws IOException
	{
		// Scales the volume preference as a percentage: 75 gives 0.75f, which is applied to both
		// channels.
		float alarmVolume = this.calculateAlarmVolume();
		
		MediaPlayer player = new MediaPlayer();
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled. The field is cleared so later stop
                // paths skip this released player.
                LogUtil.e("Error occurred while playing audio");
                mp.stop();
                mp.release();
                mMediaPlayer = null;
                return true;
            }
        });
		
		// Set before prepare(), so playback uses the alarm usage and the alarm stream.
		player.setAudioAttributes(
				new AudioAttributes.Builder()
			        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
					.setLegacyStreamType(AudioManager.STREAM_ALARM)
			        .setUsage(AudioAttributes.USAGE_ALARM)
			        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			        .build());
		player.setLooping(true);
		player.setDataSource(context, Uri.parse(alarmTone));
		player.setVolume(alarmVolume, alarmVolume);
		// prepare() is synchronous. It and setDataSource can throw the IOException that play()
		// catches for the retry.
		player.prepare();
		player.start();

		return player;
	}

	private float calculateAlarmVolume() {
        int volume = Preferences.getAlarmVolume(this);
		return volume / 100.0f;
	}

    /**
     * Stops the service after TIMEOUT, so the alarm
     * won't run all day.
     */
    private void enableTimeout() {
        // Removing first keeps at most one pending timeout, so each play() restarts the ten-minute
        // window instead of stacking timeouts.
        mHandler.removeMessages(MSG_TIMEOUT);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TIMEOUT), TIMEOUT);
    }

    private void disableTimeout() {
        mHandler.removeMessages(MSG_TIMEOUT);
    }
}
