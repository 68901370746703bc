/*
 * Holds the mutable state of one task, shared between the Task thread that writes it and the
 * managers and observers that read it. The constructor requires a context and a non-empty id and
 * starts the status at PENDING.
 */
package com.ixdetia.lightningbug.taskmanager;

import android.content.Context;

import com.ixdetia.lightningbug.common.StringUtil;

import java.util.HashMap;

public class TaskInfo {
	public TaskInfo(Context context, String taskId) {
		if (context == null)
			throw new NullPointerException("context is required");
		if (StringUtil.isNullOrEmpty(taskId))
			throw new NullPointerException("taskId is required");

		clearStatus();
		
		this.taskId = taskId;
		this.context = context;
	}
	
	public final String taskId;
	public final Context context;
	
	public TaskStatus status;
	public String statusMessage;
	
	public long startTime;
	public long completeTime;
	
	public int progressMade;
	public int progressGoal;
	public float progressRate;
	
	/**
	 * TaskManager increments this each time it starts a thread for this info, so it counts
	 * attempts across retries.
	 */
	public int attemptNumber;
	public int retryDelay;
	
	/**
	 * The map is final but its contents are not; it is free-form per-task data.
	 */
	public final HashMap<String, Object> extras = new HashMap<String, Object>();
	
	
	public void clearStatus() {
		status = TaskStatus.PENDING;
		statusMessage = null;
	}
}
