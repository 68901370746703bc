/*
 * Installs one plugin that ships in the app's assets. It reads the directory and plugin XML
 * through the AssetManager and copies the plugin icon, each loop icon and sound, and each scene
 * preview and scene image into app storage through FileUtil. Scene images are decoded under a
 * temporarily forced orientation, padded by redrawBitmap and saved as PNG. Last, it writes the
 * directory, the plugin and an AVAILABLE, INSTALLED and ACTIVATED status through DbAdapter, then
 * calls PluginDirectory.refresh().
 */
package com.ixdetia.lightningbug.plugins;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.plugins.dtos.Asset;
import com.ixdetia.lightningbug.plugins.dtos.Loop;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.plugins.dtos.Scene;
import com.ixdetia.lightningbug.plugins.dtos.Sound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class PluginDirectoryInitializer {
	public static void initialize(final Context context) {
		// Uses the current time in milliseconds as the directory's last check time.
		initialize(context, Calendar.getInstance().getTimeInMillis());
	}

	public static void initialize(final Context context, final long lastCheckTime) {
		try {
			final AssetManager am = context.getAssets();
			// Built from the app's current display metrics and configuration; its orientation is
			// changed per scene asset below.
			final Resources r = new Resources(am, context.getResources()
					.getDisplayMetrics(), context.getResources()
					.getConfiguration());
			// Kept so the orientation can be restored after the scene loop; the restore runs only
			// if no exception escapes the loops.
			final int originalOrientation = r.getConfiguration().orientation;

			// directory
			final PluginDirectory pluginDirectory = PluginDirectory
					.fromXml(am.open("plugins/directory.xml"));

			// plugins
			Plugin plugin = Plugin.fromXml(am
					.open("plugins/3a02112e-3cdd-4999-89ee-f77eb64bb2d4.xml"));
			FileUtil.saveAsset(context,
					"3a02112e-3cdd-4999-89ee-f77eb64bb2d4.png",
					am.open("plugins/3a02112e-3cdd-4999-89ee-f77eb64bb2d4.png"));

			// copy loop assets
			for (Loop l : plugin.getLoops()) {
				// Loop icons and sounds come from the app's own drawable and raw resources, looked
				// up by file name without extension. getIdentifier returns 0 when nothing matches,
				// and openRawResource then throws Resources.NotFoundException, which neither catch
				// below handles.
				int resId = r.getIdentifier(removeExtension(l
						.getIconResourceName()), "drawable",
						"com.ixdetia.lightningbug");
				FileUtil.saveAsset(context, l.getIconResourceName(), r
						.openRawResource(resId));

				for (Sound s : l.getSounds()) {
					resId = r.getIdentifier(
							removeExtension(s.getResourceName()), "raw",
							"com.ixdetia.lightningbug");
					FileUtil.saveAsset(context, s.getResourceName(), r
							.openRawResource(resId));
				}
			}

			// copy scene assets
			for (Scene s : plugin.getScenes()) {
				FileUtil.saveAsset(context, s.getId() + ".png", am
						.open("plugins/" + s.getId() + ".png"));

				for (Asset a : s.getAssets()) {
					// Asset names have the form id=set/resource: x=drawable-land/y gives assetId
					// x, set drawable-land and resource y. A name lacking '=' or '/' throws
					// ArrayIndexOutOfBoundsException.
					final String[] assetTokens = a.getName().split("=");
					final String assetId = assetTokens[0];
					final String[] resSetTokens = assetTokens[1].split("/");
					final String resolutionSet = resSetTokens[0];
					final String resourceName = resSetTokens[1];

					// Forcing the orientation makes the next lookup resolve port or land qualified
					// resources; any other set keeps whatever orientation the previous asset left.
					if (resolutionSet
							.equalsIgnoreCase("drawable-port")) {
						Configuration config = r.getConfiguration();
						config.orientation = Configuration.ORIENTATION_PORTRAIT;
						r.updateConfiguration(config, r.getDisplayMetrics());
					} else if (resolutionSet
							.equalsIgnoreCase("drawable-land")) {
						Configuration config = r.getConfiguration();
						config.orientation = Configuration.ORIENTATION_LANDSCAPE;
						r.updateConfiguration(config, r.getDisplayMetrics());
					}

					int resId = r.getIdentifier(resourceName, "drawable",
							"com.ixdetia.lightningbug");
					Bitmap sourceBitmap = BitmapFactory.decodeResource(r,
							resId);
					Bitmap bitmap = redrawBitmap(sourceBitmap);

					File file = FileUtil.getAsset(context, assetId);
					FileOutputStream fos = new FileOutputStream(file);
					// Writes to the storage file named by the bare id; PNG is lossless, so the
					// quality of 90 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.close();
					
					// The parsed spec is replaced by the bare id before insertOrUpdatePlugin runs,
					// so the stored plugin names the saved file.
					a.setName(assetId);
				}
			}

			// reset orientation
			final Configuration config = r.getConfiguration();
			config.orientation = originalOrientation;
			r.updateConfiguration(config, r.getDisplayMetrics());

			// status
			final Plugin.PluginStatusInfo status = new Plugin.PluginStatusInfo();
			status.setPluginId(plugin.getId());
			status.setFlags(new Plugin.PluginStatusFlagMask());
			status.getFlags().set(Plugin.PluginStatusFlags.AVAILABLE);
			status.getFlags().set(Plugin.PluginStatusFlags.INSTALLED);
			status.getFlags().set(Plugin.PluginStatusFlags.ACTIVATED);

			DbAdapter adapter = new DbAdapter(context);
			adapter.openWritable();
			// The writes go in this order: directory with lastCheckTime, plugin, status. The
			// adapter is closed before the refresh.
			adapter.insertOrUpdatePluginDirectory(pluginDirectory,
					lastCheckTime);
			adapter.insertOrUpdatePlugin(plugin);
			adapter.insertOrUpdatePluginStatus(status);
			adapter.close();

			PluginDirectory.refresh();

		} catch (final IOException e) {
			LogUtil
					.e("PluginDirectoryInitializer.initializePluginDirectory() error: "
							+ e.getMessage());
			e.printStackTrace();
		} catch (final FileUtil.StorageUnavailableException e) {
			LogUtil
					.e("PluginDirectoryInitializer.initializePluginDirectory() error: "
							+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Draws the source bottom-aligned on a transparent canvas. A source 570 wide goes onto 570 by
	 * 320, and any other width onto 320 by 480. For a 570 by 300 source the top edge is 320 - 300
	 * = 20. The source is recycled, so the caller must not use it afterwards.
	 */
	private static Bitmap redrawBitmap(final Bitmap sourceBitmap) {
		if (sourceBitmap.getWidth() == 570) {
			Bitmap bitmap = Bitmap.createBitmap(570, 320,
					Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(bitmap);
			bitmapCanvas.drawColor(0x00FFFFFF);
			bitmapCanvas.drawBitmap(sourceBitmap, 0, 320 - sourceBitmap
					.getHeight(), null);

			sourceBitmap.recycle();
			return bitmap;
		} else {
			final Bitmap bitmap = Bitmap.createBitmap(320,
					480, Bitmap.Config.ARGB_8888);
			final Canvas bitmapCanvas = new Canvas(bitmap);
			bitmapCanvas.drawColor(0x00FFFFFF);
			bitmapCanvas.drawBitmap(sourceBitmap, 0,
					480 - sourceBitmap.getHeight(), null);

			sourceBitmap.recycle();
			return bitmap;
		}
	}

	private static String removeExtension(String file){
		// Returns the text before the first dot: icon.png gives icon, a.b.png gives a, and a name
		// with no dot comes back whole.
		return file.split("[.]")[0];
	}
	
	private PluginDirectoryInitializer() {
	}

}
