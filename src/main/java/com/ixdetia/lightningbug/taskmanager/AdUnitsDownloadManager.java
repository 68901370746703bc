/*
 * Downloads the ad-units archive into the file from FileUtil.createAdUnitsTempFile and broadcasts
 * when a download completes. It leaves that file in place; AdUnitsDecompressManager reads the same
 * file and deletes it.
 */
package com.ixdetia.lightningbug.taskmanager;

import android.content.Context;

import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;

import java.io.File;

public class AdUnitsDownloadManager extends DownloadManager {
	public static final AdUnitsDownloadManager instance = new AdUnitsDownloadManager();
	
	public void queueTask(Context context) {
		try {
			// The ad-units URI doubles as the task id, which is how registerObserver and
			// unregisterObserver find this task.
			String uri = PluginUriUtil.getAdUnitsUri();
			File localFile = FileUtil.createAdUnitsTempFile(context);
			
			super.queueTask(context, uri, uri, localFile);
		} catch (FileUtil.StorageUnavailableException ex) {
			// A storage error is only logged; no task is queued.
			ex.printStackTrace();
			LogUtil.e("Storage error queing task!");
		}
	}
	
	public void registerObserver(TaskObserver o) {
		super.registerObserver(PluginUriUtil.getAdUnitsUri(), o);
	}
	
	public void unregisterObserver(TaskObserver o) {
		super.unregisterObserver(PluginUriUtil.getAdUnitsUri(), o);
	}
	
	@Override
	protected void onComplete(DownloadTask task) {
		super.onComplete(task);
		
		if (task != null)
			PluginIntent.broadcastPluginIntent(task.getContext(), PluginIntent.ACTION_DOWNLOAD_ADUNITS_COMPLETE);
	}
}
