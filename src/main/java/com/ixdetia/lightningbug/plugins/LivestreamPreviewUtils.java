/*
 * Static helpers for the bundled "livestream-plugin". They check whether it is in the local
 * database, install it from packaged assets, and lay the current LivestreamPreview remote config
 * over its loops and scenes. Each scene or loop is matched to a stream by the last character of
 * its scene id, a single digit used as an index into the stream list. The onboarding dialog shows
 * only when the optional-dialog preference allows it, and an analytics event is logged each time
 * it does show.
 */
package com.ixdetia.lightningbug.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;

import com.ixdetia.lightningbug.Analytics;
import com.ixdetia.lightningbug.Global;
import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.plugins.dtos.Loop;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.plugins.dtos.Scene;
import com.ixdetia.lightningbug.plugins.dtos.SceneLoop;
import com.ixdetia.lightningbug.plugins.dtos.Sound;
import com.ixdetia.lightningbug.remoteConfig.Livestream;
import com.ixdetia.lightningbug.remoteConfig.LivestreamPreview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LivestreamPreviewUtils {
	public static boolean isInstalled(Context context) {
		DbAdapter db = new DbAdapter(context);
		// Read-only session, closed right after the single lookup.
		db.openReadOnly();

		Plugin plugin = db.getPlugin("livestream-plugin");

		db.close();

		return(plugin != null);
	}

	/**
	 * Reads the directory and plugin XML and two icon images from the assets. It marks the plugin
	 * as available, installed and activated, and writes all three records in one writable session.
	 * It then refreshes PluginDirectory. An IOException or storage error is logged and not
	 * rethrown, so the caller gets no signal that the install failed.
	 */
	public static void install(Context context) {
		try {
			AssetManager assetManager = context.getAssets();

			// Import the plugin directory
			Plugin.PluginStatusInfo psi;
			Plugin plugin;
			PluginDirectory dir = PluginDirectory.fromXml(assetManager.open("plugins/directory.xml"));

			// Import the livestream plugin
			plugin = Plugin.fromXml(assetManager.open("plugins/livestream_plugin.xml"));

			// Save the icon
			FileUtil.saveAsset(context, "livestream-plugin.png", assetManager.open("plugins/livestream-plugin.png"));
			FileUtil.saveAsset(context, "livestream-icon.png", assetManager.open("plugins/livestream-icon.png"));

			// Update the status
			psi = new Plugin.PluginStatusInfo();
			psi.setPluginId("livestream-plugin");
			psi.setFlags(new Plugin.PluginStatusFlagMask());
			psi.getFlags().set(Plugin.PluginStatusFlags.AVAILABLE);
			psi.getFlags().set(Plugin.PluginStatusFlags.INSTALLED);
			psi.getFlags().set(Plugin.PluginStatusFlags.ACTIVATED);

			DbAdapter db = new DbAdapter(context);
			db.openWritable();
			// The directory record is stamped with the current time in milliseconds.
			db.insertOrUpdatePluginDirectory(dir, Calendar.getInstance().getTimeInMillis());
			db.insertOrUpdatePlugin(plugin);
			db.insertOrUpdatePluginStatus(psi);
			db.close();

			PluginDirectory.refresh();
		} catch (IOException | FileUtil.StorageUnavailableException e) {
			LogUtil.e("LivestreamPreviewUtils.install() error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Only the last character counts, so "scene3" gives 3 and "scene12" gives 2. A last character
	 * that is not a digit throws NumberFormatException, and an empty id throws
	 * StringIndexOutOfBoundsException.
	 */
	public static int getSlotNumber(String sceneId) {
		int len = sceneId.length();

		String num = String.valueOf(sceneId.charAt(len - 1));

		return Integer.parseInt(num);
	}

	/**
	 * Changes only streaming loops, and changes them in place. The stream's name, location and id
	 * replace the loop's name, credits and category, and the stream's URL becomes the resource
	 * name of the loop's first sound.
	 */
	public static void applyRemoteConfig(SceneLoop sceneLoop) {
		Loop loop = sceneLoop.getLoop();

		// If this loop has been marked as a livestream, replace the parameters
		if (loop.getStreaming()) {
			LivestreamPreview livestreamPreview = LivestreamPreview.current();
			int n;
			Livestream livestream;

			n = getSlotNumber(sceneLoop.getSceneId());
			livestream = livestreamPreview.streams.get(n);

			loop.setName(livestream.name);
			loop.setCredits(livestream.location);
			loop.setCategory(livestream.id);

			Sound stream = loop.getSounds().get(0);
			stream.setResourceName(livestream.url);
		}
	}

	/**
	 * Filters and rewrites the caller's list in place, and only for the livestream plugin.
	 * Example: with 2 streams, a scene id ending in 5 is removed because 5 >= 2, and one ending in
	 * 1 is kept only if stream 1 is enabled.
	 */
	public static void applyRemoteConfig(Plugin plugin, List<Scene> scenes) {
		// If this plugin has been marked as a livestream, get rid of the unavailable ones
		if (plugin.getId().equals("livestream-plugin")) {
			LivestreamPreview livestreamPreview = LivestreamPreview.current();
			int n;
			Livestream livestream;
			List<Scene> scenesToBeRemoved = new ArrayList<Scene>();

			for (Scene scene : scenes) {
				n = getSlotNumber(scene.getId());
				if (n < livestreamPreview.streams.size()) {

					livestream = livestreamPreview.streams.get(n);

					// Get rid of any scenes that are not available
					if (livestream.enabled) {
						// Apply the stream's details to the scene
						scene.setPluginFk("livestream-plugin");
						scene.setName(livestream.name);
						scene.setCredits(livestream.location);
						scene.setCategory(livestream.id);
					} else {
						scenesToBeRemoved.add(scene);
					}
				} else {
					scenesToBeRemoved.add(scene);
				}
			}

			// Removal waits for this second loop because removing from the list during the
			// for-each above would throw ConcurrentModificationException.
			for (Scene scene : scenesToBeRemoved) {
				scenes.remove(scene);
			}
		}
	}

	/**
	 * Reverse lookup from URL to display name. The first matching stream wins, and the URL itself
	 * is returned when no stream matches.
	 */
	public static String getStreamName(String url) {
		List<Livestream> streams = LivestreamPreview.current().streams;

		for (Livestream stream : streams) {
			if (stream.url.equals(url)) return stream.name;
		}

		return url;
	}

	public static boolean showOnboardDialog(Context context, DialogInterface.OnClickListener dialogClickListener) {
		String title = context.getResources().getString(R.string.dlgLivestream_preview_onboard_title);
		String message = context.getResources().getString(R.string.dlgLivestream_preview_onboard_message);

		// A null dialog is taken to mean it was not shown, so analytics and the return value both
		// follow that.
		AlertDialog dlg = Global.showOptionalDialog(context, title, message, R.string.PREFERENCEKEY_show_dlgLivestream_preview_onboard, R.drawable.ic_logo, dialogClickListener);

		if (dlg != null) new Analytics(context).logLivestreamOnboardEvent();

		return(dlg != null);
	}
}
