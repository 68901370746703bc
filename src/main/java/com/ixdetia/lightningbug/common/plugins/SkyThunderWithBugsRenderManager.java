/*
 * Adds drifting lightning bugs on top of the thunderstorm scene. configureOptions registers a bug
 * count option and a bug color option. Once drawing objects are initialized, those options give
 * one shared pair of Paints and the list of bugs, placed at random inside a box inset 80 px from
 * the canvas edges. Every clock tick advances each bug after the parent's flash countdown, and the
 * bugs are drawn after the parent's foreground. The box must be set in onAfterInitializeParameters
 * before the bugs are built.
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

public class SkyThunderWithBugsRenderManager extends SkyThunderRenderManager {

	/**
	 * Fixed ids under which the options are looked up in mOptions; with a different id, getOption
	 * returns null and a fresh option without any saved value is created.
	 */
	private static final String OPTION_BUGCOUNT_ID = "e4cc1adf-dfb3-4680-89ab-4e2416499525";
	private static final String OPTION_BUGCOUNT_DIALOGTITLE = "Lightning Bug Count";
	private static final String OPTION_BUGCOUNT_MIN = "0";
	private static final String OPTION_BUGCOUNT_MAX = "100";
	private static final String OPTION_BUGCOUNT_DEFAULT = "8";

	private static final String OPTION_BUGCOLOR_ID = "36ea7e2d-9c38-4ee0-8aa6-874d16726c01";
	private static final String OPTION_BUGCOLOR_DIALOGTITLE = "Lightning Bug Color";
	/**
	 * Stored as the decimal form of the signed ARGB int: 0xFFFFFF33 becomes "-205", which
	 * getBugColor turns back into the same int with Integer.parseInt.
	 */
	private static final String OPTION_BUGCOLOR_DEFAULT = Integer.toString(0xFFFFFF33);
	
	private static final boolean DRAW_BOUNDARY_BOX = false;
	
	private LightningBugDrawingObjects mLightningBugDrawingObjects;
	private ArrayList<LightningBug> mLightningBugs;

	private int mLightningBug_BoundingBox_x_min;
	private int mLightningBug_BoundingBox_x_max;
	private int mLightningBug_BoundingBox_y_min;
	private int mLightningBug_BoundingBox_y_max;

	public SkyThunderWithBugsRenderManager(Context context, String sceneId, String sceneName) {
		super(context, sceneId, sceneName);
	}

	@Override
	protected void configureOptions() {
		super.configureOptions();

		// An option already in mOptions is reused with its current value, and one is created only
		// when absent; the title, default and limits are reapplied on every call.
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
		// Needs configureOptions to have run, since a missing option makes getOption return null
		// here; a stored value that is not an integer makes parseInt throw NumberFormatException.
		return Integer.parseInt(optionBugCount.getCurrentValueOrDefault(OPTION_BUGCOUNT_DEFAULT));
	}

	private int getBugColor() {
		SceneOption optionBugColor = mOptions.getOption(OPTION_BUGCOLOR_ID);
		return Integer.parseInt(optionBugColor.getCurrentValueOrDefault(OPTION_BUGCOLOR_DEFAULT));
	}

	@Override
	protected void onAfterInitializeParameters() {
		// Runs the parent's drawing-object setup, which loads the scene bitmaps; this class's own
		// onAfterInitializeDrawingObjects does not call super, so the bitmaps are loaded from
		// here.
		super.onAfterInitializeDrawingObjects();

		// Bugs are kept 80 px from every edge: a 1080x1920 canvas gives x from 80 to 1000 and y
		// from 80 to 1840.
		mLightningBug_BoundingBox_x_min = 80;
		mLightningBug_BoundingBox_x_max = mCanvasWidth - 80;
		
		mLightningBug_BoundingBox_y_min = 80;
		mLightningBug_BoundingBox_y_max = mCanvasHeight - 80;
	}

	@Override
	protected void onClockIncremented(long worldTime) {
		super.onClockIncremented(worldTime);
		
		// The list stays null until onAfterInitializeDrawingObjects builds it, so ticks before
		// then only run the flash countdown.
		if(mLightningBugs != null) {
			for(LightningBug bug : mLightningBugs) {
				bug.handleWorldTimeIncremented();
			}
		}
	}
	
    @Override
    protected void onAfterInitializeDrawingObjects() {
    	
		// One blur of radius 10 turns the 10 px stroked brush into a soft halo, and the filled
		// brush draws the body. Both use the option color, and every bug shares the pair.
		BlurMaskFilter maskFilter = new BlurMaskFilter(10.0f, BlurMaskFilter.Blur.NORMAL);
    	mLightningBugDrawingObjects = new LightningBugDrawingObjects(buildLightningBugGlowBrush(getBugColor(), maskFilter),
														    		 buildLightningBugBrush(getBugColor()));

		// Reads the bounding box; if it is still all zero, nextInt(0) throws
		// IllegalArgumentException.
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
		// A count of 0 gives an empty list, so no bugs are drawn.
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
		// Yields min to max-1: on a 1080-wide canvas, 80 + nextInt(920) gives 80 to 999. A canvas
		// of 160 px or less in a direction gives nextInt a bound of zero or below, and it throws.
		return mLightningBug_BoundingBox_x_min + mR.nextInt(mLightningBug_BoundingBox_x_max - mLightningBug_BoundingBox_x_min);
	}

	private int calculateInitialLightningBugY() {
		return mLightningBug_BoundingBox_y_min + mR.nextInt(mLightningBug_BoundingBox_y_max - mLightningBug_BoundingBox_y_min);
	}

	@Override
	protected void onAfterRenderScene(Canvas canvas) {
		// Bugs are drawn after the parent's foreground so they appear above it.
		super.onAfterRenderScene(canvas);

		for(LightningBug bug : mLightningBugs) {
			bug.render(canvas);
		}
	}
}
