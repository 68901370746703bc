/*
 * Configures a bottom-overlay lightning scene through the base class's hooks: bolts start on the
 * top edge near the horizontal centre and end a fixed 70 pixels above the bottom, shifted sideways
 * from their start by the same offset formula.
 */
package com.ixdetia.lightningbug.plugins.beachpack;

import android.content.Context;

import com.ixdetia.lightningbug.common.plugins.BottomOverlayLightningRenderManager;

public class BeachAtNightRenderManager extends BottomOverlayLightningRenderManager {
	
	private final static int HEIGHT_OFFSET = 70;
	
	public BeachAtNightRenderManager(Context context,
			String sceneId, String optionsXml) {
		super(context, sceneId, optionsXml);
	}

	@Override
	protected void onAfterInitializeParameters()
	{
		mLightningLifeSpanLBoundInTicks=8;
		mLightningLifeSpanRangeInTicks=16;	
	}
	
	@Override
	protected void initializeBrushColors() {
		
		int sparkStrokeWidth = mR.nextInt(3) + 1;
		
		mLightningSparkBrush.setStrokeWidth(sparkStrokeWidth);
		
		// The glow is always two pixels wider than the spark, so it outlines the spark.
		mLightningGlowBrush.setStrokeWidth(sparkStrokeWidth + 2);
		
	}
	
	@Override
	protected int calculateInitalX() {
		
		return mCanvasHalfWidth+ (60 -  mR.nextInt(120));
		
	}
	
	@Override
	protected int calculateLightningBoltTargetX() {
		return mLightningBoltOptions.initialX + (60 -  mR.nextInt(120));
	}
	
	
	@Override
	protected int calculateLightningBoltTargetY(int maxJump) {
		return mCanvasHeight - HEIGHT_OFFSET;
	}
	
	@Override
	protected int calculateInitalY() {
		return 0;
	}
	
}
