/*
 * Runs a background thread that calls initializeTask once and then calls runTaskIteration
 * repeatedly, reporting through the shared TaskInfo. Subclasses decide when initialization is
 * needed and when iterating ends, and they set the final status themselves. Observer updates are
 * posted to the observer's Handler when it has one, and merged so that only the latest post stays
 * pending. While iterations continue, RUNNING updates are sent no more than about once per
 * NOTIFICATION_CYCLE_FREQUENCY milliseconds.
 */
package com.ixdetia.lightningbug.taskmanager;

import android.content.Context;
import android.os.Handler;

public abstract class Task extends Thread {
	
	public Task(Context context, TaskInfo info) {
		mContext = context;

		if (info == null)
			throw new NullPointerException("info cannot be null");
		else
			mInfo = info;
	}
	
	/**
	 * This is the minimum gap in milliseconds between RUNNING notifications; progress made in
	 * between is summed and sent as one rate.
	 */
	private static final int NOTIFICATION_CYCLE_FREQUENCY = 1500;
	
	private final Context mContext;
	protected final TaskInfo mInfo;
	private TaskObserver mObserver;
	private Handler mObserverHandler;
	/**
	 * The loop checks this flag once per pass, so a stop takes effect only after the current
	 * iteration returns.
	 */
	private volatile Boolean mStopRequested = false;
	
	protected abstract boolean requiresInitialization();
	protected abstract boolean initializeTask();
	protected abstract TaskIterationResults runTaskIteration();
	
	
	public Context getContext() {
		return mContext;
	}
	
	public TaskInfo getInfo() {
		return mInfo;
	}
	
	
	public TaskObserver getObserver() {
		return mObserver;
	}
	
	public void setObserver(TaskObserver observer) {
		mObserver = observer;
		// The handler is captured once here, so a handler the observer returns later is never
		// used.
		if (observer != null)
			mObserverHandler = observer.getHandler();
	}
	
	
	public synchronized void requestStop() {
		mStopRequested = true;
	}
	
	
	private void notifyObserver() {
		if (mObserver != null) {
			if (mObserverHandler != null) {
				// Removing the pending post first merges bursts of updates into one callback, and
				// that callback reads mInfo when it runs, so it sees the newest values.
				mObserverHandler.removeCallbacks(mNotifyRunnable);
				mObserverHandler.post(mNotifyRunnable);
			}
			else
				mObserver.onUpdate(mInfo);
		}
	}	
	
	private Runnable mNotifyRunnable = new Runnable() {
		
		@Override
		public void run() {
			mObserver.onUpdate(mInfo);
		}
	};
	
	
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		
		int lastProgressNotification = 0;
		long lastNotificationTime = System.currentTimeMillis();
		
		while(!mStopRequested) {
			// This is asked on every pass, including right after a successful initialization, so
			// it must return false once initialization is done or initialization repeats.
			if (requiresInitialization()) {
				mInfo.startTime = System.currentTimeMillis();				
				mInfo.clearStatus();
				mInfo.status = TaskStatus.INITIALIZING;
				mInfo.progressMade = 0;
				notifyObserver();
	
				// a successful initialization goes straight on to the iterations
				try {
					if (initializeTask())
						continue;
					
					// A false result from initialization ends the thread after reporting whatever
					// status initializeTask left in mInfo.
					notifyObserver();
				}
				catch(Exception ex) {
					mInfo.clearStatus();
					mInfo.status = TaskStatus.CRITICAL_FAILURE;
					mInfo.statusMessage = "initialization threw an unhandled error";
					notifyObserver();
				}
	
				break;
			}
			else {
				TaskIterationResults results;
				
				try {
					results = runTaskIteration();
				}
				catch(Exception ex) {
					mInfo.clearStatus();
					mInfo.status = TaskStatus.CRITICAL_FAILURE;
					mInfo.statusMessage = "task iteration threw an unhandled error";
					notifyObserver();
					break;
				}
				
				if (results == null) {
					mInfo.status = TaskStatus.CRITICAL_FAILURE;
					mInfo.statusMessage = "task iteration returned a null result";
					break;
				}
				else {
					if (results.continueIterating) {
						mInfo.progressMade += results.progressMade;
						long currentTime = System.currentTimeMillis();
						lastProgressNotification += results.progressMade;
						
						// For example, 3000 progress over 1600 ms exceeds the 1500 ms gap and
						// gives a progressRate of 1.875 per millisecond, after which both counters
						// restart.
						long elapsedTime = (currentTime - lastNotificationTime);
						if (elapsedTime > NOTIFICATION_CYCLE_FREQUENCY) {
	
							mInfo.clearStatus();
							mInfo.status = TaskStatus.RUNNING;
							mInfo.progressRate = (float) lastProgressNotification / elapsedTime;
							notifyObserver();
							
							lastProgressNotification = 0;
							lastNotificationTime = currentTime;
						}
						
					}
					else
					{
						// The subclass sets the final status before it stops iterating;
						// completeTime is stamped only when that status is COMPLETE.
						if (mInfo.status == TaskStatus.COMPLETE)
							mInfo.completeTime = System.currentTimeMillis();
						
						notifyObserver();
						break;
					}
				}
			}
		}
	}
	
	
	protected class TaskIterationResults {
		public int progressMade;
		public boolean continueIterating;
	}
}
