/*
 * Data holder for a plugin's scene, holding its ordered loops and its assets, mapped to XML
 * through XStream. The plugin key is excluded from XML, so a scene read from XML has a null plugin
 * key until setPluginFk is called.
 */
package com.ixdetia.lightningbug.plugins.dtos;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.List;

public class Scene
{
	private String mId;
	private String mPluginFk;
	private String mName;
	private String mCategory;
	private String mRenderManagerClassPath;
	private String mCredits;
	/**
	 * Both lists are created in the constructor and returned live by their getters, so callers who
	 * change them change the scene's own lists.
	 */
	private List<SceneLoop> mLoops;
	private List<Asset> mAssets;
	
	public Scene()
	{
		mLoops = new ArrayList<SceneLoop>();
		mAssets = new ArrayList<Asset>();
	}
	
	public String getId() 
	{
		return mId;
	}
	
	public void setId(String id) 
	{
		this.mId = id;
	}
	
	public String getPluginFk() 
	{
		return mPluginFk;
	}
	
	public void setPluginFk(String pluginFk) 
	{
		this.mPluginFk = pluginFk;
	}
	
	public String getName() 
	{
		return mName;
	}
	
	public void setName(String name) 
	{
		this.mName = name;
	}
	
	public String getCategory() 
	{
		return mCategory;
	}
	
	public void setCategory(String category) 
	{
		this.mCategory = category;
	}
	
	public String getRenderManagerClassPath()
	{
		return mRenderManagerClassPath;
	}
	
	public void setRenderManagerClassPath(String classPath)
	{
		mRenderManagerClassPath = classPath;
	}
	
	public String getCredits() 
	{
		return mCredits;
	}
	
	public void setCredits(String credits) 
	{
		this.mCredits = credits;
	}
	
	public List<SceneLoop> getLoops()
	{
		return mLoops;
	}
	
	public void clearLoops()
	{
		mLoops.clear();
		
	}
	
	public void addLoop(SceneLoop loop)
	{
		mLoops.add(loop);
		
	}

	/**
	 * Removes the first loop equal to the argument by equals; nothing changes if it is absent.
	 */
	public void removeLoop(SceneLoop sceneLoop) 
	{
		mLoops.remove(sceneLoop);		
	}

	public List<Asset> getAssets() 
	{
		return mAssets;
	}
	
	/**
	 * Scalar fields become attributes, and loops and assets become repeated sceneLoop and asset
	 * child elements with no wrapper element. SceneLoop and Asset aliases are registered here, so
	 * one call configures the whole tree.
	 */
	public static void setXmlAliases(XStream xstream)
	{
		xstream.alias("scene", Scene.class);
		xstream.useAttributeFor(Scene.class, "mId");
		xstream.aliasAttribute(Scene.class, "mId", "id");
		xstream.useAttributeFor(Scene.class, "mName");
		xstream.aliasAttribute(Scene.class, "mName", "name");
		xstream.useAttributeFor(Scene.class, "mCategory");
		xstream.aliasAttribute(Scene.class, "mCategory", "category");
		xstream.useAttributeFor(Scene.class, "mRenderManagerClassPath");
		xstream.aliasAttribute(Scene.class, "mRenderManagerClassPath", "renderManagerClassPath");
		xstream.useAttributeFor(Scene.class, "mCredits");
		xstream.aliasAttribute(Scene.class, "mCredits", "credits");
		xstream.addImplicitCollection(Scene.class, "mLoops", "sceneLoop", SceneLoop.class);
		xstream.addImplicitCollection(Scene.class, "mAssets", "asset", Asset.class);

		xstream.omitField(Scene.class, "mPluginFk");
		
		SceneLoop.setXmlAliases(xstream);
		Asset.setXmlAliases(xstream);
	}

}
