/*
 * A screen that lists plugins from the current plugin directory and, when an installed and
 * activated plugin is tapped, switches the same ListView to that plugin's scenes. mListState
 * records which list is showing: the back key either returns from scenes to plugins or tells the
 * dismiss listener to close the manager. Tapping a scene saves its id in preferences and then
 * passes it to the scene listener. While attached to a window, the view watches the ad-unit
 * download, ad-unit decompress and directory download managers and listens for the
 * directory-install-complete broadcast, turning their progress into the status line. The
 * check-for-updates button broadcasts a directory install request.
 */
package com.ixdetia.lightningbug.plugins;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdetia.lightningbug.Analytics;
import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectoryItem;
import com.ixdetia.lightningbug.plugins.dtos.Scene;
import com.ixdetia.lightningbug.remoteConfig.LivestreamPreview;
import com.ixdetia.lightningbug.taskmanager.AdUnitsDecompressManager;
import com.ixdetia.lightningbug.taskmanager.AdUnitsDownloadManager;
import com.ixdetia.lightningbug.taskmanager.DirectoryDownloadManager;
import com.ixdetia.lightningbug.taskmanager.PluginIntent;
import com.ixdetia.lightningbug.taskmanager.TaskInfo;
import com.ixdetia.lightningbug.taskmanager.TaskObserver;

import java.util.EnumSet;
import java.util.List;

public class PluginManagerView extends RelativeLayout {

	private static final int LISTSTATE_PLUGINS = 0;
	private static final int LISTSTATE_SCENES = 1;
	/**
	 * An item is listed when checkMaskAny finds any of AVAILABLE, COMING_SOON or the bits of
	 * isInstalledMask set in its flags.
	 */
	private static final int showPluginListMask = Plugin.PluginStatusFlagMask.addToIntMask(EnumSet.of(Plugin.PluginStatusFlags.AVAILABLE, Plugin.PluginStatusFlags.COMING_SOON), Plugin.PluginStatusFlagMask.isInstalledMask);
	/**
	 * Unlike the list mask, this leaves out COMING_SOON, so coming-soon items are listed but
	 * ignore taps.
	 */
	private static final int pluginClickMask = Plugin.PluginStatusFlagMask.addToIntMask(EnumSet.of(Plugin.PluginStatusFlags.AVAILABLE), Plugin.PluginStatusFlagMask.isInstalledMask);
	private static final int pluginLongClickMask = Plugin.PluginStatusFlagMask.addToIntMask(EnumSet.of(Plugin.PluginStatusFlags.AVAILABLE), Plugin.PluginStatusFlagMask.isInstalledMask);

	private ListView		lvMain;
	private TextView		btnCheckForUpdates;
	private TextView 		txtStatus;
	
	/**
	 * Which list lvMain holds; both the back key and the directory-complete receiver read it.
	 */
	private int mListState = LISTSTATE_PLUGINS;
	
    private OnDismissManagerListener mDismissListener;
    private void notifyDismissListener() { 
	    if (mDismissListener != null) 
	    	mDismissListener.onDismiss(); 
   	}
    public void setOnDismissManagerListener(OnDismissManagerListener listener) { this.mDismissListener = listener; }
    public interface OnDismissManagerListener { void onDismiss(); }

    private OnSceneSelectedListener mSceneSelectedListener;
    private void notifySceneSelectedListener(String sceneId) { 
	    if (mSceneSelectedListener != null) 
	    	mSceneSelectedListener.onSceneSelected(sceneId); 
   	}
    public void setOnSceneSelectedListener(OnSceneSelectedListener listener) { this.mSceneSelectedListener = listener; }
    public interface OnSceneSelectedListener { void onSceneSelected(String sceneId); }
    
	/**
	 * One observer is shared by all three task managers, so status from any of them drives the
	 * same status line. Statuses not handled in the switch leave the line as it is.
	 */
	private final TaskObserver mDirectoryTasksObserver = new TaskObserver() {
		@Override
		public Handler getHandler() {
			return new Handler();
		}

		@Override
		public void onUpdate(TaskInfo taskInfo) {
			switch (taskInfo.status) {
			case RUNNING:
			case INITIALIZING:
				showStatusUpdating();
				break;
				
			case WAITING_ON_RESOURCE:
			case TRANSIENT_FAILURE: 
				// retryDelay is a millisecond count, formatted by StringUtil.formatMilliseconds
				// into the retry message.
				showStatusRetry(taskInfo.retryDelay);
				break;
				
			case CRITICAL_FAILURE:
				LogUtil.e("PluginManagerView.onUpdate() - directory update failed: " + taskInfo.statusMessage);
				LogUtil.e("PluginManagerView.onUpdate() - directory update failed: " + taskInfo.extras.get("uri"));
				
				showStatusCriticalError();
			}
		}
	};
	
	private final BroadcastReceiver mPluginIntentReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(PluginIntent.ACTION_INSTALL_DIRECTORY_COMPLETE)) {
				showStatusComplete();

				// The plugin list is rebuilt only while it is showing, so an open scene list is
				// not replaced when the directory finishes installing.
				if (mListState == LISTSTATE_PLUGINS)
					showPluginList();
			}
		}
	};
	
	public PluginManagerView(Context context) {
		super(context);

		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pluginmanager_view, this, true);

		txtStatus = (TextView)findViewById(R.id.PLUGINMANAGER_status);
		lvMain = (ListView)findViewById(R.id.PLUGINMANAGER_lvMain);
        btnCheckForUpdates = (TextView)findViewById(R.id.PLUGINMANAGER_checkForUpdates);

        // The list is filled from the directory already on the device before any update runs.
        showPluginList();
        
        btnCheckForUpdates.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PluginIntent.broadcastPluginIntent(getContext(), PluginIntent.ACTION_INSTALL_DIRECTORY);
				
				// The status changes at once, before any observer update arrives.
				showStatusUpdating();
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// These registrations are undone in onDetachedFromWindow, so the view gets updates only
		// while attached.
		AdUnitsDownloadManager.instance.registerObserver(mDirectoryTasksObserver);
		AdUnitsDecompressManager.instance.registerObserver(getContext(),mDirectoryTasksObserver);
		DirectoryDownloadManager.instance.registerObserver(mDirectoryTasksObserver);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PluginIntent.ACTION_INSTALL_DIRECTORY_COMPLETE);
		
		getContext().registerReceiver(mPluginIntentReceiver, intentFilter);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Exceptions are swallowed; for example, unregisterReceiver throws if the receiver is not
		// registered.
		try {
			AdUnitsDownloadManager.instance.unregisterObserver(mDirectoryTasksObserver);
			AdUnitsDecompressManager.instance.unregisterObserver(getContext(), mDirectoryTasksObserver);
			DirectoryDownloadManager.instance.unregisterObserver(mDirectoryTasksObserver);
			getContext().unregisterReceiver(mPluginIntentReceiver);
		} catch (Exception e) {
		}
	}

	private void showStatusUpdating() {
		btnCheckForUpdates.setVisibility(View.GONE);

		txtStatus.setVisibility(View.VISIBLE);
		txtStatus.setTextColor(Color.YELLOW);
		txtStatus.setText(R.string.PLUGINMANAGER_status_updating);
	}
	
	private void showStatusRetry(int retryDelay) {
		btnCheckForUpdates.setVisibility(View.GONE);

		txtStatus.setVisibility(View.VISIBLE);
		txtStatus.setTextColor(Color.RED);

		String fmt = getContext().getResources().getString(R.string.PLUGINMANAGER_status_retryingInFormat);
		txtStatus.setText(String.format(fmt, StringUtil.formatMilliseconds(retryDelay)));
	}
	
	private void showStatusCriticalError() {
		btnCheckForUpdates.setVisibility(View.GONE);

		txtStatus.setVisibility(View.VISIBLE);
		txtStatus.setTextColor(Color.RED);
		txtStatus.setText(R.string.PLUGINMANAGER_status_criticalError);
	}
	
	private void showStatusComplete() {
		btnCheckForUpdates.setVisibility(View.GONE);

		txtStatus.setVisibility(View.VISIBLE);
		// Opaque light grey in ARGB form.
		txtStatus.setTextColor(0xFFBBBBBB);
		txtStatus.setText(R.string.PLUGINMANAGER_status_complete);
	}

	/**
	 * From the scene list this goes back to plugins; from the plugin list it asks the owner to
	 * dismiss the manager.
	 */
	public void onPressBackKey() {
		if (mListState == LISTSTATE_PLUGINS) {
	    	notifyDismissListener();
		} else {
			showPluginList();
		}
	}
	
	/**
	 * A new adapter is built from the current directory on every call, so it always reflects the
	 * latest install state.
	 */
	private void showPluginList() {
		mListState = LISTSTATE_PLUGINS;
		
		final PluginDirectory directory = PluginDirectory.getCurrent(getContext());
		
		PluginListViewAdapter pluginList = new PluginListViewAdapter(getContext());

		for (PluginDirectoryItem item : directory.getItems()) {
			if (item.getStatus().getFlags().checkMaskAny(showPluginListMask)) {
				// The livestream plugin is listed only while the remote LivestreamPreview config
				// has it enabled.
				if (item.getId().equals("livestream-plugin")) {
					if (LivestreamPreview.current().enabled) {
						pluginList.add(item);
					}
				} else {
					pluginList.add(item);
				}
			}
		}

		// Both listeners are set again here because showScenesList replaces the item click
		// listener and clears the long-click listener.
		lvMain.setOnItemClickListener(mOnPluginItemClick);
		lvMain.setOnItemLongClickListener(mOnPluginItemLongClick);
		lvMain.setAdapter(pluginList);
	}
	
	private boolean checkStorageBeforeInstall() {
		// Returns false, after showing a low-storage dialog, when available storage is under 30;
		// callers then skip the install.
		if (FileUtil.getAvailableExternalStorage() < 30) {
	        new AlertDialog.Builder(getContext())
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle(R.string.dlgLowOnStorage_title)
	        .setMessage(R.string.dlgLowOnStorage_pluginManagerInstall_message)
	        .setPositiveButton(R.string.Ok, null)
	        .show();
			
			return false;
		}

		return true;
	}
	
	private void installAvailablePlugin(final PluginDirectoryItem plugin) {
		// A plugin that needs activation is not installed here: its activation URI is opened with
		// ACTION_VIEW and the manager is dismissed.
		if (plugin.getActivationRequired()) {
			String activationApkUri = plugin.getActivationApkUri();
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activationApkUri)));

			notifyDismissListener();
			return;
		}
		
        // The install broadcast is sent only if the user confirms with Yes.
        new AlertDialog.Builder(getContext())
        .setIcon(R.drawable.ic_plugin)
        .setTitle(String.format(this.getResources().getString(R.string.PLUGINMANAGER_installPluginFormat),plugin.getName()))
        .setNegativeButton(R.string.No, null)
        .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				installPluginContent(plugin);
			}
		})
        .show();
	}
	
	private void installPluginContent(final PluginDirectoryItem plugin) {
		PluginIntent.broadcastPluginIntent(getContext(), PluginIntent.ACTION_INSTALL_PLUGIN, plugin.getId());
	}
	
	/**
	 * Sends the same broadcast as installPluginContent; the long-click handler uses it for plugins
	 * that are already installed.
	 */
	public void refreshPluginContent(final PluginDirectoryItem plugin) {
		PluginIntent.broadcastPluginIntent(getContext(), PluginIntent.ACTION_INSTALL_PLUGIN, plugin.getId());
	}
	
	private void showScenesList(final String pluginId) {
		// The state switches before the lookup, so if the plugin is not found, the plugin list
		// stays on screen and the next back press rebuilds it instead of dismissing.
		mListState = LISTSTATE_SCENES;
		
		DbAdapter adapter = new DbAdapter(getContext());
		adapter.openReadOnly();
		final Plugin plugin = adapter.getPlugin(pluginId);
		// The database is closed right after the lookup; the scenes come from the returned Plugin
		// object.
		adapter.close();
		
		if (plugin != null) {
			SceneListViewAdapter sceneList = new SceneListViewAdapter(getContext());
			final List<Scene> scenes = plugin.getScenes();
			// Remote config is applied to the scenes before they are listed.
			LivestreamPreviewUtils.applyRemoteConfig(plugin, scenes);
			
			for (Scene scene : scenes)
				sceneList.add(scene);

			lvMain.setOnItemClickListener(mOnSceneItemClick);
			// Long click does nothing in the scene list.
			lvMain.setOnItemLongClickListener(null);
			lvMain.setAdapter(sceneList);
		}
	}

	private final ListView.OnItemClickListener mOnPluginItemClick = new ListView.OnItemClickListener() {
		@Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			final PluginDirectoryItem p = (PluginDirectoryItem)parent.getItemAtPosition(position);
			// Example: a COMING_SOON item fails pluginClickMask and returns here, and so does any
			// item whose flags say it is updating, so neither is logged to analytics.
			if (! p.getStatus().getFlags().checkMaskAny(pluginClickMask)  || p.getStatus().getFlags().isUpdating())
				return;

			// Installed and activated opens its scenes; any other clickable plugin goes through
			// the storage check and then the install flow.
			if (p.getStatus().getFlags().isInstalled() && p.getStatus().getFlags().isSet(Plugin.PluginStatusFlags.ACTIVATED)) {
				showScenesList(p.getId());

			} else if (checkStorageBeforeInstall()) {
				installAvailablePlugin(p);
			}
			
			// Logged for every click that passed the mask check, even when the storage check
			// stopped the install.
			new Analytics(view.getContext()).logViewPluginEvent(p);
		}
	};
	
	private final AdapterView.OnItemLongClickListener mOnPluginItemLongClick = new ListView.OnItemLongClickListener() {
		@Override	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final PluginDirectoryItem p = (PluginDirectoryItem)parent.getItemAtPosition(position);
			// Returns true even for ignored items, so the long click is consumed and no item click
			// follows.
			if (! p.getStatus().getFlags().checkMaskAny(pluginLongClickMask)  || p.getStatus().getFlags().isUpdating())
				return true;

			// Installed plugins are reinstalled through refreshPluginContent; others go through
			// the normal install flow, including the activation and confirmation steps.
			if (checkStorageBeforeInstall()) {
				if (p.getStatus().getFlags().isInstalled())
					refreshPluginContent(p);
				else
					installAvailablePlugin(p);
			}

			return true;
		}
	};

	private final AdapterView.OnItemClickListener mOnSceneItemClick = new ListView.OnItemClickListener() {
		@Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			final Scene scene = (Scene)parent.getItemAtPosition(position);
			// The scene id is saved before the listener is told, so the listener can read it from
			// preferences.
			Preferences.setSceneId(getContext(), scene.getId());
			
	    	notifySceneSelectedListener(scene.getId());
		}
	};
}
