/*
 * Adds a single lightning bolt to the plugin scene, triggered by the lightning strike sound event.
 * The constructor caches the color from the option that configureOptions sets up, and
 * onAfterInitializeDrawingObjects creates the glow brush, the spark brush and the bolt. Each
 * strike event fills the shared LightningBoltOptions from the abstract start and target
 * calculations and then re-initializes the bolt. onRenderScene draws and ages the bolt each frame
 * until it expires, calling onLightningStrike while it is still unaged. The bolt object is the
 * lock shared by the event path and the render path.
 */
package com.ixdetia.lightningbug.common.plugins;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;

import com.ixdetia.lightningbug.common.Constants;
import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.plugins.specialeffects.LightningBolt;
import com.ixdetia.lightningbug.common.plugins.specialeffects.LightningBoltOptions;

/**
 * A class that extends SceneRenderManager to add Lightning capabilities.
 * This class is not intended to be used by itself.
 */
public abstract class LightningRenderManager extends PluginSceneRenderManager
{
	protected static final String OPTION_LIGHTNINGCOLOR_ID = "8f891b90-f05d-42dd-9c96-f5f55a6789a9";
	private static final String OPTION_LIGHTNINGCOLOR_DEFAULT = Integer.toString(0xFFFFFFFF);
	private static final String OPTION_LIGHTNINGCOLOR_DIALOGTITLE = "Lightning Color";
	
	private LightningBolt mLightningBolt;	
	protected final LightningBoltOptions mLightningBoltOptions = new LightningBoltOptions();
	
	protected Paint mLightningGlowBrush;
	protected Paint mLightningSparkBrush;
	protected MaskFilter mLightningGlowMask;
	
	protected int mLightningLifeSpanLBoundInTicks;
	protected int mLightningLifeSpanRangeInTicks;
	
	protected int mLightningColor;

	protected abstract int calculateInitalX();
	protected abstract int calculateInitalY();	
	protected abstract int calculateLightningBoltTargetX();
	protected abstract int calculateLightningBoltTargetY(int targetXCoordinate);
	
	public LightningRenderManager(Context context, String sceneId, String optionsXml) {
		super(context, sceneId, optionsXml);
		
		// Runs after the super constructor, whose configureOptions call has already added the
		// color option, so getLightningColor can find it.
		mLightningColor = getLightningColor();
	}
	
	@Override
	protected void configureOptions() {
		super.configureOptions();

		SceneOption lightningColorOption = mOptions.getOption(OPTION_LIGHTNINGCOLOR_ID);
		
		if(lightningColorOption == null) {
			lightningColorOption = new SceneOption();
			lightningColorOption.setId(OPTION_LIGHTNINGCOLOR_ID);
			lightningColorOption.setType(SceneOption.TYPE_COLOR);
			
			mOptions.addOption(lightningColorOption);
		}
		
		lightningColorOption.setDialogTitle(OPTION_LIGHTNINGCOLOR_DIALOGTITLE);
		lightningColorOption.setDefaultValue(OPTION_LIGHTNINGCOLOR_DEFAULT);
	}
	
	protected int getLightningColor() {
		SceneOption lightningColorOption = mOptions.getOption(OPTION_LIGHTNINGCOLOR_ID);
		
		return Integer.parseInt(lightningColorOption.getCurrentValueOrDefault(OPTION_LIGHTNINGCOLOR_DEFAULT));
	}
	
	@Override
	protected void onAfterInitializeParameters() {
		super.onAfterInitializeParameters();
				
		// A bolt lives 8 ticks plus mR.nextInt(24): a return of 0 gives 8 ticks, and a return of
		// 23 gives 31.
		mLightningLifeSpanLBoundInTicks = 8;
		mLightningLifeSpanRangeInTicks = 24;
	}
	
	@Override 
	protected void onAfterInitializeDrawingObjects() {
		super.onAfterInitializeDrawingObjects();
		
        // lightning artifact setup...
		mLightningGlowMask = new BlurMaskFilter(5,BlurMaskFilter.Blur.NORMAL);
        
        // onSoundEvent recolors these brushes, so strike events need this method to have run
        // first.
        mLightningGlowBrush = new Paint();
        mLightningGlowBrush.setAntiAlias(true);
        mLightningGlowBrush.setDither(true);
        mLightningGlowBrush.setStyle(Paint.Style.STROKE);
        mLightningGlowBrush.setStrokeCap(Paint.Cap.ROUND);
        mLightningGlowBrush.setStrokeJoin(Paint.Join.ROUND);
        mLightningGlowBrush.setStrokeWidth(4);
        mLightningGlowBrush.setMaskFilter(mLightningGlowMask);

        mLightningSparkBrush = new Paint();
        mLightningSparkBrush.setAntiAlias(true);
        mLightningSparkBrush.setDither(true);
        mLightningSparkBrush.setStyle(Paint.Style.STROKE);
        mLightningSparkBrush.setStrokeJoin(Paint.Join.ROUND);
        mLightningSparkBrush.setStrokeWidth(2);
        
        mLightningBolt = new LightningBolt();
        
        initializeBrushColors();
	}

	protected void initializeBrushColors() {
        // Subtracting 0x55000000 lowers the alpha byte of an opaque color to 0xAA, so white
        // 0xFFFFFFFF gives a glow of 0xAAFFFFFF, while the spark keeps the color unchanged.
        mLightningGlowBrush.setColor(mLightningColor - 0x55000000);
        mLightningSparkBrush.setColor(mLightningColor);
	}
	

	@Override
    public void onSoundEvent(String soundEvent) {
		
    	// Compared case-insensitively; any other event is ignored.
    	if (soundEvent.equalsIgnoreCase(Constants.SOUND_EVENT_LIGHTNINGSTRIKE)) {
    		// lightning strike sounds are triggered externally
    		
    		onBeforeInitializeLightning();
    		
			// Order matters here: xAttractor is computed after initialX, which the bottom overlay
			// subclass reads, and yMax is computed from xAttractor.
			mLightningBoltOptions.canvasWidth = this.mCanvasWidth;
			mLightningBoltOptions.canvasHeight = this.mCanvasHeight;
			mLightningBoltOptions.initialX = calculateInitalX();
			mLightningBoltOptions.initialY = calculateInitalY();
			mLightningBoltOptions.xAttractor = calculateLightningBoltTargetX();
			mLightningBoltOptions.yMax = calculateLightningBoltTargetY(mLightningBoltOptions.xAttractor);
			
			// The else branch handles a zero range without calling nextInt.
			if(mLightningLifeSpanRangeInTicks > 0)
				mLightningBoltOptions.lifeSpanInTicks = mLightningLifeSpanLBoundInTicks + mR.nextInt(mLightningLifeSpanRangeInTicks);
			else
				mLightningBoltOptions.lifeSpanInTicks = mLightningLifeSpanLBoundInTicks;
			
			mLightningBoltOptions.r = mR;
			
			// Passing 255 makes the grey factor zero, which restores the full color if an earlier
			// call darkened the brushes.
			reColorLightningBrushes(255);
			mLightningBoltOptions.glowBrush = mLightningGlowBrush;
			mLightningBoltOptions.sparkBrush = mLightningSparkBrush;				
			
			if(mLightningBolt != null) {
				// Locked on the bolt, as in onRenderScene, so re-initialization cannot interleave
				// with a frame's render and incrementAge.
				synchronized(mLightningBolt) {
					mLightningBolt.initialize(mLightningBoltOptions);
				}
			}
    	}
    }   
	
	protected void onBeforeInitializeLightning() {
		
	}

	@Override
	protected final void onRenderScene(Canvas canvas) {
		if(mLightningBolt != null) {
			synchronized(mLightningBolt) {
				if(mLightningBolt.hasBeenInitialized() && !mLightningBolt.hasExpired()) {

					// when the lightning bolt is exactly young, do a full-screen render
					// flash to simulate lighting everything up...
					if(!mLightningBolt.hasAged())
						onLightningStrike(canvas);
					
					onBeforeRenderLightning(canvas);
					mLightningBolt.render(canvas);
					
					mLightningBolt.incrementAge();
				}
			}
		}
	}
	
	protected void onLightningStrike(Canvas canvas) {
		
	}
	
	protected void onBeforeRenderLightning(Canvas canvas) {
		
	}


	protected void reColorLightningBrushes(int alphaGlow) {
        // greyFactor is 255 minus alphaGlow and is subtracted from each RGB channel, with a floor
        // of 0. With alphaGlow 155 and a white color, each channel becomes 155, giving a glow of
        // 0xAA9B9B9B and a spark of 0xFF9B9B9B.
        int greyFactor = (alphaGlow - 255) * -1;

        int color = mLightningColor;

        // darken each channel of the lightning color by the grey factor;
        // the glow gets a fixed partial alpha, the spark is fully opaque
        mLightningGlowBrush.setColor(
                0xAA << 24 |
                  (Math.max(0,Color.red(color) - greyFactor) << 16) |
                  (Math.max(0,Color.green(color) - greyFactor) << 8) |
                  Math.max(0,Color.blue(color) - greyFactor));

        mLightningSparkBrush.setColor(
                0xFF << 24 |
                  (Math.max(0,Color.red(color) - greyFactor) << 16) |
                  (Math.max(0,Color.green(color) - greyFactor) << 8) |
                  Math.max(0,Color.blue(color) - greyFactor));
	}
	
    @Override
    public void release() {
    	super.release();
    	
    	if(mLightningBolt != null) {
    		mLightningBolt.release();
    	}
    }
}
