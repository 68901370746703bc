/*
 * Manages the app's files: a LightningBug folder on external storage that holds assets, a temp
 * folder and an export folder, plus plugin APKs and dex output under the app's internal files
 * directory. The external helpers build their paths from getRoot, so each call creates the folder
 * and its .nomedia marker again if either is missing. Writers delete any old file before writing.
 * The stream copy helpers close both streams when done, including the caller's input. Storage
 * queries multiply StatFs block counts in long arithmetic.
 */
package com.ixdetia.lightningbug.common;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtilPrevious
{
    /**
     * Carries a fixed message about unmounted external storage; getAvailableStorage,
     * getStorageUsedByApp and save declare it.
     */
    public static class StorageUnavailableException extends Exception
    {
        public StorageUnavailableException()
        {
            super("External storage is not mounted.");
        }
    }
    
    /**
     * 2^20 = 1,048,576 bytes per megabyte, the divisor in getAvailableExternalStorage.
     */
    public static final long mbConversion = (long)Math.pow(2,20);
    
    /**
     * Free bytes on the volume holding the LightningBug folder; both factors are cast to long
     * before multiplying, since 1,048,576 blocks × 4096 bytes = 2^32 would overflow an int.
     */
    public static long getAvailableStorage(Context context) throws StorageUnavailableException
    {
        File root = FileUtilPrevious.getRoot();
        StatFs stats = new StatFs(root.getPath());
        return (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
    }
    
    /**
     * Total bytes of every file under the LightningBug folder, counting .nomedia and the contents
     * of temp and export.
     */
    public static long getStorageUsedByApp(Context context) throws StorageUnavailableException
    {
        File root = FileUtilPrevious.getRoot();
        return getSizeOf(root);
    }
    
    /**
     * A file returns its length and a missing path returns 0, while a directory sums its files and
     * recurses into subdirectories. For example, a folder with files of 10 and 20 bytes and a
     * subfolder holding a 5-byte file gives 35. Entries that are neither files nor directories add
     * nothing.
     */
    public static long getSizeOf(File root)
    {
        long bytes = 0;
        if (root.isFile())
            bytes = root.length();
        else if (!root.exists())
            bytes = 0;
        else
        {
            for (File f : root.listFiles())
            {
                if (f.isFile())
                    bytes += f.length();
                else if (f.isDirectory())
                    bytes += getSizeOf(f);
            }
        }
        
        return bytes;
    }
    
    /**
     * Replaces the asset under the root: any existing file is deleted, a new one is created, and
     * the text is written with FileWriter in the platform default charset. The writer is closed in
     * finally even when the write throws.
     */
    public static File save(
            Context context,
            String assetName, 
            String assetData) throws IOException, StorageUnavailableException
    {
        File asset = getAsset(assetName);
        if (asset.exists())
            asset.delete();
        
        asset.createNewFile();
        FileWriter writer = new FileWriter(asset);
        try
        {
            writer.write(assetData);
        }
        finally
        {
            writer.close();
        }
        
        return asset;
    }

    /**
     * mkdir creates only the last folder level, so this depends on the external storage directory
     * already existing. The folder and .nomedia checks run on every call.
     */
    public static File getRoot()
    {
        File externalRoot = Environment.getExternalStorageDirectory();
        File lightningBugRoot = new File(externalRoot, "LightningBug/");
        if (!lightningBugRoot.exists())
            lightningBugRoot.mkdir();
        
        // ensure Android doesn't index audio files
        ensureNoMediaFile(lightningBugRoot);

        return lightningBugRoot;
    }

    /**
     * Creates a .nomedia file in the given directory so the media scanner skips it.
     * @param lightningBugRoot 
     */
    private static void ensureNoMediaFile(File lightningBugRoot)
    {
        // A failure to create .nomedia is only logged, and getRoot still returns the folder.
        try
        {
            File noMediaFile = new File(lightningBugRoot, ".nomedia");
            if (!noMediaFile.exists())
                noMediaFile.createNewFile();
        }
        catch (IOException e)
        {
            LogUtil.e("FileUtilPrevious.ensureNoMediaFile() - could not create .nomedia");
            LogUtil.e(e.getMessage());
        }
    }
    
    /**
     * This and the other create*TempFile methods only build a path inside temp/; they create the
     * temp directory but not the file itself.
     */
    public static File createDirectoryTempFile()
    {
        File tempDirectory = ensureTempDirectory();
        File directoryTempFile = new File(tempDirectory, "directory.xml");
        
        return directoryTempFile;
    }
    
    /**
     * Calls the create method only to get the path, and deletes just when the file already exists.
     */
    public static void deleteDirectoryTempFile()
    {
        File directoryTempFile = createDirectoryTempFile();
        if (directoryTempFile.exists())
            directoryTempFile.delete();
    }
    
    public static File createAdUnitsTempFile()
    {
        File tempDirectory = ensureTempDirectory();
        File adUnitsTempFile = new File(tempDirectory, "adunits.zip");
        
        return adUnitsTempFile;
    }
    
    public static void deleteAdUnitsTempFile()
    {
        File adUnitsTempFile = createAdUnitsTempFile();
        if (adUnitsTempFile.exists())
            adUnitsTempFile.delete();
    }
    
    /**
     * The id becomes the file name, so id.xml and id.zip sit side by side in temp/; the id
     * "directory" resolves to the same file as createDirectoryTempFile.
     */
    public static File createPluginManifestTempFile(String id)
    {
        File tempDirectory = ensureTempDirectory();
        File pluginManifestTempFile = new File(tempDirectory, id + ".xml");
        
        return pluginManifestTempFile;
    }
    
    public static void deletePluginManifestTempFile(String id)
    {
        File pluginManifestTempFile = createPluginManifestTempFile(id);
        if (pluginManifestTempFile.exists())
            pluginManifestTempFile.delete();
    }
    
    public static File createPluginTempFile(String id)
    {
        File tempDirectory = ensureTempDirectory();
        File pluginTempFile = new File(tempDirectory, id + ".zip");
        
        return pluginTempFile;
    }
    
    public static void deletePluginTempFile(String id)
    {
        File pluginTempFile = createPluginTempFile(id);
        if (pluginTempFile.exists())
            pluginTempFile.delete();
    }

    /**
     * Shared by every temp-file helper; temp/ lives inside the LightningBug folder.
     */
    private static File ensureTempDirectory()
    {
        File applicationDirectory = FileUtilPrevious.getRoot();
        File tempDirectory = new File(applicationDirectory, "temp/");
        if (!tempDirectory.exists())
            tempDirectory.mkdir();
        
        return tempDirectory;
    }

    /**
     * The name is resolved relative to the root, so for a name with a subfolder, that subfolder
     * must exist before save or saveAsset can create the file.
     */
    public static File getAsset(String name)
    {
        File root = FileUtilPrevious.getRoot();
        File asset = new File(root, name);
        
        return asset;
    }
    
    public static String getAssetPath(String name)
    {
        File asset = getAsset(name);
        String path = asset.getPath();
        
        return path;
    }
    
    /**
     * Returns a boxed Boolean, which this code never sets to null.
     */
    public static Boolean assetExists(String name)
    {
        File asset = getAsset(name);
        Boolean exists = asset.exists();
        
        return exists;
    }
    
    /**
     * Creates the export directory if needed, as savePluginExport does.
     */
    public static void backupDatabase(Context context, String dbName) throws IOException
    {
        // The source is data/<package>/databases/<dbName> under Environment.getDataDirectory(),
        // and the copy goes to export/<dbName> under the root, replacing any earlier backup.
        File databaseFile = getDatabaseFile(context, dbName);
        File exportFile = new File(FileUtilPrevious.getRoot(), "export/" + dbName);
        if (!exportFile.getParentFile().exists())
            exportFile.getParentFile().mkdir();
        if (exportFile.exists())
            exportFile.delete();
        
        copy(databaseFile, exportFile);
    }

    /**
     * @param dbName
     */
    private static File getDatabaseFile(Context context, String dbName)
    {
        File data = Environment.getDataDirectory();
        File currentDB = new File(data, "data/" + context.getPackageName() + "/databases/" + dbName);
        return currentDB;
    }

    /**
     * @param asset
     * @param in
     * @throws IOException 
     */
    public static void saveAsset(String asset, InputStream in) throws IOException
    {
        // Uses the same delete-then-create steps as save, but the content comes from a stream
        // instead of a string.
        File assetFile = getAsset(asset);
        if (assetFile.exists())
            assetFile.delete();
        
        assetFile.createNewFile();
        OutputStream out = new FileOutputStream(assetFile);
        copy(in, out);
    }
    
    /**
     * Free space in whole megabytes, truncated. For example, 4096 × 262,144 available blocks =
     * 1,073,741,824 bytes, which gives 1024.
     */
    public static long getAvailableExternalStorage()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long megAvailable = ((long)stat.getBlockSize() * (long)stat.getAvailableBlocks()) / mbConversion;
        return megAvailable;
    }

    /**
     * Plugin APKs live in the app's internal files directory, not on external storage like the
     * assets.
     */
    public static File getPluginApkRoot(Context c)
    {
        return c.getFilesDir();
    }

    public static File getPluginApk(Context context, String pluginApkName)
    {
        File assetRoot = FileUtilPrevious.getPluginApkRoot(context);
        File asset = new File(assetRoot, pluginApkName);
        
        return asset;
    }
    
    /**
     * Replaces any APK with the same name; copy closes the caller's inputStream when it finishes.
     */
    public static void savePluginApk(Context context, String pluginApkName, InputStream inputStream) throws IOException
    {
        File pluginApk = getPluginApk(context, pluginApkName);
        if (pluginApk.exists())
            pluginApk.delete();
        
        pluginApk.createNewFile();
        FileOutputStream outputStream = new FileOutputStream(pluginApk);
        copy(inputStream, outputStream);
    }

    /**
     * Creates dexout/ under the internal files directory when it is missing.
     */
    public static File getPluginDexOutputRoot(Context context)
    {
        File pluginApkRoot = getPluginApkRoot(context);
        File dexOutRoot = new File(pluginApkRoot, "dexout/");
        if (!dexOutRoot.exists())
            dexOutRoot.mkdir();
        
        return dexOutRoot;
    }

    public static void cleanPluginDexOutputRoot(Context context)
    {
        File dexOutRoot = getPluginDexOutputRoot(context);
        for (File f : dexOutRoot.listFiles())
        {
            // only safe to do this because we know it's just files in that folder
            f.delete();
        }
    }
    
    /**
     * Unlike save, this logs write errors and does not throw them, so callers cannot tell whether
     * the export was written.
     */
    public static void savePluginExport(String id, String pluginManifest)
    {
        File root = FileUtilPrevious.getRoot();
        File exportDirectory = new File(root, "export/");
        if (!exportDirectory.exists())
            exportDirectory.mkdir();

        File pluginExportFile = new File(exportDirectory, id + ".xml");
        if (pluginExportFile.exists())
            pluginExportFile.delete();
        
        try
        {
            FileWriter writer = new FileWriter(pluginExportFile);
            try
            {
                writer.write(pluginManifest);
            }
            finally
            {
                writer.close(); // ensures everything gets flushed
            }
        }
        catch (IOException e)
        {
            LogUtil.e("savePluginExport() - could not write to export file");
            e.printStackTrace();
        }
    }

    /**
     * If opening dst fails, in is closed before the exception is rethrown; once both streams are
     * open, copy(in, out) takes over closing them.
     */
    private static void copy(File src, File dst) throws IOException 
    {
        InputStream in = new FileInputStream(src);
        OutputStream out;
        try
        {
            out = new FileOutputStream(dst);
        }
        catch (IOException e)
        {
            in.close();
            throw e;
        }

        copy(in, out);
    }

    /**
     * Uses a 4096-byte buffer.
     */
    public static final void copy(InputStream in, OutputStream out) 
    throws IOException 
    {
        copy(in, out, 4096);
    }

    /**
     * bufferSize must be positive. With an empty buffer, read returns 0 and the loop never ends.
     * Both streams are closed after the copy, even a failed one, so callers must not reuse them.
     */
    public static final void copy(InputStream in, OutputStream out, int bufferSize) 
    throws IOException
    {
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        try
        {
            // read returns -1 at end of stream, which ends the loop; each pass writes exactly the
            // len bytes just read.
            while ((len = in.read(buffer)) >= 0) 
            {
                out.write(buffer, 0, len);
            }
        }
        finally
        {
            in.close();
            out.close();
        }
    }
    
    private FileUtilPrevious()
    {
        // do not construct
    }
}
