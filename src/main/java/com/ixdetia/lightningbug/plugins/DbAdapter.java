/*
 * Keeps the app's plugin data in a local SQLite database and turns rows into plugin objects and
 * back. A nested SQLiteOpenHelper builds the schema and moves a version 1 file to version 2. The
 * adapter holds one SQLiteDatabase handle, which a caller opens with openReadOnly or openWritable
 * before any query and releases with close. Plugin, loop and directory rows store their XML
 * manifests whole, with a few columns copied out for lookup and ordering. Scene loops and scene
 * options live in their own rows and columns, so user edits can differ from the manifest. Most
 * writes use INSERT OR REPLACE keyed on string ids, so saving the same id again overwrites the row
 * instead of adding a second one.
 */
package com.ixdetia.lightningbug.plugins;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixdetia.lightningbug.Session;
import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.common.dtos.SceneOptionsCollection;
import com.ixdetia.lightningbug.plugins.dtos.Loop;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectoryItem;
import com.ixdetia.lightningbug.plugins.dtos.Scene;
import com.ixdetia.lightningbug.plugins.dtos.SceneLoop;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * Each instance wraps one helper and one database handle. Every query and write method reads mDb
 * directly, so it needs an earlier open call on the same instance.
 */
public class DbAdapter
{
	// database 
	public static final String db_NAME = "lightningbug.db";
	/**
	 * Passed to the helper as the schema version. onUpgrade only converts from 1 to 2, so raising
	 * this number also needs a matching branch there.
	 */
	public static final int db_VERSION = 2;
	
	// tables and columns
	public static final String tblPLUGINDIRECTORY = "pluginDirectory";
	public static final String tblPLUGINDIRECTORY_colID = "_id";
	/**
	 * The directory table keeps at most one row: every read filters on this key, and every write
	 * replaces the row that has it.
	 */
	public static final String tblPLUGINDIRECTORY_colID_singletonId = "0";
	public static final String tblPLUGINDIRECTORY_colDIRECTORYXML = "directoryXml";
	/**
	 * Stored as TEXT that holds epoch milliseconds in decimal; getPluginDirectoryLastUpdate parses
	 * it back into a Calendar.
	 */
	public static final String tblPLUGINDIRECTORY_colLASTUPDATE = "lastUpdate";
	
	public static final String tblPLUGINSTATUS = "plugin_status";
	public static final String tblPLUGINSTATUS_colID = "_id"; // pluginid
	public static final String tblPLUGINSTATUS_colSessionId = "sessionId";
	public static final String tblPLUGINSTATUS_colLASTUPDATE = "lastUpdate";
	/**
	 * Holds the int form of a PluginStatusFlagMask. toIntMask writes it, and the mask's int
	 * constructor reads it back.
	 */
	public static final String tblPLUGINSTATUS_colFLAGS = "flags";
	public static final String tblPLUGINSTATUS_colMESSAGE = "message";
	public static final String tblPLUGINSTATUS_col_PROGRESSGOAL = "progressGoal";
	public static final String tblPLUGINSTATUS_col_PROGRESSMADE = "progressMade";
	public static final String tblPLUGINSTATUS_col_PROGRESSRATE = "progressRate";

	public static final String tblPLUGINS = "plugins";
	public static final String tblPLUGINS_colID = "_id";
	public static final String tblPLUGINS_colNAME = "name";
	public static final String tblPLUGINS_colVERSION = "version";
	/**
	 * Sentinel for a version that was never set. It is the column default, and it also fills rows
	 * that existed before the column was added. getPluginVersions replaces it with the version
	 * from the manifest.
	 */
	public static final int tblPLUGINS_colVERSION_DEFAULT = -555;
	public static final String tblPLUGINS_colLASTUPDATE = "lastUpdate";
	/**
	 * The full manifest; getPlugin and getPlugins rebuild Plugin objects from this column alone.
	 */
	public static final String tblPLUGINS_colMANIFESTXML = "manifestXml";
	
	public static final String tblLOOPS = "loops";
	public static final String tblLOOPS_colID = "_id";
	public static final String tblLOOPS_colPLUGINFK = "fk_pluginId";
	public static final String tblLOOPS_colNAME = "name";
	public static final String tblLOOPS_colCATEGORY = "category";
	public static final String tblLOOPS_colMANIFESTXML = "manifestXml";
	public static final String tblLOOPS_idxNAME = "idx_loops_name";
	public static final String tblLOOPS_idxCATEGORY = "idx_loops_category";
	
	public static final String tblSCENESXLOOPS = "scenesXloops";
	public static final String tblSCENESXLOOPS_colID = "_id";
	public static final String tblSCENESXLOOPS_colSCENEFK = "fk_sceneId";
	public static final String tblSCENESXLOOPS_colLOOPFK = "fk_loopId";
	/**
	 * Stored as 1 or 0; readers treat any non-zero value as on.
	 */
	public static final String tblSCENESXLOOPS_colENABLED = "enabled";
	public static final String tblSCENESXLOOPS_colVOLUME = "volume";
	public static final String tblSCENESXLOOPS_colFREQUENCY = "frequency";
	public static final String tblSCENESXLOOPS_colCHANNEL = "channel";
	public static final String tblSCENESXLOOPS_idxSCENEFK = "idx_scenesXloops_fk_sceneId";
	public static final String tblSCENESXLOOPS_idxCHANNEL = "idx_scenesXloops_channel";
	
	public static final String tblSCENES = "scenes";
	public static final String tblSCENES_colID = "_id";
	public static final String tblSCENES_colPLUGINFK = "fk_pluginId";
	public static final String tblSCENES_colNAME = "name";
	public static final String tblSCENES_colCATEGORY = "category";
	public static final String tblSCENES_colRENDERMANAGERCLASSPATH = "renderManagerClassPath";
	/**
	 * Scene options as XML. NULL or an empty string both mean no options, and insertOrUpdateScene
	 * carries the value across row replacements.
	 */
	public static final String tblSCENES_colOPTIONS = "options";
	public static final String tblSCENES_idxCATEGORY = "idx_scenes_category";
	
	// ================================================
	
	private SQLiteDatabase mDb;
	/**
	 * The helper creates or upgrades the database file the first time a handle is requested, not
	 * in the constructor.
	 */
	private final DbHelper mDbHelper;
	private final Context mContext;
	
	public DbAdapter(Context context)
	{
		mContext = context;
		mDbHelper = new DbHelper(context, db_NAME, null, db_VERSION);
	}

	/**
	 * Closes any handle already held before asking the helper for a new one, so switching between
	 * read-only and writable use leaves a single handle in play.
	 */
	public void openReadOnly()
	{
		if (mDb != null)
		{
			close();
		}
		mDb = mDbHelper.getReadableDatabase();
	}
	
	/**
	 * Usual Android pattern: call begin, do the writes, call setTransactionSuccessful, then call
	 * endTransaction in every case. Ending without the success mark rolls all the writes back.
	 */
	public void beginTransaction()
	{
		mDb.beginTransaction();
	}
	
	public void setTransactionSuccessful()
	{
		mDb.setTransactionSuccessful();
	}
	
	public void endTransaction()
	{
		mDb.endTransaction();
	}

	/**
	 * Needed before any insert, update or delete, and before getPluginVersions, which can write
	 * while it reads.
	 */
	public void openWritable()
	{
		if (mDb != null)
		{
			close();
		}
		mDb = mDbHelper.getWritableDatabase();
	}
	
	/**
	 * mDb is not cleared here, so the field still refers to the closed handle afterwards.
	 */
	public void close() {
		if (mDb != null)
		{
			mDb.close();
		}
	}
	
	// ================================================
	// plugin directory methods
	// ================================================
	
	public Calendar getPluginDirectoryLastUpdate()
	{
		// Starts as the current time, but every path below overwrites it. A caller gets epoch zero
		// when no directory has been stored or when the stored text is not a number.
		Calendar result = Calendar.getInstance();
		
		Cursor cursor = mDb.query(tblPLUGINDIRECTORY, 
						new String[] {	tblPLUGINDIRECTORY_colLASTUPDATE },
						tblPLUGINDIRECTORY_colID + "=?",
						new String[] {	tblPLUGINDIRECTORY_colID_singletonId },
						null, null, null);
		
		if (!cursor.moveToFirst())
		{
			cursor.close();
			result.setTimeInMillis(0);
			return result;
		}
		
		// A stored value of "1500" becomes a Calendar set 1.5 seconds after the epoch.
		String lastUpdate = cursor.getString(0);
		cursor.close();
		
		try
		{
			// The catch covers non-numeric text and a null string, both of which make parseLong
			// throw NumberFormatException.
			result.setTimeInMillis(Long.parseLong(lastUpdate));
		}
		catch (Exception e)
		{
			// completely be safe
			result.setTimeInMillis(0);
		}
		
		return result;
	}
	
	/**
	 * Returns null when no directory row exists; otherwise passes the stored XML to
	 * PluginDirectory.fromXml.
	 */
	public PluginDirectory getPluginDirectory()
	{
		Cursor cursor = mDb.query(tblPLUGINDIRECTORY, 
				new String[] {	tblPLUGINDIRECTORY_colDIRECTORYXML },
				tblPLUGINDIRECTORY_colID + "=?",
				new String[] {	tblPLUGINDIRECTORY_colID_singletonId },
				null, null, null);

		if (!cursor.moveToFirst())
		{
			cursor.close();
			return null;
		}
		
		String directoryXml = cursor.getString(0);
		cursor.close();
		
		return PluginDirectory.fromXml(directoryXml);
	}
	
	public void insertOrUpdatePluginDirectory(PluginDirectory directory)
	{
		// Stamps the row with the current time in milliseconds.
		insertOrUpdatePluginDirectory(directory, Calendar.getInstance().getTimeInMillis());
	}
	
	public void insertOrUpdatePluginDirectory(PluginDirectory directory, long timestamp)
	{
    	// INSERT OR REPLACE on the fixed key 0 makes this both the first insert and every later
    	// update of the single directory row.
    	String sql = "INSERT OR REPLACE INTO " + (tblPLUGINDIRECTORY + String.format(" (%s, %s, %s) ", tblPLUGINDIRECTORY_colID, tblPLUGINDIRECTORY_colDIRECTORYXML, tblPLUGINDIRECTORY_colLASTUPDATE)) + " VALUES " + " (?, ?, ?)";
   		// The timestamp goes in as decimal text to match the TEXT column and the parsing in
   		// getPluginDirectoryLastUpdate.
   		mDb.execSQL(sql, new String[] { tblPLUGINDIRECTORY_colID_singletonId, PluginDirectory.toXml(directory), Long.toString(timestamp) });
	}
	
	// ================================================
	// plugin_status table methods
	// ================================================
	
	public void insertOrUpdatePluginStatus(Plugin.PluginStatusInfo pluginStatusInfo)
	{
		// Overwrites the caller's session id with the current one before saving, so the object
		// passed in is changed as well.
		pluginStatusInfo.setSessionId(Session.getSessionId(mContext));
		long timestamp = Calendar.getInstance().getTimeInMillis();
		
		// Keeps one row per plugin id. Each call rewrites every column of that row from this
		// object and refreshes the last-update time.
		String sql = "INSERT OR REPLACE INTO " + 
				(tblPLUGINSTATUS + String.format(" (%s, %s, %s, %s, %s, %s, %s, %s) ",  
						tblPLUGINSTATUS_colID, 
						tblPLUGINSTATUS_colSessionId,
						tblPLUGINSTATUS_colLASTUPDATE,
						tblPLUGINSTATUS_colFLAGS,
						tblPLUGINSTATUS_colMESSAGE,
						tblPLUGINSTATUS_col_PROGRESSGOAL,
						tblPLUGINSTATUS_col_PROGRESSMADE,
						tblPLUGINSTATUS_col_PROGRESSRATE 
						)) + " VALUES " + " (?, ?, ?, ?, ?, ?, ?, ?)";
   		mDb.execSQL(sql, new String[] { pluginStatusInfo.getPluginId(), pluginStatusInfo.getSessionId(), Long.toString(timestamp), Integer.toString(pluginStatusInfo.getFlags().toIntMask()), pluginStatusInfo.getMessage(), Integer.toString(pluginStatusInfo.getProgressGoal()), Integer.toString(pluginStatusInfo.getProgressMade()), Float.toString(pluginStatusInfo.getProgressRate()) });
	}
	
	/**
	 * Returns every stored status in the table's own order, or an empty array when there are none.
	 * The last-update column is written but not read back here.
	 */
	public Plugin.PluginStatusInfo[] getPluginStatuses()
	{
		ArrayList<Plugin.PluginStatusInfo> result = new ArrayList<Plugin.PluginStatusInfo>();
		
		Cursor cursor = mDb.query(tblPLUGINSTATUS, 
						new String[] { tblPLUGINSTATUS_colID, 
								tblPLUGINSTATUS_colSessionId,								
								tblPLUGINSTATUS_colFLAGS,
								tblPLUGINSTATUS_colMESSAGE,
								tblPLUGINSTATUS_col_PROGRESSGOAL,
								tblPLUGINSTATUS_col_PROGRESSMADE,
								tblPLUGINSTATUS_col_PROGRESSRATE },
						null, null, null, null, null);

		while (cursor.moveToNext())
		{
			Plugin.PluginStatusInfo info = new Plugin.PluginStatusInfo();

			info.setPluginId(cursor.getString(0));
			info.setSessionId(cursor.getString(1));
			// Rebuilds the flag mask from the stored int.
			info.setFlags(new Plugin.PluginStatusFlagMask(cursor.getInt(2)));
			info.setMessage(cursor.getString(3));
			info.setProgressGoal(cursor.getInt(4));
			info.setProgressMade(cursor.getInt(5));
			info.setProgressRate(cursor.getFloat(6));
			
			result.add(info);
		}
		
		cursor.close();
		
		return result.toArray(new Plugin.PluginStatusInfo[result.size()]);
	}
	
	
	// ================================================
	// plugins table methods
	// ================================================

	public String[] getPluginIds()
	{
		ArrayList<String> result = new ArrayList<String>();
		
		// Sorted by plugin name, so the ids come back in name order, not id order.
		Cursor cursor = mDb.query(	tblPLUGINS, 
									new String[] { tblPLUGINS_colID },
									null, null, null, null,
									tblPLUGINS_colNAME);

		while (cursor.moveToNext())
		{
			result.add(cursor.getString(0));
		}
		cursor.close();
			
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Needs a writable database: rows that still hold the sentinel version are corrected in place
	 * while this cursor is being read.
	 */
	public Plugin.PluginVersionInfo[] getPluginVersions()
	{
		ArrayList<Plugin.PluginVersionInfo> result = new ArrayList<Plugin.PluginVersionInfo>();
		
		Cursor cursor = mDb.query(	tblPLUGINS, 
								new String[] { 	tblPLUGINS_colID, 
												tblPLUGINS_colVERSION },
								null, null, null, null, null);

		while (cursor.moveToNext())
		{
			Plugin.PluginVersionInfo versionInfo = new Plugin.PluginVersionInfo();
			versionInfo.setPluginId(cursor.getString(0));
			versionInfo.setVersion(cursor.getInt(1));

			// rows stored before the version column existed still hold the default; fill in from the manifest.
			if (versionInfo.getVersion() == tblPLUGINS_colVERSION_DEFAULT)
			{
				// Looks up the manifest by id on the same handle while the outer cursor stays
				// open.
				Plugin plugin = getPlugin(versionInfo.getPluginId());
				if (plugin != null)
				{
					// A manifest with no version counts as version 1. For example, a sentinel row
					// whose manifest version is empty is stored and returned as 1.
					if (StringUtil.isNullOrEmpty(plugin.getVersion()))
					{
						plugin.setVersion("1");
					}
					
					// The manifest version has to be an integer string; anything else makes
					// parseInt throw NumberFormatException out of this method.
					versionInfo.setVersion(Integer.parseInt(plugin.getVersion()));
					// Writing the value back means later calls see a real version and skip the
					// manifest lookup for this plugin.
					updatePluginVersion(versionInfo);
				}
			}

			result.add(versionInfo);
		}
		cursor.close();
			
		return result.toArray(new Plugin.PluginVersionInfo[result.size()]);
	}
	
	/**
	 * Updates only the version column of the row with that id; an unknown id changes nothing.
	 */
	public void updatePluginVersion(Plugin.PluginVersionInfo versionInfo)
	{
		ContentValues vals = new ContentValues(1);
		vals.put(tblPLUGINS_colVERSION, versionInfo.getVersion());
		mDb.update(tblPLUGINS, vals, tblPLUGINS_colID + "=?", new String[] { versionInfo.getPluginId() });
		
	}

	/**
	 * Every stored plugin, rebuilt from its manifest XML, in the table's own order.
	 */
	public Plugin[] getPlugins()
	{
		ArrayList<Plugin> result = new ArrayList<Plugin>();
		
		Cursor cursor = mDb.query(	tblPLUGINS, 
									new String[] { 	tblPLUGINS_colMANIFESTXML },
									null, null, null, null, null);
		
		while (cursor.moveToNext())
		{
			String pluginXml = cursor.getString(0);
			result.add(Plugin.fromXml(pluginXml));
		}
		cursor.close();
		
		return result.toArray(new Plugin[result.size()]);
	}
	
	/**
	 * Returns null when no plugin has that id.
	 */
	public Plugin getPlugin(String pluginId)
	{
		Cursor cursor = mDb.query(	tblPLUGINS, 
									new String[] { 	tblPLUGINS_colMANIFESTXML },
									tblPLUGINS_colID + "=?",
									new String[] {	pluginId },
									null, null, null);
		
		if (!cursor.moveToFirst())
		{
			cursor.close();
			return null;
		}

		String pluginXml = cursor.getString(0);
		cursor.close();
			
		return Plugin.fromXml(pluginXml);
	}
	
	/**
	 * Saves the plugin row, then each of its loops and scenes with the plugin id as their foreign
	 * key. Nothing here deletes, so rows for loops or scenes that are no longer in the manifest
	 * stay in place. Callers who want all-or-nothing can wrap the call in beginTransaction and
	 * endTransaction.
	 */
	public void insertOrUpdatePlugin(Plugin plugin)
	{
		long timestamp = Calendar.getInstance().getTimeInMillis();
		
		// Under OR REPLACE, a null version breaks the NOT NULL rule and SQLite stores the column
		// default instead. Such a plugin gets the -555 sentinel, which getPluginVersions later
		// fills in from the manifest.
		String pluginSql = "INSERT OR REPLACE INTO " + 
				(tblPLUGINS + String.format(" (%s, %s, %s, %s, %s) ", tblPLUGINS_colID, tblPLUGINS_colNAME, tblPLUGINS_colVERSION, tblPLUGINS_colLASTUPDATE, tblPLUGINS_colMANIFESTXML)) + 
				" VALUES " + " (?, ?, ?, ?, ?)";
   		mDb.execSQL(pluginSql, new String[] { plugin.getId(), plugin.getName(), plugin.getVersion(), Long.toString(timestamp), Plugin.toXml(plugin) });
   	
   		for (Loop loop : plugin.getLoops())
   		{
   			// Gives each manifest loop its plugin key before its row is written.
   			loop.setPluginFk(plugin.getId());
   			insertOrUpdateLoop(loop);
   		}
   		
   		
   		for (Scene scene : plugin.getScenes())
   		{
   			scene.setPluginFk(plugin.getId());
   			insertOrUpdateScene(scene);
   		}
	}
	
	/**
	 * Stores the loop XML next to its name and category, the two indexed columns.
	 */
	private void insertOrUpdateLoop(Loop loop)
	{
		String loopSql = "INSERT OR REPLACE INTO " + 
				(tblLOOPS + String.format(" (%s, %s, %s, %s, %s) ", tblLOOPS_colID, tblLOOPS_colPLUGINFK, tblLOOPS_colNAME, tblLOOPS_colCATEGORY, tblLOOPS_colMANIFESTXML)) + 
				" VALUES " + " (?, ?, ?, ?, ?)";
   		mDb.execSQL(loopSql, new String[] { loop.getId(), loop.getPluginFk(), loop.getName(), loop.getCategory(), Loop.toXml(loop) });
	}
	
	/**
	 * Replaces the scene row but keeps its options, and adds the manifest's loop rows only when
	 * the scene has none yet.
	 */
	private void insertOrUpdateScene(Scene scene)
	{
		String sceneSql = "INSERT OR REPLACE INTO " + 
				(tblSCENES + String.format(" (%s, %s, %s, %s, %s, %s) ", tblSCENES_colID, tblSCENES_colPLUGINFK, tblSCENES_colNAME, tblSCENES_colCATEGORY, tblSCENES_colRENDERMANAGERCLASSPATH, tblSCENES_colOPTIONS)) + 
				" VALUES " + " (?, ?, ?, ?, ?, (SELECT " + tblSCENES_colOPTIONS + " FROM " + tblSCENES + " WHERE " + tblSCENES_colID + "=?))";
   		// INSERT OR REPLACE deletes the old row and writes a new one. The options column is copied
   		// from the old row, so re-saving a scene keeps the user's options; a new scene gets NULL,
   		// which getSceneOptions() reads back as an empty collection.
   		mDb.execSQL(sceneSql, new String[] { scene.getId(), scene.getPluginFk(), scene.getName(), scene.getCategory(), scene.getRenderManagerClassPath(), scene.getId() });
   		
   		// do not wipe out existing loops here--so have to check
   		Cursor cursor = mDb.query(	tblSCENESXLOOPS, 
				new String[] { 	tblSCENESXLOOPS_colID },
				tblSCENESXLOOPS_colSCENEFK + "=?",
				new String[] {	scene.getId() },
				null, null, null);

   		// With one or more rows, the saved loops stay as the user left them. With none, the
   		// manifest's loops seed the scene.
   		boolean sceneLoopsExist = (cursor.getCount() > 0);
   		cursor.close();

   		if (!sceneLoopsExist)
   		{
   			for (SceneLoop sceneLoop : scene.getLoops())
   			{
   				insertSceneLoop(scene, sceneLoop);
   			}
   		}
	}
	
	private void insertSceneLoop(Scene scene, SceneLoop sceneLoop)
	{
		insertSceneLoop(scene.getId(), sceneLoop);
	}
	
	/**
	 * Uses plain INSERT, not OR REPLACE, so an id already in the table makes execSQL throw an
	 * SQLException. An empty or null id is generated instead.
	 */
	public void insertSceneLoop(String sceneId, SceneLoop sceneLoop)
	{
		if (StringUtil.isNullOrEmpty(sceneLoop.getId()))
		{
			// The new UUID is written back to the caller's SceneLoop, so the caller knows the
			// stored id afterwards.
			sceneLoop.setId(UUID.randomUUID().toString());
		}

		String sceneXloopSql = "INSERT INTO " +
				(tblSCENESXLOOPS + String.format(" (%s, %s, %s, %s, %s, %s, %s) ",
						tblSCENESXLOOPS_colID,
						tblSCENESXLOOPS_colSCENEFK,
						tblSCENESXLOOPS_colLOOPFK,
						tblSCENESXLOOPS_colENABLED,
						tblSCENESXLOOPS_colVOLUME,
						tblSCENESXLOOPS_colFREQUENCY,
						tblSCENESXLOOPS_colCHANNEL
						)) +
				" VALUES " + " (?, ?, ?, ?, ?, ?, ?)";
   		// The enabled flag goes in as the text "1" or "0", which the INTEGER column stores as a
   		// number.
   		mDb.execSQL(sceneXloopSql,
   				new String[] {
					sceneLoop.getId(),
					sceneId,
					sceneLoop.getLoopId(),
					Integer.toString(sceneLoop.getOn() ? 1 : 0),
					Integer.toString(sceneLoop.getVolume()),
					Integer.toString(sceneLoop.getFrequency()),
					Integer.toString(sceneLoop.getChannel())
				});
	}
	
	/**
	 * Builds a scene in two queries: its own row, then its loop rows joined to their loops.
	 * Returns null when the scene id is unknown. Options are not loaded here; getSceneOptions
	 * reads them.
	 */
	public Scene getScene(String sceneId)
	{
		Cursor cursor = mDb.query(	tblSCENES, 
									new String[] { 	tblSCENES_colID,
													tblSCENES_colPLUGINFK,
													tblSCENES_colNAME,
													tblSCENES_colCATEGORY,
													tblSCENES_colRENDERMANAGERCLASSPATH },
									tblSCENES_colID + "=?",
									new String[] {	sceneId },
									null, null, null);
		
		if (!cursor.moveToFirst())
		{
			cursor.close();
			return null;
		}
		
		Scene scene = new Scene();
		scene.setId(cursor.getString(0));
		scene.setPluginFk(cursor.getString(1));
		scene.setName(cursor.getString(2));
		scene.setCategory(cursor.getString(3));
		scene.setRenderManagerClassPath(cursor.getString(4));
		
		cursor.close();

		String query = 	" SELECT " + tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colID + ", " +
										tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colSCENEFK + ", " +
										tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colLOOPFK + ", " +
										tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colENABLED + ", " +
										tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colVOLUME + ", " +
										tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colFREQUENCY + ", " +
										tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colCHANNEL + ", " +
										tblLOOPS + "." + tblLOOPS_colMANIFESTXML + ", " +
										tblLOOPS + "." + tblLOOPS_colPLUGINFK +
								" FROM " + tblSCENESXLOOPS +
								" INNER JOIN " + tblLOOPS + 
								" ON " + tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colLOOPFK + "=" + tblLOOPS + "." + tblLOOPS_colID +  
								" WHERE " + tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colSCENEFK + "=?" +
								" ORDER BY " + tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colCHANNEL;

		// The inner join skips any scene loop whose loop id has no row in the loops table. Rows
		// come back sorted by channel.
		cursor = mDb.rawQuery(query, new String[] { sceneId } );
		
		while (cursor.moveToNext())
		{
			SceneLoop sceneLoop = new SceneLoop();
			sceneLoop.setId(cursor.getString(0));
			sceneLoop.setSceneId(cursor.getString(1));
			sceneLoop.setLoopId(cursor.getString(2));
			sceneLoop.setOn(cursor.getInt(3) != 0);
			sceneLoop.setVolume(cursor.getInt(4));
			sceneLoop.setFrequency(cursor.getInt(5));
			sceneLoop.setChannel(cursor.getInt(6));

			String loopXml = cursor.getString(7);

			// streaming loops are marked permanent
			Loop loop = Loop.fromXml(loopXml);
			sceneLoop.setPermanent(loop.getStreaming());

			// The plugin key comes from the loops row and replaces whatever the parsed XML set.
			loop.setPluginFk(cursor.getString(8));
			sceneLoop.setLoop(loop);
			
			scene.addLoop(sceneLoop);
		}
		cursor.close();
			
		return scene;
	}

	/**
	 * Returns null when no scene loop has that id, and also when its loop row is missing, because
	 * of the inner join.
	 */
	public SceneLoop getSceneLoop(String sceneLoopId)
	{
		// same join as getScene(), filtered by the scene loop id
		String query = 	" SELECT " + tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colID + ", " +
				tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colSCENEFK + ", " +
				tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colLOOPFK + ", " +
				tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colENABLED + ", " +
				tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colVOLUME + ", " +
				tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colFREQUENCY + ", " +
				tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colCHANNEL + ", " +
				tblLOOPS + "." + tblLOOPS_colMANIFESTXML + ", " +
				tblLOOPS + "." + tblLOOPS_colPLUGINFK +
				" FROM " + tblSCENESXLOOPS +
				" INNER JOIN " + tblLOOPS +
				" ON " + tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colLOOPFK + "=" + tblLOOPS + "." + tblLOOPS_colID +
				" WHERE " + tblSCENESXLOOPS + "." + tblSCENESXLOOPS_colID + "=?";

		Cursor cursor = mDb.rawQuery(query, new String[] { sceneLoopId } );
		// The finally block closes the cursor on both return paths, and also if XML parsing
		// throws.
		try
		{
			if (cursor.moveToFirst() == false)
			{
				return null;
			}

			SceneLoop sceneLoop = new SceneLoop();
			sceneLoop.setId(cursor.getString(0));
			sceneLoop.setSceneId(cursor.getString(1));
			sceneLoop.setLoopId(cursor.getString(2));
			sceneLoop.setOn(cursor.getInt(3) != 0);
			sceneLoop.setVolume(cursor.getInt(4));
			sceneLoop.setFrequency(cursor.getInt(5));
			sceneLoop.setChannel(cursor.getInt(6));

			String loopXml = cursor.getString(7);

			Loop loop = Loop.fromXml(loopXml);
			loop.setPluginFk(cursor.getString(8));
			sceneLoop.setLoop(loop);

			return sceneLoop;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Reads only the name column; returns null for an unknown scene id.
	 */
	public String getSceneName(String sceneId)
	{
		Cursor cursor = mDb.query(	tblSCENES,
				new String[] {	tblSCENES_colNAME },
				tblSCENES_colID + "=?",
				new String[] {	sceneId },
				null, null, null);

		if (!cursor.moveToFirst())
		{
			cursor.close();
			return null;
		}

		String sceneName = cursor.getString(0);
		cursor.close();

		return sceneName;
	}
	
	/**
	 * Never returns null. An unknown scene, a NULL or empty column, and XML that fails to parse
	 * all give an empty collection; the parse failure is also logged.
	 */
	public SceneOptionsCollection getSceneOptions(String sceneId)
	{
		Cursor cursor = mDb.query(	tblSCENES, 
				new String[] { 	tblSCENES_colOPTIONS },
				tblSCENES_colID + "=?",
				new String[] {	sceneId },
				null, null, null);
		
		if (!cursor.moveToFirst())
		{
			cursor.close();
		}
		else
		{
			try
			{
				String sceneOptionsXml = cursor.getString(0);
				
				if (!StringUtil.isNullOrEmpty(sceneOptionsXml))
				{
					return SceneOptionsCollection.fromXml(sceneOptionsXml);
				}
			}
			catch (Exception e)
			{
				// log and fall back to an empty collection
				e.printStackTrace();
				LogUtil.e("DbAdapter.getSceneOptions() - " + e.getMessage());
			}
			finally
			{
				cursor.close();
			}
		}
		
		// empty collection rather than null
		return new SceneOptionsCollection();
	}
	
	/**
	 * Null options are stored as an empty string rather than NULL, and getSceneOptions treats both
	 * the same way. An unknown scene id updates no row.
	 */
	public void updateSceneOptions(String sceneId, SceneOptionsCollection sceneOptions)
	{
		ContentValues vals = new ContentValues();
		
		if (sceneOptions != null)
		{
			vals.put(tblSCENES_colOPTIONS, SceneOptionsCollection.toXml(sceneOptions));
		}
		else
		{
			vals.put(tblSCENES_colOPTIONS, "");
		}
		
		mDb.update(tblSCENES, vals, tblSCENES_colID + "=?", new String[] { sceneId });
	}
	
	/**
	 * Deletes by the scene loop's id alone; the object's other fields are not used.
	 */
	public void deleteSceneLoop(SceneLoop sceneLoop)
	{
		mDb.delete(tblSCENESXLOOPS, tblSCENESXLOOPS_colID + "=?", new String[] { sceneLoop.getId() });
	}

	/**
	 * Sorted by loop name, and only the XML column is read.
	 */
	public Loop[] getLoops()
	{
		ArrayList<Loop> result = new ArrayList<Loop>();
		
		Cursor cursor = mDb.query(	tblLOOPS, 
									new String[] { tblLOOPS_colMANIFESTXML },
									null, null, null, null, tblLOOPS_colNAME);
		
		while (cursor.moveToNext())
		{
			String loopXml = cursor.getString(0);
			result.add(Loop.fromXml(loopXml));
		}
		cursor.close();
			
		return result.toArray(new Loop[result.size()]);
	}
	
	/**
	 * Reads the plugin key from its own column and sets it on the loop after parsing. Returns null
	 * when no loop has that id.
	 */
	public Loop getLoop(String loopId)
	{
		Cursor cursor = mDb.query(	tblLOOPS, 
									new String[] { 	tblLOOPS_colPLUGINFK, tblLOOPS_colMANIFESTXML },
									tblLOOPS_colID + "=?",
									new String[] {	loopId },
									null, null, null);
		
		if (!cursor.moveToFirst())
		{
			cursor.close();
			return null;
		}
		
		String loopPluginFk = cursor.getString(0);
		String loopXml = cursor.getString(1);
		cursor.close();
			
		Loop loop = Loop.fromXml(loopXml);
		loop.setPluginFk(loopPluginFk);

		return loop;
	}

	/**
	 * Writes only the four editable columns; the scene and loop keys stay as inserted. A Boolean
	 * put is stored as 1 or 0, which matches the non-zero test in getScene.
	 */
	public void updateSceneLoop(SceneLoop sceneLoop)
	{
		ContentValues vals = new ContentValues(4);
		vals.put(tblSCENESXLOOPS_colENABLED, sceneLoop.getOn());
		vals.put(tblSCENESXLOOPS_colVOLUME, sceneLoop.getVolume());
		vals.put(tblSCENESXLOOPS_colFREQUENCY, sceneLoop.getFrequency());
		vals.put(tblSCENESXLOOPS_colCHANNEL, sceneLoop.getChannel());
		
		mDb.update(	tblSCENESXLOOPS, vals, tblSCENESXLOOPS_colID + "=?", new String[] { sceneLoop.getId() });
	}

	/**
	 * Returns a scene to its manifest defaults: options cleared, all scene loop rows deleted, then
	 * the manifest's loops for that scene inserted again. getScene runs first because its plugin
	 * key is needed, and it makes an unknown scene id return early.
	 */
	public void resetScene(String sceneId)
	{
		Scene scene = getScene(sceneId);
		if (scene == null)
		{
			return;
		}
		
		updateSceneOptions(sceneId, null);
		
		// The delete has to come before the inserts: insertSceneLoop uses plain INSERT, so
		// manifest ids that match rows still present would make it throw.
		mDb.delete(tblSCENESXLOOPS, tblSCENESXLOOPS_colSCENEFK + "=?", new String[] { sceneId });

		Plugin plugin = getPlugin(scene.getPluginFk());
		Scene pluginScene = plugin.getScene(sceneId);
		for (SceneLoop sceneLoop : pluginScene.getLoops())
		{
			insertSceneLoop(scene, sceneLoop);
		}
	}

	// Saves each stored plugin's manifest, with its scene loops taken from the database, as an export file.
	public void exportPluginManifests(Context context)
	{
		// only export plugins that have been downloaded
		PluginDirectory directory = PluginDirectory.getCurrent(context);
		// The plugin directory decides which ids are tried.
		PluginDirectoryItem[] directoryItems = directory.getItems().toArray(new PluginDirectoryItem[0]);

		for (PluginDirectoryItem item : directoryItems)
		{
			Plugin plugin = getPlugin(item.getId());

			// Directory entries with no stored plugin are skipped.
			if (plugin == null)
			{
				continue;
			}

			// copy modified scenes and loops from db
			for (Scene pluginScene : plugin.getScenes())
			{
				// The manifest loops are cleared first, so each exported scene holds exactly the
				// database's loops, user changes included, in channel order.
				pluginScene.clearLoops();

				Scene dbScene = getScene(pluginScene.getId());
				for (SceneLoop sceneLoop : dbScene.getLoops())
				{
					pluginScene.addLoop(sceneLoop);
				}
			}

			// A storage failure is logged for that plugin only, and the loop goes on to the next
			// one.
			try
			{
				FileUtil.savePluginExport(context, plugin.getId(), Plugin.toXml(plugin));
			}
			catch (FileUtil.StorageUnavailableException e)
			{
				e.printStackTrace();
				LogUtil.e("Storage error exporting manifests!");
			}
		}
	}

	/**
	 * Creates the schema on a new file and upgrades an older one when the adapter first opens a
	 * handle.
	 */
	private static class DbHelper extends SQLiteOpenHelper
	{
		public DbHelper(Context context, String db_name, SQLiteDatabase.CursorFactory factory, int db_version)
		{
			super(context, db_name, factory, db_version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Runs only when the database file does not exist yet and builds the full version 2
			// schema directly; version 1 files go through onUpgrade instead.
			db.execSQL(	"CREATE TABLE " + tblPLUGINDIRECTORY + " (" +
						tblPLUGINDIRECTORY_colID + " INTEGER PRIMARY KEY NOT NULL, " +
						tblPLUGINDIRECTORY_colDIRECTORYXML + " TEXT NOT NULL, " +
						tblPLUGINDIRECTORY_colLASTUPDATE + " TEXT NOT NULL" +
						" );");

			// The version column uses the same sentinel default as the upgrade step, so new and
			// upgraded databases behave alike.
			db.execSQL(	"CREATE TABLE " + tblPLUGINS + " (" +
						tblPLUGINS_colID + " TEXT PRIMARY KEY NOT NULL, " +
						tblPLUGINS_colNAME + " TEXT NOT NULL, " +
						tblPLUGINS_colVERSION + " INTEGER DEFAULT " + tblPLUGINS_colVERSION_DEFAULT + " NOT NULL, " +
						tblPLUGINS_colLASTUPDATE + " TEXT NOT NULL, " +
						tblPLUGINS_colMANIFESTXML + " TEXT NOT NULL" +
						" );");

			// Must match the definition in convert_1to2, so new installs and upgraded ones end up
			// with the same table.
			db.execSQL(	"CREATE TABLE " + tblPLUGINSTATUS + " (" +
							tblPLUGINSTATUS_colID + " TEXT PRIMARY KEY NOT NULL, " +
							tblPLUGINSTATUS_colSessionId + " TEXT NOT NULL, " +
							tblPLUGINSTATUS_colLASTUPDATE + " TEXT NOT NULL, " +
							tblPLUGINSTATUS_colFLAGS + " INTEGER NOT NULL, " +
							tblPLUGINSTATUS_colMESSAGE + " TEXT, " +
							tblPLUGINSTATUS_col_PROGRESSGOAL + " INTEGER, " +
							tblPLUGINSTATUS_col_PROGRESSMADE + " INTEGER, " +
							tblPLUGINSTATUS_col_PROGRESSRATE + " REAL" +
							" );");

			db.execSQL(	"CREATE TABLE " + tblLOOPS + " (" +
						tblLOOPS_colID + " TEXT PRIMARY KEY NOT NULL, " +
						tblLOOPS_colPLUGINFK + " TEXT NULL, " +
						tblLOOPS_colNAME + " TEXT NOT NULL, " +
						tblLOOPS_colCATEGORY + " TEXT NOT NULL, " +
						tblLOOPS_colMANIFESTXML + " TEXT NOT NULL" +
						" );");

			db.execSQL(	"CREATE INDEX " + tblLOOPS_idxNAME + " ON " + tblLOOPS + " (" + tblLOOPS_colNAME + ")");
			db.execSQL(	"CREATE INDEX " + tblLOOPS_idxCATEGORY + " ON " + tblLOOPS + " (" + tblLOOPS_colCATEGORY + ")");

			db.execSQL(	"CREATE TABLE " + tblSCENES + " (" +
						tblSCENES_colID + " TEXT PRIMARY KEY NOT NULL, " +
						tblSCENES_colPLUGINFK + " TEXT NULL, " +
						tblSCENES_colNAME + " TEXT NOT NULL, " +
						tblSCENES_colCATEGORY + " TEXT NOT NULL, " +
						tblSCENES_colRENDERMANAGERCLASSPATH + " TEXT NOT NULL, " +
						tblSCENES_colOPTIONS + " TEXT NULL" +
						" );");

			db.execSQL(	"CREATE INDEX " + tblSCENES_idxCATEGORY + " ON " + tblSCENES + " (" + tblSCENES_colCATEGORY + ")");

			// One row per loop placed in a scene, holding the user-editable settings; frequency is
			// the only nullable setting column.
			db.execSQL(	"CREATE TABLE " + tblSCENESXLOOPS + " (" +
						tblSCENESXLOOPS_colID + " TEXT PRIMARY KEY NOT NULL, " +
						tblSCENESXLOOPS_colSCENEFK + " TEXT NOT NULL, " +
						tblSCENESXLOOPS_colLOOPFK + " TEXT NOT NULL, " +
						tblSCENESXLOOPS_colENABLED + " INTEGER NOT NULL, " +
						tblSCENESXLOOPS_colVOLUME + " INTEGER NOT NULL, " +
						tblSCENESXLOOPS_colFREQUENCY + " INTEGER, " +
						tblSCENESXLOOPS_colCHANNEL + " INTEGER NOT NULL" +
						" );");

			db.execSQL(	"CREATE INDEX " + tblSCENESXLOOPS_idxSCENEFK + " ON " + tblSCENESXLOOPS + " (" + tblSCENESXLOOPS_colSCENEFK + ")");
			db.execSQL(	"CREATE INDEX " + tblSCENESXLOOPS_idxCHANNEL + " ON " + tblSCENESXLOOPS + " (" + tblSCENESXLOOPS_colCHANNEL + ")");
		}

		/**
		 * Only the step from 1 to 2 is handled; any other pair of versions leaves the schema
		 * unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			if (oldVersion == 1 && newVersion == 2)
			{
				convert_1to2(db);
			}
		}
		
		/**
		 * Adding the column with the sentinel default puts -555 in every existing plugin row, and
		 * getPluginVersions later replaces it from each manifest.
		 */
		private void convert_1to2(SQLiteDatabase db)
		{
			// update plugins table
			db.execSQL(	"ALTER TABLE " + tblPLUGINS + " ADD COLUMN " + tblPLUGINS_colVERSION + " INTEGER DEFAULT " + tblPLUGINS_colVERSION_DEFAULT + " NOT NULL ;");
			// create plugin_status table
			db.execSQL(	"CREATE TABLE " + tblPLUGINSTATUS + " (" +
						tblPLUGINSTATUS_colID + " TEXT PRIMARY KEY NOT NULL, " +
						tblPLUGINSTATUS_colSessionId + " TEXT NOT NULL, " +
						tblPLUGINSTATUS_colLASTUPDATE + " TEXT NOT NULL, " +
						tblPLUGINSTATUS_colFLAGS + " INTEGER NOT NULL, " +
						tblPLUGINSTATUS_colMESSAGE + " TEXT, " +
						tblPLUGINSTATUS_col_PROGRESSGOAL + " INTEGER, " +
						tblPLUGINSTATUS_col_PROGRESSMADE + " INTEGER, " +
						tblPLUGINSTATUS_col_PROGRESSRATE + " REAL" +
						" );");
		}
	}

}
