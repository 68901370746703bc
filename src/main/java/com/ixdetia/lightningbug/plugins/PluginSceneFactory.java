/*
 * Builds a SceneManager for one scene id by reading the scene, its plugin and its options from the
 * database. If the plugin is activated, it drops loops from plugins that are not activated, sets
 * the orientation, wraps the scene's render class in a SceneRenderManagerAdapter, and adds
 * settings decorators and the channels panel. If the plugin is not activated,
 * PluginNotActivatedRenderManager is used instead. A missing scene or any exception falls back to
 * a plain PluginSceneRenderManager, and every path closes the database adapter.
 */
package com.ixdetia.lightningbug.plugins;

import android.app.Activity;
import android.content.Context;

import com.ixdetia.lightningbug.SceneFactory;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.WindowManagerUtil;
import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.dtos.SceneOptionsCollection;
import com.ixdetia.lightningbug.common.plugins.PluginSceneRenderManager;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.plugins.dtos.Scene;
import com.ixdetia.lightningbug.plugins.dtos.SceneLoop;
import com.ixdetia.lightningbug.scenes.SceneManager;

import java.util.ArrayList;

public class PluginSceneFactory extends SceneFactory {
	private String mSceneId;
	
	public PluginSceneFactory(Context context, String sceneId) {
		super(context);
		LogUtil.i("PluginSceneFactory.ctor() - scene id: " + sceneId);
		mSceneId = sceneId;
	}
	
	@Override 
	public SceneManager createSceneManager(String liveWallpaperName) {
		final PluginSceneUiManager ui = new PluginSceneUiManager(mContext);
		final PluginDirectory currentPlugins = PluginDirectory.getCurrent(mContext);

		// Opened read-only; it is closed by the finally block, or by the else branch when the
		// scene is missing.
		DbAdapter adapter = new DbAdapter(mContext);
		adapter.openReadOnly();
		
		Scene scene = adapter.getScene(mSceneId);
		if (scene != null) {
			try {
				Plugin plugin = adapter.getPlugin(scene.getPluginFk());

				// Is the plugin containing this scene still activated?
				// If not render a "not activated" scene instead.
				if (currentPlugins.isActivated(plugin)) {
					// Remove any loops that don't come from an activated plugin.
					final ArrayList<SceneLoop> loopsToRemove = new ArrayList<SceneLoop>();
					// Loops are collected first and removed in a second pass, so the scene's loop
					// list is not changed while it is being iterated.
					for (final SceneLoop loop : scene.getLoops()) {
						if (! currentPlugins.isActivated(loop.getLoop().getPluginFk()))
							loopsToRemove.add(loop);
					}
					for (final SceneLoop loop : loopsToRemove)
						scene.removeLoop(loop);
					
					
					final SceneOptionsCollection options = adapter.getSceneOptions(mSceneId);
					// setSystemOptions casts the context to Activity; if mContext is not an
					// Activity, the ClassCastException is caught below and the fallback manager is
					// returned.
					setSystemOptions(mContext, options);
	
					final SceneRenderManagerAdapter sceneManager = new SceneRenderManagerAdapter(mContext, mSceneId, options, plugin.getApkName(), scene.getRenderManagerClassPath());
					// Option decorators are built from the options the render manager reports as
					// configured, not from the raw database options.
					SceneOptionsCollection configuredOptions = sceneManager.configuredOptions(options);
	
					// The render manager receives sound events raised by the UI manager.
					ui.setOnSoundEventListener(sceneManager);
					wrapSettingsDecorators(mContext, ui, mSceneId, configuredOptions);
					
					ui.decorateSettingsLayout(new MoreSettingsLayoutDecorator(mContext));
					
					ui.buildChannelsPanel(scene, sceneManager);
					
					return new SceneManager(liveWallpaperName, ui, sceneManager);
					
				} else {
					// Plugin is not activated...
					ui.decorateSettingsLayout(new MoreSettingsLayoutDecorator(mContext));
					// The not-activated renderer gets a null apk name because it draws only a
					// string resource.
					return new SceneManager(liveWallpaperName, ui, new PluginNotActivatedRenderManager(mContext, mSceneId, null));
				}
				
			} catch (Exception ex) {
				// After logging, control reaches the fallback below, so the scene still gets a
				// basic render manager.
				LogUtil.w("PluginSceneFactory.createSceneManager() - " + ex.getClass().getName() + ": " + ex.getMessage());
				ex.printStackTrace();
			} finally {
				adapter.close();
			}
		} else {
			LogUtil.e("PluginSceneFactory.createSceneManager() - could not find scene " + mSceneId);
			adapter.close();
		}
		
		ui.decorateSettingsLayout(new MoreSettingsLayoutDecorator(mContext));
		return new SceneManager(liveWallpaperName, ui, new PluginSceneRenderManager(mContext, mSceneId, null));
	}
	
	private static void setSystemOptions(Context context, SceneOptionsCollection options) {
		options.setOrientation(WindowManagerUtil.getActualOrientation((Activity)context));
	}

	private static void wrapSettingsDecorators(Context context, PluginSceneUiManager ui, String sceneGuid, SceneOptionsCollection options) {
		// Only color and integer options get a settings decorator; options of any other type get
		// no settings UI.
		for (SceneOption optionDef : options.getOptions()) {
			int dataType = optionDef.getType();
			switch (dataType) {
			case SceneOption.TYPE_COLOR: // color option
				ui.decorateSettingsLayout(new ColorSettingsLayoutDecorator(context, sceneGuid, options, optionDef));
				break;
			
			case SceneOption.TYPE_INTEGER: // integer option
				ui.decorateSettingsLayout(new IntegerSettingsLayoutDecorator(context, sceneGuid, options, optionDef));
				break;
			}
		}
	}
}
