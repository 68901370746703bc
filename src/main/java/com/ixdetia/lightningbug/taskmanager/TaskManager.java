/*
 * Keeps at most one Task per task id, starts it, and relays its updates to per-id observers on
 * this manager's Handler. Each task reports to mIntermediateObserver, whose updates land in
 * handleUpdate. handleUpdate records the latest TaskInfo, acts on the status, and then fans the
 * update out to registered observers. COMPLETE triggers onComplete and removal, CRITICAL_FAILURE
 * removes the task, and transient failures either rebuild the task for a delayed retry or end it
 * as RETRY_LIMIT_EXCEEDED. All maps are guarded by mSyncRoot.
 */
package com.ixdetia.lightningbug.taskmanager;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

public abstract class TaskManager<T extends Task> {

	protected final Object mSyncRoot = new Object();
	protected final HashMap<String, T> mTasks = new HashMap<String, T>();
	protected final HashMap<String, TaskObserversHandler> mObservers = new HashMap<String, TaskObserversHandler>();
	/**
	 * The last info per id is replayed to observers that register afterwards.
	 */
	protected final HashMap<String, TaskInfo> mLatestUpdate = new HashMap<String, TaskInfo>();
	
	
	/**
	 * Retries stay off unless a subclass overrides allowRetries and taskCanBeRetried.
	 */
	protected boolean allowRetries() { return false; }
	protected boolean taskCanBeRetried(TaskInfo info) { return false; }
	protected int computeRetryDelay(TaskInfo info) { return 0; }

	protected abstract T buildTask(Context context, TaskInfo info);
	protected void onComplete(T task) {};
	
	
	/**
	 * A no-argument Handler binds to the constructing thread's Looper, so a manager must be
	 * created on a thread that has one.
	 */
	final protected Handler mHandler = new Handler();
	
	protected TaskManager() { }
	
	public static final void cancelAllTasks() {
		AdUnitsDecompressManager.instance.cancelAll();
		AdUnitsDownloadManager.instance.cancelAll();
		DirectoryDownloadManager.instance.cancelAll();
		PluginDecompressManager.instance.cancelAll();
		PluginDownloadManager.instance.cancelAll();		
	}
	
	protected final void cancelAll() {
		synchronized(mSyncRoot) {
			// The keys are copied first because dequeueTask removes entries from mTasks while this
			// loop runs.
			String[] keys = mTasks.keySet().toArray(new String[mTasks.keySet().size()]);
			for (String key : keys)
				dequeueTask(key);
		}
	}
	
	public T queueTask(T task) {
		T result;
		
		synchronized(mSyncRoot) {
			String taskId = task.getInfo().taskId;
			
			// A task already under this id is replaced only if its thread has ended or it is a
			// retry not yet started; otherwise the existing task is kept and returned instead of
			// the argument.
			if (mTasks.containsKey(taskId) && shouldBeRequeued(mTasks.get(taskId)))
				dequeueTask(taskId);
			
			if (!mTasks.containsKey(taskId)) {
				task.setObserver(mIntermediateObserver);
				
				mTasks.put(taskId, task);
				startTask(taskId);
			}
			
			result = mTasks.get(taskId);
		}
		
		return result;
	}
	
	private boolean shouldBeRequeued(T task) {
		// A NEW thread with attemptNumber above zero is a rebuilt retry waiting for its delayed
		// start; queueing again replaces it and starts immediately.
		return (task.getState() == Thread.State.NEW && task.getInfo().attemptNumber > 0) ||
				(task.getState() == Thread.State.TERMINATED);
	}
	
	
	private void ensureObservers(String taskId) {
		synchronized (mSyncRoot) {
			if (!mObservers.containsKey(taskId))
				mObservers.put(taskId, new TaskObserversHandler());
		}			
	}
	

	public void dequeueTask(String taskId) {
		synchronized (mSyncRoot) {
			if (mTasks.containsKey(taskId)) {
				T task = mTasks.get(taskId); 
				// requestStop only raises the stop flag, so a removed task may still finish its
				// current iteration and report.
				task.requestStop();
				mTasks.remove(taskId);
			}
		}
	}
	
	public void registerObserver(String taskId, TaskObserver observer) {
		synchronized (mSyncRoot) {
			ensureObservers(taskId);
			mObservers.get(taskId).addObserver(observer);
			
			TaskInfo latestUpdate = mLatestUpdate.get(taskId);
			if (latestUpdate != null)
				observer.onUpdate(latestUpdate);
		}
	}
	
	public void unregisterObserver(String taskId, TaskObserver observer) {
		synchronized (mSyncRoot) {
			if (mObservers.containsKey(taskId))
				mObservers.get(taskId).removeObserver(observer);
		}			
	}
	
	
	private void startTask(String taskId) {
		synchronized (mSyncRoot) {
			if (mTasks.containsKey(taskId)) {
				T task = mTasks.get(taskId);
				// A Thread can be started only once, so only NEW tasks are started.
				if (task.getState() == Thread.State.NEW) {
					// The first start makes attemptNumber 1; each retry reuses the same TaskInfo
					// and adds one.
					task.getInfo().attemptNumber ++;
					task.start();
				}
			}
		}
	}


	/**
	 * Giving tasks mHandler moves every task update onto this manager's Looper thread before
	 * handleUpdate runs.
	 */
	private TaskObserver mIntermediateObserver = new TaskObserver() {
		
		@Override
		public Handler getHandler() {
			return mHandler;
		}
		
		@Override
		public void onUpdate(TaskInfo info) {
			handleUpdate(info);
		}
	};


	private void handleUpdate(final TaskInfo updatedInfo) {
		synchronized (mSyncRoot) {
			updateLatestInfo(updatedInfo);
			
			if (updatedInfo.status == TaskStatus.CRITICAL_FAILURE)
				dequeueTask(updatedInfo.taskId);
			else if (updatedInfo.status == TaskStatus.COMPLETE) {
				// A task's info is read when its notification runs, so the completion can arrive
				// twice; only the first one finds the task.
				if (mTasks.containsKey(updatedInfo.taskId))
					onComplete(mTasks.get(updatedInfo.taskId));
				dequeueTask(updatedInfo.taskId);
			}
			else if (updatedInfo.status == TaskStatus.TRANSIENT_FAILURE || updatedInfo.status == TaskStatus.WAITING_ON_RESOURCE) {
				if (allowRetries()) {
					if (taskCanBeRetried(updatedInfo) && mTasks.containsKey(updatedInfo.taskId)) {
						updatedInfo.retryDelay = computeRetryDelay(updatedInfo);			
						
						// The replacement is built with the same TaskInfo, so attemptNumber keeps
						// growing: a first failure leads to a second start with attemptNumber 2.
						T newTask = buildTask(mTasks.get(updatedInfo.taskId).getContext(), updatedInfo);
						newTask.setObserver(mIntermediateObserver);
						
						// The old task is stopped and removed before the new one is stored under
						// the same id.
						dequeueTask(updatedInfo.taskId);
						
						mTasks.put(updatedInfo.taskId, newTask);
	
						// If the id is dequeued or replaced during the delay, startTask finds no
						// task or a task that has started and does nothing.
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								startTask(updatedInfo.taskId);
							}
						}, updatedInfo.retryDelay);				
					}
					else {
						// The status is rewritten before the observers below are notified, so they
						// see RETRY_LIMIT_EXCEEDED and not the transient status.
						updatedInfo.clearStatus();
						updatedInfo.status = TaskStatus.RETRY_LIMIT_EXCEEDED;
						dequeueTask(updatedInfo.taskId);				
					}
				}
				else
					dequeueTask(updatedInfo.taskId);
			}
	
			// Observers are notified after every status branch, with any status rewrite already
			// applied.
			notifyObservers(updatedInfo);
		}
	}
	
	
	private void updateLatestInfo(TaskInfo info) {
		synchronized (mSyncRoot) {
			mLatestUpdate.put(info.taskId, info);
		}
	}

	private void notifyObservers(TaskInfo info) {
		if (mObservers.containsKey(info.taskId))
			mObservers.get(info.taskId).notifyObservers(info);
	}
}
