/*
 * Float form of the square initializer: velocity 10 gives -4 plus [0,10), so each component lies
 * in [-4,6).
 */
package com.ixdetia.lightningbug.plugins.independenceday;

public class OrganicCubeInitializer implements ParticleKinematicsInitializationHandler {

	public void onInitializeKinematics(Particle p, int velocity, float seed) {
		int half_velocity = 1 - (velocity / 2);
		float velocity_range = velocity;
		p.mDX = half_velocity + (p.mR.nextFloat() * velocity_range);
		p.mDY = half_velocity + (p.mR.nextFloat() * velocity_range);
	}

}
