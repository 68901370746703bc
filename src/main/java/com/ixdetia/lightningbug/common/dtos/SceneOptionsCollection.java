/*
 * Keeps an ordered list of SceneOption objects and an orientation value, and converts the whole
 * collection to and from XML with XStream. Both directions register the same aliases. The read
 * direction also limits which types the XML may create.
 */
package com.ixdetia.lightningbug.common.dtos;

import com.ixdetia.lightningbug.common.XStreamUtil;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SceneOptionsCollection {
	/**
	 * getOptions hands out this live list, so callers can change it directly.
	 */
	List<SceneOption> mOptions = new ArrayList<SceneOption>();
	public List<SceneOption> getOptions()
	{
		return mOptions;
	}
	public SceneOption addOption(SceneOption option) {
		mOptions.add(option);
		return option;
	}
	public void removeOption(SceneOption option) {
		// SceneOption does not override equals, so this removes only that exact instance.
		mOptions.remove(option);
	}
	/**
	 * Gets the SceneOption by id, or null if none.
	 * @param id
	 * @return
	 */
	public SceneOption getOption(String id)
	{
		// The first case-insensitive match wins. An option with a null id throws
		// NullPointerException here.
		for(SceneOption option : mOptions) {
			if (option.getId().equalsIgnoreCase(id)) return option;
		}
		return null;
	}
	public static String toXml(SceneOptionsCollection instance) {
		XStream xstream = XStreamUtil.createXStream();
		setXmlAliases(xstream);
		return xstream.toXML(instance);
	}
	public static SceneOptionsCollection fromXml(String xml) {
		XStream xstream = XStreamUtil.createXStream();
		setXmlAliases(xstream);
		// NONE clears all permissions first. After that, only null, primitives and the listed
		// classes are allowed, and XStream rejects any other type found in the XML.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] {
				SceneOptionsCollection.class,
				SceneOption.class,
				ArrayList.class,
				Hashtable.class,
				String.class
		});
		return (SceneOptionsCollection)xstream.fromXML(xml);
	}
	public static void setXmlAliases(XStream xstream)
	{
		xstream.alias("sceneOptions", SceneOptionsCollection.class);
		// Each option is written as an option element directly under sceneOptions, with no wrapper
		// element.
		xstream.addImplicitCollection(SceneOptionsCollection.class, "mOptions", "option", SceneOption.class);
		SceneOption.setXmlAliases(xstream);
	}
	
	/**
	 * -1 means unset. A document without this field keeps -1 because objects are built through
	 * their constructors.
	 */
	private int mOrientation = -1;
	public int getOrientation()
	{
		return mOrientation;
	}
	public void setOrientation(int mOrientation)
	{
		this.mOrientation = mOrientation;
	}
}
