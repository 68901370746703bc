/*
 * Describes one plugin, with its id, version, name, optional APK file name, loops and scenes, and
 * converts it to and from XML using the same XStream alias setup as Loop. checkForMissingContent
 * uses FileUtil to check that the APK and every sound, scene image and scene asset exist on
 * storage. The nested types carry a plugin's status: PluginStatusFlags gives each state its own
 * bit, and PluginStatusFlagMask stores a set of flags, converts between that set and an int mask,
 * and groups the flags into installed, updating and failed states.
 */
package com.ixdetia.lightningbug.plugins.dtos;

import android.content.Context;

import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.common.XStreamUtil;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class Plugin {
	private String mId;
	private String mVersion;
	private String mName;
	private String mApkName;
	private List<Loop> mLoops = new ArrayList<Loop>();
	private List<Scene> mScenes = new ArrayList<Scene>();
	
	public String getId() {	return mId;	}
	public void setId(String id) { mId = id; }
	
	public String getVersion() { return mVersion; }
	public void setVersion(String version) { mVersion = version; }
	
	public String getName() { return mName; }
	public void setName(String name) { mName = name; }
	
	public String getApkName() { return mApkName; }
	public void setApkName(String apkName) { mApkName = apkName; }

	public List<Loop> getLoops() { return mLoops; }
	public void addLoop(Loop loop) { mLoops.add(loop); }

	public List<Scene> getScenes() { return mScenes; }
	public void addScene(Scene scene) { mScenes.add(scene); }

	/**
	 * Searches in list order and ignores case, so the first scene whose id matches wins; returns
	 * null when no scene matches.
	 */
	public Scene getScene(String sceneId)
	{
		for (Scene scene : mScenes)
		{
			if (scene.getId().equalsIgnoreCase(sceneId))
				return scene;
		}
		
		return null;
	}

	public void clearScenes()
	{
		mScenes.clear();
	}
	
	/**
	 * Reads the current PluginDirectory on every call and returns the entry whose id matches this
	 * plugin's id, ignoring case, or null if the plugin is not listed.
	 */
	public PluginDirectoryItem getPluginDirectoryItem(Context context)
	{
		PluginDirectory pluginDirectory = PluginDirectory.getCurrent(context);
		for (PluginDirectoryItem item : pluginDirectory.getItems())
		{
			if (item.getId().equalsIgnoreCase(getId()))
				return item;
		}
		
		return null;
	}
	
	public static String toXml(Plugin p)
	{
		XStream xstream = XStreamUtil.createXStream();
		setXmlAliases(xstream);
		String xml = xstream.toXML(p);
		return xml;
	}
	
	public static Plugin fromXml(String xml)
	{
		XStream xstream = XStreamUtil.createXStream();
		setXmlAliases(xstream);
		Plugin p = (Plugin)xstream.fromXML(xml);
		return p;
	}
	
	/**
	 * Uses the same alias setup as the String overload, but reads the XML from a stream.
	 */
	public static Plugin fromXml(InputStream xml)
	{
		XStream xstream = XStreamUtil.createXStream();
		setXmlAliases(xstream);
		Plugin p = (Plugin)xstream.fromXML(xml);
		return p;
	}
	
	/**
	 * The root element is plugin, with four attributes, and loops and scenes are written as
	 * repeated loop and scene children. The Loop and Scene alias calls are needed so that nested
	 * objects use their own names too.
	 */
	public static void setXmlAliases(XStream xstream)
	{
		xstream.alias("plugin", Plugin.class);
		xstream.useAttributeFor(Plugin.class, "mId");
		xstream.aliasAttribute(Plugin.class, "mId", "id");
		xstream.useAttributeFor(Plugin.class, "mVersion");
		xstream.aliasAttribute(Plugin.class, "mVersion", "version");
		xstream.useAttributeFor(Plugin.class, "mName");
		xstream.aliasAttribute(Plugin.class, "mName", "name");
		xstream.useAttributeFor(Plugin.class, "mApkName");
		xstream.aliasAttribute(Plugin.class, "mApkName", "apkName");
		xstream.addImplicitCollection(Plugin.class, "mLoops", "loop", Loop.class);
		xstream.addImplicitCollection(Plugin.class, "mScenes", "scene", Scene.class);
		
		Loop.setXmlAliases(xstream);
		Scene.setXmlAliases(xstream);
	}

	/**
	 * Returns true at the first missing file, in this order: the APK (checked only when apkName is
	 * non-empty), each loop's sound files, then each scene's "<id>.png" image followed by its
	 * assets. A scene with id "forest" needs the file "forest.png". If storage is unavailable, the
	 * exception is logged and the method returns false.
	 */
	public boolean checkForMissingContent(Context context) {
		
		String apkName = getApkName();
		if(!StringUtil.isNullOrEmpty(apkName)) {
			
			File pluginApk = FileUtil.getPluginApk(context, apkName);
			if(!pluginApk.exists()) {
				return true;
			}
			
		}
		
		try {

			for(Loop loop : this.getLoops()) {
				
				for(Sound sound : loop.getSounds()) {
					
					File soundFile = FileUtil.getAsset(context, sound.getResourceName());
					if(!soundFile.exists()) {
						LogUtil.e("not found: " + sound.getResourceName());
						return true;
					}
					
				}
			
			}
			
			for(Scene scene : this.getScenes()) {
				
				File sceneFile = FileUtil.getAsset(context, scene.getId() + ".png");
				if(!sceneFile.exists()) {
					LogUtil.e("not found: " + scene.getId() + ".png");
					return true;
				}
				
				for(Asset asset : scene.getAssets()) {
					
					File assetFile = FileUtil.getAsset(context, asset.getName());
					if(!assetFile.exists()) {
						LogUtil.e("not found: " + asset.getName());
						return true;
					}
					
				}
				
			}
			
		} catch (FileUtil.StorageUnavailableException e) {
			e.printStackTrace();
			LogUtil.e("Storage error checking for missing context!");
		}
		
		return false;
	}
	
	/**
	 * Carries progress counts, a progress rate, a message and flags for one plugin and session.
	 */
	public static class PluginStatusInfo
	{
		private String mPluginId;
		private String mSessionId;
		private int mProgressGoal;
		private int mProgressMade;
		private float mProgressRate;
		private PluginStatusFlagMask mFlags;
		private String mMessage;
		
		public String getPluginId() { return mPluginId; }
		public void setPluginId(String pluginId)	{ mPluginId = pluginId; }
		
		public String getSessionId() { return mSessionId; }
		public void setSessionId(String sessionId)	{ mSessionId = sessionId; }
		
		public void setFlags(PluginStatusFlagMask flags) { mFlags = flags; }
		public PluginStatusFlagMask getFlags() { return mFlags; }
		
		public String getMessage() { return mMessage; }
		public void setMessage(String message)	{ mMessage = message; }
		
		public int getProgressGoal() { return mProgressGoal; }
		public void setProgressGoal(int progressGoal)	{ mProgressGoal = progressGoal; }
		
		public int getProgressMade() { return mProgressMade; }
		public void setProgressMade(int progressMade)	{ mProgressMade = progressMade; }
		
		public float getProgressRate() { return mProgressRate; }
		public void setProgressRate(float progressRate)	{ mProgressRate = progressRate; }		
	}

	/**
	 * Each flag has its own bit. Bits 0 to 6 describe the plugin's state and bits 15 to 24
	 * describe update activity. No flag uses bits 7 to 14, so those bits in a mask never match a
	 * flag.
	 */
	public static enum PluginStatusFlags {
		UNAVAILABLE(1),
		AVAILABLE(1<<1),
		INSTALLED(1<<2),
		ACTIVATED(1<<3),
		UPDATESAVAILABLE(1<<4),
		MISSING_CONTENT(1<<5),
		COMING_SOON(1<<6),
		
		WAITING_TO_UPDATE(1<<15),
		CONNECTING(1<<16),
		CONNECTION_FAILURE(1<<17),
		WAITING_ON_NETWORK(1<<18),
		DOWNLOADING(1<<19),
		DOWNLOADED(1<<20),
		RETRYING_DOWNLOAD(1<<21),
		DOWNLOAD_FAILURE(1<<22),
		INSTALLING(1<<23),
		INSTALL_FAILURE(1<<24),
		;
		
		private final int mMask;
		
		private PluginStatusFlags(int mask) {
			mMask = mask;
		}
		
		public int getMask() {
			return mMask;
		}
	}
	
	public static class PluginStatusFlagMask {
		private final EnumSet<PluginStatusFlags> mFlags;
		
		public PluginStatusFlagMask() {
			mFlags = EnumSet.noneOf(PluginStatusFlags.class);
		}
		
		/**
		 * Keeps the given set rather than copying it, so later changes through either reference
		 * affect both.
		 */
		public PluginStatusFlagMask(EnumSet<PluginStatusFlags> flags) {
			mFlags = flags;
		}
		
		/**
		 * Adds every flag whose bit is present in the mask; for example, 6 (binary 110) gives
		 * AVAILABLE and INSTALLED. Bits that belong to no flag are ignored.
		 */
		public PluginStatusFlagMask(int mask) {
			mFlags = EnumSet.noneOf(PluginStatusFlags.class);
			for(PluginStatusFlags flag : PluginStatusFlags.values()) {
				if((flag.getMask() & mask) != 0) {
					mFlags.add(flag);
				}
			}
		}
		
		@Override
		public String toString() {
			// Leaves a trailing ", " after the last flag; an empty set gives "flags: ".
			String returnVal = "flags: ";
			for(PluginStatusFlags flag : mFlags) {
				returnVal += flag.toString() + ", ";
			}
			return returnVal;
		}
		
		public boolean set(PluginStatusFlags flag) {
			return mFlags.add(flag);
		}
		
		public boolean isSet(PluginStatusFlags flag) {
			return mFlags.contains(flag);
		}
		
		public boolean unsetFlag(PluginStatusFlags flag) {
			return mFlags.remove(flag);
		}
		
		public void clearFlags() {
			mFlags.clear();
		}
		
		public final int toIntMask() {
			return toIntMask(mFlags);
		}
		
		public final static int toIntMask(EnumSet<PluginStatusFlags> flags) {
			return addToIntMask(flags, 0);
		}
		
		/**
		 * Adds each flag's bit to mask. The result equals a bitwise OR only when mask shares no
		 * bits with the flags: 0 plus {AVAILABLE, INSTALLED} gives 2 + 4 = 6.
		 */
		public final static int addToIntMask(EnumSet<PluginStatusFlags> flags, int mask) {
			int returnVal = mask;
			for(PluginStatusFlags flag : flags) {
				returnVal += flag.getMask();
			}
			
			return returnVal;
		}
		
		/**
		 * True as soon as one set flag has a bit in mask; false for an empty set or a mask of 0.
		 */
		public final boolean checkMaskAny(int mask) {
			boolean returnVal = false;
			for(PluginStatusFlags flag : mFlags) {
				if((mask & flag.getMask()) != 0) {
					returnVal = true;
					break;
				}
			}
			return returnVal;
		}
		
		/**
		 * Requires every flag whose bit is in mask to be set; mask bits with no flag are ignored,
		 * and a mask of 0 gives true.
		 */
		public final boolean checkMaskAll(int mask) {
			for(PluginStatusFlags flag : PluginStatusFlags.values()) {
				if((mask & flag.getMask()) != 0 && !mFlags.contains(flag)) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Removes each set flag whose bit is in mask and leaves the other flags unchanged.
		 */
		public final void clearMask(int mask) {
			EnumSet<PluginStatusFlags> intersect = EnumSet.noneOf(PluginStatusFlags.class);
			for(PluginStatusFlags flag : mFlags) {
				if((flag.getMask() & mask) != 0) {
					intersect.add(flag);
				}
			}
			mFlags.removeAll(intersect);
		}
		
		/**
		 * Computed once when the class is initialised: INSTALLED, ACTIVATED, UPDATESAVAILABLE and
		 * MISSING_CONTENT give 4 + 8 + 16 + 32 = 60.
		 */
		public final static int isInstalledMask = getIsInstalledFlags().toIntMask();
		public final static PluginStatusFlagMask getIsInstalledFlags() {
			return new PluginStatusFlagMask(EnumSet.of(PluginStatusFlags.INSTALLED,
					PluginStatusFlags.ACTIVATED,
					PluginStatusFlags.UPDATESAVAILABLE,
					PluginStatusFlags.MISSING_CONTENT));
		}
		public final boolean isInstalled() {
			return checkMaskAny(isInstalledMask);
		}
		public final void clearInstalledFlags() {
			clearMask(isInstalledMask);
		}
		
		/**
		 * Includes the waiting, connecting, downloading and installing flags, but not the failure
		 * flags on bits 17, 22 and 24, which make up failedToUpdateMask instead.
		 */
		public final static int isUpdatingMask = getIsUpdatingFlags().toIntMask();
		public final static PluginStatusFlagMask getIsUpdatingFlags() {
			return new PluginStatusFlagMask(EnumSet.of(PluginStatusFlags.WAITING_TO_UPDATE,
					PluginStatusFlags.CONNECTING,
					PluginStatusFlags.WAITING_ON_NETWORK,
					PluginStatusFlags.DOWNLOADING,
					PluginStatusFlags.DOWNLOADED,
					PluginStatusFlags.RETRYING_DOWNLOAD,
					PluginStatusFlags.INSTALLING));
		}
		public final boolean isUpdating() {
			return checkMaskAny(isUpdatingMask);
		}
		public final void clearUpdatingFlags() {
			clearMask(isUpdatingMask);
		}
		
		public final static int failedToUpdateMask = getFailedToUpdateFlags().toIntMask();
		public final static PluginStatusFlagMask getFailedToUpdateFlags() {
			return new PluginStatusFlagMask(EnumSet.of(PluginStatusFlags.CONNECTION_FAILURE,
					PluginStatusFlags.DOWNLOAD_FAILURE,
					PluginStatusFlags.INSTALL_FAILURE));
		}
		public final boolean failedToUpdate() {
			return checkMaskAny(failedToUpdateMask);
		}
		public final void clearFailedToUpdateFlags() {
			clearMask(failedToUpdateMask);
		}
	}
	
	/**
	 * Pairs a plugin id with an int version, whereas Plugin stores its version as a String.
	 */
	public static class PluginVersionInfo
	{
		private String mPluginId;
		private int mVersion;
		
		public String getPluginId() { return mPluginId; }
		public void setPluginId(String pluginId)	{ mPluginId = pluginId; }
		
		public int getVersion() { return mVersion; }
		public void setVersion(int version)	{ mVersion = version; }
	}

}
