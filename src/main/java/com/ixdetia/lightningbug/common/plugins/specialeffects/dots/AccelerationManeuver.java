/*
 * Maneuvers that change a dot's velocity by a fixed acceleration on every tick. The base class
 * stores the acceleration and passes it to Velocity.Accelerate. The nested variants either pick
 * the acceleration at random or derive it from the starting velocity so that the motion reverses
 * over the maneuver's life, on both axes or on one axis only.
 */
package com.ixdetia.lightningbug.common.plugins.specialeffects.dots;

public class AccelerationManeuver extends Maneuver {

    private Acceleration mA;

    public AccelerationManeuver(java.util.Random r, Position p, Velocity v, Acceleration a) {
        super(r, p, v);
        mA = a;
    }

    public AccelerationManeuver(int lifeSpan, Position p, Velocity v, Acceleration a) {
        super(lifeSpan, p, v);
        mA = a;
    }


    public Velocity applyManeuver(Velocity v) {
        return v.Accelerate(mA);
    }

    public static class Random extends AccelerationManeuver {

        private static final float RANGE = .45f;

        public Random(java.util.Random r, Position p, Velocity v) {
            // Each component is r.nextFloat() * 0.9 - 0.45, so it falls in [-0.45, 0.45).
            super(r, p, v, new Acceleration(
                    r.nextFloat()*2*RANGE + (RANGE * -1),
                    r.nextFloat()*2*RANGE + (RANGE * -1)
            ));
        }
    }

    public static class ComeAboutVector extends AccelerationManeuver {

        public ComeAboutVector(java.util.Random r, Position p, Velocity v, Acceleration a) {
            super(r, p, v, a);
        }

        public ComeAboutVector(java.util.Random r, Position p, Velocity v) {
            this(getRandomLifeSpan(r), p, v);
        }

        public ComeAboutVector(int lifeSpan, Position p, Velocity v, Acceleration a) {
            super(lifeSpan, p, v, a);
        }

        public ComeAboutVector(int lifeSpan, Position p, Velocity v) {
            // The acceleration is -2 * v / lifeSpan per axis. With v.x = 10 and lifeSpan 20 it is
            // -1, and twenty steps sum to -20, which is twice the starting component with the
            // opposite sign.
            this(lifeSpan, p, v,
                    new Acceleration(
                            v.x * -2/lifeSpan,
                            v.y * -2/lifeSpan
                    ));
        }

    }

    public static class ComeAboutX extends ComeAboutVector {
        public ComeAboutX(java.util.Random r, Position p, Velocity v) {
            super(r, p, new Velocity(v.x, 0));
        }
    }

    public static class ComeAboutY extends ComeAboutVector {
        public ComeAboutY(java.util.Random r, Position p, Velocity v) {
            super(r, p, new Velocity(0, v.y));
        }
    }
}
