/*
 * Holds the active bursts, which the sound-event, clock and render callbacks share. add, ticking
 * and rendering all lock one static object, so every instance shares the same lock. Rendering also
 * removes bursts whose clocks have run out.
 */
package com.ixdetia.lightningbug.plugins.independenceday;

import android.graphics.Canvas;

import java.util.ArrayList;

public class ParticleEmitterList extends ArrayList<ParticleEmitter> {
	private static final long serialVersionUID = 5354570422284448026L;
	private static final Object SYNCLOCK = new Object();

	@Override
	public boolean add(ParticleEmitter object) {
		synchronized (SYNCLOCK) {
			return super.add(object);
		}
	}

	public void handleWorldClockIncremented() {
		synchronized (SYNCLOCK) {
			for (int index = 0, size = size(); index < size; index++) {
				get(index).handleWorldTimeIncremented();
			}
		}
	}

	public void renderEmitters(Canvas canvas) {
		synchronized (SYNCLOCK) {
			for (int index = 0, size = size(); index < size; ++index) {
				ParticleEmitter emitter = get(index);
				if (emitter.getIsAlive()) {
					emitter.renderParticles(canvas);
				} else {
					// After removal the next emitter shifts into this slot, so index and size step
					// back to visit it and avoid reading past the end.
					remove(index);
					--index;
					--size;
				}
			}
		}
	}
}
