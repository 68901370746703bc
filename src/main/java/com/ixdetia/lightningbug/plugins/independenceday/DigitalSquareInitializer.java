/*
 * Gives a particle whole-number velocities drawn uniformly from a square around zero.
 */
package com.ixdetia.lightningbug.plugins.independenceday;

public class DigitalSquareInitializer implements ParticleKinematicsInitializationHandler {

	public void onInitializeKinematics(Particle p, int velocity, float seed) {
		// Integer division: velocity 10 gives -4, and nextInt(11) adds 0..10, so each component
		// lands in -4..6.
		int half_velocity = 1 - (velocity / 2);
		int velocity_plus_one = velocity + 1;
		
		p.mDX = half_velocity + p.mR.nextInt(velocity_plus_one);
		p.mDY = half_velocity + p.mR.nextInt(velocity_plus_one);
	}

}
