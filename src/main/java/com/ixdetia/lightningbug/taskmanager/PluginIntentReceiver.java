/*
 * Drives two install pipelines by relaying broadcasts: receiving a step action queues work on that
 * step's manager singleton, and receiving a step's completion action broadcasts the next step. The
 * directory pipeline runs ad units download, ad units decompress, then directory download, and
 * ends with ACTION_INSTALL_DIRECTORY_COMPLETE. The plugin pipeline carries the plugin id in every
 * intent: it runs download, then decompress, and ends with ACTION_INSTALL_PLUGIN_COMPLETE. Actions
 * are matched case-insensitively, and an unmatched action does nothing.
 */
package com.ixdetia.lightningbug.taskmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixdetia.lightningbug.Analytics;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.plugins.SceneRenderManagerAdapter;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectoryItem;

public class PluginIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		LogUtil.v("PluginIntentReceiver.onReceive() - action: " + action);
		
		if (action.equalsIgnoreCase(PluginIntent.ACTION_INSTALL_DIRECTORY))
			PluginIntent.broadcastPluginIntent(context, PluginIntent.ACTION_DOWNLOAD_ADUNITS);
		else if (action.equalsIgnoreCase(PluginIntent.ACTION_DOWNLOAD_ADUNITS))
			AdUnitsDownloadManager.instance.queueTask(context);
		else if (action.equalsIgnoreCase(PluginIntent.ACTION_DOWNLOAD_ADUNITS_COMPLETE))
			PluginIntent.broadcastPluginIntent(context, PluginIntent.ACTION_DECOMPRESS_ADUNITS);
		else if (action.equalsIgnoreCase(PluginIntent.ACTION_DECOMPRESS_ADUNITS))
			AdUnitsDecompressManager.instance.queueTask(context);
		else if (action.equalsIgnoreCase(PluginIntent.ACTION_DECOMPRESS_ADUNITS_COMPLETE))
			PluginIntent.broadcastPluginIntent(context, PluginIntent.ACTION_DOWNLOAD_DIRECTORY);
		else if (action.equalsIgnoreCase(PluginIntent.ACTION_DOWNLOAD_DIRECTORY))
			DirectoryDownloadManager.instance.queueTask(context);
		else if (action.equalsIgnoreCase(PluginIntent.ACTION_DOWNLOAD_DIRECTORY_COMPLETE))
			PluginIntent.broadcastPluginIntent(context, PluginIntent.ACTION_INSTALL_DIRECTORY_COMPLETE);
		
		else if (action.equalsIgnoreCase(PluginIntent.ACTION_INSTALL_PLUGIN)) {
			// The plugin id read from the incoming intent selects the entry in the current
			// directory whose status flags are reset below.
			PluginDirectoryItem dirItem = PluginDirectory.getCurrent(context).getItem(PluginIntent.getPluginId(intent));
			Plugin.PluginStatusInfo statusInfo = dirItem.getStatus();
			// Update-available, updating and failed-to-update flags are cleared before the
			// download is broadcast, so the entry starts this install with none of them set.
			statusInfo.getFlags().unsetFlag(Plugin.PluginStatusFlags.UPDATESAVAILABLE);
			statusInfo.getFlags().clearUpdatingFlags();
			statusInfo.getFlags().clearFailedToUpdateFlags();
			// The same plugin id is forwarded so the download step, and each step after it, acts
			// on the same plugin.
			PluginIntent.broadcastPluginIntent(context, PluginIntent.ACTION_DOWNLOAD_PLUGIN, PluginIntent.getPluginId(intent));
			
			new Analytics(context).logInstallPluginEvent(dirItem.getName());
		}
		else if (action.equalsIgnoreCase(PluginIntent.ACTION_DOWNLOAD_PLUGIN))
			PluginDownloadManager.instance.queueTask(context, PluginIntent.getPluginId(intent));
		else if (action.equalsIgnoreCase(PluginIntent.ACTION_DOWNLOAD_PLUGIN_COMPLETE))
			PluginIntent.broadcastPluginIntent(context, PluginIntent.ACTION_DECOMPRESS_PLUGIN, PluginIntent.getPluginId(intent));
		else if (action.equalsIgnoreCase(PluginIntent.ACTION_DECOMPRESS_PLUGIN))
			PluginDecompressManager.instance.queueTask(context, PluginIntent.getPluginId(intent));
		else if (action.equalsIgnoreCase(PluginIntent.ACTION_DECOMPRESS_PLUGIN_COMPLETE)) {
			PluginIntent.broadcastPluginIntent(context, PluginIntent.ACTION_INSTALL_PLUGIN_COMPLETE, PluginIntent.getPluginId(intent));
			// The cache is released only after the install-complete broadcast has been sent.
			SceneRenderManagerAdapter.DexClassLoaderCache.release();//make sure all class loaders release their references
		}
	}
}
