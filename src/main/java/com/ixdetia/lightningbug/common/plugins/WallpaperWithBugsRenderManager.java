/*
 * Adds drifting lightning bugs over the plain wallpaper scene. A bug count option and a bug color
 * option are registered in configureOptions. When drawing objects are initialized, these options
 * give one shared glow-and-body Paint pair and a list of bugs, placed at random in a box inset 80
 * px from the canvas edges. Each clock tick advances every bug, and the bugs are drawn after the
 * base render hooks. onAfterInitializeParameters must set the box before the bugs are built.
 */
package com.ixdetia.lightningbug.common.plugins;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.plugins.specialeffects.LightningBug;
import com.ixdetia.lightningbug.common.plugins.specialeffects.LightningBugDrawingObjects;

import java.util.ArrayList;

public class WallpaperWithBugsRenderManager extends WallpaperRenderManager {

	/**
	 * Ids used to find the saved options in mOptions; a changed id makes getOption return null,
	 * and a new option without the saved value is added.
	 */
	private static final String OPTION_BUGCOUNT_ID = "44ae24b9-e6f1-4a88-90ab-ede4b65e4ec5";
	private static final String OPTION_BUGCOUNT_DIALOGTITLE = "Lightning Bug Count";
	private static final String OPTION_BUGCOUNT_MIN = "0";
	private static final String OPTION_BUGCOUNT_MAX = "100";
	private static final String OPTION_BUGCOUNT_DEFAULT = "8";

	private static final String OPTION_BUGCOLOR_ID = "9345ad44-c081-4b75-8f1f-b81945395110";
	private static final String OPTION_BUGCOLOR_DIALOGTITLE = "Lightning Bug Color";
	/**
	 * 0xFFFFFF33 is a negative int, so the default is the string "-205", which Integer.parseInt in
	 * getBugColor restores exactly.
	 */
	private static final String OPTION_BUGCOLOR_DEFAULT = Integer.toString(0xFFFFFF33);
	
	private static final boolean DRAW_BOUNDARY_BOX = false;
	
	private LightningBugDrawingObjects mLightningBugDrawingObjects;
	private ArrayList<LightningBug> mLightningBugs;

	private int mLightningBug_BoundingBox_x_min;
	private int mLightningBug_BoundingBox_x_max;
	private int mLightningBug_BoundingBox_y_min;
	private int mLightningBug_BoundingBox_y_max;

	public WallpaperWithBugsRenderManager(Context context, String sceneId, String sceneName) {
		super(context, sceneId, sceneName);
	}

	@Override
	protected void configureOptions() {
		super.configureOptions();

		// An existing option is kept along with its current value; only a missing one is created,
		// and the title, default and 0 to 100 limits are set on every call.
		SceneOption optionBugCount = mOptions.getOption(OPTION_BUGCOUNT_ID);
		if(optionBugCount == null) {
			optionBugCount = new SceneOption();
			optionBugCount.setId(OPTION_BUGCOUNT_ID);
			optionBugCount.setType(SceneOption.TYPE_INTEGER);

			mOptions.addOption(optionBugCount);
		}

		optionBugCount.setDialogTitle(OPTION_BUGCOUNT_DIALOGTITLE);
		optionBugCount.setDefaultValue(OPTION_BUGCOUNT_DEFAULT);
		optionBugCount.setParameter(SceneOption.INTEGER_PARAMETER_MIN_KEY, OPTION_BUGCOUNT_MIN);
		optionBugCount.setParameter(SceneOption.INTEGER_PARAMETER_MAX_KEY, OPTION_BUGCOUNT_MAX);

		SceneOption optionBugColor = mOptions.getOption(OPTION_BUGCOLOR_ID);
		if(optionBugColor == null) {
			optionBugColor = new SceneOption();
			optionBugColor.setId(OPTION_BUGCOLOR_ID);
			optionBugColor.setType(SceneOption.TYPE_COLOR);

			mOptions.addOption(optionBugColor);
		}

		optionBugColor.setDialogTitle(OPTION_BUGCOLOR_DIALOGTITLE);
		optionBugColor.setDefaultValue(OPTION_BUGCOLOR_DEFAULT);
	}

	private int getBugCount() {
		SceneOption optionBugCount = mOptions.getOption(OPTION_BUGCOUNT_ID);
		// getOption returns null here unless configureOptions has run, and a non-integer stored
		// value makes parseInt throw NumberFormatException.
		return Integer.parseInt(optionBugCount.getCurrentValueOrDefault(OPTION_BUGCOUNT_DEFAULT));
	}

	private int getBugColor() {
		SceneOption optionBugColor = mOptions.getOption(OPTION_BUGCOLOR_ID);
		return Integer.parseInt(optionBugColor.getCurrentValueOrDefault(OPTION_BUGCOLOR_DEFAULT));
	}

	@Override
	protected void onAfterInitializeParameters() {
		super.onAfterInitializeParameters();

		// An 80 px margin on each side: a 720x1280 canvas gives x from 80 to 640 and y from 80 to
		// 1200.
		mLightningBug_BoundingBox_x_min = 80;
		mLightningBug_BoundingBox_x_max = mCanvasWidth - 80;
		
		mLightningBug_BoundingBox_y_min = 80;
		mLightningBug_BoundingBox_y_max = mCanvasHeight - 80;
	}

	@Override
	protected void onClockIncremented(long worldTime) {
		super.onClockIncremented(worldTime);
		
		// Null until the bugs are built, so earlier ticks do nothing for them.
		if(mLightningBugs != null) {
			for(LightningBug bug : mLightningBugs) {
				bug.handleWorldTimeIncremented();
			}
		}
	}
	
    /**
     * Does not call super; the wallpaper is already loaded in the WallpaperRenderManager
     * constructor.
     */
    @Override
    protected void onAfterInitializeDrawingObjects() {
    	
		// The blurred 10 px stroke forms the glow and the filled brush the body, both in the
		// chosen color; all bugs share these two Paints.
		BlurMaskFilter maskFilter = new BlurMaskFilter(10.0f, BlurMaskFilter.Blur.NORMAL);
    	mLightningBugDrawingObjects = new LightningBugDrawingObjects(buildLightningBugGlowBrush(getBugColor(), maskFilter),
														    		 buildLightningBugBrush(getBugColor()));

		// Uses the bounding box, so onAfterInitializeParameters must run first; with zero fields,
		// nextInt(0) throws IllegalArgumentException.
		buildLightningBugs();
    }

	private Paint buildLightningBugGlowBrush(int color, BlurMaskFilter maskFilter) {
    	Paint p;
    	
		p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(10.0f);
		p.setAntiAlias(true);
		p.setColor(color);
		p.setMaskFilter(maskFilter);
		
    	return p;
    }

	private Paint buildLightningBugBrush(int color) {
    	Paint p;
    	
		p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setColor(color);
		
    	return p;
    }

	private void buildLightningBugs() {
		int count = getBugCount();
		// A count of 0 leaves the list empty, and nothing is drawn.
		mLightningBugs = new ArrayList<LightningBug>(count);

		for(int i = 0; i < count; i++) {
			mLightningBugs.add(new LightningBug(calculateInitialLightningBugX(),
											    calculateInitialLightningBugY(),
											    mLightningBug_BoundingBox_x_min,
											    mLightningBug_BoundingBox_x_max,
											    mLightningBug_BoundingBox_y_min,
											    mLightningBug_BoundingBox_y_max,
											    mLightningBugDrawingObjects,
											    mR));
		}
	}
	
	private int calculateInitialLightningBugX() {
		// Returns min to max-1: on a 720-wide canvas, 80 + nextInt(560) gives 80 to 639. Widths or
		// heights of 160 px or less make the bound zero or negative, and nextInt throws.
		return mLightningBug_BoundingBox_x_min + mR.nextInt(mLightningBug_BoundingBox_x_max - mLightningBug_BoundingBox_x_min);
	}

	private int calculateInitialLightningBugY() {
		return mLightningBug_BoundingBox_y_min + mR.nextInt(mLightningBug_BoundingBox_y_max - mLightningBug_BoundingBox_y_min);
	}

	@Override
	protected void onAfterRenderScene(Canvas canvas) {
		// The base hook runs first, so the bugs are painted over whatever it draws.
		super.onAfterRenderScene(canvas);

		for(LightningBug bug : mLightningBugs) {
			bug.render(canvas);
		}
	}
}
