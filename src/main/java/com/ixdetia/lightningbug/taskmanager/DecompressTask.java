/*
 * Extracts a zip archive into app storage in steps, and initializeTask must succeed before any
 * step runs. Initialization opens the archive and rejects it if any entry would resolve outside
 * the storage root. It also creates the directory entries and sets the progress goal to the number
 * of file entries. Each runTaskIteration call then writes at most one file entry, sending .apk
 * entries to the plugin APK location and the rest to assets, until the entries run out and the
 * status becomes COMPLETE. Any failure closes the archive and marks the task CRITICAL_FAILURE with
 * a message.
 */
package com.ixdetia.lightningbug.taskmanager;

import android.content.Context;

import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DecompressTask extends Task {
	/**
	 * Reads the file that DecompressManager stored in the extras; the constructor calls this, so
	 * it must be set before a task is built.
	 */
	public static File getLocalFile(TaskInfo taskInfo) {
		return (File) taskInfo.extras.get(EXTRA_LOCALFILE_KEY);
	}
	
	public static void setLocalFile(TaskInfo taskInfo, File localFile) {
		taskInfo.extras.put(EXTRA_LOCALFILE_KEY, localFile);
	}
	
	private static final String EXTRA_LOCALFILE_KEY = "localFile";
	private static final int BUFFER_SIZE = 1024;
	
	/**
	 * Set only at the end of a fully successful initializeTask, so a failed attempt leaves
	 * requiresInitialization true.
	 */
	private boolean mInitialized = false;
	
	public final File mLocalFile;
	private ZipFile mZipFile;
	private Enumeration<? extends ZipEntry> mZipEntries;
	private File mRoot;
	
	public DecompressTask(Context context, TaskInfo taskInfo) {
		super(context, taskInfo);
		
		mLocalFile = getLocalFile(taskInfo);
	}

	@Override
	protected boolean requiresInitialization() {
		return !mInitialized;
	}

	@Override
	protected boolean initializeTask() {
		try {
			mZipFile = new ZipFile(mLocalFile, ZipFile.OPEN_READ);
		} catch (IOException ex) {
			mInfo.clearStatus();
			mInfo.status = TaskStatus.CRITICAL_FAILURE;
			mInfo.statusMessage = "could not open plugin temp file: " + ex.getMessage();

			return false;
		}
		File root = null;
		try {
			root = FileUtil.getRoot(getContext());
		} catch (FileUtil.StorageUnavailableException ex) {
			ex.printStackTrace();
			LogUtil.e("Storage error getting root!");
			mInfo.clearStatus();
			mInfo.status = TaskStatus.CRITICAL_FAILURE;
			mInfo.statusMessage = "storage unavailable: " + ex.getMessage();

			return false;
		}
		
		// First pass validates every entry and counts files; it uses up this enumeration, so a
		// fresh one is taken at the end.
		Enumeration<? extends ZipEntry> zipEntries = mZipFile.entries();
		int totalCount = 0;

		// Create directories up front; only file entries count towards progress
		while(zipEntries.hasMoreElements()) {
			ZipEntry entry = zipEntries.nextElement();

			try {
				// One escaping entry rejects the whole archive, e.g. a name like ../x resolves to
				// root's parent.
				if (!isInsideRoot(root, entry.getName())) {
					try {
						mZipFile.close();
					} catch (IOException exx) { }
					mInfo.clearStatus();
					mInfo.status = TaskStatus.CRITICAL_FAILURE;
					mInfo.statusMessage = "invalid entry in plugin temp file: " + entry.getName();

					return false;
				}
			} catch (IOException ex) {
				try {
					mZipFile.close();
				} catch (IOException exx) { }
				mInfo.clearStatus();
				mInfo.status = TaskStatus.CRITICAL_FAILURE;
				mInfo.statusMessage = "could not resolve plugin entry: " + ex.getMessage();

				return false;
			}

			// Directories are made here, so iterations only skip them; e.g. an archive with one
			// folder and two files gets a goal of 2.
			if (entry.isDirectory())
				new File(root, entry.getName()).mkdirs();
			else
				totalCount++;
		}
		
		mRoot = root;
		mInfo.progressGoal = totalCount;
		// Fresh enumeration from the first entry for the extraction pass.
		mZipEntries = mZipFile.entries();
		mInitialized = true;
		
		return true;
	}

	@Override
	protected TaskIterationResults runTaskIteration() {
		TaskIterationResults results = new TaskIterationResults();
		
		if (mZipEntries.hasMoreElements()) {
			ZipEntry entry = mZipEntries.nextElement();
			
			// Already created during initialization; no progress, but iteration goes on.
			if (entry.isDirectory()) {
				results.continueIterating = true;
				results.progressMade = 0;
				
				return results;
			}
			
			try {
				// The lowercased name is used both for the containment check and as the name
				// handed to FileUtil.
				String entryName = entry.getName().toLowerCase();
				File out = null;
				
				if (!isInsideRoot(mRoot, entryName))
					throw new IOException("invalid entry name: " + entry.getName());
				
				// Only the .apk suffix decides the destination; every other entry goes through
				// FileUtil.getAsset.
				if (entryName.endsWith(".apk"))
					out = FileUtil.getPluginApk(getContext(), entryName);
				else
					out = FileUtil.getAsset(getContext(), entryName);
				
				FileUtil.copy(mZipFile.getInputStream(entry),
					new BufferedOutputStream(new FileOutputStream(out), BUFFER_SIZE),
					BUFFER_SIZE);
				
				// One file entry adds 1, matching how initializeTask counted the goal.
				results.progressMade = 1;
				results.continueIterating = true;
			} catch (Exception ex) {
				try {
					mZipFile.close();
				} catch (IOException exx) { }
				mInfo.status = TaskStatus.CRITICAL_FAILURE;
				mInfo.statusMessage = "error decompressing plugin file: " + ex.getMessage();
				
				results.progressMade = 0;
				results.continueIterating = false;
			}
		} else {
			mInfo.status = TaskStatus.COMPLETE;
			
			results.progressMade = 0;
			results.continueIterating = false;
			
			try {
				mZipFile.close();
			} catch (IOException ex) { }
		}
		
		return results;
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The
	 * separator is appended before the prefix test so a sibling such as root2 does not count as
	 * inside root; root itself is accepted. getCanonicalPath can throw IOException, which callers
	 * treat as failure.
	 */
	private static boolean isInsideRoot(File root, String name) throws IOException {
		String base = root.getCanonicalPath();
		String target = new File(root, name).getCanonicalPath();
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
}
