package com.ixdetia.lightningbug.plugins.independenceday;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

public class Particle {

	public float mX = 0.0f;  // x position in two dimensions
	public float mY = 0.0f;  // y position in two dimensions
	public float mDX = 0.0f; // x velocity component
	public float mDY = 0.0f; // y velocity component
	public int mDXDirection = 0; // 1 = positive, -1 = negative, 0 = undefined
	public int mAge = 0;
	private float mRadius = 1.0f;
	private final int mLifeSpan;
	public final Random mR;
	private final int mBrushAlphaDecayRate;
	public int mBrushColor;
	private Paint mBrush;

	public Particle(
		int x,
		int y,
		int lifeSpan,
		int initialColor,
		int initialVelocity,
		float initializationSeed,
		ParticleKinematicsInitializationHandler handler,
		Random random) {

		mLifeSpan = lifeSpan;
		mR = random;
		// Example: lifeSpan 100 gives 2*10000/40 = 500. lifeSpan must be at least 5, or this is 0
		// and the integer division in the alpha update throws.
		mBrushAlphaDecayRate = (2 * mLifeSpan * mLifeSpan) / 40; // 40 = arbitrary fudge factor

		mBrushColor = initialColor;
		mBrush = new Paint();
		mBrush.setColor(mBrushColor);
		mBrush.setAntiAlias(false);
		mBrush.setDither(false);
		mBrush.setStyle(Paint.Style.FILL);

		mX = x;
		mY = y;
		// Runs last, since initializers read p.mR and overwrite mDX/mDY.
		handler.onInitializeKinematics(this, initialVelocity, initializationSeed);
	}

	public void render(Canvas canvas) {
		canvas.drawCircle(mX, mY, mRadius, mBrush);
	}

	public void handleWorldTimeIncremented() {
		// update particle position
		mX += mDX;
		mY += mDY;

		// Pulls dx toward zero by 0.2 per tick in mDXDirection's sense, clamping at zero instead
		// of overshooting.
		if (mDX != 0) {
			// dampen dx effect
			mDX -= 0.2f * mDXDirection;
			if (mDXDirection * mDX < 0.0f) mDX = 0.0f;
		}
		// Canvas y grows downward, so this makes particles fall.
		mDY += 0.1f; // simulate gravity

		// update particle alpha level
		int newAlpha = (int) ((255.0) * Math.exp(-1 * (mAge * mAge) / mBrushAlphaDecayRate));
		// Alpha decays as a Gaussian in age, using integer division in the exponent. With rate
		// 500, age 20 gives 400/500=0 and alpha 255; age 30 gives 1 and about 93.
		mBrush.setAlpha(newAlpha);

		mAge++;
	}
}
