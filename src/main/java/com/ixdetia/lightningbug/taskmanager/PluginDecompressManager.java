package com.ixdetia.lightningbug.taskmanager;

import android.content.Context;
import android.os.Handler;

import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.plugins.DbAdapter;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Singleton that queues decompression of a plugin's temp file and mirrors task progress into the
 * plugin status database.
 */
public class PluginDecompressManager extends DecompressManager
{
	public static final PluginDecompressManager instance = new PluginDecompressManager();
	
	protected PluginDecompressManager()
	{
		
	}
	
	/**
	 * Updates arrive on mHandler; each one rewrites the plugin's status row.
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
		// taskId is the plugin id; it names the temp file and the plugin directory entry.
		if(StringUtil.isNullOrEmpty(taskId)) throw new NullPointerException("pluginId is null or empty");
		
		// queue decompression of the plugin's temp file
		try
		{
			// On StorageUnavailableException no task is queued and the plugin's status records
			// the failure.
			DecompressTask task = super.queueTask(context, taskId, FileUtil.createPluginTempFile(context, taskId));
			registerObserver(task.getInfo().taskId, mObserver);
		}
		catch(FileUtil.StorageUnavailableException ex)
		{
			ex.printStackTrace();
			LogUtil.e("Storage error queueing task!");
			TaskInfo failed = new TaskInfo(context, taskId);
			failed.status = TaskStatus.CRITICAL_FAILURE;
			failed.statusMessage = ex.getMessage();
			updatePluginStatus(failed);
		}
	}
	
	/**
	 * The adapter is closed in finally, so it is released even if the directory lookup or the
	 * write throws.
	 */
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
			statusInfo.setMessage(info.statusMessage);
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
	 * Decompression is not retried, so every failure status ends the install as INSTALL_FAILURE.
	 */
	private Plugin.PluginStatusFlags translateTaskStatus(TaskStatus status)
	{
		switch(status)
		{
			case CRITICAL_FAILURE:
			case TRANSIENT_FAILURE:
			case WAITING_ON_RESOURCE:
			case RETRY_LIMIT_EXCEEDED:
				return Plugin.PluginStatusFlags.INSTALL_FAILURE;
			case RUNNING:
			case INITIALIZING:
				return Plugin.PluginStatusFlags.INSTALLING;
			case COMPLETE:
				return Plugin.PluginStatusFlags.INSTALLED;
			case PENDING:
				return Plugin.PluginStatusFlags.WAITING_TO_UPDATE;
			default:
				throw new IllegalArgumentException("unhandled task status encountered: " + status);
		}
	}


	private static final Object mOnCompleteSyncRoot = new Object();
	@Override
	protected void onComplete(DecompressTask task)
	{
		// call super method first
		super.onComplete(task);
		
		// A static lock serializes completion handling, so plugins finishing together do not
		// interleave their database writes.
		synchronized(mOnCompleteSyncRoot)
		{
			// Any exception while reading the manifest or writing the database marks the plugin
			// INSTALL_FAILURE instead.
			try
			{
				// at this point, we want to load the decompressed manifest asset
				// (<pluginId>.xml).  that file represents the plugin's meta-data.
				// using that meta-data, we should be able to update the
				// master manifest with authoritative info on the plugin's status.
				File pluginManifestAsset = FileUtil.getAsset(task.getContext(), task.getInfo().taskId + ".xml");
				Plugin.PluginStatusInfo statusInfo = PluginDirectory.getCurrent(task.getContext()).getItem(task.getInfo().taskId).getStatus();
				InputStream pluginManifestStream = new FileInputStream(pluginManifestAsset);
				Plugin pluginMetaData;
				try
				{
					pluginMetaData = Plugin.fromXml(pluginManifestStream);
				}
				finally
				{
					pluginManifestStream.close();
				}
				
				// once we have plugin info and the status, we want to update the flags
				statusInfo.getFlags().clearUpdatingFlags();
				statusInfo.getFlags().clearFailedToUpdateFlags();
				statusInfo.getFlags().set(Plugin.PluginStatusFlags.INSTALLED);
				// only its key package activates a plugin that needs activation (markUpActivations)
				if (!PluginDirectory.getCurrent(task.getContext()).getItem(task.getInfo().taskId).getActivationRequired())
					statusInfo.getFlags().set(Plugin.PluginStatusFlags.ACTIVATED);
				
				// missing content
				if(pluginMetaData.checkForMissingContent(task.getContext()))
				{
					statusInfo.getFlags().set(Plugin.PluginStatusFlags.MISSING_CONTENT);
				}
				else
				{
					statusInfo.getFlags().unsetFlag(Plugin.PluginStatusFlags.MISSING_CONTENT);
				}
				
				// ensure that progress information is cleared
				statusInfo.setMessage("");
				statusInfo.setProgressGoal(0);
				statusInfo.setProgressMade(0);
				statusInfo.setProgressRate(0.0f);
				
				// finally we want to write our new values to the database
				DbAdapter dbAdapter = new DbAdapter(task.getContext());
				dbAdapter.openWritable();
				try
				{
					dbAdapter.insertOrUpdatePlugin(pluginMetaData);
					dbAdapter.insertOrUpdatePluginStatus(statusInfo);
				}
				finally
				{
					dbAdapter.close();
				}
			
				// remove the temp decompressed manifest
				pluginManifestAsset.delete();
				
				// clean up the temp download if we've successfully completed
				FileUtil.deletePluginTempFile(task.getContext(), task.getInfo().taskId);
			}
			catch (Exception e)
			{
				Plugin.PluginStatusInfo statusInfo = PluginDirectory.getCurrent(task.getContext()).getItem(task.getInfo().taskId).getStatus();
				
				// once we have plugin info and the status, we want to update the flags
				statusInfo.getFlags().clearUpdatingFlags();
				statusInfo.getFlags().clearFailedToUpdateFlags();
				statusInfo.getFlags().set(Plugin.PluginStatusFlags.INSTALL_FAILURE);
				
				// this is an unknown failure
				statusInfo.setMessage("failed to complete installation: " + e.getMessage());
				
				// finally we want to write our new values to the database
				DbAdapter dbAdapter = new DbAdapter(task.getContext());
				dbAdapter.openWritable();
				dbAdapter.insertOrUpdatePluginStatus(statusInfo);
				dbAdapter.close();
			}
			
			// Sent on success and failure alike, so receivers must read the stored status to tell
			// which happened.
			PluginIntent.broadcastPluginIntent(task.getContext(), PluginIntent.ACTION_DECOMPRESS_PLUGIN_COMPLETE, task.getInfo().taskId);
		}
	}
}
