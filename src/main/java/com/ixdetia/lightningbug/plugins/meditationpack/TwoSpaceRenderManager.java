/*
 * Draws a configurable number of glowing dots over the base scene and steers them with effectors
 * that assign surfaces, movement handlers, velocities, maneuvers and colors. Two integer options
 * set the dot count and the largest number of groups the dots may be split into. A fixed batch of
 * startup effects runs once when the drawing objects are built. After that, changes come from a
 * Handler-posted timed runnable and from "bell" and "gong" sound events, each running a
 * DotEffectsRunnable over a group chosen by getNextDotGroup. The dot list, the current group
 * partition and the base class's Random are shared by all of these, each clock tick advances every
 * dot, and each render draws them.
 */
package com.ixdetia.lightningbug.plugins.meditationpack;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;

import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.plugins.PluginSceneRenderManager;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.Acceleration;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.AccelerationManeuver;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.Circle;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.Dot;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.DotEffectsRunnable;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.GravitateToSurface;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.Position;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.Prism;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.Segment;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.SwarmSurface;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.Triangle;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.TwoSpaceSurface;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.TwoSpaceVector;
import com.ixdetia.lightningbug.common.plugins.specialeffects.dots.Velocity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TwoSpaceRenderManager
	extends PluginSceneRenderManager
	implements DotEffectsRunnable.OnDotEffectsCompleteListener
{

	// debug stuff
	private static final boolean DRAW_SURFACES = false;
	private static final boolean SHOWFARPOINTDATA = false;
	// debug stuff

	/****************************************************************************
	* constants
	***************************************************************************/

	private static final String OPTION_DOTCOUNT_ID = "18a13d6d-a0eb-456e-9b26-105058306509";
	/**
	 * Title of the option's dialog; min and max bound the integer the option accepts.
	 */
	private static final String OPTION_DOTCOUNT_DIALOGTITLE = "Lightning Bug Count";
	private static final String OPTION_DOTCOUNT_DEFAULT = "40";
	private static final String OPTION_DOTCOUNT_MIN = "0";
	private static final String OPTION_DOTCOUNT_MAX = "200";

	/**
	 * Caps how many groups getNextDotGroup may form; a value of 0 also turns off sound-driven
	 * effects and keeps the timed effects repeating.
	 */
	private static final String OPTION_MAXGROUPCOUNT_ID = "f2d1a89b-a2a7-4145-880b-078c02c2d0ee";
	private static final String OPTION_MAXGROUPCOUNT_DIALOGTITLE = "Modulation";
	private static final String OPTION_MAXGROUPCOUNT_DEFAULT = "2";
	private static final String OPTION_MAXGROUPCOUNT_MIN = "0";
	private static final String OPTION_MAXGROUPCOUNT_MAX = "5";

	/****************************************************************************
	* members
	***************************************************************************/
	private Paint mBoundarybrush;

	/**
	 * Null until buildDots runs; every list in mDotGroups holds references to dots in this list,
	 * not copies.
	 */
	private ArrayList<Dot> mDots;

	private Prism mScreenBoundary;

	/**
	 * Current partition of mDots made by getNextDotGroup; cleared when a draw picks all dots at
	 * once.
	 */
	private List<List<Dot>> mDotGroups = new ArrayList<List<Dot>>();

	/**
	 * Created with the no-argument constructor, so it posts to the Looper of the thread that
	 * constructed this manager.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Most recently posted timed runnable, kept so release can remove it from the Handler.
	 */
	private DotEffectsRunnable mEffectsRunnable;

	public TwoSpaceRenderManager(Context context, String sceneId, String optionsXml)
	{
		super(context, sceneId, optionsXml);
	}

	@Override
	protected void configureOptions()
	{
		super.configureOptions();

		// #####################################
		// dot count
		SceneOption option = mOptions.getOption(OPTION_DOTCOUNT_ID);
		// An option restored from the saved options is reused and only a missing one is created;
		// title, default and range are reapplied in both cases.
		if (option == null) {
			option = new SceneOption();
			option.setId(OPTION_DOTCOUNT_ID);
			option.setType(SceneOption.TYPE_INTEGER);
			mOptions.addOption(option);
		}

		option.setDialogTitle(OPTION_DOTCOUNT_DIALOGTITLE);
		option.setDefaultValue(OPTION_DOTCOUNT_DEFAULT);
		option.setParameter("min", OPTION_DOTCOUNT_MIN);
		option.setParameter("max", OPTION_DOTCOUNT_MAX);

		// #####################################
		// max group count
		option = mOptions.getOption(OPTION_MAXGROUPCOUNT_ID);
		if (option == null) {
			option = new SceneOption();
			option.setId(OPTION_MAXGROUPCOUNT_ID);
			option.setType(SceneOption.TYPE_INTEGER);
			mOptions.addOption(option);
		}

		option.setDialogTitle(OPTION_MAXGROUPCOUNT_DIALOGTITLE);
		option.setDefaultValue(OPTION_MAXGROUPCOUNT_DEFAULT);
		option.setParameter("min", OPTION_MAXGROUPCOUNT_MIN);
		option.setParameter("max",OPTION_MAXGROUPCOUNT_MAX);
	}

	private int getDotCount()
	{
		// Relies on configureOptions having registered the option; a stored value that is not an
		// integer makes parseInt throw NumberFormatException.
		SceneOption option = mOptions.getOption(OPTION_DOTCOUNT_ID);
		String countStr = option.getCurrentValueOrDefault(OPTION_DOTCOUNT_DEFAULT);
		int count = Integer.parseInt(countStr);
		return count;
	}

	private int getMaxGroupCount()
	{
		SceneOption option = mOptions.getOption(OPTION_MAXGROUPCOUNT_ID);
		String countStr = option.getCurrentValueOrDefault(OPTION_MAXGROUPCOUNT_DEFAULT);
		int count = Integer.parseInt(countStr);
		return count;
	}

	@Override
	protected
	void onAfterInitializeParameters()
	{
		super.onAfterInitializeDrawingObjects();
		// Spans the whole canvas and is what RandomPositions uses to scatter the dots at startup.
		mScreenBoundary = new Prism(0, mCanvasWidth, 0, mCanvasHeight);
	}

	@Override
	protected
	void onAfterInitializeDrawingObjects()
	{
		mBoundarybrush = new Paint();
		mBoundarybrush.setStyle(Paint.Style.STROKE);
		mBoundarybrush.setColor(Color.BLUE);
		mBoundarybrush.setStrokeWidth(1f);

		buildDots();
	}

	private void buildDots()
	{
		int dotCount = getDotCount();
		mDots = new ArrayList<Dot>(dotCount);

		for (int i = 0; i < dotCount; i++) {
			mDots.add(new Dot(buildGlowBrush(Color.WHITE),
							buildBugBrush(Color.WHITE),
							mR));
		}

		// These startup effects run at once on the calling thread rather than through the Handler.
		// Their order matters: ChangeSurface gives each dot a surface before anything else, and
		// RandomAcceleration builds its maneuver from the position and velocity set just before
		// it.
		DotEffectsRunnable effectsRunnable = new DotEffectsRunnable(mR, mDots);
		effectsRunnable.addEffect(new ChangeSurface(makeRandomSurface()));
		effectsRunnable.addEffect(new ApplySwarmSurface());
		effectsRunnable.addEffect(new RandomPositions(mScreenBoundary));
		effectsRunnable.addEffect(new RandomVelocity());
		effectsRunnable.addEffect(new RandomAcceleration());
		effectsRunnable.run();

		// Only this first timed runnable is posted unconditionally; any later ones are posted from
		// onDotEffectsComplete.
		postRandomEffectsRunnable(5000); // initial startup.
	}

	private Paint buildGlowBrush(int color)
	{
		// Blur radius and stroke width are both 10, so the blur mask softens the whole width of
		// the round-capped stroke.
		BlurMaskFilter blur = new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL);
		Paint glowBrush = new Paint();
		glowBrush.setStyle(Paint.Style.STROKE);
		glowBrush.setStrokeCap(Paint.Cap.ROUND);
		glowBrush.setStrokeWidth(10f);
		glowBrush.setAntiAlias(true);
		glowBrush.setColor(color);
		glowBrush.setMaskFilter(blur);
		return glowBrush;
	}

	private Paint buildBugBrush(int color)
	{
		Paint brush = new Paint();
		brush.setStyle(Paint.Style.FILL);
		brush.setAntiAlias(true);
		brush.setColor(color);
		return brush;
	}

	@Override
	protected
	void onClockIncremented(long worldTime)
	{
		super.onClockIncremented(worldTime);
		// Clock ticks can arrive before buildDots has created the list.
		if (mDots != null) {
			for (Dot dot: mDots) {
				dot.handleWorldTimeIncremented();
			}
		}
	}

	@Override
	public
	void onSoundEvent(String eventId)
	{
		// With a Modulation of 0, sound events change nothing and the scene is driven only by the
		// repeating timed runnable.
		if (getMaxGroupCount() == 0) return;

		// Event ids are compared ignoring case; ids other than "bell" and "gong" are ignored.
		if (eventId.equalsIgnoreCase("bell")) {
			// change colors in a group.
			DotEffectsRunnable effectsRunnable = new DotEffectsRunnable(mR, getNextDotGroup());
			effectsRunnable.addEffect(new ChangeColor());
			effectsRunnable.run();
		}
		else if (eventId.equalsIgnoreCase("gong")) {
			// pick a group and combine an effector and surface
			// 70% of the time a huddle, 30% a swarm
			DotEffectsRunnable effectsRunnable = new DotEffectsRunnable(mR, getNextDotGroup());
			if (mR.nextFloat() < .70f) {
				if (mR.nextBoolean()) {
					effectsRunnable.addEffect(new ChangeSurface(makeRandomSurface()));
					effectsRunnable.addEffect(new ApplyGravitateToSurface());
				}
				else {
					effectsRunnable.addEffect(new ChangeSurface(makeRandomSurface()));
					effectsRunnable.addEffect(new ApplyGravitateToSurface());
				}
			}
			else {
				effectsRunnable.addEffect(new ClearKinetics());
				effectsRunnable.addEffect(new RandomVelocityToSurfaceCenter());
				effectsRunnable.addEffect(new RandomAccelerationToSurfaceCenter());
				effectsRunnable.addEffect(new ApplySwarmSurface());
			}
			effectsRunnable.run();
		}
	}

	@Override
	public
	void onDotEffectsComplete(DotEffectsRunnable effectsRunnable)
	{
		// Only timed runnables register this listener, so with a nonzero Modulation the timed
		// chain stops after the first runnable and sound events drive the changes instead.
		if (getMaxGroupCount() == 0)
			postRandomEffectsRunnable();
	}

	/**
	 * Shared source of brush colors; the lock keeps the random draw, the repeat check and the
	 * update of mLastColorIdx together when nextColor runs on several threads.
	 */
	public static class ColorCartridge
	{
		public final static ColorCartridge instance = new ColorCartridge();

		private static final int[] PALETTE;

		static {
			PALETTE = new int[]{
			Color.WHITE,
			Color.RED,
			0xffff9999,
			Color.YELLOW,
			Color.GREEN,
			0xff99ff99,
			0xff0000ff, //Blue
			0xff9999ff,
			0xff00ffff, //Aqua
			0xffff00ff, //Fuschia
			};
		}

		private final Object mNextColorSyncLock = new Object();
		private int mLastColorIdx = 0;

		private Random mR = new Random();

		public
		int nextColor()
		{
			int nextIdx;
			synchronized (mNextColorSyncLock) {
				nextIdx = mR.nextInt(PALETTE.length);
				// A repeat of the last index steps to the next one and wraps, so with ten colors a
				// repeated 9 becomes 0. Because mLastColorIdx starts at 0, the first call never
				// returns the first palette entry.
				if (nextIdx == mLastColorIdx) {
					nextIdx = mLastColorIdx == PALETTE.length -1 ? 0 : mLastColorIdx + 1;
				}
				mLastColorIdx = nextIdx;
				return PALETTE[mLastColorIdx];
			}
		}

	}

	private List<Dot> getNextDotGroup()
	{
		return getNextDotGroup(getMaxGroupCount());
	}

	/**
	 * A draw below 0.2 returns all dots and drops the partition; a draw from 0.2 up to 0.55 reuses
	 * a random existing group, or all dots if none exist. Any other draw tries to re-split the
	 * dots into one more group than before, and always into at least two.
	 */
	private List<Dot> getNextDotGroup(int maxGroupCount)
	{
		float rand = mR.nextFloat();
		if (rand < .2f) {
			// 20% a mosh pit
			mDotGroups.clear();
			return mDots;
		}
		else if (rand >= .2f && rand < .55f) {
			// 35% no changes
			if (mDotGroups.size() > 0) {
				return mDotGroups.get(mR.nextInt(mDotGroups.size()));
			}
			else {
				return mDots;
			}
		}

		int dotCount = mDots.size();
		// For example, 41 dots with no groups gives 2 groups of 20 and 1 left over; with 2 groups
		// already present it gives 3 groups of 13 and 2 left over.
		int newGroupCount = Math.max(mDotGroups.size() + 1, 2);
		int groupSize = dotCount / newGroupCount;
		int leftOverLength = dotCount - groupSize * newGroupCount;

		// When one more group would exceed the cap, the partition is left as it is, so a cap of 1
		// never splits the dots and a cap of 2 stops after the first split.
		if (newGroupCount > maxGroupCount || groupSize * newGroupCount > dotCount) {
			// keep it static for a while.
			if (mDotGroups.isEmpty()) {
				return mDots;
			}
			return mDotGroups.get(mR.nextInt(mDotGroups.size()));
		}

		mDotGroups.clear();

		for (int i = 0; i < newGroupCount; i++) {
			List<Dot> nextGroup = new ArrayList<Dot>();
			for (int j = 0; j < groupSize; j++) {
				int idx = i * groupSize + j;
				nextGroup.add(mDots.get(idx));
			}

			mDotGroups.add(nextGroup);
		}

		// The leftover dots from the integer division go into the last group, so with 41 dots in 3
		// groups it gets indices 26 to 40. That group is the one returned.
		List<Dot> lastGroup = mDotGroups.get(mDotGroups.size() - 1);
		lastGroup.addAll(mDots.subList(dotCount - leftOverLength, dotCount));

		return mDotGroups.get(mDotGroups.size() - 1);
	}

	private TwoSpaceSurface[] makeRandomSurface()
	{
		// nextInt(4) gives each of the four shapes an equal chance; the multi-surface infinity
		// sign is returned as a two-element array.
		switch (mR.nextInt(4)) {
			case 1:
				return new TwoSpaceSurface[] { makeTriangle() };
			case 2:
				return new TwoSpaceSurface[] { makeCircle() };
			case 3:
				return makeInfinitySign();
			case 0:
			default:
				return new TwoSpaceSurface[] { makePrism() };
		}
	}

	private int computeSize(int minDegrees, int maxDegrees)
	{
		// Converts degrees to a share of the canvas width: with a half-width of 540,
		// computeSize(50, 120) gives min 150, max 360 and a size in [150, 360). nextInt throws
		// IllegalArgumentException when max is not greater than min, for instance on a zero-width
		// canvas.
		int min = (int)(mCanvasHalfWidth * 2 * (minDegrees / 360f));
		int max = (int)(mCanvasHalfWidth * 2 * (maxDegrees / 360f));

		int size = min + mR.nextInt(max - min);
		return size;
	}

	private TwoSpaceSurface makePrism()
	{
		int size = computeSize(50, 120);

		// A square with half-side size centered on the canvas, turned by 0 or 45 degrees depending
		// on the random draw.
		Prism prism = new Prism(mCanvasHalfWidth - size, mCanvasHalfWidth + size,
								mCanvasHalfHeight - size, mCanvasHalfHeight + size);

		return prism.rotateSurface(Math.PI * .25 * mR.nextInt(2));
	}

	private TwoSpaceSurface makeTriangle()
	{
		int size = computeSize(75, 150);
		// Apex is size above the center and the base, 2 * size wide, is size / 2 below it;
		// rotating by 0 or PI keeps it upright or flips it.
		Position org = new Position(mCanvasHalfWidth, mCanvasHalfHeight - size);
		Segment base = new Segment(mCanvasHalfWidth - size, mCanvasHalfHeight + (size / 2), mCanvasHalfWidth + size, mCanvasHalfHeight + (size / 2));
		Triangle tri = new Triangle(org, base);
		return tri.rotateSurface(Math.PI * mR.nextInt(2));
	}

	private TwoSpaceSurface makeCircle()
	{
		int r = computeSize(75, 135);
		Circle circle = new Circle(new Position(mCanvasHalfWidth, mCanvasHalfHeight), r);
		return circle;
	}

	private TwoSpaceSurface[] makeInfinitySign()
	{
		TwoSpaceSurface[] surfaces = new TwoSpaceSurface[2];
		// Two circles of radius r whose centers lie r either side of the canvas center, so they
		// touch there, stacked vertically or placed side by side.
		int r = computeSize(75, 100);
		if (mR.nextBoolean()) {
			surfaces[0] = new Circle(new Position(mCanvasHalfWidth, mCanvasHalfHeight - r), r);
			surfaces[1] = new Circle(new Position(mCanvasHalfWidth, mCanvasHalfHeight + r), r);
		}
		else {
			surfaces[0] = new Circle(new Position(mCanvasHalfWidth - r, mCanvasHalfHeight), r);
			surfaces[1] = new Circle(new Position(mCanvasHalfWidth + r, mCanvasHalfHeight), r);
		}

		return surfaces;
	}

	@Override
	public
	void release()
	{
		super.release();
		// Only the last posted timed runnable is removed; any exception from the removal is
		// swallowed.
		if (mEffectsRunnable != null) {
			try {
				mHandler.removeCallbacks(mEffectsRunnable);
			}
			catch (Exception ex) {
			}
		}
	}

	private void postRandomEffectsRunnable()
	{
		// The delay is 5000 plus a value in [0, 5000), so 5000 to 9999 ms.
		postRandomEffectsRunnable(mR.nextInt(5000) + 5000);
	}

	private void postRandomEffectsRunnable(int delay)
	{
		// Replaces the reference before posting, so release can only cancel this newest runnable.
		mEffectsRunnable = makeRandomEffectsRunnable();
		mEffectsRunnable.setOnCompleteListener(this);
		mHandler.postDelayed(mEffectsRunnable,delay); // 5 - 10 seconds
	}

	@Override
	protected
	void onAfterRenderScene(Canvas canvas)
	{
		super.onAfterRenderScene(canvas);

		// The dots are drawn after the base class has rendered the scene, so they appear on top.
		for (Dot dot : mDots) {
			dot.render(canvas);
		}

	}

	private DotEffectsRunnable makeRandomEffectsRunnable()
	{
		// Groups are drawn with a fixed cap of 2 here, whatever the Modulation option holds.
		DotEffectsRunnable runnable = new DotEffectsRunnable(mR, getNextDotGroup(2));
		// Each of the four effect sets has an equal chance. Case 0 only swaps the surface, leaving
		// the dots' current handler to act on it.
		switch (mR.nextInt(4)) {
			case 0: //change surface
				runnable.addEffect(new ChangeSurface(makeRandomSurface()));
				break;
			case 1: //change velocity so as to make a new swarm
				runnable.addEffect(new ClearKinetics());
				runnable.addEffect(new RandomVelocityToSurfaceCenter());
				runnable.addEffect(new RandomAccelerationToSurfaceCenter());
				runnable.addEffect(new ApplySwarmSurface());
				break;
			case 2: // gravitate
				runnable.addEffect(new ApplyGravitateToSurface());
				break;
			case 3: // change color
				runnable.addEffect(new ChangeColor());
				break;
		}

		return runnable;
	}

	public class ChangeSurface
		implements DotEffectsRunnable.DotEffector
	{

		private final TwoSpaceSurface[] mSurfaces;

		public ChangeSurface(TwoSpaceSurface surface)
		{
			this(new TwoSpaceSurface[]{ surface });
		}

		public ChangeSurface(TwoSpaceSurface[] surfaces)
		{
			mSurfaces = surfaces;
		}

		@Override
		public
		void applyEffect(Random r, List<Dot> dots)
		{
			// A single surface goes to every dot; with several, dot i gets surface i % count, so
			// with the infinity sign alternate dots follow each circle.
			if (mSurfaces.length == 1) {
				for (Dot dot : dots)
					dot.setSurface(mSurfaces[0]);
				return;
			}

			int numSurfaces = mSurfaces.length;
			for (int i = 0, iSize = dots.size(); i < iSize; i++) {
				Dot dot = dots.get(i);
				dot.setSurface(mSurfaces[i % numSurfaces]);
			}
		}
	}

	public class ApplyGravitateToSurface
		implements DotEffectsRunnable.DotEffector
	{

		private final Path.Direction mDirection;

		public ApplyGravitateToSurface()
		{
			this(null);
		}

		public ApplyGravitateToSurface(Path.Direction direction)
		{
			boolean nullDirection = direction == null;
			// With no direction given, half the time it stays null and GravitateToSurface is built
			// without one. Otherwise CCW and CW are equally likely, so each has a 25% chance
			// overall.
			if (nullDirection && TwoSpaceRenderManager.this.mR.nextBoolean()) {
				// 50% chance of moving in one direction
				direction = TwoSpaceRenderManager.this.mR.nextBoolean() ? Path.Direction.CCW : Path.Direction.CW;
			}

			mDirection = direction;
		}

		@Override
		public
		void applyEffect(Random r, List<Dot> dots)
		{
			for (Dot dot : dots) {
				// Every dot gets its own handler instance, all sharing the direction chosen at
				// construction.
				if (mDirection == null)
					dot.setWorldTimeHandler(new GravitateToSurface());
				else
					dot.setWorldTimeHandler(new GravitateToSurface(mDirection));
			}
		}
	}

	public class ApplySwarmSurface
		implements DotEffectsRunnable.DotEffector
	{

		@Override
		public
		void applyEffect(Random r, List<Dot> dots)
		{
			for (Dot dot : dots)
				dot.setWorldTimeHandler(new SwarmSurface());
		}
	}

	public static class ChangeColor
		implements DotEffectsRunnable.DotEffector
	{

		@Override
		public
		void applyEffect(Random r, List<Dot> dots)
		{
			// One color is drawn per call, so the whole group changes to the same color.
			int color = ColorCartridge.instance.nextColor();

			for (Dot dot : dots)
				dot.setBrushColors(color);
		}

	}

	public class ClearKinetics
		implements DotEffectsRunnable.DotEffector
	{

		@Override
		public
		void applyEffect(Random r, List<Dot> dots)
		{
			// Removes the handler, maneuvers and velocity so that the velocity and acceleration
			// effects that follow start each dot from rest.
			for (Dot dot : dots) {
				dot.setWorldTimeHandler(null);
				dot.clearManeuvers();
				dot.setVelocity(new Velocity(0));
			}
		}
	}

	public class RandomVelocity
		implements DotEffectsRunnable.DotEffector
	{

		private static final float RANGE = 1f;

		@Override
		public
		void applyEffect(Random r, List<Dot> dots)
		{
			// each component in [-RANGE, RANGE)
			for (Dot dot : dots) {
				dot.setVelocity(new Velocity(r.nextFloat() * 2 * RANGE - RANGE,
											r.nextFloat() * 2 * RANGE - RANGE));
			}

		}
	}

	public class RandomVelocityToSurfaceCenter
		implements DotEffectsRunnable.DotEffector
	{

		private static final int CENTER_RANGE = 100;
		private static final float MIN = .75f;
		private static final float MAX = 4.5f;

		@Override
		public
		void applyEffect(Random r, List<Dot> dots)
		{
			for (Dot dot : dots) {
				TwoSpaceSurface surface = dot.getSurface();
				// Requires each dot to already have a surface. The aim point is the surface center
				// moved by nextInt(200) - 100, a value in [-100, 99], on each axis, so the dots do
				// not all share one direction.
				TwoSpaceVector center = surface.getCenter().add(new float[]{
				r.nextInt(CENTER_RANGE * 2) - CENTER_RANGE, r.nextInt(CENTER_RANGE * 2) - CENTER_RANGE
				});

				// vector from the center of the surface to the dot that we're applying kinetics to
				TwoSpaceVector v = center.getUnitVectorTo(dot.getPosition());

				// something between MIN and MAX
				float magnitude = MIN + (r.nextFloat() * (MAX - MIN));

				dot.setVelocity(new Velocity(v.magnify(magnitude)));
			}
		}
	}

	public class RandomAcceleration
		implements DotEffectsRunnable.DotEffector
	{

		@Override
		public
		void applyEffect(Random r, List<Dot> dots)
		{
			for (Dot dot : dots) {
				AccelerationManeuver am = new AccelerationManeuver.Random(r, dot.getPosition(), dot.getVelocity());
				dot.addManeuver(am);
			}
		}
	}

	public class RandomAccelerationToSurfaceCenter
		implements DotEffectsRunnable.DotEffector
	{

		private static final float MIN = .1f;
		private static final float MAX = 2f;

		@Override
		public
		void applyEffect(Random r, List<Dot> dots)
		{
			for (Dot dot : dots) {
				// The direction comes from the exact surface center, with no jitter, and the
				// magnitude lies in [0.1, 2).
				TwoSpaceSurface surface = dot.getSurface();

				// vector from the center of the surface to the dot that we're applying kinetics to
				TwoSpaceVector v = surface.getCenter().getUnitVectorTo(dot.getPosition());

				// something between MIN and MAX
				float magnitude = MIN + (r.nextFloat() * (MAX - MIN));

				AccelerationManeuver am = new AccelerationManeuver(mR, dot.getPosition(), dot.getVelocity(), new Acceleration(v.magnify(magnitude)));
				dot.addManeuver(am);
			}
		}
	}

	public class RandomPositions
		implements DotEffectsRunnable.DotEffector
	{

		private final Prism mBoundary;

		public RandomPositions(Prism boundary)
		{
			mBoundary = boundary;
		}

		@Override
		public
		void applyEffect(Random r, List<Dot> dots)
		{
			for (Dot dot : dots) {
				// Positions are whole-number offsets inside the boundary: x in [nw.x, se.x) and y
				// in [ne.y, sw.y). With the screen boundary this is x in [0, width) and y in [0,
				// height).
				dot.setPosition(new Position(mBoundary.nw.x + r.nextInt((int)(mBoundary.se.x - mBoundary.nw.x)),
											mBoundary.ne.y + r.nextInt((int)(mBoundary.sw.y - mBoundary.ne.y))));
			}
		}
	}
}
