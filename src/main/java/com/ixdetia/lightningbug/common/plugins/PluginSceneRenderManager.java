/*
 * Base for plugin scenes: it holds the scene id, the options parsed from XML and the orientation,
 * and lets subclasses add options through configureOptions, which the constructor calls. Only when
 * the runtime class is exactly this one does it register and read a background color option and
 * fill the canvas with that color each frame. Sound events are accepted and ignored.
 */
package com.ixdetia.lightningbug.common.plugins;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;

import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.dtos.SceneOptionsCollection;
import com.ixdetia.lightningbug.common.scenes.SceneRenderManager;

/**
 * The most basic plugin SceneRenderManager.  When used directly, it fills the
 * canvas with a configurable background color.
 */
public class PluginSceneRenderManager extends SceneRenderManager implements OnSoundEventListener {
	
	protected final String mSceneId;
	protected final SceneOptionsCollection mOptions;
	protected final int mOrientation;
	
	private static final String OPTION_BACKGROUNDCOLOR_ID = "e94c7cff-7d3b-477e-9e81-2143f4c2263a";
	private static final String OPTION_BACKGROUNDCOLOR_DEFAULT = Integer.toString(0xFF000000);
	private static final String OPTION_BACKGROUNDCOLOR_DIALOGTITLE = "Background Color";
	
	private int mBackgroundColor = 0xFF000000;
	private final boolean mIsInstanceOfSelf;
	
	/**
	 * Creates a new instance of PluginSceneRenderManager
	 * @param sceneId The id of the scene to load
	 * @param optionsXml Scene rendering options xml, may be null/empty
	 */
	public PluginSceneRenderManager(Context context, String sceneId, String optionsXml) {
		super(context);
		
		mSceneId = sceneId;
		 
		// Null or empty XML gives an empty collection, so configureOptions adds every option with
		// its defaults.
		if(StringUtil.isNullOrEmpty(optionsXml)) {
			mOptions = new SceneOptionsCollection();
		}
		else {
			mOptions = SceneOptionsCollection.fromXml(optionsXml);
		}
		
		mOrientation = getOrientation(mOptions);
		
		// Called from the constructor, so overrides run before subclass constructors and field
		// initializers; they may use mOptions and static constants but not subclass instance
		// fields.
		configureOptions();	
	
		mIsInstanceOfSelf = getIsInstanceOfSelf();

		// The color is read only for the exact class, because configureOptions adds the background
		// option only in that case.
		if(mIsInstanceOfSelf) {		
			mBackgroundColor = getBackgroundColor();
		}
	}

	private static int getOrientation(SceneOptionsCollection options) {
		
		// A null collection falls back to portrait, the same as an unspecified orientation.
		if(options == null) {
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		
		int orientation = options.getOrientation();
		
		// -1 means no orientation was specified
		if(orientation == -1) {
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		
		return orientation;
	}

	protected void configureOptions() {
		// Compares class names so that subclasses, which are also instances of this class, skip
		// the background option.
		if(this.getClass().getName().equals(PluginSceneRenderManager.class.getName())) {
			SceneOption backgroundColorOption = mOptions.getOption(OPTION_BACKGROUNDCOLOR_ID);
			
			if(backgroundColorOption == null) {
				backgroundColorOption = new SceneOption();
				backgroundColorOption.setId(OPTION_BACKGROUNDCOLOR_ID);
				backgroundColorOption.setType(SceneOption.TYPE_COLOR);
				
				mOptions.addOption(backgroundColorOption);
			}
			
			backgroundColorOption.setDialogTitle(OPTION_BACKGROUNDCOLOR_DIALOGTITLE);
			backgroundColorOption.setDefaultValue(OPTION_BACKGROUNDCOLOR_DEFAULT);
		}
	}	

	private boolean getIsInstanceOfSelf() {
		Class<?> thisClass = this.getClass();
		
		return (thisClass.getName().equals(PluginSceneRenderManager.class.getName()));
	}
	
	protected int getBackgroundColor() {
		SceneOption backgroundColorOption = mOptions.getOption(OPTION_BACKGROUNDCOLOR_ID);
		
		return Integer.parseInt(backgroundColorOption.getCurrentValueOrDefault(OPTION_BACKGROUNDCOLOR_DEFAULT));
	}

	public String getOptionsXml() {
		// Serializes the current collection, including any options and defaults that
		// configureOptions added.
		return SceneOptionsCollection.toXml(mOptions);
	}
	
	@Override
	protected void onRenderScene(Canvas canvas) {
		if(mIsInstanceOfSelf) {
			canvas.drawColor(mBackgroundColor);
		}
	}

	@Override
	public void onSoundEvent(String soundEvent) {
    	// default implementation does nothing
	}	

}
