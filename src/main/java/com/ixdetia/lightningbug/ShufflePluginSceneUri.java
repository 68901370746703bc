/*
 * Picks scenes at random from one plugin and encodes the choice as a content URI with pluginId and
 * sceneId query parameters. An instance built from a plugin id loads that plugin's scene ids and
 * draws a first scene. One parsed from such a URI keeps the scene stored in it. next draws again,
 * and toUri renders the current pair.
 */
package com.ixdetia.lightningbug;

import android.content.Context;
import android.net.Uri;

import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.plugins.DbAdapter;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.Scene;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ShufflePluginSceneUri {
	private static final String authority = "com.lightningbug";
	private static final String shuffleSegment = "shuffle";
	private Random mR = new Random();
	private String mPluginId;
	private String mSceneId = "0";
	private String[] mSceneIds;
	
	public String getPluginId(){
		return mPluginId;
	}
	public String getSceneId(){
		return mSceneId;
	}
	
	/**
	 * A plain prefix test against contentUri; the query parameters are not checked.
	 */
	public static boolean isShufflePluginSceneUri(String uriAsString){
		return uriAsString.startsWith(contentUri.toString());		
	}
	
	public static final Uri contentUri = Uri.parse(String.format("content://%s/%s/", authority,shuffleSegment));
	
	public static ShufflePluginSceneUri fromPluginId(Context context,String pluginId){	
		if(StringUtil.isNullOrEmpty(pluginId)){
			throw new IllegalArgumentException("pluginId");
		}
		
		return new ShufflePluginSceneUri(context,pluginId,getSceneIds(context,pluginId));
	}
	
	public static ShufflePluginSceneUri fromUri(Context context, String uriAsString){
		if(StringUtil.isNullOrEmpty(uriAsString)){
			throw new IllegalArgumentException("uriAsString");
		}
		Uri uri = Uri.parse(uriAsString);
		
		return new ShufflePluginSceneUri(
				context,
				uri.getQueryParameter("pluginId"),
				getSceneIds(context,uri.getQueryParameter("pluginId")),
				uri.getQueryParameter("sceneId"));		
	}
	
	/**
	 * Opens the adapter read-only and closes it before walking the plugin's scenes; the array
	 * keeps the scenes' order.
	 */
	private static String[] getSceneIds(Context context,String pluginId){
		DbAdapter dbAdapter = new DbAdapter(context);
		dbAdapter.openReadOnly();
		Plugin plugin = dbAdapter.getPlugin(pluginId);
		dbAdapter.close();
		
		List<String> ids = new ArrayList<String>();
		for(Scene scene : plugin.getScenes()){
			ids.add(scene.getId());
		}
		return ids.toArray(new String[ids.size()]);		
	}
	
	private ShufflePluginSceneUri(Context context, String pluginId, String[] sceneIds){
		mPluginId = pluginId;
		mSceneIds = sceneIds;
		// Draws the first scene, so an instance built from a plugin id starts on a random scene,
		// or on "0" when the plugin has none.
		next();
	}
	private ShufflePluginSceneUri(Context context, String pluginId, String[] sceneIds, String sceneId){
		mPluginId = pluginId;
		mSceneIds = sceneIds;
		mSceneId = sceneId;
	}
	
	/**Picks a random scene that differs from the current one, when more than one is available.*/
	public ShufflePluginSceneUri next(){
		if(mSceneIds.length > 0){
			String nextSceneId = mSceneIds[mR.nextInt(mSceneIds.length)];
			// Redraws until the pick differs from the current id, ignoring case. For example, with
			// ids a and b and current a, it loops until b is drawn. A single id is kept even if it
			// equals the current one.
			while(mSceneIds.length > 1 && nextSceneId.equalsIgnoreCase(mSceneId)){
				nextSceneId = mSceneIds[mR.nextInt(mSceneIds.length)];
			}
			mSceneId = nextSceneId;
		}else{
			mSceneId = "0";
		}
		return this;
	}
	
	
	public Uri toUri(){
		return Uri.parse(String.format("%s?pluginId=%s&sceneId=%s", contentUri,mPluginId,mSceneId));		
	}
	
	public String toString(){
		return toUri().toString();
	}
}
