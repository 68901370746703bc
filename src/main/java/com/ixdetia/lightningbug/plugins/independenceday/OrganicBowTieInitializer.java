/*
 * Gives a particle a speed uniform in [-v/2, v/2) along an angle within a quarter turn of seed*2π.
 * Negative speeds flip into the opposite wedge, giving two opposed lobes.
 */
package com.ixdetia.lightningbug.plugins.independenceday;

public class OrganicBowTieInitializer implements ParticleKinematicsInitializationHandler {

	public void onInitializeKinematics(Particle p, int velocity, float seed) {
		float velocityMagnitude = (-0.5f * velocity) + (p.mR.nextFloat() * velocity);
		double theta = (2 * Math.PI * seed) + ((0.5 * Math.PI) * p.mR.nextDouble());
		p.mDX = (float) (velocityMagnitude * Math.cos(theta));
		p.mDY = (float) (velocityMagnitude * Math.sin(theta));
	}

}
