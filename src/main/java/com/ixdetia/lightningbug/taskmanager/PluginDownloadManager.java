/*
 * Tracks plugin downloads: queueTask turns a plugin id into a download URI and a temp file, hands
 * both to the inherited download queue, and attaches an observer so each task update is written
 * into that plugin's stored status. Updates flow from task to observer, run on the manager's
 * handler, then to updatePluginStatus and the database. When a download finishes, onComplete
 * broadcasts a completion intent carrying the plugin id.
 */
package com.ixdetia.lightningbug.taskmanager;

import android.content.Context;
import android.os.Handler;

import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.plugins.DbAdapter;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;

public class PluginDownloadManager extends DownloadManager
{
	public static final PluginDownloadManager instance = new PluginDownloadManager();
	
	protected PluginDownloadManager()
	{
		
	}
	
	/**
	 * One observer serves every plugin task; the taskId inside each TaskInfo doubles as the plugin
	 * id, which picks the status row to update.
	 */
	private TaskObserver mObserver = new TaskObserver()
	{
		@Override
		public Handler getHandler()
		{
			return mHandler;
		}

		@Override
		public void onUpdate(TaskInfo info)
		{
			updatePluginStatus(info);
		}
	};
	
	public void queueTask(Context context, String taskId)
	{
		if(StringUtil.isNullOrEmpty(taskId)) throw new NullPointerException("pluginId is null or empty");
		
		// this is a wrapper around scheduling a download
		// we need a uri for the plugin to download it
		String uri = PluginUriUtil.getPluginUri(taskId);
		
		// we request download
		try
		{
			DownloadTask task = super.queueTask(context, taskId, uri, FileUtil.createPluginTempFile(context, taskId));
			registerObserver(task.getInfo().taskId, mObserver);
		}
		catch(FileUtil.StorageUnavailableException ex)
		{
			ex.printStackTrace();
			LogUtil.e("Storage error queueing task!");
			// If the temp file cannot be created, nothing is queued; a TaskInfo built here as
			// CRITICAL_FAILURE goes through the normal status path, so the plugin shows
			// DOWNLOAD_FAILURE with the storage error as its message.
			TaskInfo failed = new TaskInfo(context, taskId);
			failed.status = TaskStatus.CRITICAL_FAILURE;
			failed.statusMessage = ex.getMessage();
			updatePluginStatus(failed);
		}
	}
	
	private void updatePluginStatus(TaskInfo info)
	{
		DbAdapter dbAdapter = new DbAdapter(info.context);
		dbAdapter.openWritable();
		try
		{
			PluginDirectory directory = PluginDirectory.getCurrent(info.context);
			Plugin.PluginStatusInfo statusInfo = directory.getItem(info.taskId).getStatus();
			
			statusInfo.getFlags().clearUpdatingFlags();
			statusInfo.getFlags().set(translateTaskStatus(info.status));
			// For a transient failure the message holds the retry delay as decimal text, not a
			// description; for example, retryDelay 30 is stored as "30".
			if(info.status == TaskStatus.TRANSIENT_FAILURE)
			{
				statusInfo.setMessage(Integer.toString(info.retryDelay));
			}
			else
			{
				statusInfo.setMessage(info.statusMessage);
			}
			statusInfo.setProgressGoal(info.progressGoal);
			statusInfo.setProgressMade(info.progressMade);
			statusInfo.setProgressRate(info.progressRate);
			
			dbAdapter.insertOrUpdatePluginStatus(statusInfo);
		}
		finally
		{
			dbAdapter.close();
		}
	}
	
	/**
	 * Both terminal failures become DOWNLOAD_FAILURE, while TRANSIENT_FAILURE stays a retrying
	 * state; any TaskStatus without a case here throws.
	 */
	private Plugin.PluginStatusFlags translateTaskStatus(TaskStatus status)
	{
		switch(status)
		{
			case CRITICAL_FAILURE:
			case RETRY_LIMIT_EXCEEDED:
				return Plugin.PluginStatusFlags.DOWNLOAD_FAILURE;
				
			case COMPLETE:
				return Plugin.PluginStatusFlags.DOWNLOADED;
				
			case INITIALIZING:
				return Plugin.PluginStatusFlags.CONNECTING;
				
			case TRANSIENT_FAILURE:
				return Plugin.PluginStatusFlags.RETRYING_DOWNLOAD;
				
			case RUNNING:
				return Plugin.PluginStatusFlags.DOWNLOADING;
				
			case PENDING:
				return Plugin.PluginStatusFlags.WAITING_TO_UPDATE;
				
			case WAITING_ON_RESOURCE:
				return Plugin.PluginStatusFlags.WAITING_ON_NETWORK;
				
			default:
				throw new IllegalArgumentException("unhandled task status encountered: " + status);
		}
	}

	@Override
	protected void onComplete(DownloadTask task)
	{
		// call super method first
		super.onComplete(task);
		
		// super.onComplete runs first, so this broadcast goes out only after the base manager has
		// handled the finished task.
		PluginIntent.broadcastPluginIntent(	task.getContext(),
											PluginIntent.ACTION_DOWNLOAD_PLUGIN_COMPLETE,
											task.getInfo().taskId	);
	}
}
