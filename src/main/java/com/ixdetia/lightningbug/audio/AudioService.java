/*
 * Runs scene audio as a foreground service that other components drive through static helpers.
 * Before the service is marked started, the helpers start it with an intent; after that, they send
 * broadcasts limited to this package. A receiver registered in onCreate routes each broadcast
 * action to a private handler. Each handler looks up its AudioPlayerThread in mThreads by scene id
 * and purpose. Starting a scene kills and forgets every existing thread before creating one. The
 * static sStarted flag decides whether playScene starts the service or broadcasts to it.
 */
package com.ixdetia.lightningbug.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.ixdetia.lightningbug.Analytics;
import com.ixdetia.lightningbug.Notifications;
import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.common.LogUtil;

import java.util.HashMap;

public class AudioService extends Service {

	// purposes
	public static final int PURPOSE_SCENEPLAYER = 3;


    // extras
    public static final String EXTRA_PURPOSE = "purpose";
    public static final String EXTRA_SCENEID = "sceneId";
    public static final String EXTRA_VOLUME = "volume";

	// actions
	public static final String ACTION_PLAY_SCENE = "com.ixdetia.lightningbug.audioservice.actions.PLAY_SCENE";
	public static final String ACTION_STOP_SCENE = "com.ixdetia.lightningbug.audioservice.actions.STOP_SCENE";
	public static final String ACTION_SET_VOLUME = "com.ixdetia.lightningbug.audioservice.actions.SET_VOLUME";

	public static final String ACTION_ADD_CHANNEL = "com.ixdetia.lightningbug.audioservice.actions.ADD_CHANNEL";
	public static final String ACTION_REMOVE_CHANNEL = "com.ixdetia.lightningbug.audioservice.actions.REMOVE_CHANNEL";
	public static final String ACTION_SET_CHANNEL_ENABLED = "com.ixdetia.lightningbug.audioservice.actions.SET_CHANNEL_ENABLED";
	public static final String ACTION_SET_CHANNEL_LEVEL = "com.ixdetia.lightningbug.audioservice.actions.SET_CHANNEL_LEVEL";
	public static final String ACTION_SET_CHANNEL_FREQUENCY = "com.ixdetia.lightningbug.audioservice.actions.SET_CHANNEL_FREQUENCY";

	public static final String ACTION_STOP = "com.ixdetia.lightningbug.audioservice.actions.STOP";

	// extras for channel control
	public static final String EXTRA_ENABLED = "enabled";
	public static final String EXTRA_LEVEL = "level";
	public static final String EXTRA_FREQUENCY = "frequency";
	/**
	 * Level, frequency and enabled requests name a channel by audio channel id, while add and
	 * remove pass a scene loop id instead.
	 */
	public static final String EXTRA_AUDIO_CHANNELID = "audioChannelId";
	public static final String EXTRA_SCENE_LOOPID = "sceneLoopId";

	/**
	 * Static so the helpers can tell without a service instance whether the service is running; it
	 * is set true after each start command and false by stop().
	 */
	private static boolean sStarted = false;
	private static final Object sStartedSync = new Object();
	/**
	 * Reset on every start command, so updateTotalPlaytime counts from the latest start command
	 * rather than from onCreate.
	 */
	private long mStartTime;

    /**
     * ThreadKey does not override equals or hashCode, so this map matches keys by identity and
     * lookups must use the stored key object that getThreadKey returns. Access is guarded by
     * synchronizing on the map itself.
     */
    private HashMap<ThreadKey, AudioPlayerThread> mThreads = new HashMap<>();

	/**
	 * Guarded by the mReceiver lock so register and unregister each take effect once.
	 */
	private Boolean mReceiverIsRegistered = false;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.d("AudioService.mReceiver.onReceive() a: " + action);

			if (action.equals(AudioService.ACTION_PLAY_SCENE)) {
                playScene(intent);
            } else if (action.equals(AudioService.ACTION_STOP_SCENE)) {
                	// Stops playback but leaves the service running, unlike ACTION_STOP.
                	killAudioThreads();
			} else if (action.equals(AudioService.ACTION_SET_VOLUME)) {
				setVolume(intent);
			} else if (action.equals(AudioService.ACTION_SET_CHANNEL_ENABLED)) {
				setChannelEnabled(intent);
			} else if (action.equals(AudioService.ACTION_SET_CHANNEL_LEVEL)){
				setChannelLevel(intent);
			} else if (action.equals(AudioService.ACTION_SET_CHANNEL_FREQUENCY)){
				setChannelFrequency(intent);
			} else if (action.equals(AudioService.ACTION_ADD_CHANNEL)){
				addChannel(intent);
			} else if (action.equals(AudioService.ACTION_REMOVE_CHANNEL)){
				removeChannel(intent);
			}else if (action.equals(AudioService.ACTION_STOP)) {
				stop();
			}
		}
	};

	/**
	 * While sStarted is false this starts the service in the foreground and onStartCommand plays
	 * the scene from these extras; once started, the same extras go out as an ACTION_PLAY_SCENE
	 * broadcast that the registered receiver handles.
	 */
	public static void playScene(Context context, String sceneId, int purpose, int volume) {
		if (sStarted == false) {
			Intent i = new Intent(context, AudioService.class);
			i.putExtra(EXTRA_SCENEID, sceneId);
			i.putExtra(EXTRA_PURPOSE, purpose);
			i.putExtra(EXTRA_VOLUME, volume);
			i.setPackage("com.ixdetia.lightningbug");
			ContextCompat.startForegroundService(context, i);
		} else {
			Intent i = new Intent(AudioService.ACTION_PLAY_SCENE);
			i.putExtra(EXTRA_SCENEID, sceneId);
			i.putExtra(EXTRA_PURPOSE, purpose);
			i.putExtra(EXTRA_VOLUME, volume);
			i.setPackage("com.ixdetia.lightningbug");
			context.sendBroadcast(i);
		}
	}

	/**
	 * Sends nothing while the service is not marked started.
	 */
	public static void stopScene(Context context) {
		if (sStarted == true) {
			Intent i = new Intent(AudioService.ACTION_STOP_SCENE);
			i.setPackage("com.ixdetia.lightningbug");
			context.sendBroadcast(i);
		}
	}

	/**
	 * Unlike playScene this never starts the service, so the broadcast has effect only while the
	 * receiver is registered; volume is a percentage that the service divides by 100.
	 */
	public static void setVolume(Context context, String sceneId, int purpose, int volume) {
		Intent i = new Intent(AudioService.ACTION_SET_VOLUME);
		i.putExtra(AudioService.EXTRA_SCENEID, sceneId);
		i.putExtra(EXTRA_PURPOSE, purpose);
		i.putExtra(EXTRA_VOLUME, volume);
		i.setPackage("com.ixdetia.lightningbug");
		context.sendBroadcast(i);
	}

	public static void setChannelEnabled(Context context, String sceneId, String channelId, boolean enabled){
		Intent i = new Intent(AudioService.ACTION_SET_CHANNEL_ENABLED);
		i.putExtra(AudioService.EXTRA_SCENEID, sceneId);
		i.putExtra(AudioService.EXTRA_AUDIO_CHANNELID, channelId);
		i.putExtra(AudioService.EXTRA_ENABLED, enabled);
		i.setPackage("com.ixdetia.lightningbug");
		context.sendBroadcast(i);
	}
	public static void setChannelLevel(Context context, String sceneId, String channelId, int level) {
		Intent i = new Intent(AudioService.ACTION_SET_CHANNEL_LEVEL);
		i.putExtra(AudioService.EXTRA_SCENEID, sceneId);
		i.putExtra(AudioService.EXTRA_AUDIO_CHANNELID, channelId);
		i.putExtra(AudioService.EXTRA_LEVEL, level);
		i.setPackage("com.ixdetia.lightningbug");
		context.sendBroadcast(i);
	}

	public static void setChannelFrequency(Context context, String sceneId, String channelId, int frequency) {
		Intent i = new Intent(AudioService.ACTION_SET_CHANNEL_FREQUENCY);
		i.putExtra(AudioService.EXTRA_SCENEID, sceneId);
		i.putExtra(AudioService.EXTRA_AUDIO_CHANNELID, channelId);
		i.putExtra(AudioService.EXTRA_FREQUENCY, frequency);
		i.setPackage("com.ixdetia.lightningbug");
		context.sendBroadcast(i);
	}

	public static void addChannel(Context context, String sceneId, String sceneLoopId) {
		Intent i = new Intent(AudioService.ACTION_ADD_CHANNEL);
		i.putExtra(AudioService.EXTRA_SCENEID, sceneId);
		i.putExtra(AudioService.EXTRA_SCENE_LOOPID, sceneLoopId);
		i.setPackage("com.ixdetia.lightningbug");
		context.sendBroadcast(i);
	}

	public static void removeChannel(Context context, String sceneId, String sceneLoopId) {
		Intent i = new Intent(AudioService.ACTION_REMOVE_CHANNEL);
		i.putExtra(AudioService.EXTRA_SCENEID, sceneId);
		i.putExtra(AudioService.EXTRA_SCENE_LOOPID, sceneLoopId);
		i.setPackage("com.ixdetia.lightningbug");
		context.sendBroadcast(i);
	}

	/**
	 * Broadcasts regardless of sStarted; the service handles it by stopping itself and clearing
	 * the flag.
	 */
	public static void stop(Context context) {
		LogUtil.d("AudioService.stop()");
			Intent i = new Intent(AudioService.ACTION_STOP);
			i.setPackage("com.ixdetia.lightningbug");
			context.sendBroadcast(i);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Not bindable; clients control it only through start intents and broadcasts.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.d("AudioService.onCreate()");

		// Called at once because a service started with startForegroundService must call
		// startForeground promptly.
		startForeground(Notifications.DEFAULT_NOTIFICATION_ID, Notifications.buildDefaultNotification(getApplicationContext()));

		registerReceiver();

	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		super.onStartCommand(i, flags, startId);
		LogUtil.d("AudioService.onStartCommand() startId " + startId);

		// Every start command, including a redelivered one, replaces whatever is playing with the
		// scene named in the intent's extras.
		playScene(i);

		synchronized (AudioService.sStartedSync) {
			// Set only after the scene is started, so until here the helpers keep starting the
			// service instead of broadcasting.
			AudioService.sStarted = true;
		}

		mStartTime = System.currentTimeMillis();

		// If the process is killed, the system restarts the service with this same intent, so the
		// scene plays again.
		return START_REDELIVER_INTENT;
	}

	private void playScene(Intent i) {
		Bundle bundle = i.getExtras();
		// An intent without extras does nothing and leaves the current threads playing.
		if (bundle != null) {
			String sceneId = bundle.getString(AudioService.EXTRA_SCENEID);
			int purpose = bundle.getInt(AudioService.EXTRA_PURPOSE);
			// A missing volume reads as 100, which startAudioThread turns into 1.0; a missing
			// purpose reads as 0 and so starts nothing.
			int volume = bundle.getInt(AudioService.EXTRA_VOLUME, 100);

			// Killing first clears the map, so startAudioThread never finds a thread to reuse when
			// called from here.
			killAudioThreads();
			startAudioThread(sceneId, purpose, volume);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d("AudioService.onDestroy()");

		killAudioThreads();
		unRegisterReceiver();

		ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);

		Notifications.clearDefaultNotificationBuilder();
		// Recorded last, using mStartTime from the latest start command.
		updateTotalPlaytime();
	}

	private void updateTotalPlaytime() {
		try {
			long elapsedTimeMillis = System.currentTimeMillis() - mStartTime;
			// Whole minutes, truncated: 150000 ms gives 2, and a negative difference counts as 0.
			int elapsedTimeMinutes = Math.max((int) (elapsedTimeMillis / 60000L), 0); // difference and convert to minutes
			// Returns the new running total, which is what both analytics calls report.
			int newElapsedTime = Preferences.addTotalPlaytimeMinutes(this, elapsedTimeMinutes);

			Analytics analytics = new Analytics(this);
			analytics.updateTotalPlaytimeSegment(newElapsedTime);
			analytics.logNewTotalPlaytimeEvent(newElapsedTime);
			LogUtil.v("New total audio playtime " + newElapsedTime);
		} catch (Exception e) {
			LogUtil.e("Failed to log audio playtime");
			LogUtil.e(e.getMessage());
		}
	}

	private void killAudioThreads() {
		LogUtil.d("AudioService.killAudioThreads()");

        if (mThreads != null) {
            synchronized (mThreads) {
                // Only live threads are killed, but the clear below drops every entry, dead or
                // not.
                for (ThreadKey key : mThreads.keySet()) {
                    AudioPlayerThread thread = mThreads.get(key);
                    if (thread != null && thread.isAlive()) {
                        thread.kill();
                    }
                }
                mThreads.clear();
            }
        }
	}

	private void registerReceiver() {
		synchronized (mReceiver) {
			if (getReceiverIsRegistered() == false) {
				IntentFilter i = new IntentFilter();

				i.addAction(ACTION_PLAY_SCENE);
				i.addAction(ACTION_STOP_SCENE);
				i.addAction(ACTION_SET_VOLUME);
				i.addAction(ACTION_SET_CHANNEL_ENABLED);
				i.addAction(ACTION_SET_CHANNEL_LEVEL);
				i.addAction(ACTION_SET_CHANNEL_FREQUENCY);
				i.addAction(ACTION_ADD_CHANNEL);
				i.addAction(ACTION_REMOVE_CHANNEL);
				i.addAction(ACTION_STOP);

				// Every sender names this app's package, so the receiver need not be exported.
				ContextCompat.registerReceiver(this, mReceiver, i, ContextCompat.RECEIVER_NOT_EXPORTED);

				setReceiverIsRegistered(true);
			}
		}
	}

	private void unRegisterReceiver() {
		synchronized (mReceiver) {
			// Skipped when not registered, since unregisterReceiver throws for a receiver it does
			// not know.
			if (getReceiverIsRegistered() == true) {
				unregisterReceiver(mReceiver);
				setReceiverIsRegistered(false);
			}
		}
	}

	private Boolean getReceiverIsRegistered() {
		synchronized (mReceiver) {
			return mReceiverIsRegistered;
		}
	}

	private void setReceiverIsRegistered(Boolean value) {
		synchronized (mReceiver) {
			mReceiverIsRegistered = value;
		}
	}

	/**
	 * Scans for a stored key with the same scene id, ignoring case, and the same purpose, and
	 * returns that object so the identity-based map finds its thread; a stored "Rain":3 matches a
	 * request for "rain" and 3. When nothing matches, a new key is returned that is not in the
	 * map, so get yields null until it is put.
	 */
	private ThreadKey getThreadKey(String sceneId, int purpose)
	{
		synchronized (mThreads) {
			for (ThreadKey key : mThreads.keySet()) {
				if (key.sceneId.equalsIgnoreCase(sceneId)) {
					if (key.purpose == purpose) {
						LogUtil.d("AudioService.getThreadKey() - key found: " + sceneId + ":" + purpose);
						return key;
					}
				}
			}

			LogUtil.d("AudioService.getThreadKey() - no key found, creating: " + sceneId + ":" + purpose);
			return new ThreadKey(sceneId, purpose);
		}
	}

	/**
	 * Returns null when no thread is stored for the pair; callers already hold the mThreads lock,
	 * which getThreadKey takes again reentrantly.
	 */
	private AudioPlayerThread getThread(String sceneId, int purpose) {
		ThreadKey key = getThreadKey(sceneId, purpose);
		return mThreads.get(key);
	}

	private void startAudioThread(String sceneId, int purpose, int volume) {
		LogUtil.d("AudioService.playScene()");

		ThreadKey key = getThreadKey(sceneId, purpose);

		if (purpose == AudioService.PURPOSE_SCENEPLAYER) {
			synchronized (mThreads) {
				AudioPlayerThread thread = mThreads.get(key);

                // A stored thread is reused only while alive and a dead one is replaced under the
                // same key; volume is applied only to a new thread, so 80 becomes 0.8F.
                if (thread == null || thread.isAlive() == false) {
                    thread = new AudioPlayerThread(getApplicationContext(), sceneId, AudioService.PURPOSE_SCENEPLAYER);
                    thread.startAndWaitForHandler();
                    thread.setVolume(volume/100F);
                    mThreads.put(key, thread);
                }

                // play is called on reused threads as well as new ones.
                thread.play();
			}
		}
	}

	private void setVolume(Intent intent) {
		LogUtil.d("AudioService.setVolume()");

		if (intent != null) {
			// Requests without a scene id are ignored, and a missing purpose reads as 0, which
			// matches no stored key.
			if (intent.hasExtra(AudioService.EXTRA_SCENEID)) {
				Bundle bundle = intent.getExtras();
				String sceneId = bundle.getString(AudioService.EXTRA_SCENEID);
				int purpose = bundle.getInt(AudioService.EXTRA_PURPOSE);
				int volume = bundle.getInt(AudioService.EXTRA_VOLUME, 100);

				synchronized (mThreads) {
					AudioPlayerThread t = getThread(sceneId, purpose);

                    // A missing or dead thread is skipped, not restarted; the channel handlers
                    // below follow the same rule.
                    if (t != null && t.isAlive()) {
                        t.setVolume(volume / 100F);
                    }
				}
			}
		}
	}

	private void setChannelEnabled(Intent intent) {
		LogUtil.d("AudioService.setChannelEnabled()");

		String sceneId = intent.getStringExtra(AudioService.EXTRA_SCENEID);
		String audioChannelId = intent.getStringExtra(AudioService.EXTRA_AUDIO_CHANNELID);
		// A missing flag reads as false and is passed on as such.
		boolean enabled = intent.getBooleanExtra(AudioService.EXTRA_ENABLED, false);

		synchronized (mThreads) {
			// Channel requests carry no purpose and always target the scene player thread.
			AudioPlayerThread t = getThread(sceneId, AudioService.PURPOSE_SCENEPLAYER);

            if (t != null && t.isAlive()) {
                t.setChannelEnabled(audioChannelId, enabled);
            }
		}
	}

	private void setChannelLevel(Intent intent) {
		LogUtil.d("AudioService.setChannelLevel()");

		String sceneId = intent.getStringExtra(AudioService.EXTRA_SCENEID);
		String audioChannelId = intent.getStringExtra(AudioService.EXTRA_AUDIO_CHANNELID);
		// A missing level reads as 0.
		int level = intent.getIntExtra(AudioService.EXTRA_LEVEL, 0);

		synchronized (mThreads) {
			AudioPlayerThread t = getThread(sceneId, AudioService.PURPOSE_SCENEPLAYER);

            if (t != null && t.isAlive()) {
                t.setChannelLevel(audioChannelId, level);
            }
		}
	}

	private void setChannelFrequency(Intent intent) {
		LogUtil.d("AudioService.setChannelFrequency()");

		String sceneId = intent.getStringExtra(AudioService.EXTRA_SCENEID);
		String audioChannelId = intent.getStringExtra(AudioService.EXTRA_AUDIO_CHANNELID);
		// A missing frequency reads as 45.
		int frequency = intent.getIntExtra(AudioService.EXTRA_FREQUENCY, 45);

		synchronized (mThreads) {
			AudioPlayerThread t = getThread(sceneId, AudioService.PURPOSE_SCENEPLAYER);

            if (t != null && t.isAlive()) {
                t.setChannelFrequency(audioChannelId, frequency);
            }
		}
	}

	private void addChannel(Intent intent) {
        LogUtil.d("AudioService.addChannel()");

		String sceneId = intent.getStringExtra(AudioService.EXTRA_SCENEID);
		String sceneLoopId = intent.getStringExtra(AudioService.EXTRA_SCENE_LOOPID);

        synchronized (mThreads) {
            AudioPlayerThread t = getThread(sceneId, AudioService.PURPOSE_SCENEPLAYER);

            if (t != null && t.isAlive()) {
                t.addChannel(sceneLoopId);
            }
        }
	}

	private void removeChannel(Intent intent) {
        LogUtil.d("AudioService.removeChannel()");

        String sceneId = intent.getStringExtra(AudioService.EXTRA_SCENEID);
        String sceneLoopId = intent.getStringExtra(AudioService.EXTRA_SCENE_LOOPID);

        synchronized (mThreads) {
            AudioPlayerThread t = getThread(sceneId, AudioService.PURPOSE_SCENEPLAYER);

            if (t != null && t.isAlive()) {
                t.removeChannel(sceneLoopId);
            }
        }
	}

	private void stop() {
		LogUtil.d("AudioService.stop()");
		// stopSelf leads to onDestroy, which kills the threads and records playtime; clearing
		// sStarted makes the next playScene call start the service again.
		stopSelf();

		synchronized (sStartedSync) {
			sStarted = false;
		}
	}

	/**
	 * Two keys with equal fields are still different map keys, so getThreadKey is what keeps one
	 * key per scene and purpose.
	 */
	public static final class ThreadKey {
		public ThreadKey(String sceneId, int purpose) {
			this.sceneId = sceneId;
			this.purpose = purpose;
		}
		public String sceneId;
		public int purpose;
	}
}
