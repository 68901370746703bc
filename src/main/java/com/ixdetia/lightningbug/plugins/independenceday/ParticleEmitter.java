/*
 * One firework burst. It is an ArrayList of particles, all created at one point with one palette
 * color, one max velocity, one seed and one kinematics initializer picked at random from five. A
 * death clock, counted down once per tick, decides how long the burst is drawn. The emitter list
 * drives the ticks and rendering and discards the burst once getIsAlive turns false. The first
 * render call also tints the whole canvas with a translucent flash of the burst color.
 */
package com.ixdetia.lightningbug.plugins.independenceday;

import android.graphics.Canvas;
import android.graphics.Color;

import com.ixdetia.lightningbug.common.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ParticleEmitter extends ArrayList<Particle> {
	private static final long serialVersionUID = 4643363036292958746L;

	// predefined color palette
	private static final int[] PARTICLE_PALLETE = new int[] {
		Color.WHITE,
		Color.WHITE,
		Color.WHITE,
		Color.RED,
		0xffff9999,
		Color.YELLOW,
		0xff99ff99,
		0xffccccff,
		0xff9999ff,
		Color.CYAN
	};

	/**
	 * Built once for the class. The count below reads this list during static initialization, so
	 * it must stay declared after the list.
	 */
	private static final List<ParticleKinematicsInitializationHandler> INITIALIZATION_HANDLERS
		= createInitializationHandlers();
	private static final int INITIALIZATION_HANDLERS_COUNT
		= INITIALIZATION_HANDLERS.size();

	private static final List<ParticleKinematicsInitializationHandler> createInitializationHandlers() {
		List<ParticleKinematicsInitializationHandler> handlers =
			new ArrayList<ParticleKinematicsInitializationHandler>();
		handlers.add(new DigitalSquareInitializer());
		handlers.add(new OrganicCubeInitializer());
		handlers.add(new OrganicSphereInitializer());
		handlers.add(new OrganicCircleInitializer());
		handlers.add(new OrganicBowTieInitializer());
		return handlers;
	}

	/**
	 * Each of the five initializers is equally likely for a new emitter.
	 */
	private static final ParticleKinematicsInitializationHandler getRandomInitializationHandler(Random r) {
		return INITIALIZATION_HANDLERS.get(r.nextInt(INITIALIZATION_HANDLERS_COUNT));
	}

	// constants
	private static final int LIFESPAN_RANGE_TICKS = 200;
	/**
	 * Death clock falls in 40..239 ticks.
	 */
	private static final int LIFESPAN_MIN_TICKS = 40;
	/**
	 * Particles live 0..31 ticks less than their emitter.
	 */
	private static final int PARTICLELIFESPAN_RANGE_TICKS = 32;

	// globals
	private final Random mR;
	private int mX;
	private int mY;
	/**
	 * Once this reaches zero, getIsAlive is false and the list drops the emitter on its next
	 * render.
	 */
	private int mDeathClock; //how much longer we have to live
	private int mParticleCount;
	private int mMaxVelocityMagnitude;
	private float mInitializationSeed;
	private int mInitialColor;
	private boolean mHasFlashed = false;

	public ParticleEmitter(int x, int y, Random r) {
		mR = r;
		mX = x;
		mY = y;
		mParticleCount = mR.nextInt(100) + 100; // value between 100 and 199
		mMaxVelocityMagnitude = mR.nextInt(12) + 5; //value between 5 and 16
		mInitializationSeed = mR.nextFloat();
		// The lifespan must be set first, because each particle's lifespan is derived from
		// mDeathClock.
		initializeLifeSpan();
		initializeParticles(getRandomInitializationHandler(mR));
	}

	public int getInitialColor() {
		return mInitialColor;
	}

	private void initializeLifeSpan() {
		// For example, nextInt giving 0 yields 40 ticks and nextInt giving 199 yields 239.
		mDeathClock = mR.nextInt(LIFESPAN_RANGE_TICKS) + LIFESPAN_MIN_TICKS;
	}

	/**
	 * The clock keeps decrementing past zero; only getIsAlive turns it into a stop signal.
	 */
	public void handleWorldTimeIncremented() {
		mDeathClock--;
		for (int index = 0; index < mParticleCount; index++) {
			Particle particle = get(index);
			particle.handleWorldTimeIncremented();
		}
	}

	public boolean getIsAlive() {
		return (mDeathClock > 0); 
	}

	private void initializeParticles(ParticleKinematicsInitializationHandler kinematicsInitializationHandler) {
		// White fills three of the ten slots, so a burst is white with probability 3/10.
		mInitialColor = PARTICLE_PALLETE[mR.nextInt(PARTICLE_PALLETE.length)];
		// The smallest particle lifespan is 40 - 31 = 9, which keeps Particle's alpha decay
		// divisor at 162/40 = 4, above zero.
		for (int i = 0; i < mParticleCount + 1; i++) {
			add(new Particle(
					mX,
					mY,
					mDeathClock - mR.nextInt(PARTICLELIFESPAN_RANGE_TICKS),
					mInitialColor,
					mMaxVelocityMagnitude,
					mInitializationSeed,
					kinematicsInitializationHandler,
					mR));
		}
	}

	public void renderParticles(Canvas canvas) {
		if (!mHasFlashed) {
			// Palette colors are opaque (alpha 0xFF), so subtracting 0xAA000000 keeps the RGB and
			// sets alpha to 0x55: red becomes 0x55FF0000. mHasFlashed limits the flash to one
			// frame.
			canvas.drawColor(mInitialColor - 0xAA000000);
			mHasFlashed = true;
		}

		if (getIsAlive()) {
			for (int index = 0; index < mParticleCount; index++) {
				Particle particle = get(index);
				particle.render(canvas);
			}
		} else {
			// The list checks getIsAlive before calling this, so reaching this branch means
			// another caller used a dead emitter.
			LogUtil.e("renderParticles() - unexpected render call");
		}
	}
}
