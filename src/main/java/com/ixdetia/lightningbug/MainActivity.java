/*
 * Hosts a full-screen scene player: each reload builds a fresh SceneSurfaceView and, through
 * SceneFactory, a SceneManager whose render manager drives the view and whose UI manager fills the
 * settings and sound tables, while AudioService plays the scene's sound. Tapping the layout, the
 * menu key or a restored navigation bar toggles an overlay menu, and hiding it returns the window
 * to full screen. Runnables posted on one Handler run a per-minute sleep countdown that fades
 * picture and music volume, and a screen timeout that darkens a blind view step by step. Broadcast
 * receivers registered in onStart and removed in onStop react to shuffle requests, dock mode,
 * plugin directory installs and newly added packages, and plugin support switches scene choice
 * between a fixed scene list and a database-backed plugin manager.
 */
package com.ixdetia.lightningbug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.ixdetia.lightningbug.audio.AudioService;
import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.common.WindowManagerUtil;
import com.ixdetia.lightningbug.common.scenes.SettingsLayoutHandler;
import com.ixdetia.lightningbug.plugins.DbAdapter;
import com.ixdetia.lightningbug.plugins.InitializePluginsDialogBuilder;
import com.ixdetia.lightningbug.plugins.PluginManagerView;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectoryItem;
import com.ixdetia.lightningbug.scenes.BasicSettingsLayoutHandler;
import com.ixdetia.lightningbug.scenes.SceneManager;
import com.ixdetia.lightningbug.scenes.SceneUiManager;
import com.ixdetia.lightningbug.taskmanager.AdUnitsDownloadManager;
import com.ixdetia.lightningbug.taskmanager.PluginIntent;
import com.ixdetia.lightningbug.taskmanager.PluginIntentReceiver;
import com.ixdetia.lightningbug.taskmanager.TaskManager;
import com.ixdetia.lightningbug.util.PackageUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Implements every listener interface the surface view and the scene UI manager call back into, so
 * this one instance is registered as the target for all of them in startScene and reloadSceneView.
 */
public class MainActivity extends AppCompatActivity
	implements SceneSurfaceView.OnSurfaceReadyListener,
	           SettingsLayoutHandler.OnReloadSceneListener,
	           BasicSettingsLayoutHandler.OnSceneClickListener,
	           BasicSettingsLayoutHandler.OnSceneLongClickListener,
	           SceneUiManager.OnEnablePluginsClickListener,
	           BasicSettingsLayoutHandler.OnScreenBrightnessClickListener,
	           BasicSettingsLayoutHandler.OnExitClickListener
{
	/**
	 * Menu item ids handled in onContextItemSelected; the orientation ids 192 to 194 sit apart
	 * from the 0 to 6 range of the other items, so the two groups cannot collide.
	 */
	public final static int ORIENTATIONMENU_PORTRAIT = 192;
	public final static int ORIENTATIONMENU_LANDSCAPE = 193;
	public final static int ORIENTATIONMENU_SENSOR = 194;
	public final static int MOREMENU_RELOADSCENE = 0;
	public final static int MOREMENU_SCREENBRIGHTNESS = 1;
	public final static int MOREMENU_REFRESHPLUGINDIRECTORY = 2;
	public final static int MOREMENU_DISABLEPLUGINS = 3;
	public final static int MOREMENU_RESTARTSCENE = 4;
	public final static int MOREMENU_EXPORTPLUGINS = 5;
	public final static int MOREMENU_BACKUPDB = 6;

	/**
	 * Both the sleep fade and the screen-timeout fade step every
	 * SCREENTIMEOUT_FADE_INCREMENT_IN_MILLISECONDS; the sleep fade takes about this many steps,
	 * since each adds 1/60 to its progress.
	 */
	private final static int SCREENTIMEOUT_FADE_ITERATIONS = 60;
	private final static int SCREENTIMEOUT_FADE_DURATION_IN_MILLISECONDS = 30000;
	/**
	 * 30000 / 60 gives 500 ms per fade step.
	 */
	private final static int SCREENTIMEOUT_FADE_INCREMENT_IN_MILLISECONDS = SCREENTIMEOUT_FADE_DURATION_IN_MILLISECONDS / SCREENTIMEOUT_FADE_ITERATIONS;
	/**
	 * About 0.0167 per step; incrementPercentAsleep caps the running sum at 1.
	 */
	private final static float SCREENTIMEOUT_FADE_PERCENTAGEDELTA = 1f/SCREENTIMEOUT_FADE_ITERATIONS;
	/**
	 * Integer division gives 4, not 4.25, so the screen-timeout fade needs 64 steps (63 × 4 = 252,
	 * and the 64th is capped at 255), about 32 seconds at 500 ms each.
	 */
	private final static int SCREENTIMEOUT_FADE_ALPHADELTA = 255 / SCREENTIMEOUT_FADE_ITERATIONS;
	
	/**
	 * Extra read by mShuffleNextReceiver for the scene to switch to.
	 */
	public static final String EXTRA_SCENE_ID = "sceneId";
	public static final String ACTION_SHUFFLE_NEXT = "com.ixdetia.lightningbug.main.actions.ShuffleNext";
	/**
	 * Dock actions held as raw strings; either one closes the activity through mDockEventReceiver.
	 */
	private static final String ACTION_ENTER_DESK_MODE = "android.app.action.ENTER_DESK_MODE";
	private static final String ACTION_EXIT_DESK_MODE = "android.app.action.EXIT_DESK_MODE";

	/**
	 * Static, so it is shared by every instance in the process. onResume sets it true when it
	 * starts a scene, stopPlayer and onCreate set it false, and onResume only starts playback
	 * while it is false.
	 */
	private static boolean mIsScenePlaying;

	/**
	 * Static like mIsScenePlaying; true while the overlay menu is hidden. finish, toggleMenu,
	 * showMenu and updateSystemBars all branch on it.
	 */
	private static boolean mIsMenuClosed;

	/**
	 * Created in onCreate on the main thread; every timer and runnable in this class is posted
	 * through it, so they all run on that thread.
	 */
	private Handler mHandler;
	
	private Analytics mAnalytics;
	private SceneManager mSceneManager;
	private SceneSurfaceView mSceneView;
	private AudioManager mAudioManager;
	private LocationManager mLocationManager;
	private TelephonyManager mTelephonyManager;	
	
	private ImageView ivSettingsPad;
	private TableLayout tlSettings;
	private TableLayout tlSounds;

	private RelativeLayout rlMain;
	private ClockFaceView vClockFace;
	private View vSceneBlind;
	
	public static boolean getIsScenePlaying() {
		return MainActivity.mIsScenePlaying;
	}
	private static synchronized void setIsScenePlaying(boolean isScenePlaying) {
		MainActivity.mIsScenePlaying = isScenePlaying;
	}
	
	/**
	 * Switches to the scene id in the broadcast without storing it as the preferred scene. The
	 * menu is hidden and the old view killed before a new one is added, and reloadSound false
	 * means AudioService.playScene is not called while the new manager is built. Broadcasts
	 * without extras are ignored.
	 */
	private BroadcastReceiver mShuffleNextReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_SHUFFLE_NEXT)) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					String sceneId = extras.getString(EXTRA_SCENE_ID);
					hideMenu();
					killSceneView();
					reloadSceneView();
					startScene(true, false, sceneId);
				}
			}
		}
	};
	/**
	 * Re-checks for plugins to install each time a directory install finishes.
	 */
	private BroadcastReceiver mDirectoryInstallCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkForPluginDownloads();
		}
	};
	/**
	 * A newly installed package may be the APK key for a plugin, so its arrival triggers the same
	 * check.
	 */
	private BroadcastReceiver mPackageAddedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.i("MainActivity.mPackageAddedReceiver.onReceive() - " + intent.getDataString());
			checkForPluginDownloads();
		}
	};
	/**
	 * hideMenu runs before finish so the overridden finish sees the menu closed and goes through
	 * onExitClick, stopping the player; with the menu still open it would only toggle the menu.
	 * Any exception, including one from a null action, is swallowed.
	 */
	private BroadcastReceiver mDockEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(ACTION_ENTER_DESK_MODE)) {
					hideMenu();
					MainActivity.this.finish();
				} else if (intent.getAction().equals(ACTION_EXIT_DESK_MODE)) {
					hideMenu();
					MainActivity.this.finish();
				}
			} catch (Throwable t) {}
		}
	};
	/**
	 * Registered for every plugin task action in registerPluginIntentReceiver.
	 */
	private PluginIntentReceiver mPluginIntentReceiver = new PluginIntentReceiver();
	/**
	 * The which index is applied to the scene id array, which relies on that array lining up item
	 * for item with the scene name array shown by showScenePicker.
	 */
	DialogInterface.OnClickListener mScenePickerClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			CharSequence[] sceneIds = getSceneIds();
			Preferences.setSceneId(MainActivity.this, sceneIds[which].toString());
			dialog.dismiss();
			reloadScene();
		}
	};
	/**
	 * Neutral button of the scene picker; it switches plugin mode on through the usual
	 * confirmation.
	 */
	DialogInterface.OnClickListener mScenePickerTogglePluginsClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			togglePluginManager();
			mAnalytics.logViewPluginUpgradeEvent("v1 scene picker");
		}
	};
	/**
	 * Runs on the main thread once plugin initialisation is done. The preference is set true
	 * before registering because both register methods do nothing while it is false. With no
	 * default plugin in the directory, plugin mode is switched back off, both receivers are
	 * removed and a toast reports the failure.
	 */
	private Runnable endInitializePluginDirectory = new Runnable() {
		public void run() {
			Preferences.setEnablePluginManager(MainActivity.this, true);
			registerDirectoryInstallCompleteReceiver();
			String pluginId = getDefaultPluginId();
			if (!StringUtil.isNullOrEmpty(pluginId)) {
				registerPackageAddedReceiver();
				loadDefaultScene(pluginId);
				showPluginManager();
				mAnalytics.updatePlayerSegment(MainActivity.this);
			} else {
				Preferences.setEnablePluginManager(MainActivity.this, false);
				unregisterPackageAddReceiver();
				unregisterDirectoryInstallCompleteReceiver();
				Toast.makeText(MainActivity.this, R.string.MAINACTIVITY_toast_pluginsCouldNotBeInstalled, Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	/**
	 * Minutes left on the sleep timer; zero means no countdown is running, which checkSleepTimer
	 * uses to hide the sleep text.
	 */
	private int mSleepTimerCountdown = 0;
	/**
	 * Fires once a minute. For a 3-minute timer the count goes from 3 to 2 and 1 on the first two
	 * runs, and the third run reaches 0 and starts the sleep fade instead of queueing itself
	 * again.
	 */
	private Runnable mSleepTimeRunnable = new Runnable() {
		public void run() {
			mSleepTimerCountdown--;
			if (mSleepTimerCountdown <= 0) {
				putSceneToSleep();
			} else {
				updateTxtSleepTime(mSleepTimerCountdown);
				queueSleepTimeRunnable();
			}
		}
	};
	/**
	 * Sleep fade progress from 0 to 1; a value strictly between them means a fade is partway,
	 * which initializeSleepAndTimeoutData uses to decide whether to restore the volume.
	 */
	private float mPercentAsleep;
	/**
	 * Music volume saved when the sleep fade starts; each fade step scales it down, and
	 * finishPuttingSceneToSleep may put it back.
	 */
	private int mPreSleepStreamVolume;
	/**
	 * Each step adds about 1/60 and then darkens and quietens; once progress reaches 1 it stops
	 * reposting and finishes, so the fade lasts about 30 seconds.
	 */
	private Runnable mGoToSleepRunnable = new Runnable() {
		public void run() {
			incrementPercentAsleep();
			if (mPercentAsleep < 1) {
				putSceneToSleepALittleMore();				
				mHandler.postDelayed(mGoToSleepRunnable, SCREENTIMEOUT_FADE_INCREMENT_IN_MILLISECONDS);
			} else {
				finishPuttingSceneToSleep();
			}
		}
	};
	/**
	 * Set when the screen-timeout fade has reached full black; showMenu and hideMenu use it to
	 * lift and restore the blinds, and onConfigurationChanged keeps the blind showing while it is
	 * set.
	 */
	private boolean mScreenIsTimedOut;
	/**
	 * Raises the blind alpha by 4 every 500 ms until it reaches 255, then stops reposting and
	 * marks the screen as timed out.
	 */
	private Runnable mScreenTimeoutRunnable = new Runnable() {
		public void run() {
			incrementSceneBlindAlpha();
			updateSceneBlinds();
			if (mSceneBlindAlpha < 255) {
				mHandler.postDelayed(mScreenTimeoutRunnable, SCREENTIMEOUT_FADE_INCREMENT_IN_MILLISECONDS);
			} else {
				finishScreenTimeout();
			}
		}
	};
	/**
	 * Current blind alpha, 0 to 255; the sleep fade uses it as its starting darkness, so it
	 * continues from wherever the screen-timeout fade had got to.
	 */
	private int mSceneBlindAlpha = 0;
	/**
	 * Only finds views, wires listeners and shows the startup dialog; no scene is built here,
	 * since playback starts from onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d("onCreate()");

		// Makes the volume keys control the music stream, the same stream the sleep fade lowers
		// and restores.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.main_activity);
		
		mHandler = new Handler();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		rlMain = findViewById(R.id.MAINACTIVITY_rlMain);
		vSceneBlind = findViewById(R.id.MAINACTIVITY_vSceneBlind);
		ivSettingsPad = (ImageView) findViewById(R.id.MAINACTIVITY_ivSettingsPad);
		tlSettings = (TableLayout) findViewById(R.id.MAINACTIVITY_tlSettings);
		tlSounds = (TableLayout) findViewById(R.id.MAINACTIVITY_tlSounds);
		vClockFace = (ClockFaceView) findViewById(R.id.MAINACTIVITY_vClockFace);
		rlMain.setOnClickListener(rlMainClickListener);

		// Missing plugin icons are only checked for while plugin mode is on.
		if (Preferences.getEnablePluginManager(MainActivity.this))
			refreshPluginIcons();

		StartupDialog.show(this,
				new StartupDialog.PluginUpsellSuccessListener() {
					@Override
					public void onPluginUpsellSucess() {
						mAnalytics.logViewPluginUpgradeEvent("v1 targeted upsell");
						togglePluginManager();
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showPluginManager();
					}
				});

		// When the user brings the navigation bar back, the menu opens along with it.
		View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Note that system bars will only be "visible" if none of the
						// LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							showMenu();
						}
					}
				});
		// remove notification channels left over from earlier versions
		Notifications.deleteLegacyChannels(this);
		// Cleared at each create because the flag is static and can still hold a value from an
		// earlier instance.
		setIsScenePlaying(false);
		mAnalytics = new Analytics(MainActivity.this);
	}

	/**
	 * If any directory item has no "<id>.png" asset, queues a download through
	 * AdUnitsDownloadManager. A storage error clears the flag, so the outcome then depends on the
	 * items that follow it in the loop.
	 */
	private void refreshPluginIcons() {
		PluginDirectory dir = PluginDirectory.getCurrent(MainActivity.this);
		boolean needsRefresh = false;
		for (PluginDirectoryItem item : dir.getItems()) {
			try {
				if (!FileUtil.assetExists(this, item.getId() + ".png"))
					needsRefresh = true;
			} catch (FileUtil.StorageUnavailableException e) {
				LogUtil.e("MainActivity.refreshPluginIcons - StorageUnavailableException");
				LogUtil.e(e.getMessage());
				needsRefresh = false;
			}
		}
		if (needsRefresh) {
			LogUtil.d("MainActivity.refreshPluginIcons - needsRefresh");
			AdUnitsDownloadManager.instance.queueTask(this);
		}
	}

	private void saveLatestPluginInfo() {
		try {
			PluginDirectory dir = PluginDirectory.fromXml(getAssets().open("plugins/directory.xml"));
			DbAdapter dbAdapter = new DbAdapter(this);
			dbAdapter.openWritable();
			dbAdapter.insertOrUpdatePluginDirectory(dir, Calendar.getInstance().getTimeInMillis());
			dbAdapter.close();
		} catch (IOException e) {
			LogUtil.e("MainActivity.saveLatestPluginInfo() error: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Receivers are registered here and removed in onStop, so broadcasts reach the activity only
	 * while it is started. checkPluginDirectoryFreshness runs last, after mPluginIntentReceiver is
	 * registered to pick up the install it may broadcast.
	 */
	@Override
	public void onStart() {
		LogUtil.i("MainActivity.onStart()");
		super.onStart();	
		registerShuffleNextReceiver();
		registerDirectoryInstallCompleteReceiver();
		registerPackageAddedReceiver();
		registerDockEventReceiver();
		registerPluginIntentReceiver();
		checkPluginDirectoryFreshness();
	}
	
	@Override
	public void onStop() {	
		LogUtil.i("MainActivity.onStop()");
		super.onStop();
		// Pending plugin tasks are cancelled whenever the activity stops.
		TaskManager.cancelAllTasks();
		unregisterShuffleNextReceiver();
		unregisterDirectoryInstallCompleteReceiver();
		unregisterPackageAddReceiver();
		unregisterDockEventReceiver();
		unregisterPluginIntentReceiver();
	}

	/**
	 * Reapplies window flags and brightness, hides the menu, syncs the sleep text, checks for
	 * plugin installs and restarts playback if no scene is playing.
	 */
	@Override
	public void onResume() {	
		LogUtil.i("MainActivity.onResume()");
		super.onResume();

		mAnalytics.updateAllSegments(MainActivity.this);
		
		WindowManagerUtil.clearAllScreenFlags(this);
		if (Preferences.getEnableHardwareButtons(this))
			WindowManagerUtil.turnOnHardwareButtons(this);
		else
			WindowManagerUtil.turnOffHardwareButtons(this);
		
		// The system brightness is stored before the app's own value is applied, so onPause can
		// put it back.
		saveSystemBrightness();
		adjustScreenBrightness();
		
		hideMenu();
		vClockFace.onResume();
		
		checkSleepTimer();
		
		if (Preferences.getEnablePluginManager(this)) {
			PluginDirectory.getCurrent(this, true);
			checkForPluginDownloads();
		}
		
		// With a fixed orientation the scene is reloaded here only if the device already faces
		// that way; otherwise setRequestedOrientation rotates the screen and the reload is left to
		// onConfigurationChanged.
		if (shouldPlayOnResume()) {
			int screenOrientation = Preferences.getScreenOrientation(this);
			if (screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
				setIsScenePlaying(true);
				setRequestedOrientation(screenOrientation);
				reloadScene();
			} else {
				int actualOrientation = WindowManagerUtil.getActualOrientation(this);
				setRequestedOrientation(screenOrientation);
				if (screenOrientation == actualOrientation) {
					setIsScenePlaying(true);
					reloadScene();
				}
			}
			mAnalytics.logStartSceneEvent(this, Preferences.getSceneId(this), "onResume");
		}
	}
	
	private boolean shouldPlayOnResume() {
		// if no scene is playing, play it!
		return !getIsScenePlaying();
	}
	
	/**
	 * Called by the surface view once its surface exists. startScene() reuses the manager built by
	 * reloadScene and restarts rendering on the new surface, and it also resets the sleep timer
	 * and screen timeout.
	 */
	@Override
	public void onSurfaceReady() {
		LogUtil.i("MainActivity.onSurfaceReady()");
		startScene();
	}
	
	/**
	 * Each time the platform prepares the options menu, the overlay menu is toggled instead.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		toggleMenu();
		return true;
	}
	
	/**
	 * Restores the brightness saved in onResume while the activity is paused.
	 */
	@Override
	public void onPause() {
		LogUtil.i("MainActivity.onPause()");
		super.onPause();	
		resetScreenBrightness();
	}
	
	/**
	 * The blind is hidden unless a timeout has already blacked out the screen, then the player is
	 * torn down and a new view and manager are built for the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogUtil.i("MainActivity.onConfigurationChanged()");
		if (!mScreenIsTimedOut) {
			vSceneBlind.setVisibility(View.INVISIBLE);
		}
		vClockFace.setVisibility(View.VISIBLE);
		vClockFace.onResume();

		stopPlayer();
		reloadScene();
	}
	
	/**
	 * Calls super.finish directly to bypass the overridden finish below.
	 */
	@Override
	public void onExitClick() {
		stopPlayer();
		super.finish();
	}
	
	/**
	 * Any call to finish in this class first closes an open menu; only with the menu already
	 * hidden does it stop the player and exit.
	 */
	public void finish() {
		if (getIsMenuClosed())
			onExitClick();
		else
			toggleMenu();
	}


	/**
	 * With system bars enabled they are always shown. Otherwise they hide while the menu is closed
	 * and show while it is open, and a swipe brings them back briefly. Nothing happens if the
	 * decor view has no insets controller.
	 */
	private void updateSystemBars() {
		WindowInsetsControllerCompat controller =
				ViewCompat.getWindowInsetsController(getWindow().getDecorView());
		if (controller == null)
			return;
		if (Preferences.getEnableSystemBars(this)) {
			controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT);
			controller.show(WindowInsetsCompat.Type.systemBars());
		} else {
			controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			if (getIsMenuClosed())
				controller.hide(WindowInsetsCompat.Type.systemBars());
			else
				controller.show(WindowInsetsCompat.Type.systemBars());
		}
	}
	
	/**
	 * The playing flag goes false first so the next onResume starts playback again; then the view,
	 * the queued timers, the manager and the audio service are stopped in turn.
	 */
	private void stopPlayer() {
		LogUtil.i("MainActivity.stopPlayer()");
		setIsScenePlaying(false);
		killSceneView();
		releaseCallbacks();
		releaseScene();
		AudioService.stop(this);
	}
	
	/**
	 * Drops the sleep countdown, the sleep fade and the screen-timeout fade so none of them fires
	 * after the scene is released.
	 */
	private void releaseCallbacks() {
		mHandler.removeCallbacks(mSleepTimeRunnable);
		mHandler.removeCallbacks(mGoToSleepRunnable);
		mHandler.removeCallbacks(mScreenTimeoutRunnable);
	}
	
	private void releaseScene() {
		if (mSceneManager != null) mSceneManager.release();
	}
	
	/**
	 * Broadcasts a directory install only when plugins are on, auto update is on and
	 * PluginDirectory reports the directory as stale.
	 */
	private void checkPluginDirectoryFreshness() {
		if (Preferences.getEnablePluginManager(this)
			&& Preferences.getAutoUpdatePluginDirectory(this)
			&& PluginDirectory.isDirectoryStale(this)) {
			PluginIntent.broadcastPluginIntent(this, PluginIntent.ACTION_INSTALL_DIRECTORY);
		}
	}

	/**
	 * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
	 */
	private void registerShuffleNextReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(MainActivity.ACTION_SHUFFLE_NEXT);
		ContextCompat.registerReceiver(this, mShuffleNextReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	/**
	 * unregisterReceiver throws if the receiver is not registered; that is logged and ignored.
	 */
	private void unregisterShuffleNextReceiver() {
		try {
			unregisterReceiver(mShuffleNextReceiver);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("MainActivity.unregisterShuffleNextReceiver() - error unregistering receiver");
		}
	}
	
	/**
	 * The lock's flag stops a second registration when onStart and endInitializePluginDirectory
	 * both call this.
	 */
	private void registerDirectoryInstallCompleteReceiver() {
		if (Preferences.getEnablePluginManager(this) && !DirectoryInstallCompleteReceiverSyncLock.getIsRegistered()) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(PluginIntent.ACTION_INSTALL_DIRECTORY_COMPLETE);
			ContextCompat.registerReceiver(this, mDirectoryInstallCompleteReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
			DirectoryInstallCompleteReceiverSyncLock.setIsRegistered(true);
		}
	}
	
	/**
	 * The flag is cleared only after unregisterReceiver succeeds.
	 */
	private void unregisterDirectoryInstallCompleteReceiver() {
		if (DirectoryInstallCompleteReceiverSyncLock.getIsRegistered()) {
			try {
				unregisterReceiver(mDirectoryInstallCompleteReceiver);
				DirectoryInstallCompleteReceiverSyncLock.setIsRegistered(false);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e("MainActivity.unregisterDirectoryInstallCompleteReceiver() - error unregistering mDirectoryInstallCompleteReceiver");
			}
		}
	}
	
	/**
	 * Package-added broadcasts carry a package: data URI, so the filter needs that scheme to match
	 * them.
	 */
	private void registerPackageAddedReceiver() {
		if (Preferences.getEnablePluginManager(this) && !PackageAddedReceiverSyncLock.getIsRegistered()) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataScheme("package");
			registerReceiver(mPackageAddedReceiver, filter);
			PackageAddedReceiverSyncLock.setIsRegistered(true);
		}
	}
	
	private void unregisterPackageAddReceiver() {
		if (PackageAddedReceiverSyncLock.getIsRegistered()) {
			try {
				unregisterReceiver(mPackageAddedReceiver);
				PackageAddedReceiverSyncLock.setIsRegistered(false);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e("MainActivity.unregisterPackageAddReceiver() - error unregistering mPackageAddedReceiver");
			}
		}
	}
	
	/**
	 * A registration failure is only logged; unregisterDockEventReceiver then logs its own error
	 * in onStop.
	 */
	private void registerDockEventReceiver() {
		IntentFilter filter = new IntentFilter();
		try {
			filter.addAction(ACTION_ENTER_DESK_MODE);
			filter.addAction(ACTION_EXIT_DESK_MODE);
			registerReceiver(mDockEventReceiver, filter);
		} catch (Throwable t) {
			LogUtil.e("could not add ACTION_EXIT_DESK_MODE to intent filter, receiver not registered.");
		}
	}
	
	private void unregisterDockEventReceiver() {
		try {
			unregisterReceiver(mDockEventReceiver);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("MainActivity.unregisterDockEventReceiver() - error unregistering unregisterDockEventReceiver");
		}
	}
	
	/**
	 * Listens for every plugin task action together with its completion action.
	 */
	private void registerPluginIntentReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(PluginIntent.ACTION_INSTALL_DIRECTORY);
		filter.addAction(PluginIntent.ACTION_INSTALL_DIRECTORY_COMPLETE);
		filter.addAction(PluginIntent.ACTION_DOWNLOAD_DIRECTORY);
		filter.addAction(PluginIntent.ACTION_DOWNLOAD_DIRECTORY_COMPLETE);
		filter.addAction(PluginIntent.ACTION_DOWNLOAD_ADUNITS);
		filter.addAction(PluginIntent.ACTION_DOWNLOAD_ADUNITS_COMPLETE);
		filter.addAction(PluginIntent.ACTION_DECOMPRESS_ADUNITS);
		filter.addAction(PluginIntent.ACTION_DECOMPRESS_ADUNITS_COMPLETE);
		filter.addAction(PluginIntent.ACTION_INSTALL_PLUGIN);
		filter.addAction(PluginIntent.ACTION_INSTALL_PLUGIN_COMPLETE);
		filter.addAction(PluginIntent.ACTION_DOWNLOAD_PLUGIN);
		filter.addAction(PluginIntent.ACTION_DOWNLOAD_PLUGIN_COMPLETE);
		filter.addAction(PluginIntent.ACTION_DECOMPRESS_PLUGIN);
		filter.addAction(PluginIntent.ACTION_DECOMPRESS_PLUGIN_COMPLETE);
		ContextCompat.registerReceiver(this, mPluginIntentReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	private void unregisterPluginIntentReceiver() {
		try {
			unregisterReceiver(mPluginIntentReceiver);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("error unregistering mPluginIntentReceiver");
		}
	}
	
	
	
	@Override
	public void OnScreenBrightnessClick() {
		showScreenBrightnessDialog();
	}
	
	/**
	 * Each slider change is applied to the window at once; dismissing the dialog hides the menu
	 * again.
	 */
	private void showScreenBrightnessDialog() {
		ScreenBrightnessDialogBuilder.show(this, new ScreenBrightnessDialogBuilder.OnScreenBrightnessChangeListener() {
			public void onScreenBrightnessChange(int value) {
				adjustScreenBrightness(value);
			}
		})
		.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface) {
				hideMenu();
			}
		});
	}
	
	/**
	 * On failure -1 is stored, and resetScreenBrightness passes that value on unchanged.
	 */
	private void saveSystemBrightness() {
		try {
			SystemBrightnessSyncLock.set(Preferences.getSystemBrightness(this));
		} catch (Exception e) {
			e.printStackTrace();
			SystemBrightnessSyncLock.set(-1);
		}
	}
	
	/**
	 * Leaves the window brightness alone until the user has chosen one.
	 */
	private void adjustScreenBrightness() {
		if (Preferences.hasScreenBrightnessBeenSet(this))
			adjustScreenBrightness(Preferences.getScreenBrightness(this));
	}
	
	/**
	 * Preferences.computeRelativeBrightness turns the stored value into the window's
	 * screenBrightness; the change applies only to this window's attributes.
	 */
	private void adjustScreenBrightness(int value) {
		Window window = getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.screenBrightness = Preferences.computeRelativeBrightness(value);
		window.setAttributes(attributes);
	}

	private void resetScreenBrightness() {
		adjustScreenBrightness(SystemBrightnessSyncLock.get());
	}
	
	/**
	 * MOREMENU_RELOADSCENE in plugin mode first resets the current scene in the database, closing
	 * the adapter in finally even if the reload throws.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case (MOREMENU_RELOADSCENE):
				if (Preferences.getEnablePluginManager(this)) {
					DbAdapter dbAdapter = new DbAdapter(this);
					dbAdapter.openWritable();
					try {
						dbAdapter.resetScene(Preferences.getSceneId(this));
						reloadScene();
					} finally {
						dbAdapter.close();
					}
				} else {
					reloadScene();
				}
				return true;
			case (MOREMENU_SCREENBRIGHTNESS):
				showScreenBrightnessDialog();
				return true;
			case (MOREMENU_REFRESHPLUGINDIRECTORY):
				PluginIntent.broadcastPluginIntent(this, PluginIntent.ACTION_INSTALL_DIRECTORY);
				Toast.makeText(this, R.string.MAINACTIVITY_toast_updatingPlugins, Toast.LENGTH_LONG).show();
				return true;
			case (MOREMENU_DISABLEPLUGINS):
				togglePluginManager();
				return true;
			case (MOREMENU_RESTARTSCENE):
				hideMenu();
				reloadScene();
				return true;
			case (MOREMENU_EXPORTPLUGINS):
			case (MOREMENU_BACKUPDB):
				return true;
			// Orientation changes are posted through mHandler so they run after this menu callback
			// has returned.
			case (ORIENTATIONMENU_PORTRAIT):
				mHandler.post(new Runnable() {
					public void run() {
						setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				});
				return true;
			case (ORIENTATIONMENU_LANDSCAPE):
				mHandler.post(new Runnable() {
					public void run() {
						setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				});
				return true;
				
			case (ORIENTATIONMENU_SENSOR):
				mHandler.post(new Runnable() {
					public void run() {
						setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				});
				return true;
		}
		return false;
	}
	
	/**
	 * Stores the orientation so later onResume calls request it again, then hides the menu and
	 * applies it now.
	 */
	public void setOrientation(int value) {
		Preferences.setScreenOrientation(this, value);
		hideMenu();
		setRequestedOrientation(value);
	}
	
	/**
	 * Plugin mode opens the plugin manager; otherwise the built-in scene list is shown.
	 */
	public void onSceneClick() {
		if (Preferences.getEnablePluginManager(this)) {
			showPluginManager();
		} else {
			showScenePicker();
		}
	}
	
	/**
	 * The dialog consumes every back key event and passes only the key release to the manager
	 * view, which then decides what back does. Picking a scene closes the dialog and reloads, and
	 * reloadScene reads the scene id from Preferences.
	 */
	private void showPluginManager() {
		final PluginManagerView managerView = new PluginManagerView(this);
		final Dialog dlg = new Dialog(this, R.style.pluginManagerDialog);
		dlg.setContentView(managerView);
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (keyEvent.getAction() == KeyEvent.ACTION_UP)
						managerView.onPressBackKey();
					return true;
				} else {
					return false;
				}
			}
		});
		dlg.show();

		mAnalytics.logViewPluginListEvent();

		managerView.setOnSceneSelectedListener(new PluginManagerView.OnSceneSelectedListener() {
			@Override
			public void onSceneSelected(String sceneId) {
				dlg.dismiss();
				reloadScene();
				mAnalytics.logStartSceneEvent(
						MainActivity.this,
						Preferences.getSceneId(MainActivity.this),
						"OnSceneSelected");
			}
		});
		managerView.setOnDismissManagerListener(new PluginManagerView.OnDismissManagerListener() {
			@Override
			public void onDismiss() {
				dlg.dismiss();
			}
		});
	}
	
	/**
	 * The stored scene is preselected. The neutral button is styled, widened and given focus after
	 * show, because getButton only returns it once the dialog has been shown.
	 */
	private void showScenePicker() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.SCENEMANAGER_dlgScenePicker_title);
		builder.setSingleChoiceItems(R.array.EDITPREFERENCESACTIVITY_scene_names, getPreferedSceneIdx(), mScenePickerClickListener);		
		builder.setNeutralButton(R.string.SCENEMANAGER_dlgScenePicker_plugins, mScenePickerTogglePluginsClickListener);
		AlertDialog dialog = builder.create();
		dialog.show();

		Button upsell = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		upsell.setTextAppearance(this, R.style.pluginToggleButton_text);
		ViewGroup.LayoutParams upsellLayoutParams = upsell.getLayoutParams();
		upsellLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		upsell.setFocusable(true);
		upsell.setFocusableInTouchMode(true);
		upsell.requestFocus();
	}
	
	/**
	 * Returns the position of the stored scene id in the id array by numeric comparison: with
	 * stored "3" and ids {"1", "3"} it returns 1. A null or non-numeric stored id, or a
	 * non-numeric id before the match, gives -1, which leaves no item checked.
	 */
	private int getPreferedSceneIdx() {
		try {
			int sceneId = Integer.parseInt(Preferences.getSceneId(this));
			final CharSequence[] sceneIds = getSceneIds();
			for (int i=0;i<sceneIds.length;i++) {
				int scene = Integer.parseInt(sceneIds[i].toString());
				if (scene == sceneId)
					return i;
			}
		}
		catch (NumberFormatException e) {
		}
		return -1;
	}

	private CharSequence[] getSceneIds() {
		return getResources().getTextArray(R.array.EDITPREFERENCESACTIVITY_scene_ids);
	}

	/**
	 * Turning plugins off clears the stored scene id before reloading, then opens the menu and the
	 * scene picker. Turning them on asks for confirmation and checks storage before starting
	 * initialisation.
	 */
	public void togglePluginManager() {
		if (Preferences.getEnablePluginManager(this)) {
			Preferences.setEnablePluginManager(this, false);
			Preferences.setSceneId(this, null);
			reloadScene();
			showMenu();
			showScenePicker();
			mAnalytics.updatePlayerSegment(this);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_plugin);
			builder.setTitle(R.string.MAINACTIVITY_dlg_pluginManagerEnabled_title);
			builder.setMessage(R.string.MAINACTIVITY_dlg_pluginManagerEnabled_message);
			builder.setNegativeButton(R.string.No, null);
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (checkStorageBeforeInstall()) {
						MainActivity.this.startInitializePluginDirectory();
						mAnalytics.logPluginUpgradeEvent();
					}
				}
			});
			builder.show();
		}
	}

	/**
	 * Blocks the install with an alert while FileUtil reports less than 10 of available external
	 * storage, in its own units.
	 */
	private boolean checkStorageBeforeInstall() {
		if (FileUtil.getAvailableExternalStorage() < 10) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.dlgLowOnStorage_title);
			builder.setMessage(R.string.dlgLowOnStorage_pluginManagerInstall_message);
			builder.setPositiveButton(R.string.Ok, null);
			builder.show();
			return false;
		}
		return true;
	}
	
	private void startInitializePluginDirectory() {
		hideMenu();
		// With no directory or no stored default plugin yet, the dialog seeds them and posts the
		// end step on completion. mHandler was created in onCreate, so that step runs on the main
		// thread. Otherwise the dialog is skipped, and the end step runs after 250 ms.
		String pluginId = getDefaultPluginId();
		if (PluginDirectory.getCurrent(this) == null || (pluginId != null && getStoredPlugin(pluginId) == null)) {
			InitializePluginsDialogBuilder builder = new InitializePluginsDialogBuilder(this);
			builder.setOnCompleteListener(new InitializePluginsDialogBuilder.onCompleteListener() {
				public void onComplete() {
					mHandler.post(endInitializePluginDirectory);
				}
			});
			builder.show();
		} else {
			mHandler.postDelayed(endInitializePluginDirectory, 250);
		}
	}
	
	/**
	 * The first directory item in category "default", or null when there is no directory or no
	 * such item.
	 */
	private String getDefaultPluginId() {
		if (PluginDirectory.getCurrent(this) != null) {
			PluginDirectoryItem item = PluginDirectory.getCurrent(this).getFirstItemWhereCategoryIs("default");
			if (item != null)
				return item.getId();
		}
		return null;
	}

	/**
	 * Opens a read-only adapter for one lookup; the result may be null when the plugin is not
	 * stored, which startInitializePluginDirectory tests for.
	 */
	private Plugin getStoredPlugin(String pluginId) {
		DbAdapter dB = new DbAdapter(this);
		dB.openReadOnly();
		Plugin plugin = dB.getPlugin(pluginId);
		dB.close();
		return plugin;
	}

	/**
	 * Uses one fixed scene id when the plugin contains it, otherwise the plugin's first listed
	 * scene, then reloads and opens the menu.
	 */
	private void loadDefaultScene(String pluginId) {
		Plugin plugin = getStoredPlugin(pluginId);
		if (plugin.getScene("e0297837-d5f9-4a1a-91fe-5c46400de8c0") != null)
			Preferences.setSceneId(this, "e0297837-d5f9-4a1a-91fe-5c46400de8c0");
		else
			Preferences.setSceneId(this, plugin.getScenes().get(0).getId());
		reloadScene();
		showMenu();
	}
	
	/**
	 * Directory items whose ids are not in the database are queued only when an installed package
	 * matches their APK key package name. With items A, B and C, stored ids {A} and only C's key
	 * package installed, just C gets an ACTION_INSTALL_PLUGIN broadcast. One match gets a toast
	 * naming the plugin, several get a general toast.
	 */
	private void checkForPluginDownloads() {
		LogUtil.i("MainActivity.checkForPluginDownloads()");
		DbAdapter dbAdapter = new DbAdapter(this);
		dbAdapter.openReadOnly();
		String[] pluginIds = dbAdapter.getPluginIds();
		dbAdapter.close();
		PluginDirectory dir = PluginDirectory.getCurrent(this);
		PluginDirectoryItem[] missingItems = dir.wherePluginIdDoesntEqual(pluginIds);
		ArrayList<PluginDirectoryItem> needsDownloadItems = new ArrayList<PluginDirectoryItem>();
		
		List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);
		for (PluginDirectoryItem item : missingItems) {
			String packageName = item.getApkKeyPackageName();
			if (!StringUtil.isNullOrEmpty(packageName)) {
				for (PackageInfo info : installedPackages) {
					if (PackageUtil.equalsPluginPackageName(info, packageName)) {
						LogUtil.d("MainActivity.checkForPluginDownloads() - adding to download list " + item);
						needsDownloadItems.add(item);
						break;
					}
				}
			}
		}
		if (needsDownloadItems.size() == 1) {
			PluginDirectoryItem item = needsDownloadItems.get(0);
			String slowLoading = String.format(getResources().getString(R.string.MAINACTIVITY_toast_installingPluginFormat), item.getName());
			Toast.makeText(MainActivity.this, slowLoading, Toast.LENGTH_LONG).show();
			PluginIntent.broadcastPluginIntent(this, PluginIntent.ACTION_INSTALL_PLUGIN, item.getId());
		} else if (needsDownloadItems.size() > 0) {
			Toast.makeText(this, R.string.MAINACTIVITY_toast_installingPlugins, Toast.LENGTH_LONG).show();
			for (PluginDirectoryItem item : needsDownloadItems) {
				PluginIntent.broadcastPluginIntent(this, PluginIntent.ACTION_INSTALL_PLUGIN, item.getId());
			}
		}
	}

	@Override
	public void onEnablePluginsClick() {
		mAnalytics.logViewPluginUpgradeEvent("v1 menu option");
		togglePluginManager();
	}

	/**
	 * Tapping anywhere on the main layout opens or closes the menu.
	 */
	private View.OnClickListener rlMainClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			toggleMenu();
		}
	};
	
	/**
	 * Keeps the screen on while a scene plays; finishScreenTimeout may turn this off later.
	 */
	private void setSleepAndTimeout() {
		rlMain.setKeepScreenOn(true);
		initializeSleepAndTimeoutData();
		setSleepTimer();
		setScreenTimeout();
	}
	
	private void initializeSleepAndTimeoutData() {
		// a sleep fade cut short gives back the volume it had lowered
		if (mPercentAsleep > 0 && mPercentAsleep < 1) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mPreSleepStreamVolume, 0);
		}
		// Zeroed so checkSleepTimer and both fades start fresh for the new scene.
		mSleepTimerCountdown = 0;
		mPercentAsleep = 0;
		mPreSleepStreamVolume = 0;
		mSceneBlindAlpha = 0;
	}
	
	/**
	 * Brings the clock face's sleep text in line with the countdown after a resume.
	 */
	private void checkSleepTimer() {
		if (mSleepTimerCountdown == 0) {
			vClockFace.txtSleepingIn_disable();
			vClockFace.txtSleepTime_disable();			
		} else {
			vClockFace.txtSleepingIn_enable();
			vClockFace.txtSleepTime_enable();
			vClockFace.txtSleepTime_setTime(mSleepTimerCountdown);
		}
	}
	
	private void setSleepTimer() {
		// remove any sleep time callback and any sleep fade still running
		mHandler.removeCallbacks(mSleepTimeRunnable);
		mHandler.removeCallbacks(mGoToSleepRunnable);
		
		// check if sleep time is enabled and if it has a wait time
		if (Preferences.getEnableSleepTimer(this) && Preferences.getSleepTimeInMinutes(this) != 0) {
			// Counted in minutes: mSleepTimeRunnable subtracts one per tick.
			mSleepTimerCountdown = Preferences.getSleepTimeInMinutes(this);
			updateTxtSleepTime(mSleepTimerCountdown);		
			queueSleepTimeRunnable();
			vClockFace.txtSleepingIn_enable();
			vClockFace.txtSleepTime_enable();
			mAnalytics.logSleepTimerStartEvent(Preferences.getSleepTimeInMinutes(this));
			
		} else { // disable the txtSleeptime TextView
			vClockFace.txtSleepingIn_disable();	
			vClockFace.txtSleepTime_disable();	
		}
	}

	private void updateTxtSleepTime(int sleepTimerCountdown) {	
		vClockFace.txtSleepTime_setTime(sleepTimerCountdown);
	}
	
	/**
	 * One tick per minute.
	 */
	private void queueSleepTimeRunnable() {
		mHandler.postDelayed(mSleepTimeRunnable, 1000 * 60);
	}
	
	/**
	 * The volume is saved before any step lowers it, and the fade starts on the next handler pass
	 * from the blind's current alpha.
	 */
	private void putSceneToSleep() {
		LogUtil.i("MainActivity.putSceneToSleep()");
		vClockFace.txtSleepTime_setGoingToSleep();
		setPercentAsleep(0);
		vSceneBlind.setBackgroundColor(Color.argb(mSceneBlindAlpha, 0, 0, 0));
		vSceneBlind.setVisibility(View.VISIBLE);
		mPreSleepStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mHandler.post(mGoToSleepRunnable);
	}
	
	/**
	 * Alpha adds 255 times the progress to the starting alpha, capped at 255, and volume scales
	 * down linearly. With starting alpha 0, progress 0.5 and saved volume 12, alpha is 127 and
	 * volume 6.
	 */
	private void putSceneToSleepALittleMore() {	
		int a = Math.min(mSceneBlindAlpha + (int)(255*mPercentAsleep), 255);
		vSceneBlind.setBackgroundColor(Color.argb(a, 0, 0, 0));
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)((1.0f-mPercentAsleep) * mPreSleepStreamVolume), 0);	
	}
	
	/**
	 * Stops view, scene and sound. finish here is the overridden one, so with the menu open it
	 * toggles the menu instead of exiting.
	 */
	private void finishPuttingSceneToSleep() {
		LogUtil.i("MainActivity.finishPuttingSceneToSleep()");
		vClockFace.txtSleepingIn_disable();	
		vClockFace.txtSleepTime_disable();
		vClockFace.txtSleepTime_setTime(0);
		killSceneView();	
		mSceneManager.release();
		AudioService.stopScene(this);

		boolean closeApp = Preferences.getCloseAppAfterSleep(this);
		boolean resetVolume = Preferences.getResetMediaVolumeAfterSleep(this);

		// With close-after-sleep and no volume reset the activity finishes at once; with the
		// volume reset, the saved volume comes back after 2 seconds and only then is
		// close-after-sleep checked again.
		if (closeApp && !resetVolume) {
			finish();
		}
		
		if (resetVolume) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mPreSleepStreamVolume, 0);
					if (Preferences.getCloseAppAfterSleep(MainActivity.this)) {
						finish();
					}
				}
			}, 2000);
		}
	}
	
	private synchronized void setPercentAsleep(float value) {
		mPercentAsleep = value;
	}
	
	private synchronized void incrementPercentAsleep() {
		mPercentAsleep = Math.min(mPercentAsleep + SCREENTIMEOUT_FADE_PERCENTAGEDELTA, 1);
	}
	
	private void setScreenTimeout() {
		// remove any fade still queued from an earlier start
		mHandler.removeCallbacks(mScreenTimeoutRunnable);
		mScreenIsTimedOut = false;
		if (Preferences.getEnableScreenTimeout(this) && Preferences.getScreenTimeoutTimeInMinutes(this) != 0) {
			// The blind is made visible but fully transparent, so later steps only need to change
			// its color.
			vSceneBlind.setBackgroundColor(0);
			vClockFace.ivClockBlind_setAlpha(0);
			vSceneBlind.setVisibility(View.VISIBLE);
			vClockFace.ivClockBlind_setVisibility(View.VISIBLE);
			setSceneBlindAlpha(0);
			// the fade starts 30 seconds before the timeout
			final int fadeLength = SCREENTIMEOUT_FADE_DURATION_IN_MILLISECONDS;
			// For 5 minutes: 30000 + 4 × 60000 = 270000 ms before the first step, then about 32
			// seconds of fading; a 1-minute setting waits 30000 ms.
			final int waitLength = (Preferences.getScreenTimeoutTimeInMinutes(this) - 1) * (1000 * 60);
			mHandler.postDelayed(mScreenTimeoutRunnable, fadeLength + waitLength);
		} else {
			vSceneBlind.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The screen stays on only if the clock is to remain visible after the timeout.
	 */
	private void finishScreenTimeout() {
		if (!Preferences.getLeaveClockOnAfterTimeout(this))
			rlMain.setKeepScreenOn(false);
		mScreenIsTimedOut = true;
	}
	
	/**
	 * The clock's own blind follows the scene blind unless the clock is to stay visible.
	 */
	private void updateSceneBlinds() {
		vSceneBlind.setBackgroundColor(Color.argb(mSceneBlindAlpha, 0, 0, 0));
		if (!Preferences.getLeaveClockOnAfterTimeout(this))
			vClockFace.ivClockBlind_setAlpha(mSceneBlindAlpha);
	}
	
	private synchronized void setSceneBlindAlpha(int value) {
		mSceneBlindAlpha = value;
	}
	
	private synchronized void incrementSceneBlindAlpha() {
		mSceneBlindAlpha = Math.min(mSceneBlindAlpha + SCREENTIMEOUT_FADE_ALPHADELTA, 255);
	}
	
	/**
	 * Overloads default to reusing the manager, and then to reloading sound with the stored scene
	 * id.
	 */
	private void startScene() {
		startScene(false);
	}
	
	private void startScene(Boolean reloadManager) {
		startScene(reloadManager, true, Preferences.getSceneId(this));
	}
	
	/**
	 * Does nothing until reloadSceneView has created a view. A new manager is built when asked or
	 * when none exists, wired to this activity's listeners and the settings and sound tables, and
	 * only then does the sound start if reloadSound is set; otherwise the existing manager is
	 * reused. Rendering restarts on the current view either way.
	 */
	private void startScene(Boolean reloadManager, Boolean reloadSound, String sceneId) {
		if (mSceneView != null) {

			// The adunit view is shown for this one scene id and hidden for every other.
			if (sceneId.equalsIgnoreCase("6dec63db-5e2b-44de-a23f-f85d304c23a2")) {
				findViewById(R.id.adunit).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.adunit).setVisibility(View.INVISIBLE);
			}

			// Every start, including the one from onSurfaceReady, restarts the sleep timer and the
			// screen timeout.
			setSleepAndTimeout();

			if (reloadManager || mSceneManager == null) {
				if (mSceneManager != null)
					mSceneManager.release();
				mSceneManager = SceneFactory.createFactory(this, sceneId).createSceneManager(sceneId);
				mSceneManager.getUiManager().setTblSettings(tlSettings);
				mSceneManager.getUiManager().setTblSounds(tlSounds);
				mSceneManager.getUiManager().setOnReloadSceneListener(this);
				mSceneManager.getUiManager().setOnSceneClickListener(this);
				mSceneManager.getUiManager().setOnSceneLongClickListener(this);
				mSceneManager.getUiManager().setOnEnablePluginsClickListener(this);
				mSceneManager.getUiManager().setOnScreenBrightnessClickListener(this);
				mSceneManager.getUiManager().setOnExitClickListener(this);
				mSceneManager.getUiManager().loadSettingsButtons();
				mSceneManager.getUiManager().loadSoundButtons();

				if (reloadSound)
					AudioService.playScene(this, sceneId, AudioService.PURPOSE_SCENEPLAYER, 100);
			}
			mSceneView.startScene(mSceneManager.getRenderManager());
		}
	}
	
	@Override
	public void onReloadScene() {
		LogUtil.i("MainActivity.onReloadScene()");
		reloadScene();
	}
	
	/**
	 * In plugin mode a long click does nothing.
	 */
	@Override
	public void onSceneLongClick() {
		LogUtil.i("MainActivity.onSceneLongClick()");
		if (Preferences.getEnablePluginManager(MainActivity.this) == false)
			reloadScene();
	}
	
	/**
	 * Builds a fresh view and manager each time; vClockFace.updateClockPad runs after the new
	 * scene is started.
	 */
	private void reloadScene() {
		LogUtil.i("MainActivity.reloadScene()");
		hideMenu();
		killSceneView();
		if (mSceneManager != null)
			mSceneManager.release();
		reloadSceneView();
		startScene(true);
		vClockFace.updateClockPad();
	}
	
	/**
	 * Added at index 0 so it is drawn beneath the layout's other children.
	 */
	private void reloadSceneView() {
		LogUtil.i("MainActivity.reloadSceneView()");
		mSceneView = new SceneSurfaceView(this);
		mSceneView.setOnSurfaceReadyListener(this);
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		mSceneView.setLayoutParams(params);
		rlMain.addView(mSceneView, 0);
	}
	
	/**
	 * Nulling the field makes startScene do nothing until a new view exists.
	 */
	private void killSceneView() {
		if (mSceneView != null) {
			LogUtil.i("MainActivity.killSceneView() - killing old view");
			mSceneView.stopScene();
			rlMain.removeView(mSceneView);
			mSceneView = null;
		}
	}

	public static boolean getIsMenuClosed() {
		return mIsMenuClosed;
	}
	private static synchronized void setIsMenuClosed(boolean value) {
		mIsMenuClosed = value;
	}
	
	private void toggleMenu() {
		LogUtil.i("MainActivity.toggleMenu()");
		if (getIsMenuClosed())
			showMenu();
		else
			hideMenu();
	}

	/**
	 * Only acts while the menu is closed. The sound table stays invisible when it has no buttons,
	 * and after a timeout the blinds are lifted so the menu can be seen.
	 */
	private void showMenu() {
		if (getIsMenuClosed()) {
			ivSettingsPad.setVisibility(View.VISIBLE);
			tlSettings.setVisibility(View.VISIBLE);
			if (tlSounds.getChildCount() == 0) {
				tlSounds.setVisibility(View.INVISIBLE);
			} else {
				tlSounds.setVisibility(View.VISIBLE);
			}
			if (mScreenIsTimedOut && Preferences.getEnableScreenTimeout(this))
				vSceneBlind.setBackgroundColor(0);
			if (mScreenIsTimedOut && !Preferences.getLeaveClockOnAfterTimeout(this))
				vClockFace.ivClockBlind_setAlpha(0);

			WindowManagerUtil.setNotFullScreen(MainActivity.this);

			setIsMenuClosed(false);
			updateSystemBars();
		}
	}
	
	/**
	 * Unlike showMenu it runs every time, reapplying full screen and, after a timeout, the black
	 * blinds.
	 */
	private void hideMenu() {		
		ivSettingsPad.setVisibility(View.INVISIBLE);
		tlSettings.setVisibility(View.INVISIBLE);
		tlSounds.setVisibility(View.INVISIBLE);
		if (mScreenIsTimedOut && Preferences.getEnableScreenTimeout(this))
			vSceneBlind.setBackgroundColor(Color.BLACK);
		if (mScreenIsTimedOut && !Preferences.getLeaveClockOnAfterTimeout(this))
			vClockFace.ivClockBlind_setAlpha(255);
		
		WindowManagerUtil.setFullScreen(MainActivity.this);
		
		setIsMenuClosed(true);
		hideNav();
		updateSystemBars();
	}

	/**
	 * Sets the older system UI flags, alongside the insets controller used in updateSystemBars.
	 */
	void hideNav() {
		// hide the navigation bar unless hardware buttons are enabled
		if (!Preferences.getEnableHardwareButtons(this))
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}
}
