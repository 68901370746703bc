/*
 * Callback that takes a dot with its position, its velocity and a Random, to act when world time
 * advances.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

import java.util.Random;

public interface WorldTimeIncrementHandler
{
    public void onWorldTimeIncrement(Dot dot, Position position, Velocity velocity, Random R);
}
