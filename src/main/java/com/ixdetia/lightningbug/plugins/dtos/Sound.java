/*
 * Pairs a sound id with a resource name; setXmlAliases makes XStream write it as a sound element
 * carrying both values as the attributes id and resourceName.
 */
package com.ixdetia.lightningbug.plugins.dtos;

import com.thoughtworks.xstream.XStream;

public class Sound {
	private String mId;
	private String mResourceName;

	//constructor
	public Sound (){}

	//getters/setters
	public String getId() {
		return mId;
	}
	public void setId(String value) {
		mId = value;
	}
	
	public String getResourceName() {
		return mResourceName;
	}
	public void setResourceName(String value) {
		mResourceName = value;
	}

	/**
	 * The field names here are strings and must match the declared fields.
	 */
	public static void setXmlAliases(XStream xstream) {
		xstream.alias("sound", Sound.class);

		xstream.useAttributeFor(Sound.class, "mId");
		xstream.aliasAttribute(Sound.class, "mId", "id");
		xstream.useAttributeFor(Sound.class, "mResourceName");
		xstream.aliasAttribute(Sound.class, "mResourceName", "resourceName");
	}
}
