package com.ixdetia.lightningbug.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.ixdetia.lightningbug.util.OsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities for writing, reading, managing application data files.
 * 
 */
public class FileUtil {

	/**
	 * 2^20 = 1,048,576 bytes, the divisor that turns bytes into megabytes.
	 */
	public static final long mbConversion = (long)Math.pow(2, 20);
	
	/**
	 * Returns the remaining storage available to write files to, in bytes.
	 * @param context
	 * @throws StorageUnavailableException
	 */
	public static long getAvailableStorage(Context context) throws StorageUnavailableException {
		StatFs stats = new StatFs(getRoot(context).getPath());
		// The cast to long before multiplying keeps large volumes from overflowing int. For
		// example, 1,000,000 blocks x 4096 is about 4.1e9.
		return (long)stats.getAvailableBlocks() * stats.getBlockSize();
	}
	
	public static long getStorageUsedByApp(Context context) throws StorageUnavailableException {
		return getSizeOf(getRoot(context));
	}
	
	/**
	 * A regular file returns its own length. A missing path returns 0. A directory returns the sum
	 * of all regular files beneath it, recursively.
	 */
	public static long getSizeOf(File file) {
		if (file.isFile())
			return file.length();

		if (!file.exists())
			return 0;
		
		long size = 0;
		for (File child : file.listFiles()) {
			if (child.isFile())
				size += child.length();
			else if (child.isDirectory())
				size += getSizeOf(child);
		}

		return size;
	}
	
	/**
	 * Creates a file at the root storage for the application and writes the text to it,
	 * replacing any existing file of that name.
	 * 
	 * @param context A context from which to obtain storage.
	 * @param assetName The file name to save as.
	 * @param text The data to write.
	 * @return File handle to the new file.
	 * @throws IOException Something went wrong when saving the file.
	 * @throws StorageUnavailableException No storage available.
	 */
	public static File save(Context context, String assetName, String text) throws IOException, StorageUnavailableException {
		// Any existing file is removed first, so the result holds only the new text.
		File fileSystemAsset = getAsset(context, assetName);
		if (fileSystemAsset.exists())
            fileSystemAsset.delete();
		
		fileSystemAsset.createNewFile();
		
		FileWriter out = new FileWriter(fileSystemAsset);
		try {
			out.write(text);
		} finally {
			out.close();
		}

		return fileSystemAsset;
	}

	/**
	 * Below API 8 the shared external folder is used without a mount check. From API 8 on, the
	 * per-app external files directory is used. An unmounted card or a null directory throws
	 * StorageUnavailableException; a failed mkdir throws RuntimeException instead.
	 */
	public static File getRoot(Context context) throws StorageUnavailableException {		
		if (OsUtil.apiLevel < 8) {
			return getRootPreFroyo();
		}
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		 	throw new StorageUnavailableException();
		
		// Froyo or later: use the app-specific external files directory.
		
		File defaultExternalStoragePath = context.getExternalFilesDir(null);
		if (defaultExternalStoragePath == null)
			throw new StorageUnavailableException();
		
		if (!defaultExternalStoragePath.exists()) {
			if (!defaultExternalStoragePath.mkdir()) {
				throw new RuntimeException("Could not create app folder on external storage.");
			}
		}
		
		// A .nomedia file tells the Android media scanner to skip this folder's contents.
		ensureNoMedia(defaultExternalStoragePath);

		return defaultExternalStoragePath;
	}
	
	public static File getRootPreFroyo() {
		File externalRoot = 
				Environment.getExternalStorageDirectory();
		
		File subFolder = new File(externalRoot, "LightningBug/");
		
		if (!subFolder.exists())
			subFolder.mkdir();
		
		ensureNoMedia(subFolder);
		
		return subFolder;
	}
	
	/**
	 * Failure is only logged, so a missing .nomedia never blocks a caller.
	 */
	private static void ensureNoMedia(File storage) {
		try {
			File nomedia = new File(storage, ".nomedia");

			if (!nomedia.exists()) {
				nomedia.createNewFile();
			}
		} catch (IOException ex) {
			LogUtil.e("ensureNoMedia() - could not create .nomedia");
			ex.printStackTrace();
		}			
	}
				
	/**
	 * Returns the handle for the directory temp file; the file itself is not created.
	 * 
	 * @param context Android context for obtaining application storage.
	 * @return File handle for the temp file.
	 * @throws StorageUnavailableException No external storage available.
	 */
	public static File createDirectoryTempFile(Context context) throws StorageUnavailableException {
		// Getting the handle also creates the temp directory, so it needs mounted storage.
		File tempDirectory = ensureTempDirectory(context);
		
		return new File(tempDirectory, "directory.xml");
	}
	
	/**
	 * Deletes the directory temp file if it exists.
	 * @param context Android context for obtaining application storage.
	 * @throws StorageUnavailableException Cannot delete - external storage not present.
	 */
	public static void deleteDirectoryTempFile(Context context) throws StorageUnavailableException {
		// The handle comes from the matching create method, so this deletes exactly the file that
		// method hands out.
		File tempDirectoryFile = createDirectoryTempFile(context);
		if (tempDirectoryFile.exists())
			tempDirectoryFile.delete();
	}
	
	/**
	 * Returns the handle for the ad units temp file; the file itself is not created.
	 * 
	 * @param context Android context for obtaining application storage.
	 * @return File handle for the temp file.
	 * @throws StorageUnavailableException No external storage available.
	 */
	public static File createAdUnitsTempFile(Context context) throws StorageUnavailableException {
		File tempDirectory = ensureTempDirectory(context);
		
		return new File(tempDirectory, "adunits.zip");
	}
	
	/**
	 * Deletes the ad units temp file if it exists.
	 * @param context Android context for obtaining application storage.
	 * @throws StorageUnavailableException Cannot delete - external storage not present.
	 */
	public static void deleteAdUnitsTempFile(Context context) throws StorageUnavailableException {
		File tempAdUnitsFile = createAdUnitsTempFile(context);
		if (tempAdUnitsFile.exists())
			tempAdUnitsFile.delete();
	}
	
	/**
	 * Returns the handle for a plugin manifest temp file; the file itself is not created.
	 * 
	 * @param context Android context for obtaining application storage.
	 * @param contentId The id of a specific plugin.
	 * @return File handle for the temp file.
	 * @throws StorageUnavailableException No external storage available.
	 */
	public static File createPluginManifestTempFile(Context context, String contentId) throws StorageUnavailableException {
		File tempDirectory = ensureTempDirectory(context);
		
		// contentId is used directly as the file name. A plugin's manifest (.xml) and package
		// (.zip) share the id and differ only by extension.
		return new File(tempDirectory, contentId + ".xml");
	}
	
	/**
	 * Deletes a plugin manifest temp file, if it exists.
	 * 
	 * @param context Android context for obtaining application storage.
	 * @param contentId The id of a specific plugin.
	 * @throws StorageUnavailableException No external storage available.
	 */
	public static void deletePluginManifestTempFile(Context context, String contentId) throws StorageUnavailableException {
		File tempPluginManifestFile = createPluginManifestTempFile(context, contentId);
		if (tempPluginManifestFile.exists())
			tempPluginManifestFile.delete();		
	}
	
	/**
	 * Returns the handle for a plugin temp file; the file itself is not created.
	 * 
	 * @param context Android context for obtaining application storage.
	 * @param contentId The id of a specific plugin.
	 * @return File handle for the temp file.
	 * @throws StorageUnavailableException No external storage available.
	 */
	public static File createPluginTempFile(Context context, String contentId) throws StorageUnavailableException {
		File tempDirectory = ensureTempDirectory(context);
		
		return new File(tempDirectory, contentId + ".zip");
	}
	
	/**
	 * Deletes a plugin temp file, if it exists.
	 * 
	 * @param context Android context for obtaining application storage.
	 * @param contentId The id of a specific plugin.
	 * @throws StorageUnavailableException No external storage available.
	 */
	public static void deletePluginTempFile(Context context, String contentId) throws StorageUnavailableException {
		File tempPluginFile = createPluginTempFile(context, contentId);
		if (tempPluginFile.exists())
			tempPluginFile.delete();
	}

	/**
	 * Ensures the temp file directory is created, and returns the handle.
	 * @param context Android context for obtaining application storage.
	 * @return A file handle that points to a directory where temp files can be stored.
	 * @throws StorageUnavailableException
	 */
	private static File ensureTempDirectory(Context context) throws StorageUnavailableException {
		// mkdir creates only this one level; getRoot has already ensured the parent exists.
		File tempDirectory = new File(getRoot(context), "temp/");
		if (!tempDirectory.exists())
			tempDirectory.mkdir();
		return tempDirectory;
	}
	
	/**
	 * Returns the file handle for a given asset name located on the root path of the application 
	 * storage.
	 * @param context The context from which to obtain the assets.
	 * @param name The name of the file to retrieve.
	 * @throws StorageUnavailableException 
	 */
	public static File getAsset(Context context, String name) throws StorageUnavailableException {
		return new File(getRoot(context), name);
	}
	
	/**
	 * Returns the path for a given asset name located on the root path of the application 
	 * storage.
	 * @param context The context from which to obtain the assets.
	 * @param name The name of the file to retrieve.
	 * @throws StorageUnavailableException 
	 */
	public static String getAssetPath(Context context, String name) throws StorageUnavailableException {
		return getAsset(context, name).getPath();
	}
	
	/**
	 * Indicates if an asset exists in the application's external storage.
	 * @param context The context from which to obtain the assets.
	 * @param name The name of the file to retrieve.
	 * @throws StorageUnavailableException 
	 */
	public static Boolean assetExists(Context context, String name) throws StorageUnavailableException {
		return getAsset(context, name).exists();
	}
	
	/**
	 * Backs up a database to external storage.
	 * @param context The application context.
	 * @param databaseName The name of the local database.
	 * @throws IOException Could not back up the database.
	 * @throws StorageUnavailableException 
	 */
	public static void backupDatabase(Context context, String databaseName) throws IOException, StorageUnavailableException {
		File appDb = getDatabaseFile(context, databaseName);
		File tempBackup = new File(getRoot(context), "export/" + databaseName);
		if (!tempBackup.getParentFile().exists())
			tempBackup.getParentFile().mkdir();
		
		if (tempBackup.exists())
			tempBackup.delete();
		
		copy(appDb, tempBackup);
	}

	/**
	 * Gets the {@link File} handle for a local SQLite database.
	 * @param context The application context.
	 * @param databaseName The name of the local database.
	 */
	private static File getDatabaseFile(Context context, String databaseName) {
		// Standard location of a Context's SQLite databases: data/<package>/databases under the
		// data directory.
		return new File(
			Environment.getDataDirectory(), 
			"data/" + context.getPackageName() + "/databases/" + databaseName);
	}

	/**
	 * Persists data in an {@link InputStream} to an asset in the application's root storage.
	 * @param context
	 * @param name
	 * @param source
	 * @throws IOException
	 * @throws StorageUnavailableException 
	 */
	public static void saveAsset(Context context, String name, InputStream source) throws IOException, StorageUnavailableException {
		File fileSystemAsset = getAsset(context, name);
		if (fileSystemAsset.exists())
			fileSystemAsset.delete();
		
		fileSystemAsset.createNewFile();
	
		// copy closes both streams, including the caller's source.
		copy(source, new FileOutputStream(fileSystemAsset));
	}
	
	/**
	 * Returns the free space of external storage in whole megabytes. For example, 4096 x
	 * 1,000,000 available bytes / 2^20 = 3906.
	 */
	public static long getAvailableExternalStorage() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return (long)stat.getBlockSize() * stat.getAvailableBlocks() / mbConversion;
	}	
	/**
	 * Plugin APKs live in internal storage, so these methods never throw
	 * StorageUnavailableException.
	 */
	public static File getPluginApkRoot(Context context) {
		return context.getFilesDir();
	}
	
	public static File getPluginApk(Context context, String filename) {
		return new File(getPluginApkRoot(context), filename);
	}

	public static void savePluginApk(Context context, String filename, InputStream source) throws IOException {
		File pluginApk = getPluginApk(context, filename);
		if (pluginApk.exists())
			pluginApk.delete();
		
		pluginApk.createNewFile();
	
		copy(source, new FileOutputStream(pluginApk));
	}

	public static File getPluginDexOutputRoot(Context context) {
		File dexOutRoot = new File(getPluginApkRoot(context), "dexout/");
		
		if (!dexOutRoot.exists())
			dexOutRoot.mkdir();
		
		return dexOutRoot;
	}
	
	public static void cleanPluginDexOutputRoot(Context context) {
		// Deletes direct children only; File.delete fails on a non-empty subdirectory.
		for (File child : getPluginDexOutputRoot(context).listFiles())
			child.delete(); 
	}
	
	/**
	 * Write errors are logged rather than thrown; only missing storage reaches the caller.
	 */
	public static void savePluginExport(Context context, String filename, String exportData) throws StorageUnavailableException {
		File pluginExportRoot = new File(getRoot(context), "export/");
		if (!pluginExportRoot.exists())
			pluginExportRoot.mkdir();
		
		File pluginExportFile = new File(pluginExportRoot, filename + ".xml");
		if (pluginExportFile.exists())
			pluginExportFile.delete();
		
		try {
			FileWriter out = new FileWriter(pluginExportFile);
			try {
				out.write(exportData);
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			LogUtil.e("savePluginExport() - could not write to export file");
			ex.printStackTrace();
		}
	}
	
	private static void copy(File source, File destination) throws IOException {
		InputStream in = new FileInputStream(source);
		OutputStream out;
		try {
			out = new FileOutputStream(destination);
		} catch (IOException ex) {
			in.close();
			throw ex;
		}
		copy(in, out);
	}	
	
    public static final void copy(InputStream src, OutputStream dest) throws IOException
    {
      // Default buffer of 4096 bytes.
      copy(src, dest, 1024 * 4);
    }
    
    /**
     * Reads until read returns -1; a 0-byte read just loops again. Both streams are closed once
     * the copy completes or fails.
     */
    public static final void copy(InputStream src, OutputStream dest, int bufferSize) throws IOException
    {
      byte[] buffer = new byte[bufferSize];
      int sz;
      try {
        while ((sz = src.read(buffer)) >= 0) dest.write(buffer, 0, sz);
      } finally {
        src.close();
        dest.close();
      }
    }
    
    /**
     * Exception raised when external storage is not available.
     *
     */
    public static class StorageUnavailableException extends Exception {
    	/**
    	 * Every instance carries this fixed message, whatever the actual cause.
    	 */
    	public StorageUnavailableException() {
    		super("External storage is not mounted.");
    	}
    }
	
	/**
	 * Static utility class; not instantiable.
	 */
	private FileUtil() {
		super();
	}
}
