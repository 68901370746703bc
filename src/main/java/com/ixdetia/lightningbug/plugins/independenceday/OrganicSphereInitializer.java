/*
 * Draws a speed uniform in [-v/2, v/2) along an angle in [0, π); negative speeds cover the other
 * half-plane, so the burst fills a disc.
 */
package com.ixdetia.lightningbug.plugins.independenceday;

public class OrganicSphereInitializer implements ParticleKinematicsInitializationHandler {

	public void onInitializeKinematics(Particle p, int velocity, float seed) {
		float velocityMagnitude = (-0.5f * velocity) + (p.mR.nextFloat() * velocity);
		double theta = Math.PI * p.mR.nextDouble();
		p.mDX = (float) (velocityMagnitude * Math.cos(theta));
		p.mDY = (float) (velocityMagnitude * Math.sin(theta));
	}	
}
