/*
 * Receives task updates; a non-null Handler decides the thread they arrive on.
 */
package com.ixdetia.lightningbug.taskmanager;

import android.os.Handler;

public interface TaskObserver {
	public Handler getHandler();
	public void onUpdate(TaskInfo info);
}
