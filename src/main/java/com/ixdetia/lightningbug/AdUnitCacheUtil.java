/*
 * Caches ad-unit JSON and one image file per ad unit in the app's cache directory. All methods are
 * static, and each resolves its file against Context.getCacheDir() on every call. The JSON getter
 * and setter lock on one constant and the image getter and setter lock on another, so reads and
 * writes of the same kind made through this class never overlap. Failures are logged and turned
 * into null or silent no-ops, except putAdUnitImage, which throws.
 */
package com.ixdetia.lightningbug;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ixdetia.lightningbug.common.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class AdUnitCacheUtil {
	private static final String ADUNIT_DATA_FILENAME = "adunits.json";
	/**
	 * The unit's title fills %s, so a title "Foo" gives the file name "adunit.Foo.image".
	 */
	private static final String ADUNIT_IMAGE_FILENAME_FORMAT = "adunit.%s.image";
	
	public static String getAdUnitData(Context c) {
		synchronized(ADUNIT_DATA_FILENAME) {
			return readCacheFileToString(c, ADUNIT_DATA_FILENAME);
		}
	}
	
	public static void putAdUnitData(Context c, String result) {
		synchronized (ADUNIT_DATA_FILENAME) {
			writeStringToCacheFile(c, ADUNIT_DATA_FILENAME, result);
		}
	}
	
	public static Drawable getAdUnitImage(Context c, AdUnitResults.AdUnitData adunit) {
		synchronized(ADUNIT_IMAGE_FILENAME_FORMAT) {
			File imageFile;
			try {
				// Throws when the title would place the file outside the cache directory, and that
				// case returns null.
				imageFile = getAdUnitImageFile(c, adunit);
			}
			catch (IOException ex) {
				LogUtil.e(ex.getMessage());
				return null;
			}
			// Whether the image exists or decodes is left to Drawable.createFromPath.
			return Drawable.createFromPath(imageFile.getPath());
		}
	}
	
	public static void putAdUnitImage(Context c, AdUnitResults.AdUnitData adunit, InputStream inputStream) throws IOException {
		synchronized(ADUNIT_IMAGE_FILENAME_FORMAT) {
			try {
				File outputFile = getAdUnitImageFile(c, adunit);
				if (!outputFile.exists()) {
					outputFile.createNewFile();
				}
				
				FileOutputStream fos = new FileOutputStream(outputFile);
				try {
					byte[] buffer = new byte[4096];
					int read = 0;
					// Copies 4 KB at a time until read returns -1. The nested finally blocks close
					// the caller's stream even when the output file cannot be opened.
					while ((read = inputStream.read(buffer)) >= 0) {
						fos.write(buffer, 0, read);
					}
				}
				finally {
					fos.close();
				}
			}
			finally {
				inputStream.close();
			}
		}
	}
	
	private static File getCacheFile(Context c, String filename) {
		return new File(c.getCacheDir(), filename);
	}
	
	private static File getAdUnitImageFile(Context c, AdUnitResults.AdUnitData adunit) throws IOException {
		// The title is inserted raw, so it may contain path separators or "..".
		String filename = String.format(ADUNIT_IMAGE_FILENAME_FORMAT, adunit.title);
		File cacheDir = c.getCacheDir();
		File file = new File(cacheDir, filename);
		String dirPath = cacheDir.getCanonicalPath() + File.separator;
		// Compares canonical paths so that a title such as "/../../x" cannot resolve outside the
		// cache directory. The trailing separator stops a sibling directory whose name starts with
		// the cache directory's name from passing.
		if (!file.getCanonicalPath().startsWith(dirPath)) {
			throw new IOException("invalid ad unit image name: " + adunit.title);
		}
		return file;
	}
	
	private static void writeStringToCacheFile(Context c, String filename, String result) {
		File outputFile = getCacheFile(c, filename);
		
		BufferedWriter bw = null;
		try {
			// FileWriter truncates any existing file. Errors are only logged, so the caller cannot
			// tell that the write failed.
			bw = new BufferedWriter(new FileWriter(outputFile), 8);
			bw.write(result);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			LogUtil.e(ex.getMessage());
		}
		finally {
			if (bw != null) {
				try { bw.close(); } catch (Exception ex) { }
			}
		}
	}
	
	private static String readCacheFileToString(Context c, String filename) {
		File inputFile = getCacheFile(c, filename);
		if (!inputFile.exists()) {
			// A missing file returns null, which AdUnitResults.parseResult also maps to null.
			return null;
		}
		
		FileInputStream fis = null;
		String stringData = null;
		
		byte[] fileData = new byte[(int)inputFile.length()];
		try {
			fis = new FileInputStream(inputFile);
			fis.read(fileData);
			// Bytes are decoded with the platform default charset. On an exception stringData
			// stays null.
			stringData = new String(fileData);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			LogUtil.e(ex.getMessage());
		}
		finally {
			if (fis != null) {
				try { fis.close(); } catch (Exception ex) { }
			}
		}
		
		return stringData;
	}
	
	private AdUnitCacheUtil() { }
}
