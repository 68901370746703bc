/*
 * Draws a swarm of glowing bugs over the lightning-and-horizon scene it extends. configureOptions
 * adds an integer bug count option (0 to 100, default 8) and retitles the inherited lightning
 * color option, because the bugs use that same color. onAfterInitializeParameters sets a bounding
 * box inset from the canvas edges. onAfterInitializeDrawingObjects then builds the two bug brushes
 * and creates the bugs inside that box. onClockIncremented advances each bug, and
 * onAfterRenderScene draws them after the inherited foreground. A new bug list is built on each
 * call to onAfterInitializeDrawingObjects, so the current bug count is applied there.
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

/**
 * A specialized SceneRenderManager implementation that provides lightning rendering and lightningbugs swarming
 */
public class BottomOverlayLightningAndBugsRenderManager extends BottomOverlayLightningRenderManager {

	private static final String OPTION_BUGCOUNT_ID = "44ae24b9-e6f1-4a88-90ab-ede4b65e4ec5";
	private static final String OPTION_BUGCOUNT_DIALOGTITLE = "Lightning Bug Count";
	private static final String OPTION_BUGCOLOR_DIALOGTITLE = "Lightning\\Bug Color";
	private static final String OPTION_BUGCOUNT_DEFAULT = "8";
	private static final String OPTION_BUGCOUNT_MAX = "100";
	private static final String OPTION_BUGCOUNT_MIN = "0";

	private static final boolean DRAW_BOUNDARY_BOX = false;
	
	private LightningBugDrawingObjects mLightningBugDrawingObjects;
	private ArrayList<LightningBug> mLightningBugs;

	private int mLightningBug_BoundingBox_x_min;
	private int mLightningBug_BoundingBox_x_max;
	private int mLightningBug_BoundingBox_y_min;
	private int mLightningBug_BoundingBox_y_max;	
	
	public BottomOverlayLightningAndBugsRenderManager(Context context, String sceneId, String optionsXml) {
		super(context, sceneId, optionsXml);
	}

	
	@Override
	protected void configureOptions() {		
		super.configureOptions();
		
		// Reuses an option already parsed from the options XML so its current value is kept. Only
		// a new option gets its id and type set here, while the title, the default and the 0..100
		// bounds are set again on every call.
		SceneOption bugCount = mOptions.getOption(OPTION_BUGCOUNT_ID);
		if(bugCount == null) {
			bugCount = new SceneOption();
			bugCount.setId(OPTION_BUGCOUNT_ID);
			bugCount.setType(SceneOption.TYPE_INTEGER);
			
			mOptions.addOption(bugCount);
		}
		
		bugCount.setDialogTitle(OPTION_BUGCOUNT_DIALOGTITLE);
		bugCount.setDefaultValue(OPTION_BUGCOUNT_DEFAULT);
		bugCount.setParameter(SceneOption.INTEGER_PARAMETER_MIN_KEY, OPTION_BUGCOUNT_MIN);
		bugCount.setParameter(SceneOption.INTEGER_PARAMETER_MAX_KEY, OPTION_BUGCOUNT_MAX);

		// The null check skips the retitle if the lightning color option is absent; the parent's
		// configureOptions, called just above, adds it when missing.
		SceneOption lightningColor = mOptions.getOption(LightningRenderManager.OPTION_LIGHTNINGCOLOR_ID);
		if(lightningColor != null) {
			lightningColor.setDialogTitle(OPTION_BUGCOLOR_DIALOGTITLE);
		}
	}

	private int getBugCount() {
		SceneOption bugCount = mOptions.getOption(OPTION_BUGCOUNT_ID);
		
		// Throws NumberFormatException if the stored value is not an integer; the option exists
		// because the constructor chain runs configureOptions before this can be called.
		return Integer.parseInt(bugCount.getCurrentValueOrDefault(OPTION_BUGCOUNT_DEFAULT));
	}
	
	private int getBugColor() {
		return getLightningColor();
	}
	
	@Override
	protected void onAfterInitializeParameters() {
		super.onAfterInitializeParameters();
		
		// Keeps bugs 80 px from every canvas edge; on a 1080 x 1920 canvas the box is x 80..1000
		// and y 80..1840.
		mLightningBug_BoundingBox_x_min = 80;
		mLightningBug_BoundingBox_x_max = mCanvasWidth - 80;
		mLightningBug_BoundingBox_y_min = 80;
		mLightningBug_BoundingBox_y_max = mCanvasHeight - 80;
	}
	
	@Override
	protected void onClockIncremented(long worldTime) {
		super.onClockIncremented(worldTime);
		
		if(mLightningBugs != null) {
			for(LightningBug lightningBug : mLightningBugs) {
				lightningBug.handleWorldTimeIncremented();
			}
		}
	}
	
	@Override
	protected void onAfterInitializeDrawingObjects() {
		super.onAfterInitializeDrawingObjects();
		
		// drawing artifacts for lightning bugs...
		BlurMaskFilter mask = new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL);
		// The brushes must exist before buildLightningBugs runs, because that method hands this
		// one shared holder to every bug it creates.
		mLightningBugDrawingObjects = new LightningBugDrawingObjects(
				buildLightningBugGlowBrush(getBugColor(), mask),
				buildLightningBugBrush(getBugColor()));
		
		buildLightningBugs();
	}

	
	private Paint buildLightningBugGlowBrush(int color, BlurMaskFilter mask) {
		Paint paint = new Paint();
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(10);
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setMaskFilter(mask);
		
		return paint;
	}

	private Paint buildLightningBugBrush(int color) {
		Paint paint = new Paint();
		
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(color);
		
		return paint;
	}
	
	private void buildLightningBugs() {
		int bugCount = getBugCount();
		
		mLightningBugs = new ArrayList<LightningBug>(bugCount);
		
		for(int i = 0; i < bugCount; i++) {
			mLightningBugs.add(new LightningBug(
					calculateInitialLightningBugX(),
					calculateInitialLightningBugY(),
					mLightningBug_BoundingBox_x_min,
					mLightningBug_BoundingBox_x_max,
					mLightningBug_BoundingBox_y_min,
					mLightningBug_BoundingBox_y_max,
					mLightningBugDrawingObjects,
					mR));
		}
	}


	/**
	 * The offset is mR.nextInt of the box width, so with the 80..1000 box a return of 0 gives x 80
	 * and a return of 919 gives x 999. A canvas 160 px wide or less makes that width zero or
	 * negative.
	 */
	private int calculateInitialLightningBugX() {
		return mLightningBug_BoundingBox_x_min + mR.nextInt(mLightningBug_BoundingBox_x_max - mLightningBug_BoundingBox_x_min);
	}
	
	private int calculateInitialLightningBugY() {
		return mLightningBug_BoundingBox_y_min + mR.nextInt(mLightningBug_BoundingBox_y_max - mLightningBug_BoundingBox_y_min);
	}

	@Override
	protected void onAfterRenderScene(Canvas c) {
		super.onAfterRenderScene(c);
		
		// Calling super first draws the horizon foreground, so the bugs appear over it rather than
		// behind it.
		for(LightningBug lightningBug : mLightningBugs) {
			lightningBug.render(c);
		}
	}

}
