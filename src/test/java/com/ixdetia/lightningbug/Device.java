/*
 * A test creates one Device before anything else, because its constructor sets up storage, media
 * length, the package signature and the system brightness, and then clears the app's static flags.
 * start and launch build activities. run and system stand in for time passing and for Android
 * carrying out what the app queued: due alarms, stopped and started services, and started
 * activities. A service lives in the services map, keyed by class name, from its first start until
 * a stop request, so one instance receives every start command. BitmapHolder lets a
 * SurfaceHolder.Callback view draw into a bitmap that the test can read.
 */
package com.ixdetia.lightningbug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.ixdetia.lightningbug.audio.AudioService;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the device's and the system's part for the app under Robolectric: storage, media, the app's
 * signature, started services and activities, alarms and the scene's surface. It creates no class of
 * the app beyond what the app asks Android to start.
 */
public class Device {
	/**
	 * The same Application object the app runs in, so preferences written through it are the ones
	 * the app reads.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by the service's fully qualified class name, so at most one controller and instance
	 * exists for each service class.
	 */
	public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The activity built by the latest start call, including ones the app itself asked for during
	 * system(); tests and surface() read it.
	 */
	public Activity activity;

	public Device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Arguments are path, total blocks, free blocks and available blocks. At the default 4 KB
		// block size, 500,000 available blocks are 2,048,000,000 bytes, which InfoActivityTest
		// expects as 1953 MB after integer division by 1,048,576.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000000, 500000, 500000);
		// Every media source reports a 2000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Gives the package one signature, so that code reading the package's signatures finds an
		// entry.
		info.signatures = new Signature[] { new Signature("0102030405060708") };
		// A system brightness of 128 out of 255, which MainMenuTest's brightness dialog starts
		// from when no brightness is stored.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
		newProcess();
	}

	/**
	 * Robolectric keeps the app's static state from one test to the next; a device starts each run
	 * in a new process, where it is unset.
	 */
	private void newProcess() {
		// Preferences are initialized and the plugin directory refreshed before the static flags
		// are cleared, so every Device starts from the same state.
		Preferences.initialize(app);
		PluginDirectory.refresh();
		try {
			// Each field must be static, since set(null) is used, and boolean. If one is renamed
			// or missing, the reflective exception is rethrown and the Device constructor fails.
			for (Field field : new Field[] { AudioService.class.getDeclaredField("sStarted"),
					MainActivity.class.getDeclaredField("mIsScenePlaying"), MainActivity.class.getDeclaredField("mIsMenuClosed"),
					Alarms.class.getDeclaredField("mIsSnoozing"), DirectoryInstallCompleteReceiverSyncLock.class.getDeclaredField("isRegistered"),
					PackageAddedReceiverSyncLock.class.getDeclaredField("isRegistered") }) {
				field.setAccessible(true);
				field.set(null, false);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the launcher activity that the manifest names. */
	public Activity launch() {
		// The launcher activity is whatever the manifest declares for this package, so launch()
		// follows the real start path instead of naming a class.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			// The intent must name its component, because the activity class is loaded by the name
			// it gives.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start, postCreate, resume and becoming
			// visible.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			activity = controller.get();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper for the given time, doing what Android does for the app meanwhile. */
	public void run(Duration time) {
		// Time advances in 250 ms steps, with system() after each step. 2750 ms is 11 steps, and a
		// duration that is not a multiple rounds up, so 600 ms runs 3 steps, or 750 ms.
		Duration step = Duration.ofMillis(250);
		for (Duration done = Duration.ZERO; done.compareTo(time) < 0; done = done.plus(step)) {
			shadowOf(Looper.getMainLooper()).idleFor(step);
			system();
		}
	}

	/**
	 * Fires the alarms that are due, starts the services and activities the app asked for and stops
	 * the services it stopped.
	 */
	public void system() {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// RTC alarms are compared with the wall clock and the elapsed-time types with
			// elapsedRealtime; an alarm is fired once its trigger time has been reached.
			boolean clock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
			if (alarm.triggerAtTime <= (clock ? System.currentTimeMillis() : SystemClock.elapsedRealtime()))
				alarms.fireAlarm(alarm);
		}
		ShadowApplication shadow = shadowOf(app);
		Intent intent;
		// Stops are handled before starts, so a service found in both queues is destroyed and then
		// built anew.
		while ((intent = shadow.getNextStoppedService()) != null) {
			// A service this Device never built is not in the map and is skipped.
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null)
				controller.destroy();
		}
		while ((intent = shadow.getNextStartedService()) != null)
			startService(intent);
		// Only explicit intents for this package become activities; others, such as mail or web
		// intents, are left unstarted.
		while ((intent = shadow.getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
				start(intent);
		}
		// A final idle runs whatever the newly started services and activities posted to the main
		// looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		ComponentName component = intent.getComponent();
		// An existing controller is reused, so onCreate runs only once per service instance and
		// later intents go to onStartCommand.
		ServiceController<? extends Service> controller = services.get(component.getClassName());
		try {
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
				services.put(component.getClassName(), controller);
			}
			// Every start command is delivered with flags 0 and start id 1.
			controller.withIntent(intent).startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Gives the first view of that type in the activity a surface that draws into the bitmap. */
	public <T extends View & SurfaceHolder.Callback> T surface(Class<T> type, Bitmap bitmap) {
		// The activity must contain a view of the type; otherwise find returns null and the
		// callbacks below throw.
		T view = find(activity.getWindow().getDecorView(), type);
		SurfaceHolder holder = new BitmapHolder(bitmap);
		// Creation and then a size change with the bitmap's size, in the order Android calls them.
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, 0, bitmap.getWidth(), bitmap.getHeight());
		// system() runs in between, so that what the view started on surfaceChanged is running
		// before the second call.
		system();
		// Once a scene is attached, a second change hands it this holder.
		view.surfaceChanged(holder, 0, bitmap.getWidth(), bitmap.getHeight());
		return view;
	}

	/**
	 * A depth-first, pre-order search that returns the first match in child order, or null if no
	 * view matches.
	 */
	public static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * A surface holder whose canvas draws into a bitmap of its own; each posted frame is copied whole
	 * into the shown bitmap, under the shown bitmap's lock.
	 */
	static class BitmapHolder implements SurfaceHolder {
		private final Bitmap bitmap;
		/**
		 * Drawing goes into this back buffer of the same size, and a post copies it whole into the
		 * shown bitmap, so a reader holding the shown bitmap's lock never sees a half-drawn frame.
		 */
		private final Bitmap back;

		BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
			back = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		}

		@Override public Canvas lockCanvas() { return new Canvas(back); }
		/**
		 * The dirty rectangle is ignored, and the whole buffer is always handed out.
		 */
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(Canvas canvas) {
			// Every pixel is copied on each post, whatever was drawn.
			int[] pixels = new int[back.getWidth() * back.getHeight()];
			back.getPixels(pixels, 0, back.getWidth(), 0, 0, back.getWidth(), back.getHeight());
			synchronized (bitmap) {
				bitmap.setPixels(pixels, 0, back.getWidth(), 0, 0, back.getWidth(), back.getHeight());
			}
		}
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Surface getSurface() { return null; }
	}
}
