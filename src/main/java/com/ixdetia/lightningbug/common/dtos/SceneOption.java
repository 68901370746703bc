/*
 * Holds one configurable option: an id, an int type code, a current value string and a
 * string-to-string parameter table. The default value and dialog title live in that table, and the
 * XStream aliases write id, type and current value as XML attributes.
 */
package com.ixdetia.lightningbug.common.dtos;

import com.ixdetia.lightningbug.common.StringUtil;
import com.thoughtworks.xstream.XStream;

import java.util.Hashtable;

public class SceneOption {

	/**
	 * These are the expected values for mType, but setType accepts any int without checking.
	 */
	public static final int TYPE_COLOR = 0;
	public static final int TYPE_INTEGER = 1;
	/**
	 * The default value and dialog title are stored in mParameters under these keys, so they are
	 * serialized together with the other parameters.
	 */
	public static final String PARAMETER_KEY_DEFAULTVALUE = "defaultValue";
	public static final String PARAMETER_KEY_DIALOGTITLE = "dialogTitle";
	public static final String INTEGER_PARAMETER_MIN_KEY = "min";
	public static final String INTEGER_PARAMETER_MAX_KEY = "max";
	
	private String mId;
	public String getId()
	{
		return mId;
	}
	public void setId(String id)
	{
		this.mId = id;
	}
	private int mType;
	public int getType()
	{
		return mType;
	}
	public void setType(int type)
	{
		this.mType = type;
	}
	

	private String mCurrentValue;
	public String getCurrentValue()
	{
		return mCurrentValue;
	}
	public void setCurrentValue(String value)
	{
		this.mCurrentValue = value;
	}
	/**
	 * Falls back in three steps. If the current value is "" and the default value is "5", it
	 * returns "5". If both are empty and the argument is "3", it returns "3".
	 */
	public String getCurrentValueOrDefault(String value)
	{
		if (StringUtil.isNullOrEmpty(mCurrentValue)) {
			String dv = getDefaultValue();
			if (StringUtil.isNullOrEmpty(dv)) {
				return value;
			}
			return dv;
		}
		return mCurrentValue;
	}
	/**
	 * Only these three fields become attributes. mParameters keeps XStream's default handling and
	 * is written as a child element.
	 */
	public static void setXmlAliases(XStream xstream)
	{
		xstream.alias("sceneOption", SceneOption.class);
		
		xstream.useAttributeFor(SceneOption.class, "mId");
		xstream.aliasAttribute(SceneOption.class, "mId", "id");
		
		xstream.useAttributeFor(SceneOption.class, "mType");
		xstream.aliasAttribute(SceneOption.class, "mType", "type");
		
		xstream.useAttributeFor(SceneOption.class, "mCurrentValue");
		xstream.aliasAttribute(SceneOption.class, "mCurrentValue", "currentValue");
	}
	
	/**
	 * Because this is a Hashtable, setParameter with a null key or value throws
	 * NullPointerException. getParameters returns this live table rather than a copy.
	 */
	private Hashtable<String, String> mParameters = new Hashtable<String, String>();
	public Hashtable<String, String> getParameters()
	{
		return mParameters;
	}
	public String getParameter(String key)
	{
		return mParameters.get(key);
	}
	public void setParameter(String key, String value)
	{
		mParameters.put(key, value);
	}
	/**
	 * A stored empty string is treated the same as a missing key.
	 */
	public String getParameterOrDefault(String key, String defaultValue)
	{
		String ret = mParameters.get(key);
		if (StringUtil.isNullOrEmpty(ret)) {
			return defaultValue;
		}
		return ret;
	}
	public void setDefaultValue(String value) {
		setParameter(PARAMETER_KEY_DEFAULTVALUE, value);
	}
	public String getDefaultValue()
	{
		return getParameter(PARAMETER_KEY_DEFAULTVALUE);
	}
	
	public void setDialogTitle(String title)
	{
		setParameter(PARAMETER_KEY_DIALOGTITLE, title);
	}
	public String getDialogTitle()
	{
		return getParameter(PARAMETER_KEY_DIALOGTITLE);
	}
}
