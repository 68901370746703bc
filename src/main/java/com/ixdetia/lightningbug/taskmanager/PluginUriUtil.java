/*
 * Builds the remote URIs for the plugin directory, plugin manifests, plugin archives and the ad
 * units archive by appending fixed paths to one host root.
 */
package com.ixdetia.lightningbug.taskmanager;

import com.ixdetia.lightningbug.common.StringUtil;

public class PluginUriUtil {
	
	/**
	 * Every URI is this root plus a suffix with no separator added, so an override given through
	 * the system property must end with a slash.
	 */
	private static final String REMOTEHOST_ROOT = System.getProperty("lightningbug.pluginHost", "http://cdn.glowfly.example/plugins/");
	private static final String PLUGINSFOLDER_STAGING = "plugins-staging/";
	private static final String PLUGINSFOLDER_PRODUCTION = "plugins/";
	private static final String PLUGINSFOLDER = PLUGINSFOLDER_PRODUCTION;

	
	public static String getDirectoryUri() {
		String branch = "default";
		
		if (!StringUtil.isNullOrEmpty(branch))
			return REMOTEHOST_ROOT + "directory.xml";
		else
			return REMOTEHOST_ROOT + "directory.xml";
	}
	
	
	public static String getPluginManifestUri(String pluginId) {
		// For example, pluginId "abc" gives the root followed by "manifests/abc.xml".
		return REMOTEHOST_ROOT + String.format("manifests/%s.xml",pluginId);
	}
	
	
	public static String getPluginUri(String pluginId) {
		return REMOTEHOST_ROOT + pluginId + ".zip";
	}

	
	/**
	 * The private constructor leaves the class usable only through its static methods.
	 */
	private PluginUriUtil() {
		
	}
	
	public static String getAdUnitsUri() {
		return REMOTEHOST_ROOT + "adunits.zip";
	}
}
