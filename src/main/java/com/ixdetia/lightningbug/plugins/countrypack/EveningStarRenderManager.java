/*
 * Animates rings of glowing dots that spread out from the canvas centre, turn faster as they grow,
 * and fade toward black near the edge. On each clock tick, applyStandBy grows every ring, repaints
 * the ring's shared sprite and moves its dots, and then a list of ring indices is rebuilt in order
 * of radius. onAfterRenderScene stamps each ring's sprite at each of its dots. The dot arrays are
 * grouped by ring, so ring r owns dots r*perRing up to r*perRing+perRing-1.
 * onAfterInitializeDrawingObjects must build the arrays before any tick or render.
 */
package com.ixdetia.lightningbug.plugins.countrypack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.ixdetia.lightningbug.common.RandomExclusizeInt;
import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.plugins.PluginSceneRenderManager;

import java.util.ArrayList;
import java.util.List;

public class EveningStarRenderManager extends PluginSceneRenderManager {
	
	public EveningStarRenderManager(Context context, String sceneId,
			String optionsXml) {
		super(context, sceneId, optionsXml);
	}
	
	/* "crawl" constants */
	private static final double MAX_THETA_VELOCITY = Math.toRadians(1.931f); // degrees/clockTick
	private static final float MIN_RING_VELOCITY = 0.75f; // in pixels (not percentage of radius
	private static final float MAX_RING_VELOCITY = 3.25f; // in pixels (not percentage of radius
	
	
	/* state variables */
	private double[] mDotThetas;
	private float[] mDotPts;
	private float[] mRingRadii;
	private int[] mRingMinColors;
	private int[] mRingMaxColors;
	private boolean[] mRingSequenceComplete;
	private int mMaxRingRadius;
	/**
	 * Holds ring indices from smallest to largest radius and is rebuilt on every tick; index 0 is
	 * the ring that onSoundEvent recolors.
	 */
	private List<Integer> mRdxSortedByRadiiAsc = new ArrayList<Integer>();
	/**
	 * Holds the ring last recolored by a sound event; in applyStandBy, rings with a smaller radius
	 * copy its colors.
	 */
	private int mLatestRdxToChangeColor = 0;
	private int mColorReturnCtr = 0;
	private int mSequenceReturnCtr = 0;
	private boolean mReadyForNextSequence = false;
	/**
	 * These finals are set once during construction, after the superclass constructor has run, so
	 * a later change to the star color does not reach them.
	 */
	private final boolean mHasDots = getDotCount() > 0;
	private final boolean mHasRings = getModulation() > 0;
	private final int mStarColor = getStarColor();
	/**
	 * This is true when the star color's red, green and blue are all zero, whatever its alpha,
	 * which holds for the default Color.BLACK.
	 */
	private final boolean mUseSoundEvents = Color.red(mStarColor) == 0 && Color.green(mStarColor) == 0
			&& Color.blue(mStarColor) == 0;
	
	/* options */
	
	private int mCurrentDotCount;
	private int mCurrentRingCount;
	private int mCurrentDotPerRing;
	private static final String OPTION_STARCOLOR_ID = "8dc14265-c24d-40fd-a7d8-05a1e1cfdbc5";
	private static final String OPTION_STARCOLOR_DIALOGTITLE = "Star Color";
	private static final String OPTION_STARCOLOR_DEFAULT = Integer.toString(Color.BLACK);
	
	/* drawing objects */
	private static final int MIN_RING_RADIUS = 10;
	private static final int RING_SPRITE_SIZE = MIN_RING_RADIUS*4; // arbitrarily
	private final static boolean DRAW_DOTS = true; // no shooting stars if false
	private static final int COLOR_RETURN_LIMIT = 6;
	private static final int SEQUENCE_RETURN_LIMIT = 5000;
	private Paint mSpriteLineBrush;
	private Paint mSpriteGlowBrush;
	private Bitmap[] mRingSprites;
	private Canvas[] mRingSpriteCanvases;

	/**
	 * Makes sure the star color option exists, creating it as a color option if the stored options
	 * lack it; the title and default are set on every call, so they also apply to loaded options.
	 */
	protected void configureOptions()
	{
		
		super.configureOptions();
		
		SceneOption starColorOption = mOptions.getOption(OPTION_STARCOLOR_ID);
		
		if (starColorOption==null) {
			starColorOption = new SceneOption();
			starColorOption.setId(OPTION_STARCOLOR_ID);
			starColorOption.setType(SceneOption.TYPE_COLOR); // color option
			mOptions.addOption(starColorOption);
			
		}
		
		starColorOption.setDialogTitle(OPTION_STARCOLOR_DIALOGTITLE);
		starColorOption.setDefaultValue(OPTION_STARCOLOR_DEFAULT);
		
	}
	
	private int getStarColor()
	{
		
		SceneOption starColorOption = mOptions.getOption(OPTION_STARCOLOR_ID);
		
		String colorString = starColorOption.getCurrentValueOrDefault(OPTION_STARCOLOR_DEFAULT);
		
		// The stored value is a decimal int, so opaque colors are negative (Color.BLACK is
		// -16777216), and parseInt accepts the sign.
		return Integer.parseInt(colorString);
		
	}
	
	protected void onAfterInitializeParameters()
	{
		
		super.onAfterInitializeParameters();
		
	}
	
	protected void onAfterInitializeDrawingObjects()
	{
		
		super.onAfterInitializeDrawingObjects();
		
		// This takes the larger half-dimension, for example 960 on a 1080x1920 canvas, so rings
		// keep expanding past the nearer edges before they wrap.
		mMaxRingRadius = Math.max(mCanvasHalfWidth, mCanvasHalfHeight);

		if (mHasDots && mHasRings) {
			buildBrushes();
			reseedDotsAndRings();
		}
		
	}

	private void reseedDotsAndRings() {
		setCurrentParameters();
		buildDotsAndRings();
	}
	
	private void setCurrentParameters() {
		
		int dotCount = getDotCount();
		
		mCurrentRingCount = getModulation();
		
		// the dot count must be divisible by mCurrentRingCount
		int dotMod = dotCount % mCurrentRingCount;
		
		// Rounding down to a multiple of the ring count gives every ring the same number of dots;
		// for example, 250 dots with 40 rings would become 240, and the values 240 and 40 give 6
		// dots per ring.
		mCurrentDotCount = dotCount - dotMod;
		
		
		
	}

	/**
	 * Allocates every per-ring and per-dot array afresh, so it serves both the first setup and
	 * each reseed from applyStandBy; every ring restarts at MIN_RING_RADIUS.
	 */
	private void buildDotsAndRings() {
		
		mCurrentDotPerRing = mCurrentDotCount/mCurrentRingCount;
		
		mDotPts = new float[(mCurrentDotCount)*2];
		mDotThetas = new double[mCurrentDotCount];
		
		mRingRadii = new float[mCurrentRingCount];
		mRingMaxColors = new int[mCurrentRingCount];
		mRingMinColors = new int[mCurrentRingCount];
		mRingSequenceComplete = new boolean[mCurrentRingCount];
		
		mRingSprites = new Bitmap[mCurrentRingCount];
		mRingSpriteCanvases = new Canvas[mCurrentRingCount];
		
		int maxColor;
		int minColor;
		// One color pair is drawn per build and shared by all rings, so each new sequence starts
		// in a single color scheme.
		maxColor = ColorCartridge.instance.nextColor();
		minColor = ColorCartridge.instance.nextColor(); // only used when sound events drive the colors
		
		for (int rdx=0; rdx<mCurrentRingCount; rdx++)
		{
			
			// set the radii
			mRingRadii[rdx] = MIN_RING_RADIUS;
			
			// set the colors
			mRingMaxColors[rdx] = maxColor;
			if (mUseSoundEvents) {
				mRingMinColors[rdx] = minColor;
			}
			else {
				mRingMinColors[rdx] = mStarColor; // normally black, but configurable as a gradient
			}
			
			mRingSequenceComplete[rdx] = false;
			
			mRingSprites[rdx] = Bitmap.createBitmap(RING_SPRITE_SIZE, RING_SPRITE_SIZE, Bitmap.Config.ARGB_8888);
			mRingSpriteCanvases[rdx] = new Canvas(mRingSprites[rdx]);
			
		}
		
		// With 6 dots per ring the step is 60 degrees, and because the step divides a full turn,
		// dot k of every ring starts at the same angle; for example, dot 7 gets 420 degrees, which
		// equals dot 1's 60.
		float thetaIncrement = (float) ((Math.PI*2)/mCurrentDotPerRing);

		for (int rdx=0; rdx<mCurrentDotCount; rdx++)
		{
			
			// set the dot center points to match the canvas center points
			mDotPts[rdx*2] = mCanvasHalfWidth;
			mDotPts[rdx*2+1] = mCanvasHalfHeight;
			
			mDotThetas[rdx] = rdx * thetaIncrement; 
			
		}
		
	}
	
	private void buildBrushes()
	{
		
		BlurMaskFilter glowMask = new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL);
		
		mSpriteGlowBrush = new Paint();
		mSpriteGlowBrush.setStyle(Paint.Style.STROKE);
		mSpriteGlowBrush.setStrokeCap(Paint.Cap.ROUND);
		mSpriteGlowBrush.setStrokeWidth(10);
		mSpriteGlowBrush.setAntiAlias(true);
		mSpriteGlowBrush.setColor(Color.WHITE);
		mSpriteGlowBrush.setMaskFilter(glowMask);
		
		mSpriteLineBrush = new Paint();
		mSpriteLineBrush.setStyle(Paint.Style.FILL);
		mSpriteLineBrush.setStrokeCap(Paint.Cap.ROUND);
		mSpriteLineBrush.setAntiAlias(true);
		mSpriteLineBrush.setColor(Color.WHITE);
		
	}
	
	protected void onClockIncremented (long clock)
	{
		
		super.onClockIncremented(clock);
		
		if (mHasDots && mHasRings) {
			// this will move the dots and rings radially in space.
			applyStandBy();
			
			// an insertion sort will keep the list radii ascending and indexed
			for (int rdx=0; rdx<mCurrentRingCount; rdx++)
			{
				
				if (rdx==0) {
					mRdxSortedByRadiiAsc.clear();
					mRdxSortedByRadiiAsc.add(rdx);
					continue;
				}
				
				int sz = mRdxSortedByRadiiAsc.size();
				
				for (int wdx=0; wdx<rdx; wdx++)
				{
					
					// At this point the list holds rdx entries; the new ring goes before the first
					// larger radius, and ties go after existing entries. For example, radii 10,
					// 30, 20 give [0,1] and then [0,2,1].
					if (mRingRadii[rdx] < mRingRadii[mRdxSortedByRadiiAsc.get(wdx)]) {
						mRdxSortedByRadiiAsc.add(wdx, rdx);
						break;
					}
					else if (wdx==sz-1) {
						mRdxSortedByRadiiAsc.add(rdx); // the last one in order at minimum
					}
					
				}
				
			}
			
		}
		
	}
	
	private void applyStandBy()
	{
		
		boolean allComplete = true;
		
		for (int rdx=0; rdx<mCurrentRingCount;rdx++)
		{
			
			if (mRingSequenceComplete[rdx] == false) {
				allComplete = false;
				break;
			}
			
		}
		
		// The reseed waits until every ring is flagged, and on that tick the method only rebuilds,
		// so no ring moves or is redrawn.
		if (allComplete) {
			buildDotsAndRings();
			mReadyForNextSequence = false;
			mColorReturnCtr=0;
			mSequenceReturnCtr=0;
			return;
		}
		
		for (int rdx=0; rdx<mCurrentRingCount; rdx++)
		{
			
			
			// Higher indices expand faster: ring 0 grows 0.83125 pixels per tick, and ring 39 of
			// 40 grows 4.0.
			float radiusIncrement = ((rdx+1) / (float) mCurrentRingCount) * MAX_RING_VELOCITY + MIN_RING_VELOCITY;
			float runningRadius = mRingRadii[rdx];
						
			// A ring past the limit either wraps back to the minimum radius or, once the sequence
			// has ended, stays where it is with its flag set.
			if (mRingRadii[rdx] > mMaxRingRadius) { // TODO: consider starting the transform before the ring goes fully out of canvas (and thus the colorreturn ctr increments)
				
				if (!mReadyForNextSequence) {
					// return to min state and start over for some number of rounds
					mRingRadii[rdx] = MIN_RING_RADIUS;
					runningRadius = mRingRadii[rdx];
					if (rdx==mCurrentRingCount-1)
					{ 
						// count the completed rounds; the color counter wraps at COLOR_RETURN_LIMIT
						mColorReturnCtr++;
						if (mColorReturnCtr==COLOR_RETURN_LIMIT && !mReadyForNextSequence)
						{
							mColorReturnCtr=0;
						}
						mSequenceReturnCtr++;
						// After 5000 wraps of the last and fastest ring, that ring is flagged and
						// no ring wraps again; each other ring is flagged the next time it passes
						// the limit.
						if (mSequenceReturnCtr == SEQUENCE_RETURN_LIMIT)
						{
							mRingSequenceComplete[rdx] = true;
							mReadyForNextSequence = true;
						}
						
					}
					
				}
				else
				{
					// mark the ring complete; the reseed happens once all rings are complete
					mRingSequenceComplete[rdx] = true;
				}
			}
			else {
				mRingRadii[rdx] += radiusIncrement;
				runningRadius = mRingRadii[rdx];
			}
			
			// For example, radius 480 against a 960 limit gives 0.5, so the dots turn about 0.0169
			// radians per tick and the color is half blended; rings beyond the limit are capped at
			// 1.
			float percentScale = Math.min(1.0f, runningRadius/mMaxRingRadius);

			double thetaDx = MAX_THETA_VELOCITY * percentScale;
			
			// With sound events on, rings closer to the centre than the latest recolored ring take
			// its colors, so rings that have just wrapped pick up the newest colors.
			if (mUseSoundEvents && rdx != mLatestRdxToChangeColor && mRingRadii[rdx] < mRingRadii[mLatestRdxToChangeColor]) // will cause white light flashes if too close to canvas boundaries. but it looks awesome.
			{
				mRingMaxColors[rdx] = mRingMaxColors[mLatestRdxToChangeColor];
				mRingMinColors[rdx] = mRingMinColors[mLatestRdxToChangeColor];
			}
			
			int color = transformColor(mRingMaxColors[rdx], mRingMinColors[rdx], percentScale);

			mSpriteGlowBrush.setColor(color);
			mSpriteLineBrush.setColor(color);
			
			// reset the ring sprite's canvas
			Canvas ringSpriteCanvas = mRingSpriteCanvases[rdx];
			// The sprite is reused across ticks, so it is cleared to transparent first; one sprite
			// serves every dot of the ring, centred at (20, 20) of the 40-pixel square.
			ringSpriteCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			
			ringSpriteCanvas.drawCircle(20, 20, 6, mSpriteGlowBrush);
			ringSpriteCanvas.drawCircle(20, 20, 2, mSpriteLineBrush);

			int offsetRdx = rdx * mCurrentDotPerRing;
			for (int wdx=0; wdx<mCurrentDotPerRing;wdx++)
			{
			
				int totalRdx = wdx+offsetRdx; 
				
				mDotThetas[totalRdx] += thetaDx;
				mDotPts[totalRdx*2] = (float) (mCanvasHalfWidth + (runningRadius * Math.cos(mDotThetas[totalRdx])));
				mDotPts[totalRdx*2+1] = (float) (mCanvasHalfHeight + (runningRadius * Math.sin(mDotThetas[totalRdx])));
				
			}
			
		}
		
	}

	private int transformColor(int maxColor, int minColor, float percentScale)
	{
		
		float percentInverse = 1.0f-percentScale;
		
		// Blends max and min by percentScale, then dims the result by 1 - percentScale, so p = 0
		// gives minColor and p = 1 gives black; with max red 255, min red 0 and p = 0.5, red is
		// (127.5 + 0) * 0.5 = 63.
		int red = (int) (((Color.red(maxColor)*percentScale)+(Color.red(minColor)*percentInverse))*percentInverse);
		int green = (int) (((Color.green(maxColor)*percentScale)+(Color.green(minColor)*percentInverse))*percentInverse);
		int blue = (int) (((Color.blue(maxColor)*percentScale)+(Color.blue(minColor)*percentInverse))*percentInverse);
				
		return Color.argb(255, Math.max(0, red), Math.max(0, green), Math.max(0, blue));
		
	}

	public static class ColorCartridge // singleton class for cycling through colors with no color repeating too soon
	{

		public static final ColorCartridge instance = new ColorCartridge();
		private final RandomExclusizeInt mExclusiveInt = new RandomExclusizeInt(new int[] {
			Color.WHITE,		// 0
			Color.RED,			// 1
			0xFFFF9999,			// 2
			Color.YELLOW,		// 3
			Color.GREEN,		// 4
			0xFF99FF99,			// 5
			Color.BLUE,			// 6
			0xFF9999FF,			// 7
			Color.CYAN,			// 8
			Color.MAGENTA,		// 9
		}
);
		private int mCurrentColor;
		
		private ColorCartridge() {
			mCurrentColor = mExclusiveInt.nextInt();
		}

		public int nextColor()
		{
			mCurrentColor = mExclusiveInt.nextInt();
			return mCurrentColor;
		}
		
		public int currentColor() {
			return mCurrentColor;
		}
		
	}

	@Override
	public void onSoundEvent(String value) {
		if (mUseSoundEvents) {
			// This relies on onClockIncremented having filled the list at least once; the event's
			// value is not used.
			int rdx = mRdxSortedByRadiiAsc.get(0); // use the closest radius to the center for the color transformation
			mLatestRdxToChangeColor = rdx;
			// The old min color becomes the max and a fresh color becomes the min, which dominates
			// while the ring is still small.
			mRingMaxColors[rdx] = mRingMinColors[rdx];
			mRingMinColors[rdx] = ColorCartridge.instance.nextColor();
		}
	}
	
	@Override
	protected void onAfterRenderScene(Canvas canvas) {
		
		super.onAfterRenderScene(canvas);
		
		if (mHasDots && mHasRings) {
			for (int rdx=0; rdx<mCurrentRingCount; rdx++)
			{
				int curRdx = rdx * mCurrentDotPerRing;
				for (int wdx=0; wdx<mCurrentDotPerRing; wdx++)
				{
				
					// Subtracting half the sprite size centres the sprite's glow on the dot point.
					canvas.drawBitmap(mRingSprites[rdx], mDotPts[(curRdx+wdx)*2]-(RING_SPRITE_SIZE/2), mDotPts[(curRdx+wdx)*2+1]-(RING_SPRITE_SIZE/2), null);
					
				}
			}
		}
		
	}
	
	@Override
	public void release() {
		
		super.release();
		
		// Recycled bitmaps can no longer be drawn, so this must come after the last render.
		for (int rdx=0; rdx<mCurrentRingCount; rdx++)
		{
			mRingSprites[rdx].recycle();
			mRingSprites[rdx] = null;
		}
		
	}
	
	private int getDotCount() {
		if (DRAW_DOTS) {
			return 240;
		}
		return 0;
	}
	
	private int getModulation() {
		return 40; // don't set larger than `canvasSize/MIN_RING_RADIUS` to prevent too many wrap-arounds
	}

}
