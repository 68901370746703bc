/*
 * Callback that sets a new particle's velocity from the max speed and the burst's seed.
 */
package com.ixdetia.lightningbug.plugins.independenceday;

public interface ParticleKinematicsInitializationHandler {
	void onInitializeKinematics(Particle p, int velocity, float seed);
}
