/*
 * Sets a speed of velocity/4 in a uniformly random direction; a coin flip scales half the
 * particles by the seed in [0,1), forming an outer and an inner ring.
 */
package com.ixdetia.lightningbug.plugins.independenceday;

public class OrganicCircleInitializer implements ParticleKinematicsInitializationHandler {

	public void onInitializeKinematics(Particle p, int velocity, float seed) {
		float radius = velocity / 4.0f;
		if (p.mR.nextBoolean()) radius = radius * seed;
		double theta = (2 * Math.PI) * p.mR.nextDouble();
		p.mDX = (float) (radius * Math.cos(theta));
		p.mDY = (float) (radius * Math.sin(theta));
	}

}
