/*
 * Queues DecompressTask jobs, each unpacking one local zip file under a caller-supplied task id.
 */
package com.ixdetia.lightningbug.taskmanager;

import android.content.Context;

import com.ixdetia.lightningbug.common.StringUtil;

import java.io.File;

public class DecompressManager extends TaskManager<DecompressTask> {
	public static final DecompressManager instance = new DecompressManager();
	
	protected DecompressManager() { }
	
	@Override
	protected DecompressTask buildTask(Context context, TaskInfo taskInfo) {
		return new DecompressTask(context, taskInfo);
	}
	
	/**
	 * An empty taskId is rejected with NullPointerException just like a null one. The file is
	 * stored in the TaskInfo extras because the DecompressTask constructor reads it back from
	 * there.
	 */
	public DecompressTask queueTask(Context context, String taskId, File localFile) {
		if (StringUtil.isNullOrEmpty(taskId))
			throw new NullPointerException("taskId is null or empty");
		if (localFile == null)
			throw new NullPointerException("localFile is null");
		
		TaskInfo taskInfo = new TaskInfo(context, taskId);
		DecompressTask.setLocalFile(taskInfo, localFile);
		return super.queueTask(buildTask(context, taskInfo));
	}
}
