/*
 * Draws fireworks: each "bang" sound event adds a burst at a random point inside a box near the
 * top of the canvas. Every clock tick advances all bursts, and every frame draws them over a
 * translucent black fill, so earlier frames fade out as trails instead of being erased. The
 * emitter list is shared between the sound-event, clock and render callbacks, and its own lock
 * guards add, tick and render. release empties it.
 */
package com.ixdetia.lightningbug.plugins.independenceday;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixdetia.lightningbug.common.plugins.PluginSceneRenderManager;

import java.util.Random;

public class FireworksRenderManager extends PluginSceneRenderManager {
	private final Random mR = new Random();
	private ParticleEmitterList mEmitters = new ParticleEmitterList();
	private static final boolean DRAW_EMITTER_BOUNDARY_BOX = false;
	private int mEmitterBoundingBox_x_min;
	private int mEmitterBoundingBox_x_range;
	private int mEmitterBoundingBox_y_min;
	private int mEmitterBoundingBox_y_range;

	private static final String SOUND_EVENT_BANG = "bang";

	public FireworksRenderManager(Context context, String sceneId, String optionsXml) {
		super(context, sceneId, optionsXml);
	}

	@Override
	protected void onAfterInitializeParameters() {
		super.onAfterInitializeDrawingObjects();

		mEmitterBoundingBox_x_min = 40;
		// The box leaves 40 pixels on each side: a 480-wide canvas gives a range of 400, so x
		// falls in 40..439. The canvas must be wider than 80, and this must run before any bang
		// event, because nextInt throws on a range of zero or less.
		mEmitterBoundingBox_x_range = mCanvasWidth - (2 * mEmitterBoundingBox_x_min);
		mEmitterBoundingBox_y_min = 20;
		mEmitterBoundingBox_y_range = 180;
	}

	@Override
	protected void onAfterInitializeDrawingObjects() {
		super.onAfterInitializeDrawingObjects();
	}

	@Override
	protected void onAfterUpdateSurface() {
		super.onAfterUpdateSurface();
	}

	@Override
	public void onSoundEvent(String soundEventType) {
		// A null event type throws here; any type other than "bang" is ignored.
		if (soundEventType.equalsIgnoreCase(SOUND_EVENT_BANG)) {
			mEmitters.add(createParticleEmitter());
		}
	}

	private ParticleEmitter createParticleEmitter() {
		return new ParticleEmitter(
			mEmitterBoundingBox_x_min + mR.nextInt(mEmitterBoundingBox_x_range),
			mEmitterBoundingBox_y_min +  mR.nextInt(mEmitterBoundingBox_y_range),
			mR);
	}

	@Override
	protected void onBeforeRenderScene(Canvas canvas) {
		// Alpha 0x99 only partly covers the last frame, which produces the fading trails.
		int translucentBlack = 0x99000000;
		canvas.drawColor(translucentBlack);

		// The constant is false, so this debug outline of the spawn box is not drawn.
		if (DRAW_EMITTER_BOUNDARY_BOX) {
			Paint boundaryPaint = new Paint();
			boundaryPaint.setColor(0x88ffffff);
			canvas.drawRect(
				mEmitterBoundingBox_x_min,
				mEmitterBoundingBox_y_min,
				mCanvasWidth - mEmitterBoundingBox_x_min,
				mEmitterBoundingBox_y_min + mEmitterBoundingBox_y_range,
				boundaryPaint);
		}
	}

	@Override
	protected void onClockIncremented(long tick) {
		super.onClockIncremented(tick);
		// Each emitter's death clock and its particles' positions and alpha advance once per tick.
		mEmitters.handleWorldClockIncremented();
	}

	@Override
	protected void onRenderScene(Canvas canvas) {
		mEmitters.renderEmitters(canvas);
	}

	@Override
	protected void onAfterRenderScene(Canvas canvas) {
		super.onAfterRenderScene(canvas);

	}

	@Override
	public void release() {
		// Dropping all emitters stops any further ticking or drawing of bursts still in flight.
		super.release();
		mEmitters.clear();
	}


}
