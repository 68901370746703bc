/*
 * Exposes the installed scenes of the current plugin directory as a JSON array, readable either as
 * a file through openFile or as a string through call. Insert, update, delete and query all throw.
 * Both readers open a read-only DbAdapter and pass it to getInstalledScenesJson, which builds the
 * array. openFile prefers an in-memory pipe and falls back to one static temp file, which is
 * guarded by a class-wide lock.
 */
package com.ixdetia.lightningbug.plugins;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectoryItem;
import com.ixdetia.lightningbug.plugins.dtos.Scene;
import com.ixdetia.lightningbug.plugins.dtos.SceneLoop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmbioContentProvider extends ContentProvider 
{
	/**
	 * Shared by every instance and every call. It is only touched inside the class-level
	 * synchronized block in openFile.
	 */
	private static File tempFile;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		throw new RuntimeException("Operation not supported");
	}

	@Override
	public String getType(Uri uri) 
	{
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		throw new RuntimeException("Operation not supported");
	}

	@Override
	public boolean onCreate() 
	{
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		throw new RuntimeException("Operation not supported");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
	{
		throw new RuntimeException("Operation not supported"); 
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException 
	{
		DbAdapter dbAdapter = null;
		
		try
		{
			dbAdapter = new DbAdapter(getContext());
			dbAdapter.openReadOnly();

			JSONArray json = getInstalledScenesJson(dbAdapter);
	
			//createPipe is looked up by reflection; a temp file is used when it is unavailable
			try 
			{
				 // Index 1 is the write end and index 0 the read end. The whole JSON is written
				 // and closed before the read end is returned, so the reader sees a complete
				 // document.
				 ParcelFileDescriptor fd[] = (ParcelFileDescriptor[]) ParcelFileDescriptor.class.getMethod("createPipe").invoke(null);

				 ParcelFileDescriptor.AutoCloseOutputStream output =
				            new ParcelFileDescriptor.AutoCloseOutputStream(fd[1]);
				 Writer fw = new OutputStreamWriter(output);
				 fw.append(json.toString());
				 fw.flush();
				 fw.close();
				 output.flush();
				 output.close();
				 
				 return fd[0];
			}
			catch (Throwable ex)
			{
				// One call at a time rewrites and opens the shared temp file.
				synchronized (AmbioContentProvider.class)
				{
					// On the first fallback a temp file is created. Later calls delete the old
					// content, and they create a new file only if the old file's directory has
					// disappeared.
					if (tempFile == null)
					{
						tempFile = File.createTempFile("temp", "temp");
						tempFile.deleteOnExit();					
					}
					else
					{
						if (tempFile.exists())
						{
							tempFile.delete();
						}
					
						if (!tempFile.getParentFile().exists())
						{
							tempFile = File.createTempFile("temp", "temp");
							tempFile.deleteOnExit();	
						}
					}
				
					OutputStream os = new FileOutputStream(tempFile);
					Writer fw = new OutputStreamWriter(os);
					fw.append(json.toString());
					fw.flush();
					fw.close();
					os.flush();
					os.close();

					// This returns a read-only descriptor on the rewritten file. The file is
					// removed at VM exit because of deleteOnExit.
					return ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
				}
			}
		}
		catch (Throwable ex)
		{
			// Any failure, including a failure in the DbAdapter or in JSON building, gives the
			// caller null instead of an exception.
			return null;
		}
		finally
		{
			try
			{
				// If the DbAdapter constructor threw, dbAdapter is still null and this throws. A
				// throw here returns null from finally, which replaces any descriptor produced
				// above.
				dbAdapter.close();				
			}
			catch (Throwable ex)
			{
				return null;
			}
		}
	}
	
	/**
	 * The scenes of the installed plugins of the current plugin directory, in openFile's JSON shape.
	 */
	private JSONArray getInstalledScenesJson(DbAdapter dbAdapter) throws JSONException
	{
		PluginDirectory pluginDir = PluginDirectory.getCurrent(getContext());
		JSONArray json = new JSONArray();
		
		// With no current plugin directory, the result is an empty array.
		if (pluginDir != null)
		{
			for (PluginDirectoryItem pluginDirItem : pluginDir.getItems())
			{
				// Plugins that are listed but not installed are skipped.
				if (pluginDirItem.getStatus().getFlags().isInstalled())
				{
					List<Scene> scenes = dbAdapter.getPlugin(pluginDirItem.getId()).getScenes();
					
					for (Scene scene : scenes)
					{
						JSONObject jsonScene = new JSONObject();
						jsonScene.put("id", scene.getId());
						jsonScene.put("name", scene.getName());
						
						// Each scene is reloaded by id to get its loops. For example, one
						// installed plugin with two scenes of one loop each gives two objects,
						// each with a one-element channels array.
						List<SceneLoop> loops = dbAdapter.getScene(scene.getId()).getLoops();
						JSONArray jsonLoops = new JSONArray();
						for (SceneLoop loop : loops)
						{
							JSONObject jsonLoop = new JSONObject();
							jsonLoop.put("id", loop.getLoopId());
							jsonLoop.put("enabled", loop.getOn().booleanValue());
							jsonLoop.put("volume", loop.getVolume());
							jsonLoop.put("frequency", loop.getFrequency());
							jsonLoops.put(jsonLoop);
						}
						jsonScene.put("channels", jsonLoops);
						json.put(jsonScene);
					}
				}
			}
		}
		return json;
	}
	
	/**
	 * Builds the same JSON as openFile and returns it under the key "json". method, arg and extras
	 * are ignored. Returns null on a JSONException.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) 
	{
		DbAdapter dbAdapter;
		
		try
		{
			dbAdapter = new DbAdapter(getContext());
			dbAdapter.openReadOnly();

			Bundle response = new Bundle();
			response.putString("json", getInstalledScenesJson(dbAdapter).toString());
			return response;
		}
		catch (JSONException ex)
		{
		}
		
		return null;
	}
}
