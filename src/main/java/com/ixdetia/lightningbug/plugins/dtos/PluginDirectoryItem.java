/*
 * Plain data holder for one directory entry. It is read from XML attributes through XStream and
 * given a runtime status by PluginDirectory, and its status is never serialized but rebuilt on
 * each directory load.
 */
package com.ixdetia.lightningbug.plugins.dtos;

import com.thoughtworks.xstream.XStream;

public class PluginDirectoryItem 
{

	private String mId;
	private String mName;
	/**
	 * Kept as text. PluginDirectory treats "-1" as coming soon and otherwise parses the value as
	 * an int for update checks, treating values that fail to parse as no update.
	 */
	private String mVersion;
	private String mDescription;
	private String mDescription2;
	private String mCost;
	private String mCategory;
	/**
	 * When true, PluginDirectory decides ACTIVATED from package signatures instead of from install
	 * state.
	 */
	private boolean mActivationRequired;
	private String mActivationApkUri;
	private String mActivationPackageName;
	/**
	 * Defaults to true for items built in code; PluginDirectory maps it to the AVAILABLE or
	 * UNAVAILABLE flag.
	 */
	private boolean mIsAvailable = true;
	/**
	 * Runtime-only status set by PluginDirectory.markUpExtras; it is null until then and is
	 * excluded from XML.
	 */
	private Plugin.PluginStatusInfo mStatus;
	
	public String getId() {
		return mId;
	}
	
	public void setId(String id) {
		mId = id;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getVersion() {
		return mVersion;
	}
	
	public void setVersion(String version) {
		mVersion = version;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}
	
	public String getDescription2() {
		return mDescription2;
	}
	
	public void setDescription2(String description) {
		mDescription2 = description;
	}
	
	public String getCost() {
		return mCost;
	}
	
	public void setCost(String cost) {
		mCost = cost;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	public void setCategory(String category) {
		mCategory = category;
	}
	
	public boolean getActivationRequired() {
		return mActivationRequired;
	}
	
	public void setActivationRequired(boolean activationRequired) {
		mActivationRequired = activationRequired;
	}
	
	public String getActivationApkUri() {
		return mActivationApkUri;
	}
	
	public void setActivationApkUri(String activationApkUri) {
		mActivationApkUri = activationApkUri;
	}
	
	/**
	 * Returns the activation package name, which PluginDirectory passes to PackageUtil to get the
	 * package names whose signatures it checks.
	 */
	public String getApkKeyPackageName() {
		return mActivationPackageName;
	}

	public void setActivationPackageName(String packagename) {
		mActivationPackageName = packagename;
	}
	
	public boolean getIsAvailable() {
		return mIsAvailable;
	}
	
	public void setIsAvailable(boolean isAvailable) {
		mIsAvailable = isAvailable;
	}

	public Plugin.PluginStatusInfo getStatus() 
	{
		return mStatus;
	}
	
	public void setStatus(Plugin.PluginStatusInfo status)
	{
		mStatus = status;
	}

	/**
	 * Each persisted field becomes an attribute of pluginDirectoryItem under its name without the
	 * m prefix, for example id or activationRequired. The status is excluded, so stored XML never
	 * carries install or activation state.
	 */
	public static void setXmlAliases(XStream xstream) 
	{
		xstream.alias("pluginDirectoryItem", PluginDirectoryItem.class);
		xstream.useAttributeFor(PluginDirectoryItem.class, "mId");
		xstream.aliasAttribute(PluginDirectoryItem.class, "mId", "id");
		xstream.useAttributeFor(PluginDirectoryItem.class, "mName");
		xstream.aliasAttribute(PluginDirectoryItem.class, "mName", "name");
		xstream.useAttributeFor(PluginDirectoryItem.class, "mVersion");
		xstream.aliasAttribute(PluginDirectoryItem.class, "mVersion", "version");
		xstream.useAttributeFor(PluginDirectoryItem.class, "mDescription");
		xstream.aliasAttribute(PluginDirectoryItem.class, "mDescription", "description");
		xstream.useAttributeFor(PluginDirectoryItem.class, "mDescription2");
		xstream.aliasAttribute(PluginDirectoryItem.class, "mDescription2", "description2");
		xstream.useAttributeFor(PluginDirectoryItem.class, "mCost");
		xstream.aliasAttribute(PluginDirectoryItem.class, "mCost", "cost");
		xstream.useAttributeFor(PluginDirectoryItem.class, "mCategory");
		xstream.aliasAttribute(PluginDirectoryItem.class, "mCategory", "category");
		xstream.useAttributeFor(PluginDirectoryItem.class, "mActivationRequired");
		xstream.aliasAttribute(PluginDirectoryItem.class, "mActivationRequired", "activationRequired");
		xstream.useAttributeFor(PluginDirectoryItem.class, "mActivationApkUri");
		xstream.aliasAttribute(PluginDirectoryItem.class, "mActivationApkUri", "activationApkUri");
		xstream.useAttributeFor(PluginDirectoryItem.class, "mActivationPackageName");
		xstream.aliasAttribute(PluginDirectoryItem.class, "mActivationPackageName", "activationPackageName");
		xstream.useAttributeFor(PluginDirectoryItem.class, "mIsAvailable");
		xstream.aliasAttribute(PluginDirectoryItem.class, "mIsAvailable", "isAvailable");
		xstream.omitField(PluginDirectoryItem.class, "mStatus");
		xstream.omitField(PluginDirectoryItem.class, "mInstalled");
		xstream.omitField(PluginDirectoryItem.class, "mActivated");
	}
}
