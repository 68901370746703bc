/*
 * Holds one loop's settings and its list of sounds, and converts a loop to and from XML. toXml and
 * fromXml each build a fresh XStream from XStreamUtil and register this class's aliases on it
 * before converting, so both directions use the same mapping. setXmlAliases also registers Sound's
 * aliases, so one call covers the loop and its nested sounds.
 */
package com.ixdetia.lightningbug.plugins.dtos;

import com.ixdetia.lightningbug.common.XStreamUtil;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.List;

public class Loop
{
	private String mId;
	private String mPluginFk;
	private String mName;
	private Boolean mContinuous;
	
	private String mCategory;
	private String mIconResourceName;

	private Boolean mBroadcastEvent;
	private String mEventName;
	private String mCredits;
	
	/**
	 * Starts as false, unlike the other Boolean fields, which stay null until they are set or read
	 * from XML.
	 */
	private Boolean mStreaming = false;

	/**
	 * getSounds returns this list itself, so adding to or removing from the returned list changes
	 * the loop.
	 */
	private List<Sound> mSounds = new ArrayList<Sound>();
	
	public String getId() {	return mId;	}
	public void setId(String id) { mId = id; }
	
	public String getPluginFk() { return mPluginFk; }
	public void setPluginFk(String pluginFk) { mPluginFk = pluginFk; }

	public String getName() { return mName; }
	public void setName(String name) { mName = name; }
	
	public Boolean getContinuous() { return mContinuous; }	
	public void setContinuous(Boolean continuous) { mContinuous = continuous; }

	public String getCategory() { return mCategory; }
	public void setCategory(String category) { mCategory = category; }
	
	public String getIconResourceName() { return mIconResourceName; }
	public void setIconResourceName(String iconResourceName) { mIconResourceName = iconResourceName; }
	
	public Boolean getBroadcastEvent() { return mBroadcastEvent; }
	public void setBroadcastEvent(Boolean broadcastEvent) { mBroadcastEvent = broadcastEvent; }
	
	public String getEventName() { return mEventName; }
	public void setEventName(String eventName) { mEventName = eventName; }
	
	public String getCredits() { return mCredits; }
	public void setCredits(String credits) { mCredits = credits; }
	
	public Boolean getStreaming() { return mStreaming; }
	public void setStreaming(Boolean streaming) { mStreaming = streaming; }
	
	public List<Sound> getSounds() { return mSounds; }
	public void addSound(Sound sound) { mSounds.add(sound); }
	
	/**
	 * The aliases must be registered before toXML runs; without them the output would use raw
	 * field names such as mId.
	 */
	public static String toXml(Loop p)
	{
		XStream xstream = XStreamUtil.createXStream();
		setXmlAliases(xstream);
		String xml = xstream.toXML(p);
		return xml;
	}
	
	/**
	 * The cast throws ClassCastException if the root element maps to a class other than Loop.
	 */
	public static Loop fromXml(String xml)
	{
		XStream xstream = XStreamUtil.createXStream();
		setXmlAliases(xstream);
		Loop p = (Loop)xstream.fromXML(xml);
		return p;
	}
	
	/**
	 * Turns each scalar field into an attribute of the loop element, so mId "a1" is written as
	 * id="a1"; mPluginFk has no mapping here and is written as a child element named after the
	 * field.
	 */
	public static void setXmlAliases(XStream xstream)
	{
		xstream.alias("loop", Loop.class);
		xstream.useAttributeFor(Loop.class, "mId");
		xstream.aliasAttribute(Loop.class, "mId", "id");
		xstream.useAttributeFor(Loop.class, "mName");
		xstream.aliasAttribute(Loop.class, "mName", "name");
		xstream.useAttributeFor(Loop.class, "mContinuous");
		xstream.aliasAttribute(Loop.class, "mContinuous", "continuous");
		xstream.useAttributeFor(Loop.class, "mCategory");
		xstream.aliasAttribute(Loop.class, "mCategory", "category");
		xstream.useAttributeFor(Loop.class, "mIconResourceName");
		xstream.aliasAttribute(Loop.class, "mIconResourceName", "iconResourceName");
		xstream.useAttributeFor(Loop.class, "mBroadcastEvent");
		xstream.aliasAttribute(Loop.class, "mBroadcastEvent", "broadcastEvent");
		xstream.useAttributeFor(Loop.class, "mEventName");
		xstream.aliasAttribute(Loop.class, "mEventName", "eventName");
		xstream.useAttributeFor(Loop.class, "mCredits");
		xstream.aliasAttribute(Loop.class, "mCredits", "credits");
		xstream.useAttributeFor(Loop.class, "mStreaming");
		xstream.aliasAttribute(Loop.class, "mStreaming", "streaming");
		// Writes each Sound as a sound element directly inside loop, with no wrapping list
		// element, and reads those elements back into mSounds.
		xstream.addImplicitCollection(Loop.class, "mSounds", "sound", Sound.class);
		Sound.setXmlAliases(xstream);
	}

}
