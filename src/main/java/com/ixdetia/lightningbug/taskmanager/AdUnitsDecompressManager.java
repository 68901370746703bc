/*
 * Unpacks the ad-units archive at the file from FileUtil.createAdUnitsTempFile, the same helper
 * AdUnitsDownloadManager uses for its download target. That file's path serves as the task id.
 * Queueing, registering and unregistering each rebuild the path, so they match the same task only
 * while the helper returns the same path. On completion the temp file is deleted and a completion
 * intent is broadcast.
 */
package com.ixdetia.lightningbug.taskmanager;

import android.content.Context;

import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;

import java.io.File;

public class AdUnitsDecompressManager extends DecompressManager {
	public static final AdUnitsDecompressManager instance = new AdUnitsDecompressManager();
	
	protected AdUnitsDecompressManager() { }
	
	/**
	 * Storage errors are logged and swallowed, so on failure nothing is queued and the caller is
	 * not told.
	 */
	public void queueTask(Context context) {
		try {
			File localFile = FileUtil.createAdUnitsTempFile(context);
			super.queueTask(context, localFile.getPath(), localFile);
		} catch (FileUtil.StorageUnavailableException ex) {
			ex.printStackTrace();
			LogUtil.e("Storage error queueing task!");
		}
	}
	
	public void registerObserver(Context context, TaskObserver o) {
		try {
			super.registerObserver(FileUtil.createAdUnitsTempFile(context).getPath(), o);
		} catch (FileUtil.StorageUnavailableException ex) {
			ex.printStackTrace();
			LogUtil.e("Storage error registering observer!");
		}
	}
	
	public void unregisterObserver(Context context, TaskObserver o) {
		try {
			super.unregisterObserver(FileUtil.createAdUnitsTempFile(context).getPath(), o);
		} catch (FileUtil.StorageUnavailableException ex) {
			ex.printStackTrace();
			LogUtil.e("Storage error unregistering observer!");
		}
	}
	
	@Override
	protected void onComplete(DecompressTask task) {
		super.onComplete(task);
		
		// The broadcast is sent even when deleting the temp file fails.
		if (task != null) {
			try {
				FileUtil.deleteAdUnitsTempFile(task.getContext());
			} catch (FileUtil.StorageUnavailableException ex) {
				ex.printStackTrace();
				LogUtil.e("Storage error deleting temp file!");
			}
			PluginIntent.broadcastPluginIntent(task.getContext(), PluginIntent.ACTION_DECOMPRESS_ADUNITS_COMPLETE);
		}
	}
}
