/*
 * Defines the broadcast action names for the plugin directory, download, decompress and install
 * steps, plus helpers that send them restricted to the app's own package and read the plugin id
 * back from a received intent. Six of the actions concern a single plugin and carry a plugin id
 * extra. requiresPluginId names those six, and the one-argument broadcast refuses them, so it can
 * never send one without an id.
 */
package com.ixdetia.lightningbug.taskmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class PluginIntent extends Intent
{
	// intents for the plugin directory
	public static final String ACTION_DOWNLOAD_DIRECTORY = "com.ixdetia.lightningbug.actions.plugins.DOWNLOAD_DIRECTORY";
	public static final String ACTION_DOWNLOAD_DIRECTORY_COMPLETE = "com.ixdetia.lightningbug.actions.plugins.DOWNLOAD_DIRECTORY_COMPLETE";
	public static final String ACTION_INSTALL_DIRECTORY = "com.ixdetia.lightningbug.actions.plugins.INSTALL_DIRECTORY";
	public static final String ACTION_INSTALL_DIRECTORY_COMPLETE = "com.ixdetia.lightningbug.actions.plugins.INSTALL_DIRECTORY_COMPLETE";

	// intents for the download manager
	public static final String ACTION_DOWNLOAD_ADUNITS = "com.ixdetia.lightningbug.actions.plugins.DOWNLOAD_ADUNITS";
	public static final String ACTION_DOWNLOAD_ADUNITS_COMPLETE = "com.ixdetia.lightningbug.actions.plugins.DOWNLOAD_ADUNITS_COMPLETE";
	public static final String ACTION_DOWNLOAD_PLUGIN = "com.ixdetia.lightningbug.actions.plugins.DOWNLOAD_PLUGIN";
	public static final String ACTION_DOWNLOAD_PLUGIN_COMPLETE="com.ixdetia.lightningbug.actions.plugins.DOWNLOAD_PLUGIN_COMPLETE";
	public static final String ACTION_DECOMPRESS_ADUNITS = "com.ixdetia.lightningbug.actions.plugins.DECOMPRESS_ADUNITS";
	public static final String ACTION_DECOMPRESS_ADUNITS_COMPLETE = "com.ixdetia.lightningbug.actions.plugins.DECOMPRESS_ADUNITS_COMPLETE";
	public static final String ACTION_DECOMPRESS_PLUGIN = "com.ixdetia.lightningbug.actions.plugins.DECOMPRESS_PLUGIN";
	public static final String ACTION_DECOMPRESS_PLUGIN_COMPLETE = "com.ixdetia.lightningbug.actions.plugins.DECOMPRESS_PLUGIN_COMPLETE";
	
	// intents for the plugin package managers
	public static final String ACTION_INSTALL_PLUGIN = "com.ixdetia.lightningbug.actions.plugins.INSTALL_PLUGIN";
	public static final String ACTION_INSTALL_PLUGIN_COMPLETE = "com.ixdetia.lightningbug.actions.plugins.INSTALL_PLUGIN_COMPLETE";
	
	private static final String PLUGINID_EXTRAS_KEY = "com.ixdetia.lightningbug.actions.plugins.pluginId";

	/**
	 * The comparison ignores case, and only the six per-plugin actions match; the directory and
	 * adunits actions return false.
	 */
	public static boolean requiresPluginId(String action)
	{
		return (	action.equalsIgnoreCase(ACTION_INSTALL_PLUGIN)
					|| action.equalsIgnoreCase(ACTION_INSTALL_PLUGIN_COMPLETE)
					|| action.equalsIgnoreCase(ACTION_DOWNLOAD_PLUGIN)
					|| action.equalsIgnoreCase(ACTION_DOWNLOAD_PLUGIN_COMPLETE)
					|| action.equalsIgnoreCase(ACTION_DECOMPRESS_PLUGIN)
					|| action.equalsIgnoreCase(ACTION_DECOMPRESS_PLUGIN_COMPLETE)	);
	}
	
	/**
	 * Returns null when the extras lack the plugin id key, as for a DOWNLOAD_DIRECTORY broadcast.
	 */
	public static String getPluginId(Intent intent)
	{
		Bundle extras = intent.getExtras();
		if(extras.containsKey(PLUGINID_EXTRAS_KEY))
			return extras.getString(PLUGINID_EXTRAS_KEY);
		else
			return null;
	}
	
	public static void broadcastPluginIntent(Context context, String action)
	{
		if(requiresPluginId(action))
			throw new IllegalArgumentException(action + " requires a pluginId");
			
		PluginIntent intent = new PluginIntent(action);
		// setPackage limits delivery to receivers in this application package.
		intent.setPackage("com.ixdetia.lightningbug");
		context.sendBroadcast(intent);
	}
	
	/**
	 * This overload does not check the action, so it can also attach an id to an action that does
	 * not require one.
	 */
	public static void broadcastPluginIntent(Context context, String action, String pluginId)
	{
		PluginIntent intent = new PluginIntent(action);
		intent.putExtra(PLUGINID_EXTRAS_KEY, pluginId);
		intent.setPackage("com.ixdetia.lightningbug");
		context.sendBroadcast(intent);
	}

	public String getPluginId()
	{
		return this.getExtras().getString(PLUGINID_EXTRAS_KEY);
	}
	
	/**
	 * Private, so instances come only from the static broadcast helpers, which always set the
	 * package before sending.
	 */
	private PluginIntent(String action)
	{
		super(action);
	}
}
