/*
 * Queues DownloadTask jobs that fetch a URI into a local file, and allows failed jobs to be
 * retried after a delay that doubles its increment with each attempt.
 */
package com.ixdetia.lightningbug.taskmanager;

import android.content.Context;

import com.ixdetia.lightningbug.common.StringUtil;

import java.io.File;

public class DownloadManager extends TaskManager<DownloadTask> {
	public static final DownloadManager instance = new DownloadManager();
	
	private static final int MAX_RETRIES = 5;
	private static final int FIRST_RETRY_DELAY = 10000;
	private static final int RETRY_DELAY_COMMON_GROWTH_RATIO = 2;
	
	protected DownloadManager() { }
	
	/**
	 * Empty strings throw NullPointerException as null does; the URI and file go into the TaskInfo
	 * extras through DownloadTask's setters.
	 */
	public DownloadTask queueTask(Context context, String taskId, String uri, File localFile) {
		if (StringUtil.isNullOrEmpty(taskId))
			throw new NullPointerException("taskId is null or empty");
		if (StringUtil.isNullOrEmpty(uri))
			throw new NullPointerException("uri is null or empty");
		if (localFile == null)
			throw new NullPointerException("localFile is null");
		
		TaskInfo taskInfo = new TaskInfo(context, taskId);
		DownloadTask.setUri(taskInfo, uri);
		DownloadTask.setLocalFile(taskInfo, localFile);
		return super.queueTask(new DownloadTask(context, taskInfo));
	}
	
	@Override
	protected DownloadTask buildTask(Context context, TaskInfo taskInfo) {
		return new DownloadTask(context, taskInfo);
	}

	@Override
	protected boolean allowRetries() {
		return true;
	}

	@Override
	protected boolean taskCanBeRetried(TaskInfo taskInfo) {
		// Retries are refused once attemptNumber exceeds MAX_RETRIES, so from 6 on.
		return taskInfo.attemptNumber <= MAX_RETRIES;
	}

	// Total delay of a geometric series: first * (1 - ratio^n) / (1 - ratio)
	@Override
	protected int computeRetryDelay(TaskInfo taskInfo) {
		// The cast covers only the bracket, then int arithmetic follows: attempt 1 gives
		// -1*10000/-1 = 10000, attempt 2 gives 30000, attempt 3 gives 70000.
		return (int) (1 - Math.pow(RETRY_DELAY_COMMON_GROWTH_RATIO, taskInfo.attemptNumber)) * FIRST_RETRY_DELAY / -1;
	}
}
