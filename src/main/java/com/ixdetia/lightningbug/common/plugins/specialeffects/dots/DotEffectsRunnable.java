/*
 * Runs a batch of effects over a shared list of dots. Each effector added through addEffect gets
 * the shared Random and the dot list, in insertion order. After all of them run, the optional
 * listener is told the batch has finished.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class DotEffectsRunnable implements Runnable {

    public interface OnDotEffectsCompleteListener {
        void onDotEffectsComplete(DotEffectsRunnable effects);
    }

    private OnDotEffectsCompleteListener mOnCompleteListener;

    public void setOnCompleteListener(OnDotEffectsCompleteListener listener) {
        mOnCompleteListener = listener;
    }

    private void notifyOnCompleteListener() {
        if (mOnCompleteListener != null) {
            mOnCompleteListener.onDotEffectsComplete(this);
        }
    }

    public interface DotEffector {
        void applyEffect(Random r, List<Dot> dots);
    }

    private final Random mR;
    private final List<DotEffector> mEffects = new ArrayList<>();
    private final List<Dot> mDots;

    public DotEffectsRunnable(Random r, List<Dot> dots) {
        mR = r;
        mDots = dots;
    }

    public void addEffect(DotEffector effect) {
        mEffects.add(effect);
    }

    @Override
    public void run() {
        // The dot list's monitor is held for the whole pass, including the listener call, so other
        // code that synchronizes on that list waits until the batch and its notification are done.
        synchronized (mDots) {
            for(DotEffector e : mEffects) {
                e.applyEffect(mR, mDots);
            }

            notifyOnCompleteListener();
        }
    }
}
