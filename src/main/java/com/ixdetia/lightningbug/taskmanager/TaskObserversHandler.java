/*
 * Keeps a list of observers together with the Handler each reported when it was added, and
 * delivers a TaskInfo to all of them. Each observer is called through its own handler when it has
 * one, and called directly on the caller's thread when it does not. The two vectors are kept
 * index-aligned under mSyncRoot.
 */
package com.ixdetia.lightningbug.taskmanager;

import android.os.Handler;

import java.util.Vector;

public class TaskObserversHandler {
	
	private final Object mSyncRoot = new Object();
	
	public void addObserver(TaskObserver observer) {
		synchronized (mSyncRoot) {
			if (observer != null) {
				// An observer already in the list is ignored, so it is added and called only once.
				if (!mObservers.contains(observer)) {
					mObservers.add(observer);
					// The handler is read once at registration and stored at the same index as its
					// observer.
					mHandlers.add(observer.getHandler());
				}
			}
		}
	}
	
	public void removeObserver(TaskObserver observer) {
		synchronized (mSyncRoot) {
			// handlers are kept at the same index as their observers
			int index = mObservers.indexOf(observer);
			if (index > -1) {
				mHandlers.remove(index);
				mObservers.remove(index);
			}
		}
	}
	
	public void unregisterAllObservers() {
		synchronized (mSyncRoot) {
			mObservers.removeAllElements();
			mHandlers.removeAllElements();
		}
	}
	
	public int size() {
		synchronized (mSyncRoot) {
			return mObservers.size();
		}
	}
	
	public void notifyObservers() {
		// Observers receive null as the info.
		notifyObservers(null);
	}
	
	
	public void notifyObservers(final TaskInfo info) {
		Object[] observers, handlers;
		synchronized (mSyncRoot) {
			// The lists are copied under the lock, so observers are called without holding it and
			// may add or remove observers meanwhile.
			observers = mObservers.toArray();
			handlers = mHandlers.toArray();
		}

		// Observers are visited from the most recently added back to the first.
		for (int i = observers.length-1; i>=0; i--) {			
			final TaskObserver observer = (TaskObserver)observers[i];
			if (observer != null) {
				Handler handler = (Handler)handlers[i];
				if (handler != null) {
					
				    handler.post(new Runnable() {
				    	
				    	public void run() {
				    		observer.onUpdate(info);
				    	}
					});
				}
				else
					observer.onUpdate(info);
			}
		}
	}
	
	private Vector<TaskObserver> mObservers;
	private Vector<Handler> mHandlers;
	
	public TaskObserversHandler() {
		mObservers = new Vector<TaskObserver>();
		mHandlers = new Vector<Handler>();
	}
}
