/*
 * Keeps at most one static wake lock. Both methods are synchronized on the class, so acquire and
 * release calls from different threads are applied one at a time.
 */
package com.ixdetia.lightningbug;

import android.content.Context;
import android.os.PowerManager;

import com.ixdetia.lightningbug.common.LogUtil;

/**
 * Acquire a wake lock to make sure the CPU stays on for the duration of the alarm.
 * Repeated acquire calls keep the single existing lock; release drops it.
 */
public class AlarmAlertWakeLock {
	private static PowerManager.WakeLock sCpuWakeLock;

	/**
	 * Wakes the device and keeps the screen on (dimmed) until
	 * releaseCpuWakeLock() is called.
	 */
	public static synchronized void acquireCpuWakeLock(Context context) {
		LogUtil.i("AlarmAlertWakeLock.acquireCpuWakeLock()");
		// The null check makes repeated acquires no-ops, so a single release ends the lock however
		// many times acquire ran.
		if (sCpuWakeLock == null) {
			LogUtil.v("AlarmAlertWakeLock.acquireCpuWakeLock() - acquiring cpu wake lock");
			
			int flags = (PowerManager.SCREEN_DIM_WAKE_LOCK 
					       | PowerManager.ACQUIRE_CAUSES_WAKEUP);
			
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			sCpuWakeLock = powerManager.newWakeLock(flags, "LightningBug");
			// Acquired with no timeout, so the lock is held until releaseCpuWakeLock runs.
			sCpuWakeLock.acquire();
		}
	}

	public static synchronized void releaseCpuWakeLock() {
		LogUtil.i("AlarmAlertWakeLock.releaseCpuWakeLock()");
		if (sCpuWakeLock != null) {
			LogUtil.v("AlarmAlertWakeLock.releaseCpuWakeLock() - releasing cpu wake lock");
			sCpuWakeLock.release();
			// Cleared so that the next acquire creates and acquires a new lock.
			sCpuWakeLock = null;
		}
	}

	private AlarmAlertWakeLock() {

	}
}
