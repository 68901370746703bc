/*
 * Animates a field of sprite particles that drift vertically, sway sideways on a sine wave, spin
 * and scale with a random depth, drawn over the scene. The constructor adds a count option and a
 * color option to the scene options XML, then reads them back; the particle count is the count
 * option times 30. onAfterInitializeDrawingObjects builds tinted sprite bitmaps and the particles,
 * onClockIncremented moves and fades them each tick, and onAfterRenderScene draws them in depth
 * order. nextDensity flips the visibility of a share of particles and opens a timed window during
 * which recycled particles take a newly chosen sprite. All of this state is read and written under
 * one static lock.
 */
package com.ixdetia.lightningbug.plugins.winterpack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.RandomExclusizeInt;
import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.dtos.SceneOptionsCollection;
import com.ixdetia.lightningbug.common.plugins.PluginSceneRenderManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public abstract class FallingCycloidsRenderManager extends PluginSceneRenderManager {
    /**
     * Static, so one lock is shared by every instance of every subclass, not just this object.
     */
    protected static final Object DRAWING_OBJECTS_SYNC = new Object();
    private static final String OPTION_DOTCOUNT_MIN = "0";
    private static final String OPTION_DOTCOUNT_MAX = "10";
    private static final String OPTION_DOTCOUNT_DEFAULT = "3";
    /**
     * Turns the count option into particles: the default 3 gives 90, the maximum 10 gives 300, and
     * 0 gives none.
     */
    private static final float OPTION_DOTCOUNT_M = 30;
    private static final String OPTION_COLOR_DEFAULT = Integer.toString(Color.BLACK);

    private final Random mR = new Random();
    private final RenderInfo mInfo;
    private final int mParticleCnt;
    private final int mPrimaryColor;
    private final Paint mPrimaryP = new Paint();
    private final Camera mCamT = new Camera();
    private Bitmap[] mSprites;
    private RandomExclusizeInt mSpriteR;
    private boolean mUseMultiColorMode = false;
    /**
     * mNextSdx is the sprite slot given to particles recycled while mApplyNextSdx is set; the
     * timer fields bound how long that lasts.
     */
    private int mNextSdx = 0;
    private boolean mApplyNextSdx = false;
    private float mApplyNextSdxTimerDelta = 0f;
    private float mApplyNextSdxTimer = 0f;
    private List<Particle> mParticles;

    public FallingCycloidsRenderManager(final Context context, String sceneId, final String sceneOptionsAsXml, final RenderInfo info) {
        super(context, sceneId, ensureOptions(sceneOptionsAsXml, info));

        mInfo = info;
        mParticleCnt = (int) (getDotCount() * OPTION_DOTCOUNT_M);
        mPrimaryColor = getPrimaryColor();
    }

    /**
     * Creates either option with its type when the XML lacks it, and on both new and existing
     * options resets the title, default and, for the count, the 0 to 10 range.
     */
    private static String ensureOptions(String sceneOptionsAsXml, RenderInfo info) {
        SceneOptionsCollection options = SceneOptionsCollection.fromXml(sceneOptionsAsXml);

        SceneOption dotCountOption = options.getOption(info.optionDotCountId);

        if (dotCountOption == null) {
            dotCountOption = new SceneOption();
            dotCountOption.setId(info.optionDotCountId);
            dotCountOption.setType(SceneOption.TYPE_INTEGER);
            options.addOption(dotCountOption);
        }

        dotCountOption.setDialogTitle(info.optionDotCountTitle);
        dotCountOption.setDefaultValue(OPTION_DOTCOUNT_DEFAULT);
        dotCountOption.setParameter("min", OPTION_DOTCOUNT_MIN);
        dotCountOption.setParameter("max", OPTION_DOTCOUNT_MAX);

        SceneOption colorOption = options.getOption(info.optionColorId);

        if (colorOption == null) {
            colorOption = new SceneOption();
            colorOption.setId(info.optionColorId);
            colorOption.setType(SceneOption.TYPE_COLOR);
            options.addOption(colorOption);
        }

        colorOption.setDialogTitle(info.optionColorTitle);
        colorOption.setDefaultValue(OPTION_COLOR_DEFAULT);

        return SceneOptionsCollection.toXml(options);
    }

    private int getDotCount() {
        // Integer.parseInt throws NumberFormatException if the stored value is not a decimal
        // integer.
        return Integer.parseInt(mOptions.getOption(mInfo.optionDotCountId).getCurrentValueOrDefault(OPTION_DOTCOUNT_DEFAULT));
    }

    private int getPrimaryColor() {
        // Colors are stored as a decimal ARGB int, so black is the negative value
        // Integer.toString(Color.BLACK), which parseInt reads back.
        return Integer.parseInt(mOptions.getOption(mInfo.optionColorId).getCurrentValueOrDefault(OPTION_COLOR_DEFAULT));
    }

    @Override
    protected void onAfterInitializeDrawingObjects() {
        super.onAfterInitializeDrawingObjects();

        synchronized (DRAWING_OBJECTS_SYNC) {
            // A black primary color selects the multi-color palette
            mUseMultiColorMode = Color.red(mPrimaryColor) == 0 && Color.green(mPrimaryColor) == 0 && Color.blue(mPrimaryColor) == 0;

            // In multi-color mode slot = file index * palette length + palette index; one file and
            // a seven-color palette gives seven slots.
            if (mUseMultiColorMode)
                mSprites = new Bitmap[mInfo.spriteFiles.length * mInfo.palette.length];
            else
                mSprites = new Bitmap[mInfo.spriteFiles.length];

            // Spans every slot index and is only used by queueNextSdx.
            mSpriteR = new RandomExclusizeInt(0, mSprites.length - 1);

            for (int sdx = 0; sdx < mInfo.spriteFiles.length; sdx++) {
                try {
                    Bitmap bmpBase = BitmapFactory.decodeFile(FileUtil.getAssetPath(mContext, mInfo.spriteFiles[sdx]));
                    Bitmap bmp;

                    if (mUseMultiColorMode) {
                        for (int paletteIdx = 0; paletteIdx < mInfo.palette.length; paletteIdx++) {
                            bmp = Bitmap.createBitmap(bmpBase.getWidth(), bmpBase.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas drawingCanvas = new Canvas(bmp);
                            drawingCanvas.drawBitmap(bmpBase, 0, 0, null);
                            // MULTIPLY scales each sprite pixel by the color, so white areas take
                            // the color and darker areas stay darker.
                            drawingCanvas.drawColor(mInfo.palette[paletteIdx], PorterDuff.Mode.MULTIPLY);
                            int spriteDx = (sdx * mInfo.palette.length) + paletteIdx;
                            mSprites[spriteDx] = bmp;
                        }
                    } else {
                        bmp = Bitmap.createBitmap(bmpBase.getWidth(), bmpBase.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas drawingCanvas = new Canvas(bmp);
                        drawingCanvas.drawBitmap(bmpBase, 0, 0, null);
                        drawingCanvas.drawColor(mPrimaryColor, PorterDuff.Mode.MULTIPLY);
                        mSprites[sdx] = bmp;
                    }

                    // Only the tinted copies are kept; the decoded original is freed once all of
                    // them are drawn.
                    bmpBase.recycle();
                } catch (FileUtil.StorageUnavailableException e) {
                    e.printStackTrace();
                }
            }

            mPrimaryP.setAntiAlias(true);

            mParticles = new ArrayList<>(mParticleCnt);

            Particle p;

            for (int i = 0; i < mParticleCnt; i++) {
                p = new Particle();

                if (mUseMultiColorMode)
                    p.sdx = (mR.nextInt(mInfo.spriteFiles.length) * mInfo.palette.length);
                else
                    p.sdx = mR.nextInt(mInfo.spriteFiles.length);

                p.transform = new Matrix();
                // A non-recycled reset scatters Py over the whole canvas so the screen starts
                // full; Random.nextInt throws if the canvas width or height is zero.
                resetParticle(p, false);
                p.visible = true;
                p.alpha = mInfo.maxAlpha;
                p.alphaDelta = mInfo.minAlphaDelta;

                mParticles.add(p);
            }

            // Ascending depth, so larger, faster particles are drawn later and appear on top.
            Collections.sort(mParticles, Particle.depthComparator);
        }
    }

    @Override
    protected void onClockIncremented(long clock) {
        synchronized (DRAWING_OBJECTS_SYNC) {
            // The switch timer advances once per tick, before any particle is reset, so a window
            // that just expired no longer affects this tick's resets.
            incrApplyNextSdxTimer();

            boolean anyReset = false;

            for (Particle p : mParticles) {
                // Horizontal sway Vx = A * sin(clock * omega + phase), with A, omega and phase
                // fixed per particle at reset.
                p.Vx = p.Vx_a * (float) Math.sin((clock * p.Vx_o) + p.Vx_p);

                // A particle that left the screen is reset in place of moving, so its transform
                // keeps last tick's value until the next tick.
                if (isOutOfBounds(p)) {
                    resetParticle(p, true);

                    anyReset = true;
                } else {
                    p.Px += p.Vx;
                    p.Py += p.Vy;
                    p.theta += p.thetaDelta;

                    mCamT.save();
                    // Py is negated because Camera's y axis runs opposite to the canvas's.
                    mCamT.translate(p.Px, -p.Py, 0f);
                    mCamT.rotateZ(p.theta);
                    p.transform.reset();
                    mCamT.getMatrix(p.transform);
                    mCamT.restore();

                    // Scale is depth over maxDepth: depth 22 with maxDepth 44 draws at half size,
                    // and the largest depth, 55, draws at 1.25.
                    float s = (float) p.depth / mInfo.maxDepth;

                    p.transform.preScale(s, s);
                }

                // Alpha steps toward maxAlpha while visible or minAlpha while hidden and is
                // clamped there; at 0.02 per tick going from 0.05 to 1 takes 48 ticks.
                if (p.visible && p.alpha < mInfo.maxAlpha) {
                    p.alpha += p.alphaDelta;
                    p.alpha = Math.min(p.alpha, mInfo.maxAlpha);
                } else if (!p.visible && p.alpha > mInfo.minAlpha) {
                    p.alpha -= p.alphaDelta;
                    p.alpha = Math.max(p.alpha, mInfo.minAlpha);
                }
            }

            // Re-sorting only after a reset suffices because depth changes nowhere else.
            if (anyReset)
                Collections.sort(mParticles, Particle.depthComparator);
        }
    }

    private boolean isOutOfBounds(Particle p) {
        // With parity set particles fall and leave past the bottom edge plus their depth; without
        // it they rise and leave above -depth.
        if (mInfo.parity && p.Py > mCanvasHeight + p.depth)
            return true;

        return !mInfo.parity && p.Py < -p.depth;

    }

    @Override
    protected void onAfterRenderScene(Canvas canvas) {
        super.onAfterRenderScene(canvas);

        synchronized (DRAWING_OBJECTS_SYNC) {
            for (Particle p : mParticles) {
                // Maps 0 to 1 onto 0 to 255, so minAlpha 0.05 becomes 12.
                mPrimaryP.setAlpha((int) (p.alpha * 255));
                // A slot stays null when storage was unavailable at load.
                if (mSprites[p.sdx] != null)
                    canvas.drawBitmap(mSprites[p.sdx], p.transform, mPrimaryP);
            }
        }
    }

    @Override
    public void release() {
        super.release();

        synchronized (DRAWING_OBJECTS_SYNC) {
            // Returns when sprites were never built, as when release runs before initialization.
            if (mSprites == null || mSprites.length <= 0)
                return;

            for (int i = 0; i < mSprites.length; i++) {
                if (mSprites[i] != null) {
                    mSprites[i].recycle();
                    mSprites[i] = null;
                }
            }
        }
    }

    private void resetParticle(Particle p, boolean recycled) {
        // Depth is |gaussian| * (max - min) + min, capped at (int)(max * 1.27): a draw of 0.5 with
        // 6 and 44 gives 25, and the cap is 55.
        double d = Math.min(Math.abs(mR.nextGaussian()) * (mInfo.maxDepth - mInfo.minDepth) + mInfo.minDepth, (int) (mInfo.maxDepth * 1.27f));

        p.depth = (int) d;
        p.Px = mR.nextInt(mCanvasWidth);

        if (recycled)
            p.Py = mInfo.parity ? -(mInfo.maxDepth * 2) : mCanvasHeight + (mInfo.maxDepth * 2);
        else
            p.Py = mR.nextInt(mCanvasHeight);

        p.Vx = 0f;
        // Vy = B + depth * m with m drawn from [M_min, M_max]: depth 25 and m 0.1 give 3 + 2.5 =
        // 5.5 per tick, negated when rising.
        p.Vy = mInfo.velocity_y_B + ((p.depth) * (mInfo.velocity_y_M_min + (mR.nextFloat() * (mInfo.velocity_y_M_max - mInfo.velocity_y_M_min))));
        p.Vy = mInfo.parity ? p.Vy * 1f : p.Vy * -1f;
        p.Vx_a = mInfo.velocity_x_A_min + (mR.nextFloat() * (mInfo.velocity_x_A_max - mInfo.velocity_x_A_min));
        p.Vx_o = mInfo.velocity_x_O_min + (mR.nextFloat() * (mInfo.velocity_x_O_max - mInfo.velocity_x_O_min));
        p.Vx_p = (float) (mR.nextFloat() * Math.PI);
        // Amplitude scales by d / maxDepth and rate by maxDepth / d, so depth 22 halves the sway
        // width and doubles its rate; d is at least minDepth.
        p.Vx_a = (float) (p.Vx_a * d / mInfo.maxDepth);
        p.Vx_o = (float) (p.Vx_o * mInfo.maxDepth / d);

        p.theta = mR.nextInt(360);
        // maxThetaDelta is a span added to the minimum, so the defaults -6 and 12 give spins in
        // [-6, 6) degrees per tick.
        p.thetaDelta = mInfo.minThetaDelta + (mR.nextFloat() * mInfo.maxThetaDelta);

        // The first fill also honors this, but no switch is pending then.
        if (mApplyNextSdx)
            p.sdx = mNextSdx;
    }

    protected void nextDensity() {
        synchronized (DRAWING_OBJECTS_SYNC) {
            // Flips between 48% and just under 100% of the particles: with 90 the quota lies from
            // 43 to 89.
            int toggleQuota = (int) ((mParticleCnt * 0.48000002f) + (mParticleCnt * .52f * mR.nextFloat()));
            int toggled = 0;

            queueNextSdx();

            for (Particle p : mParticles) {
                // Every particle, even past the quota, gets a new fade rate in [min, min + max),
                // with defaults [0.005, 0.025).
                p.alphaDelta = mInfo.minAlphaDelta + (mR.nextFloat() * mInfo.maxAlphaDelta);

                if (toggled >= toggleQuota)
                    continue;

                // Only particles resting at a limit flip; exact equality works because the fade
                // clamps set alpha exactly to the limit.
                if (!(p.alpha == mInfo.maxAlpha || p.alpha == mInfo.minAlpha))
                    continue;

                p.visible = !p.visible;
                toggled++;
            }
        }
    }

    /**
     * Once maxApplyNextSdxTime is reached, the timer and delta go to zero and the pending switch
     * ends. With delta 0.02 that takes 50 ticks.
     */
    private void incrApplyNextSdxTimer() {
        // Checked before incrementing, so the window closes on the tick after the timer reaches
        // the limit.
        if (mApplyNextSdxTimer >= mInfo.maxApplyNextSdxTime) {
            mApplyNextSdx = false;
            mApplyNextSdxTimer = 0f;
            mApplyNextSdxTimerDelta = 0f;

            return;
        }

        if (!mApplyNextSdx)
            return;

        mApplyNextSdxTimer += mApplyNextSdxTimerDelta;
    }

    private void queueNextSdx() {
        // Draws across all slots, so in multi-color mode any file and palette pairing can be
        // chosen.
        mNextSdx = mSpriteR.nextInt();
        mApplyNextSdx = true;
        mApplyNextSdxTimer = 0f;
        // The rate falls in [0.01, 0.04), so with maxApplyNextSdxTime 1 the window lasts roughly
        // 25 to 100 ticks.
        mApplyNextSdxTimerDelta = mInfo.minApplyNextSdxTimeDelta + (mR.nextFloat() * mInfo.maxApplyNextSdxTimeDelta);
    }

    /**
     * Per-subclass tuning passed to the constructor; parity true makes particles fall, false makes
     * them rise.
     */
    public static final class RenderInfo {
        public String optionDotCountId;
        public String optionDotCountTitle;
        public String optionColorId;
        public String optionColorTitle;
        public String[] spriteFiles;

        public boolean parity = true;
        public int minDepth = 6;
        public int maxDepth = 44;
        public float minThetaDelta = -6f;
        public float maxThetaDelta = -6f * -2f;
        public float velocity_y_B = 3f;
        public float velocity_y_M_min = .05f;
        public float velocity_y_M_max = .2f;
        public float velocity_x_A_min = 1f;
        public float velocity_x_A_max = 5;
        public float velocity_x_O_min = .005f;
        public float velocity_x_O_max = .055f;

        public float minAlpha = .05f;
        public float maxAlpha = 1f;
        public float minAlphaDelta = .005f;
        public float maxAlphaDelta = .02f;

        public float maxApplyNextSdxTime = 1f;
        public float minApplyNextSdxTimeDelta = .01f;
        public float maxApplyNextSdxTimeDelta = .03f;

        public int[] palette = new int[]{
                0xFFFFFFFF, //White
        };
    }

    private static final class Particle {
        public static final Comparator<Particle> depthComparator = new Comparator<Particle>() {
            @Override
            public int compare(Particle lhs, Particle rhs) {
                // Depths are small non-negative ints, so subtraction cannot overflow.
                return lhs.depth - rhs.depth;
            }
        };

        public int depth;
        public float thetaDelta;
        public float theta;
        public Matrix transform;
        public float Vx;
        public float Px;
        public float Vx_a;
        public float Vx_o;
        public float Vx_p;
        public float Vy;
        public float Py;
        /**
         * Index into mSprites, laid out as in onAfterInitializeDrawingObjects.
         */
        public int sdx;
        public boolean visible;
        public float alpha;
        public float alphaDelta;


    }
}
