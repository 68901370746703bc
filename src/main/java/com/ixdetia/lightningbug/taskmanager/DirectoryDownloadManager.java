/*
 * Downloads the plugin directory file into the temp file from FileUtil.createDirectoryTempFile and
 * turns it into stored data once the download completes. On completion it parses the XML into a
 * PluginDirectory, writes it through DbAdapter, removes the temp file, refreshes PluginDirectory
 * and broadcasts a completion intent. The directory URI is both the download URI and the task id,
 * so observers register against it.
 */
package com.ixdetia.lightningbug.taskmanager;

import android.content.Context;

import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.plugins.DbAdapter;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class DirectoryDownloadManager extends DownloadManager {
	public static final DirectoryDownloadManager instance = new DirectoryDownloadManager();
	
	protected DirectoryDownloadManager() { }
	
	public void queueTask(Context context) {
		try {
			String uri = PluginUriUtil.getDirectoryUri();
			File localFile = FileUtil.createDirectoryTempFile(context);
			
			super.queueTask(context, uri, uri, localFile);
		} catch (FileUtil.StorageUnavailableException ex) {
			ex.printStackTrace();
			LogUtil.e("Storage error queuing task!");
		}
	}
	
	public void registerObserver(TaskObserver o) {
		super.registerObserver(PluginUriUtil.getDirectoryUri(), o);
	}
	
	public void unregisterObserver(TaskObserver o) {
		super.unregisterObserver(PluginUriUtil.getDirectoryUri(), o);
	}
	
	@Override
	protected void onComplete(DownloadTask task) {
		super.onComplete(task);
		if (task != null) {
			try {
				// Parses the downloaded directory, stores it in the database and refreshes the
				// directory. A failure skips the temp-file deletion, the refresh and the broadcast,
				// and reaches the observers as a critical failure.
				InputStream dirFile = new FileInputStream(task.mLocalFile);
				PluginDirectory directory;
				// The finally closes the input stream whether or not parsing throws.
				try {
					directory = PluginDirectory.fromXml(dirFile);
				} finally {
					dirFile.close();
				}
				DbAdapter db = new DbAdapter(task.getContext());
				db.openWritable();
				// The database is closed even when the insert throws; that exception then reaches
				// the outer catch.
				try {
					db.insertOrUpdatePluginDirectory(directory);
				} finally {
					db.close();
				}
				
				// A storage error here is only logged; the refresh and broadcast still follow.
				try {
					FileUtil.deleteDirectoryTempFile(task.getContext());
				} catch (FileUtil.StorageUnavailableException ex) {
					ex.printStackTrace();
					LogUtil.e("Storage error deleting temp file!");
				}
				
				PluginDirectory.refresh();
				
				PluginIntent.broadcastPluginIntent(task.getContext(), PluginIntent.ACTION_DOWNLOAD_DIRECTORY_COMPLETE);
			} catch (Exception ex) {
				task.getInfo().status = TaskStatus.CRITICAL_FAILURE;
				task.getInfo().statusMessage = "could not store the directory: " + ex.getMessage();
			}
		}
	}
}
