/*
 * Holds one loop's settings within a scene: on/off state, volume, frequency, channel and a
 * permanent flag, plus ids tying it to a scene and a loop. setXmlAliases configures XStream to
 * write it as a sceneLoop element whose settings and loop id are attributes. The scene id, own id
 * and the Loop object are left out of the XML, so the loop is linked only through loopId.
 */
package com.ixdetia.lightningbug.plugins.dtos;

import com.thoughtworks.xstream.XStream;

public class SceneLoop {
	private String mId;
	private String mSceneId;
	private String mLoopId;
	private Loop mLoop; //the loop

	private Boolean mOn; //is the loop currently on
	private int mVolume; //current volume
	private int mFrequency; //current frequency
	private int mChannel; //current channel
	private Boolean mPermanent;

	//constructor
	public SceneLoop() {
		// Permanent starts as false, while mOn, being a Boolean wrapper, stays null until set.
		mPermanent = Boolean.valueOf(false);
	}

	//getters/setters
	public String getId() {
		return mId;
	}
	public void setId(String value) {
		mId = value;
	}

	public String getSceneId() {
		return mSceneId;
	}
	public void setSceneId(String value) {
		mSceneId = value;
	}

	public String getLoopId() {
		return mLoopId;
	}
	public void setLoopId(String value) {
		mLoopId = value;
	}
	
	public Loop getLoop() {
		return mLoop;
	}
	/**
	 * Reads the id before storing the loop, so mLoopId always matches the stored loop; a null
	 * argument throws NullPointerException and leaves both fields unchanged.
	 */
	public void setLoop(Loop value) {
		setLoopId(value.getId());
		mLoop = value;
	}

	public Boolean getOn() {
		return mOn;
	}
	public void setOn(Boolean value) {
		mOn = value;
	}

	public int getVolume() {
		return mVolume;
	}
	public void setVolume(int value) {
		mVolume = value;
	}

	public int getFrequency() {
		return mFrequency;
	}
	public void setFrequency(int value) {
		mFrequency = value;
	}

	public int getChannel() {
		return mChannel;
	}
	public void setChannel(int value) {
		mChannel = value;
	}

	public Boolean getPermanent() {
		return mPermanent;
	}
	public void setPermanent(Boolean value) {
		mPermanent = value;
	}

	/**
	 * Must be applied to an XStream before it reads or writes SceneLoop XML. The field names are
	 * passed as strings, so renaming a field without updating these calls silently breaks the
	 * mapping.
	 */
	public static void setXmlAliases(XStream xstream) {
		xstream.alias("sceneLoop", SceneLoop.class);
		xstream.useAttributeFor(SceneLoop.class, "mLoopId");
		xstream.aliasAttribute(SceneLoop.class, "mLoopId", "loopId");
		xstream.useAttributeFor(SceneLoop.class, "mOn");
		xstream.aliasAttribute(SceneLoop.class, "mOn", "on");
		xstream.useAttributeFor(SceneLoop.class, "mVolume");
		xstream.aliasAttribute(SceneLoop.class, "mVolume", "volume");
		xstream.useAttributeFor(SceneLoop.class, "mFrequency");
		xstream.aliasAttribute(SceneLoop.class, "mFrequency", "frequency");
		xstream.useAttributeFor(SceneLoop.class, "mChannel");
		xstream.aliasAttribute(SceneLoop.class, "mChannel", "channel");
		xstream.useAttributeFor(SceneLoop.class, "mPermanent");
		xstream.aliasAttribute(SceneLoop.class, "mPermanent", "permanent");

		// These fields are skipped on both write and read, so after reading, mLoop must be
		// attached with setLoop using the loopId attribute.
		xstream.omitField(SceneLoop.class, "mId");
		xstream.omitField(SceneLoop.class, "mPluginFk");
		xstream.omitField(SceneLoop.class, "mSceneId");
		xstream.omitField(SceneLoop.class, "mLoop");
	}
}
