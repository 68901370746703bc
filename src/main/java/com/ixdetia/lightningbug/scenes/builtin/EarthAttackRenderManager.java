/*
 * Draws a scene where small coloured glowing dots drift inside a bounding box above a half-globe
 * image, and before each lightning bolt the dot nearest the bottom-centre of the canvas is chosen
 * to fire at a random point on a circle of RADIUS around that point. The base class's hooks drive
 * the work: parameter initialisation sets the bounding box, drawing-object initialisation loads
 * bitmaps, builds brushes and creates the bugs, each clock tick moves every bug, and each bolt
 * takes its start point and colours from the chosen bug. buildLightningBugs copies the bounding
 * box fields into each bug, so those fields must be set before onAfterInitializeDrawingObjects
 * runs. Bugs steer by stacking short constant-acceleration maneuvers, and come-about maneuvers
 * replace the others when the next step would leave the box.
 */
package com.ixdetia.lightningbug.scenes.builtin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.WindowManagerUtil;

import java.util.ArrayList;
import java.util.Random;

public class EarthAttackRenderManager extends LightningSceneRenderManager {
	
	/**
	 * Radius of the strike circle centred at the bottom-centre of the canvas; in landscape it is
	 * also the bounding box height.
	 */
	private static final int RADIUS = 100;
	
	private static final boolean DRAW_BOUNDARY_BOX = false;

	/**
	 * Chosen in onBeforeInitializeLightning and null until then; the colour and start-point
	 * overrides dereference it.
	 */
	private LightningBug mLightningBugOnTheAttack;
	
	private Bitmap mBackgroundBmp;
	private Bitmap mOverlayBmp;

	private Paint mGlobeGlowBrush;
	
	private int mOverlayX;
	private int mOverlayY;

	/**
	 * Each bug picks one of these colour sets at random, so bugs of the same colour share the same
	 * Paint objects.
	 */
	private ArrayList<LightningBugDrawingObjects> mLightningBugDrawingObjects;
	private ArrayList<LightningBug> mLightningBugs;
	
	/**
	 * Box the bugs are kept in, in canvas pixels; each bug copies these values when it is
	 * constructed, so later changes do not reach existing bugs.
	 */
	private int mLightningBug_BoundingBox_x_min;
	private int mLightningBug_BoundingBox_x_max;
	private int mLightningBug_BoundingBox_y_min;
	private int mLightningBug_BoundingBox_y_max;
	
	/**
	 * Both fields are set only when the context is an Activity; otherwise mMetrics stays null and
	 * the bug count stays 0.
	 */
	private DisplayMetrics mMetrics;
	private int mLightningBugCount;

	public EarthAttackRenderManager(Context context) {
		super(context);

		if (mContext instanceof Activity) {
			mLightningBoltOptions.childProbability = 0;
			
			// Prepare screen dimension metrics
			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);

			mMetrics = new DisplayMetrics();				 
			((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
			
			// Bug count read from the default shared preferences, defaulting to 6 when nothing is
			// stored.
			mLightningBugCount = prefs.getInt(
					context.getResources().getString(
							R.string.PREFERENCEKEY_earthAttackScene_bugCount), 6);

		}
		
	}
	
	@Override
	protected void onAfterInitializeParameters() {
		super.onAfterInitializeDrawingObjects();

		mLightningLifeSpanRangeInTicks = 2;
		
		// Landscape uses a 110 px horizontal inset and a band RADIUS tall ending 210 px above the
		// bottom; e.g. a height of 720 gives y from 410 to 510.
		if (WindowManagerUtil.getActualOrientation((Activity)mContext) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			mLightningBug_BoundingBox_x_min = 110;
			mLightningBug_BoundingBox_x_max = mCanvasWidth - 110;

			mLightningBug_BoundingBox_y_max = mCanvasHeight - 210;
			mLightningBug_BoundingBox_y_min = mLightningBug_BoundingBox_y_max - RADIUS;
		} else {
			// Portrait uses an 80 dp inset and makes the box as tall as it is wide; e.g. density
			// 2, width 1080 and height 1920 give x 160..920 and y 940..1700.
			int xBorder = (int) (80.0f * mMetrics.density);
			mLightningBug_BoundingBox_x_min = xBorder;
			mLightningBug_BoundingBox_x_max = mCanvasWidth - xBorder;

			mLightningBug_BoundingBox_y_max = mCanvasHeight - 220;
			mLightningBug_BoundingBox_y_min = mLightningBug_BoundingBox_y_max - (mCanvasWidth - xBorder*2);

		}
	}

	@Override
	protected void onClockIncremented(long deltaTick) {
		// Guards against ticks arriving before buildLightningBugs has run; deltaTick is ignored,
		// so each call moves every bug exactly one step.
		if (mLightningBugs != null) {
			for (LightningBug lightningBug : mLightningBugs) {
				lightningBug.handleWorldTimeIncremented();
			}		
		}
	}

	@Override
	protected void onAfterInitializeDrawingObjects() {
		// Load bitmap resources
		Bitmap bmpOriginal = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.earthattack_background);
		
		Matrix m = new Matrix();
		// The axes are scaled independently, so the aspect ratio is not kept; e.g. a 480x800 image
		// on a 1080x1920 canvas scales by 2.25 and 2.4.
		m.postScale((float) mCanvasWidth / bmpOriginal.getWidth(), (float) mCanvasHeight / bmpOriginal.getHeight());
		// Stretch the background to the canvas size
		mBackgroundBmp = Bitmap.createBitmap(bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight(),
				m, true
		);
		
		mOverlayBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.earthattack_halfglobe);
		setOverlayCoordinates();
		
		mLightningSparkBrush.setStrokeWidth(1.0f);

		mGlobeGlowBrush = new Paint();
		mGlobeGlowBrush.setAntiAlias(true);
		mGlobeGlowBrush.setDither(true);
		mGlobeGlowBrush.setStyle(Paint.Style.FILL);
		// The globe glow reuses the lightning glow mask, so it blurs like the bolt.
		mGlobeGlowBrush.setMaskFilter(mLightningGlowMask);
		
		// One blur filter is shared by all three bug glow brushes.
		BlurMaskFilter maskFilter = new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL);
		
		mLightningBugDrawingObjects = new ArrayList<LightningBugDrawingObjects>(3);
		// Each entry holds the bug colour used for both brushes, then the lightning glow colour
		// and the lightning spark colour used when this bug attacks.
		mLightningBugDrawingObjects.add(new LightningBugDrawingObjects(
				buildLightningBugGlowBrush(0xffff0000, maskFilter),
				buildLightningBugBrush(0xffff0000),
				0xffff9999,
				0xffffdddd
		));

		mLightningBugDrawingObjects.add(new LightningBugDrawingObjects(
				buildLightningBugGlowBrush(0xff00ff00, maskFilter),
				buildLightningBugBrush(0xff00ff00),
				0xff99ff99,
				0xffccffcc
		));

		mLightningBugDrawingObjects.add(new LightningBugDrawingObjects(
				buildLightningBugGlowBrush(0xff6699ff, maskFilter),
				buildLightningBugBrush(0xff6699ff),
				0xff9999ff,
				0xffccccff
		));
		
		// Must run after the colour list is filled, because each bug takes a random entry from it.
		buildLightningBugs();
	}

	@Override
	protected void onAfterUpdateSurface() {
		// Re-centres the overlay after a surface change alters the canvas size.
		setOverlayCoordinates();
	}
	
	private void setOverlayCoordinates() {
		// The null check covers surface updates that arrive before the overlay bitmap is loaded.
		if (mOverlayBmp != null) {
			// Centres the half-globe horizontally and aligns its bottom edge with the canvas
			// bottom.
			mOverlayX = mCanvasHalfWidth - (mOverlayBmp.getWidth() / 2);
			mOverlayY = mCanvasHeight - mOverlayBmp.getHeight();
		}
	}
	
	private Paint buildLightningBugGlowBrush(int color, BlurMaskFilter maskFilter) {
		Paint paint = new Paint();

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(10.f);
		paint.setAntiAlias(true);
		paint.setColor(color);
		
		paint.setMaskFilter(maskFilter);
		
		return paint;
	}
	
	private Paint buildLightningBugBrush(int color) {
		Paint result = new Paint();
		result.setStyle(Paint.Style.FILL);
		result.setAntiAlias(true);
		result.setColor(color);
		
		return result;
	}
	
	private void buildLightningBugs() {
		int colorsAmount = mLightningBugDrawingObjects.size();
		
		mLightningBugs = new ArrayList<LightningBug>(mLightningBugCount);
		
		// Each bug gets a random start inside the box, a random colour set, the shared Random and
		// the screen density.
		for(int i = 0; i < mLightningBugCount; i++) {
			mLightningBugs.add(new LightningBug(
				calculateInitialLightningBugX(), 
				calculateInitialLightningBugY(),
				mLightningBug_BoundingBox_x_min,
				mLightningBug_BoundingBox_x_max,
				mLightningBug_BoundingBox_y_min,
				mLightningBug_BoundingBox_y_max,
				mLightningBugDrawingObjects.get(mR.nextInt(colorsAmount)),
				mR,
				mMetrics.density
			));
		}
		
	}
	
	private int calculateInitialLightningBugX() {
		// nextInt needs a positive bound, so x_max must exceed x_min; the result lies in [x_min,
		// x_max), e.g. 110 + [0, 860) for a box from 110 to 970.
		return mLightningBug_BoundingBox_x_min + mR.nextInt( mLightningBug_BoundingBox_x_max - mLightningBug_BoundingBox_x_min); }
	   
    private int calculateInitialLightningBugY() { 
    	return mLightningBug_BoundingBox_y_min + mR.nextInt( mLightningBug_BoundingBox_y_max - mLightningBug_BoundingBox_y_min); }

    @Override
    protected void onBeforeInitializeLightning() {
    	// Picks the attacker before each bolt, so its position and colours apply to that bolt.
    	mLightningBugOnTheAttack = calculateLightningBugOnTheAttack();
    }
    
    @Override
	protected void onBeforeRenderScene(Canvas canvas) {
    	// Stretched background first, then a translucent black wash with alpha 0x66 darkens it.
    	canvas.drawBitmap(mBackgroundBmp, 0, 0, null);
    	
    	// Sky tint
    	canvas.drawColor(0x66000000);
	}

	@Override
	protected void initializeBrushColors() {
        // Bolt colours come from the attacker's colour set.
        mLightningGlowBrush.setColor(mLightningBugOnTheAttack.getDrawingObjects().mLightningGlowColor);
        mLightningSparkBrush.setColor(mLightningBugOnTheAttack.getDrawingObjects().mLightningSparkColor);
	}

	@Override
    protected int calculateInitalX() {
    	return mLightningBugOnTheAttack.getCurrentX();
    }
    
	@Override
    protected int calculateInitalY() {
    	return mLightningBugOnTheAttack.getCurrentY();    	
    }

	@Override
    protected int calculateLightningBoltTargetX() {
    	// Yields x in [halfWidth - RADIUS + 1, halfWidth + RADIUS]; e.g. halfWidth 540 gives 640 -
    	// [0, 199], that is 441 to 640.
    	return mCanvasHalfWidth + RADIUS - mR.nextInt(RADIUS*2);
    }

	@Override
    protected int calculateLightningBoltTargetY(int targetX) {    
    	// Puts the target on the upper half of the circle of radius RADIUS centred at (halfWidth,
    	// canvasHeight); e.g. targetX = halfWidth + 60 gives sqrt(10000 - 3600) = 80, so y =
    	// height - 80, and the x range keeps the square root's argument non-negative.
    	return mCanvasHeight - (int)Math.sqrt(Math.pow(RADIUS, 2) - Math.pow(targetX - mCanvasHalfWidth, 2));
    }

	@Override
	protected void onLightningStrike(Canvas canvas) {
        // "Spark nuclear explosion" effect
        canvas.drawColor(mLightningGlowBrush.getColor() - 0xaa000000);		
	}
	
	@Override
	protected void onBeforeRenderLightning(Canvas canvas) {
        // "Light up the globe" effect
        mGlobeGlowBrush.setColor(mLightningSparkBrush.getColor());
        // The circle of radius 135 is centred 8 px below the bottom edge, so only its upper cap
        // shows; it is tinted with the spark colour and drawn before the bolt.
        canvas.drawCircle(mCanvasHalfWidth, mCanvasHeight + 8, 135, mGlobeGlowBrush);
	}

	@Override
	protected void onAfterRenderScene(Canvas canvas) {
        // Bugs are drawn first and the half-globe overlay last, so the globe covers anything drawn
        // behind it near the bottom.
        for (LightningBug bug : mLightningBugs) {
    		bug.render(canvas);
        }
		
		canvas.drawBitmap(mOverlayBmp, mOverlayX, mOverlayY, null);
	}
    
    /**
     * Picks the bug closest to (halfWidth, canvasHeight); distances are truncated to int and
     * compared with strict <, so a tie goes to the lower index.
     */
    private LightningBug calculateLightningBugOnTheAttack() {
    	int bugsAmount = mLightningBugs.size();
    	int winnerIndex = 0;
    	int shortestDistance = Integer.MAX_VALUE;
    	
    	for(int i = 0; i < bugsAmount; i++) {
    		int y = mLightningBugs.get(i).getCurrentY();
    		int distance = (int) Math.sqrt(Math.pow(mCanvasHeight - y, 2)
    				   + Math.pow(mCanvasHalfWidth - mLightningBugs.get(i).getCurrentX(), 2));
    		if (distance < shortestDistance) {
    			shortestDistance = distance;
    			winnerIndex = i;
    		}
    	}

    	return mLightningBugs.get(winnerIndex);
    }

    /**
     * A bug keeps a float position and a velocity in units per tick that is multiplied by the
     * screen density when it moves.
     */
    private class LightningBug {
		/**
		 * Each tick without a come-about, a new random maneuver starts with probability 0.55 while
		 * fewer than 3 are active; each velocity component is clamped to ±6.
		 */
		private static final float RANDOM_MANEUVER_PROBABILITY = 0.55f;
		private static final float INITIAL_VELOCITY_RANGE = 2.5f;
		private static final float VELOCITY_COMPONENT_LIMIT = 6.0f;
		private static final int SIMULTANEOUS_MANEUVERS_LIMIT = 3;
		
		private final int mBoundaryXMin;
		private final int mBoundaryYMin;
		private final int mBoundaryYMax;
		private final int mBoundaryXMax;
    	
		private float mX;
		private float mY;
		
		private float mVelocityX;
		private float mVelocityY;
		
		
		private LightningBugDrawingObjects mDrawingObjects;
		private ArrayList<LightningBugManeuver> mManeuvers;
		/**
		 * Expired maneuvers are collected here and removed after the loop, because removing from
		 * mManeuvers while iterating it would throw ConcurrentModificationException.
		 */
		private ArrayList<LightningBugManeuver> mExpiredManeuvers;
		
		/**
		 * Kept between ticks so a new come-about is not started while the current one on the same
		 * axis is still running.
		 */
		private ComeAboutXManeuver mComeAboutX;
		private ComeAboutYManeuver mComeAboutY;
		
		private float mDensity;
		private Random mR;	
		
		/**
		 * Used as the drawing radius and toggled whenever the bug changes direction.
		 */
		private int mDepth; // 1..2

		public LightningBug(int initialX, 
			int initialY,
			int boundaryXMin,
			int boundaryXMax,
			int boundaryYMin,
			int boundaryYMax,			
			LightningBugDrawingObjects drawingObjects,
			Random r,
			float density
		) {
			super();
			
			mX = initialX;
			mY = initialY;
			mBoundaryXMin = boundaryXMin;
			mBoundaryXMax = boundaryXMax;
			mBoundaryYMin = boundaryYMin;
			mBoundaryYMax = boundaryYMax;
			
			mDrawingObjects = drawingObjects;
			
			mR = r;
			
			mDensity = density;
			
			mVelocityX = calculateInitialVelocity();
			mVelocityY = calculateInitialVelocity();
			mManeuvers = new ArrayList<LightningBugManeuver>();
			mExpiredManeuvers = new ArrayList<LightningBugManeuver>();
			
			mDepth = mR.nextInt(2) + 1;
		}
		
		private float calculateInitialVelocity() {
			// nextFloat is in [0, 1), so the result is in (-2.5, 2.5].
			return (INITIAL_VELOCITY_RANGE - mR.nextFloat() * 2 * INITIAL_VELOCITY_RANGE);
		}
		
		public int getCurrentX() { return (int) mX; }
		public int getCurrentY() { return (int) mY; }
		
		public LightningBugDrawingObjects getDrawingObjects() { return mDrawingObjects; }
		
		public void render(Canvas canvas) {
			// Glow stroke first, then the solid fill at the same radius.
			canvas.drawCircle(mX, mY, mDepth, mDrawingObjects.getGlowBrush());
			canvas.drawCircle(mX, mY, mDepth, mDrawingObjects.getLightBrush());
		}
		
		public void handleWorldTimeIncremented() {
			float oldVelocityX = mVelocityX;
			float oldVelocityY = mVelocityY;
			// Predicts the next position from the current velocity, so the turn starts before the
			// bug actually crosses the boundary.
			float futureX = mX + mVelocityX * mDensity;
			float futureY = mY + mVelocityY * mDensity;

			boolean cameAboutX = false;
			boolean cameAboutY = false;

			if (futureX <= mBoundaryXMin) {
				if (mComeAboutX == null || mComeAboutX.hasExpired()) {
					// A come-about is started only when the bug moves toward the wall; a zero
					// velocity is given a pseudo-velocity pointing at the wall, so the resulting
					// acceleration pushes away from it.
					if (mVelocityX < 0) {
						mComeAboutX = new ComeAboutXManeuver(mVelocityX, mR);
					} else if (mVelocityX == 0) {
						mComeAboutX = new ComeAboutXManeuver(Math.abs(calculateInitialVelocity()) * -1, mR);
					}
				}
				cameAboutX = true;
			} else if (futureX >= mBoundaryXMax) {
				if (mComeAboutX == null || mComeAboutX.hasExpired()) {
					if (mVelocityX > 0) {
						mComeAboutX = new ComeAboutXManeuver(mVelocityX, mR);
					} else if (mVelocityX == 0) {
						mComeAboutX = new ComeAboutXManeuver(Math.abs(calculateInitialVelocity()), mR);
					}
				}
				cameAboutX = true;
			}

			if (futureY <= mBoundaryYMin) {
                if (mComeAboutY == null || mComeAboutY.hasExpired()) {
                    if (mVelocityY < 0) {
                        mComeAboutY = new ComeAboutYManeuver(mVelocityY, mR);
                    } else if (mVelocityY == 0) {
                    	mComeAboutY = new ComeAboutYManeuver(Math.abs(calculateInitialVelocity()) * -1, mR);
                    }
                }
				cameAboutY = true;
			} else if (futureY >= mBoundaryYMax) {
                if (mComeAboutY == null || mComeAboutY.hasExpired()) {
                    if (mVelocityY > 0) {
                        mComeAboutY = new ComeAboutYManeuver(mVelocityY, mR);
                    } else if (mVelocityY == 0) {
                    	mComeAboutY = new ComeAboutYManeuver(Math.abs(calculateInitialVelocity()), mR);
                    }
                }
				cameAboutY = true;
			}

			if (cameAboutX || cameAboutY) {
				// Clearing drops random maneuvers so nothing counteracts the turn while the bug is
				// at the boundary.
				mManeuvers.clear();
				if (cameAboutX)
					mManeuvers.add(mComeAboutX);
				if (cameAboutY)
					mManeuvers.add(mComeAboutY);
			} else if (mManeuvers.size() < SIMULTANEOUS_MANEUVERS_LIMIT) {
				// Should we go for another maneuver?
				if (mR.nextFloat() <= RANDOM_MANEUVER_PROBABILITY) {
					// Yes, let's roll
					mManeuvers.add(new RandomManeuver(mR));
				}
			}
			
			applyManeuvers();
			mX += mVelocityX * mDensity;
			mY += mVelocityY * mDensity;
			
			// Flip depth when a velocity component changes direction
			if (mVelocityX * oldVelocityX <= 0 || mVelocityY * oldVelocityY <= 0) {
				mDepth = mDepth == 1 ? 2 : 1;
			}
			
		}
		
		private void applyManeuvers() {
			for(LightningBugManeuver maneuver: mManeuvers) {
				// Age is incremented before the expiry check, so a maneuver of duration d changes
				// the velocity on exactly d ticks.
				maneuver.incrementAge();
				if (maneuver.hasExpired()) {
					mExpiredManeuvers.add(maneuver);
				} else {
					mVelocityX = maneuver.calculateNewVelocityX(mVelocityX);
					mVelocityY = maneuver.calculateNewVelocityY(mVelocityY);
					
					// Cap the velocity 
					mVelocityX = Math.max(-VELOCITY_COMPONENT_LIMIT, Math.min(VELOCITY_COMPONENT_LIMIT, mVelocityX));
					mVelocityY = Math.max(-VELOCITY_COMPONENT_LIMIT, Math.min(VELOCITY_COMPONENT_LIMIT, mVelocityY));
				}
			}
			
			for(LightningBugManeuver maneuver: mExpiredManeuvers) {
				mManeuvers.remove(maneuver);
			}
			mExpiredManeuvers.clear();
		}
    }
    
    /**
     * Holds a bug's glow and fill brushes plus the ARGB glow and spark colours given to the bolts
     * it fires.
     */
    private class LightningBugDrawingObjects {
    	private Paint mGlowBrush;
    	private Paint mLightBrush;
    	private int mLightningGlowColor;
    	private int mLightningSparkColor;
    	
    	public LightningBugDrawingObjects(
        		Paint glowBrush, 
        		Paint lightBrush,
        		int lightningGlowColor, 
        		int lightningSparkColor) {
    		super();
    		mGlowBrush        = glowBrush;
    		mLightBrush       = lightBrush;
    		mLightningGlowColor  = lightningGlowColor;
    		mLightningSparkColor = lightningSparkColor;
    	}
    	
    	public Paint getGlowBrush() { return mGlowBrush; }
    	public Paint getLightBrush() { return mLightBrush; }
    }
    
    /**
     * Adds a constant acceleration to the velocity on each tick until its age exceeds its
     * duration.
     */
    private class LightningBugManeuver {
    	protected static final float RANDOM_ACCELERATION_RANGE = 0.25f;

    	/**
    	 * nextInt(UBOUND) + LBOUND gives durations from 10 to 34 ticks.
    	 */
    	protected static final int MANEUVER_DURATION_LBOUND = 10;    	//  ticks 
    	protected static final int MANEUVER_DURATION_UBOUND = 25;		//  ticks
    	
    	private int mManeuverDurationInTicks;
    	private int mAgeInTicks = 0;
    	
    	private float mAccelerationX;
    	private float mAccelerationY;
    	
    	public LightningBugManeuver(
        		float accelerationX, 
        		float accelerationY,
        		int   maneuverDurationInTicks) {
    		super();
    		mAccelerationX = accelerationX;
    		mAccelerationY = accelerationY;
    		mManeuverDurationInTicks = maneuverDurationInTicks;
    	}
    	
    	public boolean hasExpired() {
    		return mAgeInTicks > mManeuverDurationInTicks;
    	}
    	
    	public void incrementAge() { mAgeInTicks++; };
    	
    	public float calculateNewVelocityX(float currentVelocityX) {
    		return currentVelocityX + mAccelerationX;
    	}

    	public float calculateNewVelocityY(float currentVelocityY) {
    		return currentVelocityY + mAccelerationY;
    	}
    }
    
    private class RandomManeuver extends LightningBugManeuver {

		public RandomManeuver(Random r) {
			super(
				RANDOM_ACCELERATION_RANGE - r.nextFloat() * 2.0f * RANDOM_ACCELERATION_RANGE, 
				RANDOM_ACCELERATION_RANGE - r.nextFloat() * 2.0f * RANDOM_ACCELERATION_RANGE, 
				r.nextInt(MANEUVER_DURATION_UBOUND) + MANEUVER_DURATION_LBOUND
			);
		}
    	
    }
    
    private class ComeAboutXManeuver extends LightningBugManeuver {

		public ComeAboutXManeuver(float velocityX, int maneuverDurationInTicks) {
			// Adding -2v/d over d ticks turns v into -v; e.g. v = -3 and d = 20 gives +0.3 per
			// tick and ends at +3, unless the ±6 clamp intervenes.
			super(-2.0f * velocityX / maneuverDurationInTicks,
					0.0f, maneuverDurationInTicks);
		}
    	
		public ComeAboutXManeuver(float velocityX, Random r) {
			this(velocityX, r.nextInt(MANEUVER_DURATION_UBOUND) + MANEUVER_DURATION_LBOUND);
		}
    }
    
    private class ComeAboutYManeuver extends LightningBugManeuver {

		public ComeAboutYManeuver(float velocityY, int maneuverDurationInTicks) {
			// Same reversal on the y axis: -2v/d applied for d ticks takes v to -v.
			super(0.0f,
				-2.0f * velocityY / maneuverDurationInTicks, maneuverDurationInTicks);
		}
    	
		public ComeAboutYManeuver(float velocityY, Random r) {
			this(velocityY, r.nextInt(MANEUVER_DURATION_UBOUND) + MANEUVER_DURATION_LBOUND);
		}
    }
}
