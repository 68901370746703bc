/*
 * Lists the lifecycle states stored in TaskInfo.status. TaskManager removes a task on COMPLETE or
 * CRITICAL_FAILURE and can retry it on TRANSIENT_FAILURE or WAITING_ON_RESOURCE.
 */
package com.ixdetia.lightningbug.taskmanager;

public enum TaskStatus {
	PENDING,			// Task is created but not yet started
	INITIALIZING,		// initializeTask() called, long initial work started here
	/**
	 * Task sets this with each throttled progress notification.
	 */
	RUNNING,
	WAITING_ON_RESOURCE,// Task has hit a transient error, could be retried after time delay
	COMPLETE,			// Task finished successfully
	TRANSIENT_FAILURE,	// Task failed, something failed, not sure why
	RETRY_LIMIT_EXCEEDED,	// Failure, max(#) retries hit
	CRITICAL_FAILURE	// Task failed, cannot possibly be retried
}
