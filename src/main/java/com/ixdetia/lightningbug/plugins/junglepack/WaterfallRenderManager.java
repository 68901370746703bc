/*
 * Animates a waterfall of glowing dots that fall down the canvas. Their fall speed is shaped by a
 * horizontal midpoint that drifts from side to side, and a fixed mist-and-edge overlay is drawn on
 * top. Options (primary color, velocity) are registered first, then drawing objects are built once
 * the canvas size is known. After that, clock ticks move the dots, sound events recolor a free
 * sprite slot, and each frame draws the dots and then the overlay. The clock, sound and render
 * paths touch the same arrays, so each holds one static lock shared by all instances.
 */
package com.ixdetia.lightningbug.plugins.junglepack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;

import com.ixdetia.lightningbug.common.RandomExclusizeInt;
import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.plugins.PluginSceneRenderManager;

import java.util.Random;

public class WaterfallRenderManager extends PluginSceneRenderManager  {

    /**
     * The color value is kept as the decimal string of a packed ARGB int and read back with
     * Integer.parseInt.
     */
    public static final String OPTION_COLOR_ID = "49fab6ba-c89f-4d18-931a-97201930e1be";
    private static final String OPTION_COLOR_DIALOGTITLE = "Primary Color";
    private static final String OPTION_COLOR_DEFAULT = Integer.toString(Color.BLUE);

    public static final String OPTION_VELOCITY_ID = "ab404861-3c2b-45da-9731-1364fe639c27";
    private static final String OPTION_VELOCITY_DIALOGTITLE = "Velocity";
    /**
     * Stored as an integer string that getMaxVelocity divides by 10, so the default 15 gives at
     * most 1.5 added to a dot's fall speed per tick.
     */
    private static final String OPTION_VELOCITY_DEFAULT = "15";
    private static final String OPTION_VELOCITY_MIN = "1";
    private static final String OPTION_VELOCITY_MAX = "50";

    /**
     * Number of sprite slots a dot can point at; sound events repaint a slot that no dot currently
     * uses.
     */
    private static final int SPRITE_BUFFER_DEPTH = 6;
    private static final int DOT_SPRITE_SIZE = 40;
    /**
     * Each frame a dot re-rolls its depth only when a random float exceeds this, about 35% of the
     * time, which makes the dots flicker.
     */
    private static final float SPARKLINESS = .65f;
    private static final int DOT_COUNT = 1000;
    /**
     * Number of sprite sizes per slot; depth i uses stroke width 3+i and ring radius 3(i+1).
     */
    private static final int DOT_MAX_DEPTH = 2;

    private static final int HORIZON = 0;

    /**
     * incrMidPoint scales each of its three sine terms by 0.33 of this bound, so the midpoint
     * stays within 0.99 of it from the center.
     */
    private static final float MIDPOINT_BOUND_PERCENT = .6f;

    private static final Object DRAWING_OBJECTS_SYNC = new Object();

    /**
     * Indexed [slot][depth]; each canvas draws into the bitmap at the same indices.
     */
    private final Bitmap[][] mDotSprites = new Bitmap[SPRITE_BUFFER_DEPTH][DOT_MAX_DEPTH];
    private final Canvas[][] mDotSpriteCanvases = new Canvas[SPRITE_BUFFER_DEPTH][DOT_MAX_DEPTH];
    private int mPrimaryColor;
    private ColorCartridge mColors;

    /**
     * x and y are interleaved: dot i is at [i*2] and [i*2+1], and mDotVelocities uses the same
     * layout.
     */
    private float[] mDotPts;
    private float[] mDotVelocities;
    private int[] mDotDepths;
    /**
     * Set to -1 while a dot is above the reset line; after that, a countdown before the dot wraps
     * to the top.
     */
    private int[] mResetCtrs;
    /**
     * Sprite slot each dot draws from; mDotChangeBuffer marks dots that should switch to
     * mSpriteBufferPtr when they next wrap.
     */
    private int[] mDotBufferDx;
    private boolean[] mDotChangeBuffer;
    private int mSpriteBufferPtr;

    private GradientDrawable mMistTopOverlay;
    private GradientDrawable mSidefadeOverlay;
    private Bitmap mOverlay;

    /**
     * Shared countdown that dots copy from when they pass below the screen, so dots that leave
     * together wait similar times.
     */
    private int mResetCtr = 0;

    private final Random mR;

    private float mMaxVelocity;
    private float mMidPoint;
    private float mMidPointBound;

    public WaterfallRenderManager(Context context, String sceneId, String optionsXml) {
        super(context, sceneId, optionsXml);

        mR = new Random();
    }

    @Override
    protected void configureOptions() {
        super.configureOptions();

        // An option already loaded from the saved XML is reused, so its current value survives;
        // only the title, default and limits are rewritten.
        SceneOption colorOption = mOptions.getOption(OPTION_COLOR_ID);
        if (colorOption == null)
        {
            colorOption = new SceneOption();
            colorOption.setId(OPTION_COLOR_ID);
            colorOption.setType(SceneOption.TYPE_COLOR);
            mOptions.addOption(colorOption);
        }
        colorOption.setDialogTitle(OPTION_COLOR_DIALOGTITLE);
        colorOption.setDefaultValue(OPTION_COLOR_DEFAULT);

        SceneOption velocityOption = mOptions.getOption(OPTION_VELOCITY_ID);
        if (velocityOption == null)
        {
            velocityOption = new SceneOption();
            velocityOption.setId(OPTION_VELOCITY_ID);
            velocityOption.setType(SceneOption.TYPE_INTEGER);
            mOptions.addOption(velocityOption);
        }
        velocityOption.setDialogTitle(OPTION_VELOCITY_DIALOGTITLE);
        velocityOption.setDefaultValue(OPTION_VELOCITY_DEFAULT);
        velocityOption.setParameter("min", OPTION_VELOCITY_MIN);
        velocityOption.setParameter("max", OPTION_VELOCITY_MAX);
    }

    private int getPrimaryColor(){
        return Integer.parseInt(mOptions.getOption(OPTION_COLOR_ID).getCurrentValueOrDefault(OPTION_COLOR_DEFAULT));
    }

    private float getMaxVelocity(){
        // Example: a stored "30" gives 3.0.
        return Integer.parseInt(mOptions.getOption(OPTION_VELOCITY_ID).getCurrentValueOrDefault(OPTION_VELOCITY_DEFAULT)) / 10f;
    }

    @Override
    protected void onAfterInitializeParameters() {
        super.onAfterInitializeParameters();

        // The midpoint starts centered; incrMidPoint moves it on every tick.
        mMidPoint = mCanvasHalfWidth;
        mMidPointBound = mCanvasHalfWidth * MIDPOINT_BOUND_PERCENT;
    }

    @Override
    protected void onAfterInitializeDrawingObjects() {
        super.onAfterInitializeDrawingObjects();

        // Rebuilding these while a tick or frame walks the arrays would leave mixed or missing
        // objects, so the rebuild runs under the lock.
        synchronized (DRAWING_OBJECTS_SYNC) {

            mPrimaryColor = getPrimaryColor();
            mColors = new ColorCartridge(mPrimaryColor);
            mMaxVelocity = getMaxVelocity();

            buildDots();
            buildOverlays();
        }
    }

    /**
     * This needs a known canvas size, because Random.nextInt throws for a bound of zero or less.
     */
    private void buildDots() {
        for(int i = 0; i < SPRITE_BUFFER_DEPTH; i++) {
            for(int j = 0; j < DOT_MAX_DEPTH; j++) {
                mDotSprites[i][j] = Bitmap.createBitmap(DOT_SPRITE_SIZE, DOT_SPRITE_SIZE, Bitmap.Config.ARGB_8888);
                mDotSpriteCanvases[i][j] = new Canvas(mDotSprites[i][j]);
            }

            // Every slot starts painted in the primary color, so all dots begin uniform.
            drawSprites(i, mPrimaryColor);
        }

        mDotPts = new float[DOT_COUNT*2];
        mDotVelocities = new float[DOT_COUNT*2];
        mDotDepths = new int[DOT_COUNT];
        mResetCtrs = new int[DOT_COUNT];
        mDotBufferDx = new int[DOT_COUNT];
        mDotChangeBuffer = new boolean[DOT_COUNT];
        mSpriteBufferPtr = 0;
        for(int i = 0; i < DOT_COUNT; i++) {
            mDotPts[i*2] = mR.nextInt(mCanvasWidth);
            // Starting y runs up to 74 past the bottom, so some dots begin already in the
            // wrap-around countdown.
            mDotPts[i*2+1] = HORIZON + mR.nextInt(mCanvasHeight + 75);

            mDotVelocities[i*2] = 0f;
            mDotVelocities[i*2+1] = 0f;

            mDotDepths[i] = mR.nextInt(DOT_MAX_DEPTH);
            mResetCtrs[i] = 0;

            mDotBufferDx[i] = 0;
            mDotChangeBuffer[i] = false;

        }
    }

    private void drawSprites(int dx, int color) {
        for (int i = 0; i < DOT_MAX_DEPTH; i++) {
            // Each depth gets a blurred ring plus a small solid core, both centered in the
            // 40-pixel sprite.
            final BlurMaskFilter blur = new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL);
            final float sz = DOT_SPRITE_SIZE / 2f;

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(3 + i);
            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setMaskFilter(blur);

            Paint paint2 = new Paint();
            paint2.setStyle(Paint.Style.FILL);
            paint2.setStrokeCap(Paint.Cap.ROUND);
            paint2.setAntiAlias(true);
            paint2.setColor(color);

            Canvas c = mDotSpriteCanvases[dx][i];

            // Clearing first matters because a slot is repainted when a sound event reuses it.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            c.drawCircle(sz, sz, 3 * (i + 1), paint);
            c.drawCircle(sz, sz, 1 + i, paint2);
        }
    }

    private void buildOverlays() {
        // Alpha is forced to 255, so the mist starts fully opaque.
        final int color = Color.argb(255, Color.red(mPrimaryColor), Color.green(mPrimaryColor), Color.blue(mPrimaryColor));

        // The mist fades from the primary color to transparent; the side fade darkens both edges
        // and leaves the center clear.
        mMistTopOverlay = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {color, 0x00000000});
        mMistTopOverlay.setDither(true);

        mSidefadeOverlay = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xdd000000, 0x00000000, 0xdd000000});
        mSidefadeOverlay.setDither(true);

        resetOverlay();
    }

    /**
     * This rebuilds only the bitmap and reuses the drawables, so buildOverlays must have run
     * first.
     */
    private void resetOverlay() {
        mOverlay = Bitmap.createBitmap(mCanvasWidth, mCanvasHeight, Bitmap.Config.ARGB_8888);

        Canvas fixedTopOverlayCanvas = new Canvas(mOverlay);
        // Integer math gives the top two-thirds, e.g. a height of 900 gives 1800/3 = 600.
        mMistTopOverlay.setBounds(0, 0, mCanvasWidth, mCanvasHeight * 2/3);
        mSidefadeOverlay.setBounds(0, 0, mCanvasWidth, mCanvasHeight);

        mMistTopOverlay.draw(fixedTopOverlayCanvas);
        mSidefadeOverlay.draw(fixedTopOverlayCanvas);
    }

    @Override
    protected void onClockIncremented(long clock)
    {
        super.onClockIncremented(clock);

        // Counts down to 0, then re-rolls a value from 0 to 9.
        if(mResetCtr < 1)
            mResetCtr = mR.nextInt(10);
        else
            mResetCtr = mResetCtr - 1;

        synchronized (DRAWING_OBJECTS_SYNC) {

            applyModel(clock);
        }
    }

    private void applyModel(long clock) {
        incrMidPoint(clock);
        incrVelocities();
        incrPositions();
    }

    private void incrMidPoint(long clock) {
        // The midpoint is the center plus three sines at one, two and four times the base angle.
        // Example: half width 500 gives a bound of 300 and b = 99, so the swing stays within about
        // ±297.
        float a = mCanvasHalfWidth;

        float b = mMidPointBound * .33F;
        // clock/2 is long division before conversion, so the angle grows by whole degrees.
        double c = Math.toRadians(clock/2);

        double f1 = c;
        float s1 = (float) (Math.sin((f1 * 1) + 0));

        double f2 = c;
        float s2 = (float) (1 * Math.sin((f2 * 2) + (Math.PI / 3)));

        double f3 = c;
        float s3 = (float) (1 * Math.sin((f3 * 4) + 0));

        mMidPoint = a + (b * s1) + (b * s2) + (b * s3);
    }

    private void incrVelocities() {
        for (int i = 0; i < DOT_COUNT; i++) {
            // dots nearer the moving midpoint speed up faster

            float m = Math.max(mMidPoint, mCanvasWidth - mMidPoint);
            float d = Math.abs(mMidPoint - mDotPts[i*2]);
            // m is the larger distance from the midpoint to an edge, so f falls from 1 at the
            // midpoint to 0.15 at the far edge. Example: width 1000, midpoint 500, dot at x 250
            // gives f = 0.575, adding up to 0.86 per tick at max 1.5.
            float f = (1 - (.85f * d / m));

            // Horizontal speed is zeroed on every tick, so a dot's x never changes after it is
            // built.
            mDotVelocities[i*2] = 0;
            // The speed accumulates, so dots accelerate for as long as they fall.
            mDotVelocities[i*2+1] += (f) * mMaxVelocity * mR.nextFloat();
        }
    }

    private void incrPositions() {
        for(int i = 0; i < DOT_COUNT; i++) {
            mDotPts[i*2] += mDotVelocities[i*2];
            mDotPts[i*2+1] += mDotVelocities[i*2+1];

            // On the first tick past the line, the countdown becomes two-thirds of mResetCtr (0 to
            // 6). It then decrements while the dot keeps falling. At 0 the dot returns to the top
            // at rest and takes the newest slot if it was flagged.
            if(mDotPts[i*2+1] > mCanvasHeight + 50) {
                if(mResetCtrs[i] < 0) {
                    mResetCtrs[i] = mResetCtr * 2 / 3;
                } else if (mResetCtrs[i] == 0) {
                    mDotPts[i * 2 + 1] = HORIZON;
                    mDotVelocities[i * 2 + 1] = 0;
                    if (mDotChangeBuffer[i]) {
                        mDotBufferDx[i] = mSpriteBufferPtr;
                        mDotChangeBuffer[i] = false;
                    }
                } else
                    mResetCtrs[i]--;
            } else {
                // Marks the dot as on screen, so the next crossing starts a fresh countdown.
                mResetCtrs[i] = -1;
            }
        }
    }

    @Override
    public void onSoundEvent(String tag)
    {
        synchronized (DRAWING_OBJECTS_SYNC) {
            // A sound event is dropped when every slot is still used by some dot.
            final int ldx = findNextUnusedSpriteBufferDx();
            if (ldx > -1) {
                mSpriteBufferPtr = ldx;
                drawSprites(ldx, mColors.nextColor());
                // Dots switch slots only as they wrap to the top, so a new color spreads down the
                // falls gradually.
                for(int i = 0; i< DOT_COUNT; i++)
                    mDotChangeBuffer[i] = true;
            }
        }
    }

    private int findNextUnusedSpriteBufferDx() {
        // Marks each slot some dot uses and returns the lowest unused one, or -1 if all are used.
        boolean[] flgs = new boolean[SPRITE_BUFFER_DEPTH];
        for(int i=0; i< DOT_COUNT; i++)
            flgs[mDotBufferDx[i]] = true;

        for(int i=0; i< SPRITE_BUFFER_DEPTH; i++)
            if (!flgs[i]) return i;

        return -1;

    }

    @Override
    protected void onAfterRenderScene(Canvas canvas) {
        super.onAfterRenderScene(canvas);

        synchronized (DRAWING_OBJECTS_SYNC) {
            // If the canvas size has changed since the overlay was built, it is rebuilt to match.
            if (mOverlay.getWidth() != mCanvasWidth || mOverlay.getHeight() != mCanvasHeight) {
                mOverlay.recycle();
                resetOverlay();
            }

            for (int i = 0; i < DOT_COUNT; i++) {
                if (mR.nextFloat() > SPARKLINESS) {
                    mDotDepths[i] = mR.nextInt(DOT_MAX_DEPTH);
                }
                // The 20-pixel offset centers the sprite on the dot's point.
                canvas.drawBitmap(mDotSprites[mDotBufferDx[i]][mDotDepths[i]], mDotPts[i*2] - (DOT_SPRITE_SIZE / 2), mDotPts[i*2+1]- (DOT_SPRITE_SIZE / 2), null);
            }
            // The overlay is drawn last, so the mist and edge fades cover the dots.
            canvas.drawBitmap(mOverlay, 0, 0, null);
        }
    }

    @Override
    public void release() {
        super.release();

        synchronized (DRAWING_OBJECTS_SYNC) {
            // Entries are nulled after recycling, so a second release skips them.
            for (int i = 0; i < SPRITE_BUFFER_DEPTH; i++)
                for (int j = 0; j < DOT_MAX_DEPTH; j++)
                    if (mDotSprites[i][j] != null) {
                        mDotSprites[i][j].recycle();
                        mDotSprites[i][j] = null;
                    }

            if (mOverlay != null) {
                mOverlay.recycle();
                mOverlay = null;
            }
        }
    }

    /**
     * Builds seven shades from a base color by adding the same offset to each channel and clamping
     * to 0..255. Later colors come from the RandomExclusizeInt built over them.
     */
    public static class ColorCartridge {
        private static final int PALETTE_SIZE = 7;
        private static final int PALETTE_PIVOT = PALETTE_SIZE / 2;
        private int mCurrentColor;
        private final RandomExclusizeInt mExclusiveInt;

        private ColorCartridge(int baseColor) {
            final int baseRed = Color.red(baseColor);
            final int baseGreen = Color.green(baseColor);
            final int baseBlue = Color.blue(baseColor);
            final int[] colorPalette = new int[PALETTE_SIZE];

            for(int i = 0; i< PALETTE_SIZE; i++) {
                // Offsets run from -135 to +135 in steps of 45. Example: base blue (0,0,255) gives
                // (0,0,120) at i=0 and (135,135,255) at i=6.
                float f = 45f * (i - PALETTE_PIVOT);
                colorPalette[i] = Color.argb(255,
                        (int) Math.min(Math.max(baseRed + f, 0f), 255f),
                        (int) Math.min(Math.max(baseGreen + f, 0f), 255f),
                        (int) Math.min(Math.max(baseBlue + f, 0f), 255f));
            }

            mExclusiveInt = new RandomExclusizeInt(colorPalette);
            mCurrentColor = mExclusiveInt.nextInt();
        }
        /**
         * Records the drawn color, so currentColor returns it afterwards.
         */
        public int nextColor() {
            mCurrentColor = mExclusiveInt.nextInt();
            return mCurrentColor;
        }

        public int currentColor() {
            return mCurrentColor;
        }
    }
}
