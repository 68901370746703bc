/*
 * Abstract render manager that draws one reusable lightning bolt, and subclasses choose where each
 * strike starts and aims. A strike comes from a LightningSeed or from an audio-event broadcast. It
 * fills a shared options object, resets and darkens two brushes by intensity, and initializes the
 * bolt. Each frame then draws the bolt until it expires. Strike setup and rendering lock the same
 * bolt object, so the two never overlap. release unregisters the broadcast receiver.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;

import com.ixdetia.lightningbug.audio.AudioChannel;
import com.ixdetia.lightningbug.common.plugins.specialeffects.LightningBolt;
import com.ixdetia.lightningbug.common.plugins.specialeffects.LightningBoltOptions;
import com.ixdetia.lightningbug.common.scenes.SceneRenderManager;
import com.ixdetia.lightningbug.scenes.builtin.LightningSeed.OnLightningStrikeListener;

public abstract class LightningSceneRenderManager extends SceneRenderManager implements OnLightningStrikeListener {

    public LightningSceneRenderManager(Context context) {
    	super(context);
    }
    
	@Override
	protected void onAfterInitializeParameters() {
		super.onAfterInitializeParameters();
		
		// Lifespan is the lower bound plus a random offset below the range, so with 0 and 10 a
		// bolt lasts fewer than 10 ticks. An override that calls super first can replace both
		// values.
		mLightningLifeSpanLBoundInTicks = 0;
		mLightningLifeSpanRangeInTicks = 10;
	}

	@Override
	protected void onAfterInitializeDrawingObjects() {
		super.onAfterInitializeDrawingObjects();
		
		// The glow brush is an 8-pixel round stroke blurred by an 8-pixel mask, and the spark
		// brush below is a 2-pixel unblurred stroke. Both start with the default colours.
		mLightningGlowMask = new BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL);
		mLightningGlowBrush = new Paint();
		mLightningGlowBrush.setAntiAlias(true);
		mLightningGlowBrush.setDither(true);
		mLightningGlowBrush.setStyle(Paint.Style.STROKE);
		mLightningGlowBrush.setStrokeCap(Paint.Cap.ROUND);
		mLightningGlowBrush.setStrokeJoin(Paint.Join.ROUND);
		mLightningGlowBrush.setStrokeWidth(8f);
		mLightningGlowBrush.setColor(mDefaultGlowBrushColor);
		mLightningGlowBrush.setMaskFilter(mLightningGlowMask);
		
		mLightningSparkBrush = new Paint();
		mLightningSparkBrush.setAntiAlias(true);
		mLightningSparkBrush.setDither(true);
		mLightningSparkBrush.setStyle(Paint.Style.STROKE);
		mLightningSparkBrush.setStrokeJoin(Paint.Join.ROUND);
		mLightningSparkBrush.setStrokeWidth(2f);
		mLightningSparkBrush.setColor(mDefaultSparkBrushColor);

		// The bolt is made once and reused for every strike. The receiver is registered only after
		// the brushes exist, because a broadcast strike reads them.
		mLightningBolt = new LightningBolt();		
		this.registerAudioEventListener();
	}

	protected void initializeBrushColors() {
		// reColorLightningBrushes subtracts from whatever colour the brushes already hold.
		// Resetting first stops the darkening from building up: two strikes at intensity 200 leave
		// a white channel at 200, not 145.
		mLightningGlowBrush.setColor(mDefaultGlowBrushColor);
		mLightningSparkBrush.setColor(mDefaultSparkBrushColor);
	}

	private void registerAudioEventListener(){
		mContext.registerReceiver(mAudioEventReceiver, new IntentFilter(
				AudioChannel.ACTION_AUDIOEVENT));
	}

	private void unregisterAudioEventListener() {
		try {
			mContext.unregisterReceiver(mAudioEventReceiver);
		}
		catch (Exception e) {
			// assume that the listener had already been unregistered
		}
	}

	private BroadcastReceiver mAudioEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each audio-event broadcast triggers a full strike, with an intensity drawn from mR
			// and offset by 32.
			if (intent.getAction().equals(
					AudioChannel.ACTION_AUDIOEVENT)) {
				onLightningStrike(mR.nextInt(223) + 32);		
			} 
		}
	};
	
	/**
	 * Entry point for strikes. The canvas overload below is a separate hook. Target X is
	 * calculated before target Y because the Y calculation takes it as input.
	 */
	public final void onLightningStrike(int intensity) {
		this.onBeforeInitializeLightning();
		
		mLightningBoltOptions.intensity = intensity;
		mLightningBoltOptions.canvasWidth = mCanvasWidth;
		mLightningBoltOptions.canvasHeight = mCanvasHeight;
		mLightningBoltOptions.initialX = this.calculateInitalX();
		mLightningBoltOptions.initialY = this.calculateInitalY();
		mLightningBoltOptions.xAttractor = this.calculateLightningBoltTargetX();
		mLightningBoltOptions.yMax = this.calculateLightningBoltTargetY(mLightningBoltOptions.xAttractor);
		
		// mR is used only for a positive range. A zero or negative range gives exactly the lower
		// bound.
		if(mLightningLifeSpanRangeInTicks > 0){
			mLightningBoltOptions.lifeSpanInTicks = 
				mLightningLifeSpanLBoundInTicks
					+ mR.nextInt(mLightningLifeSpanRangeInTicks);
		}
		else{
			mLightningBoltOptions.lifeSpanInTicks = mLightningLifeSpanLBoundInTicks;
		}
		mLightningBoltOptions.r = mR;
		mLightningBoltOptions.glowBrush = mLightningGlowBrush;
		mLightningBoltOptions.sparkBrush = mLightningSparkBrush;
			
		if(mLightningBolt != null){
			// onRenderScene locks the same bolt, so a strike cannot re-initialize it while a frame
			// is drawing it.
			synchronized(mLightningBolt){
				// initialize draws the bolt into its bitmaps, so the brushes take this strike's
				// colours first.
				this.initializeBrushColors();
				this.reColorLightningBrushes(intensity);
				mLightningBolt.initialize(mLightningBoltOptions);
			}
		}
	}
		
	@Override
	protected final void onRenderScene(Canvas c) {
		if(mLightningBolt != null){
			synchronized(mLightningBolt){
				// Nothing is drawn before the first strike or after the bolt expires.
				if(mLightningBolt.hasBeenInitialized()
					&& !mLightningBolt.hasExpired()){
						
					// Until the bolt reports it has aged, each frame resets the brushes, runs the
					// canvas hook with default colours, and then darkens the brushes again for the
					// bolt's own intensity.
					if(!mLightningBolt.hasAged()){
						this.initializeBrushColors();
						this.onLightningStrike(c);
						this.reColorLightningBrushes(mLightningBolt.getIntensity());
					}

					this.onBeforeRenderLightning(c);
					mLightningBolt.render(c);
					// Age advances once per rendered frame, so a lifespan in ticks counts the
					// frames drawn.
					mLightningBolt.incrementAge();
				}
			}
		}
	}

	protected void onBeforeInitializeLightning() {
		// override to perform custom initialization logic
	}

	protected void onBeforeRenderLightning(Canvas c) {
		// override to perform custom render logic
	}

	/**
	 * Called from onRenderScene with the frame's canvas while the bolt has not yet aged.
	 */
	protected void onLightningStrike(Canvas c) {
		// override to perform custom logic upon initial lightning bolt strike
	}
 
	protected abstract int calculateInitalX();
	protected abstract int calculateInitalY();
 
	protected abstract int calculateLightningBoltTargetX();
	protected abstract int calculateLightningBoltTargetY(int x);

	protected void reColorLightningBrushes(int intensity) {
		// adjustedIntensity is 255 minus intensity, the amount taken from each colour channel.
		int adjustedIntensity = (intensity - 255) * -1;
		
		int glowColor = mLightningGlowBrush.getColor();
		int sparkColor = mLightningSparkBrush.getColor();

		// Alpha is forced to opaque and each channel is floored at 0. At intensity 200 the amount
		// is 55, so white becomes (200,200,200). Intensity 255 leaves the colour unchanged, and 0
		// turns white to black.
		mLightningGlowBrush.setColor(
				((0xff << 24)
						+ (Math.max(0, (Color.red(glowColor)
								- adjustedIntensity)) << 16)
						+ (Math.max(0, (Color.green(glowColor)
								- adjustedIntensity)) << 8) + Math.max(
						0, (Color.blue(glowColor) - adjustedIntensity))));

		mLightningSparkBrush.setColor(
				((0xff << 24)
						+ (Math.max(0, (Color.red(sparkColor)
								- adjustedIntensity)) << 16)
						+ (Math.max(0, (Color.green(sparkColor)
								- adjustedIntensity)) << 8) + Math.max(
						0, (Color.blue(sparkColor) - adjustedIntensity))));
	}
	
	@Override
	public void release(){
		super.release();
		
		// After release, audio-event broadcasts no longer reach this manager and trigger strikes.
		this.unregisterAudioEventListener();
	}

	// parameters that can/should be externally defined
	protected final int mDefaultGlowBrushColor = Color.WHITE;
	protected final int mDefaultSparkBrushColor = Color.WHITE;
	/**
	 * One options instance is overwritten on every strike before the bolt reads it in initialize.
	 */
	protected final LightningBoltOptions mLightningBoltOptions = new LightningBoltOptions();
	protected int mLightningLifeSpanLBoundInTicks;
	protected int mLightningLifeSpanRangeInTicks;
	
	// paint stuff for the lightning bolt
	protected Paint mLightningGlowBrush;
	protected MaskFilter mLightningGlowMask;
	protected Paint mLightningSparkBrush;
	
	// the lightning bolt
	private LightningBolt mLightningBolt;
}
