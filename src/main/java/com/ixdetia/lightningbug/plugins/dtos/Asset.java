/*
 * Holds one asset name and tells XStream how to map it: an asset element whose mName field is read
 * and written as the attribute name.
 */
package com.ixdetia.lightningbug.plugins.dtos;

import com.thoughtworks.xstream.XStream;

/**
 * A file that a scene's render class opens. The plugin XML names it "id=set/name"; once copied,
 * the name is the bare id of the stored file.
 */
public class Asset {
	private String mName;

	//getters/setters
	public String getName() {
		return mName;
	}
	public void setName(String value) {
		mName = value;
	}

	/**
	 * Maps Asset to an asset element, with name written as an attribute.
	 */
	public static void setXmlAliases(XStream xstream) {
		xstream.alias("asset", Asset.class);

		// Both calls name the Java field mName; only the XML side is called name.
		xstream.useAttributeFor(Asset.class, "mName");
		xstream.aliasAttribute(Asset.class, "mName", "name");
	}
}
