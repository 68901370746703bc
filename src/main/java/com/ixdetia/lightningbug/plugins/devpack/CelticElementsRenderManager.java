/*
 * Animates a field of glowing dots on concentric rings that expand from the canvas centre, with a
 * rotating knot image drawn over them. Setup in onAfterInitializeDrawingObjects loads the knot,
 * builds the brushes and fills the ring and dot arrays; every later tick and render reads those
 * arrays, so that setup has to run first. Each clock tick calls applyStandBy to grow the radii,
 * spin the dots and repaint each ring's sprite, then re-sorts the ring indices by radius. A sound
 * event recolours the smallest ring, and rings that are smaller than it pick up its colours on
 * later ticks. When every ring is marked complete, the arrays are rebuilt and a new sequence
 * starts.
 */
package com.ixdetia.lightningbug.plugins.devpack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.RandomExclusizeInt;
import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.plugins.PluginSceneRenderManager;

import java.util.ArrayList;
import java.util.List;

public class CelticElementsRenderManager extends PluginSceneRenderManager {

    public static final String OPTION_COLOR_ID = "689c5a46-985b-4470-8d70-d298818dd5e6";
    public static final String OPTION_COLOR_DIALOGTITLE = "Color";
    public static final String OPTION_COLOR_DEFAULT = Integer.toString(Color.BLACK);

    private static final int DOT_COUNT = 500;
    private static final int MIN_RING_RADIUS = 40;
    private static final int MODULATION = 4;
    private static final int COLOR_RETURN_LIMIT = 6;
    private static final int SEQUENCE_RETURN_LIMIT = 5000;
    private static final int RING_SPRITE_SIZE = 30;
    private static final float MAX_RING_VELOCITY = 3.25f;
    private static final float MIN_RING_VELOCITY = 0.75f;
    /**
     * Radians added to a dot's angle per tick at full travel; the real step is scaled by the
     * ring's travel ratio.
     */
    private static final double MAX_THETA_VELOCITY = Math.toRadians(1.931f);

    private int mMaxRingRadius;
    private float[] mDotPts;
    private double[] mDotThetas; // Polar Angles
    private int mCurrentDotCount;
    private int mCurrentDotPerRing;
    private int mCurrentRingCount;
    private float[] mRingRadii;
    /**
     * All flags true makes applyStandBy rebuild the rings and reset the sequence counters.
     */
    private boolean[] mRingSequenceComplete; // mark-off array per ring
    private int[] mRingMaxColors;
    private int[] mRingMinColors;
    /**
     * Rebuilt on every tick and read by onSoundEvent, which takes index 0 as the smallest ring.
     */
    private List<Integer> mRdxSortedByRadiiAsc = new ArrayList<Integer>(); // temporary holding array to sort rings by center-offset radii
    private int mLatestRdxToChangeColor = 0;
    private int mColorReturnCtr = 0;
    private int mSequenceReturnCtr = 0;
    private boolean mReadyForNextSequence = false;
    private final boolean mUseSoundEvents;
    private int mPathMapSize;
    private Bitmap mKnotA;
    private float mPathMapTheta = 0;
    /**
     * Degrees added to the knot's rotation each frame; the negative value turns it
     * counterclockwise.
     */
    private float mPathMapThetaDelta = -0.85f;
    private final int mStarColor;
    private Paint mSpriteLineBrush;
    private Paint mSpriteGlowBrush;
    private Canvas[] mRingSpriteCanvases;
    private Bitmap[] mRingSprites;

    /**
     * One shared instance, so every renderer draws from the same colour source, and nextColor
     * moves it forward for all of them.
     */
    public static class ColorCartridge {
        public static final ColorCartridge instance = new ColorCartridge();
        private final RandomExclusizeInt mExclusiveInt = new RandomExclusizeInt(new int[]{
                Color.WHITE,
                Color.RED,
                0xffff3333,
                0xffff6666,
                0xff00aa00,
                0xff00cc00,
                0xff00FF00,
                0xff33FF33,
                0xff66FF66,
                0xff99FF99,
                0xff33FF66,
                0xff00FF00,
                0xff33FF33,
                0xff66FF66 });
        /**
         * Set once when the class loads, so currentColor has a value before nextColor is first
         * called.
         */
        private int mCurrentColor = mExclusiveInt.nextInt();

        private ColorCartridge() {}

        public int nextColor() {
            mCurrentColor = mExclusiveInt.nextInt();
            return mCurrentColor;
        }

        public int currentColor() {
            return mCurrentColor;
        }
    }

    public CelticElementsRenderManager(Context context, String sceneId, String optionsXml) {
        super(context, sceneId, optionsXml);
        mStarColor = getStarColor();
        // Only the RGB channels are checked, so any alpha with black RGB counts. The default
        // colour is black, so sound-driven colouring is on unless the user picks another colour.
        mUseSoundEvents = Color.red(mStarColor) == 0
                && Color.green(mStarColor) == 0
                && Color.blue(mStarColor) == 0;
    }

    @Override
    protected void configureOptions() {
        super.configureOptions();

        // Color
        SceneOption colorOption = mOptions.getOption(OPTION_COLOR_ID);
        if (colorOption == null) {
            colorOption = new SceneOption();
            colorOption.setId(OPTION_COLOR_ID);
            colorOption.setType(SceneOption.TYPE_COLOR); // Value is stored as a string and read back with Integer.parseInt
            mOptions.addOption(colorOption);
        }
        colorOption.setDialogTitle(OPTION_COLOR_DIALOGTITLE);
        // The title and default are set again even when the option already exists.
        colorOption.setDefaultValue(OPTION_COLOR_DEFAULT);
    }

    private int getStarColor() {
        SceneOption option = mOptions.getOption(OPTION_COLOR_ID);
        // The value is a decimal string, and negative values parse. The default,
        // Integer.toString(Color.BLACK), is -16777216 because of the alpha bit.
        return Integer.parseInt(option.getCurrentValueOrDefault(OPTION_COLOR_DEFAULT));
    }

    @Override
    protected void onAfterInitializeParameters() {
        super.onAfterInitializeParameters();
    }

    @Override
    protected void onAfterInitializeDrawingObjects() {
        super.onAfterInitializeDrawingObjects();
        mMaxRingRadius = Math.max(mCanvasHalfWidth, mCanvasHalfHeight);
        loadMap();
        buildBrushes();
        reseedDotsAndRings();
    }

    private void reseedDotsAndRings() {
        setCurrentParameters();
        buildDotsAndRings();
    }

    private void setCurrentParameters() {
        mCurrentRingCount = MODULATION;
        mCurrentDotCount = DOT_COUNT;
    }

    private void buildDotsAndRings() {
        // 500 / 4 gives 125 dots per ring. If the count did not divide evenly, the leftover dots
        // would stay at the centre and never be drawn.
        mCurrentDotPerRing = mCurrentDotCount / mCurrentRingCount;
        mDotPts = new float[mCurrentDotCount * 2];
        mDotThetas = new double[mCurrentDotCount];
        mRingRadii = new float[mCurrentRingCount];
        mRingMaxColors = new int[mCurrentRingCount];
        mRingMinColors = new int[mCurrentRingCount];
        mRingSequenceComplete = new boolean[mCurrentRingCount];
        mRingSprites = new Bitmap[mCurrentRingCount];
        mRingSpriteCanvases = new Canvas[mCurrentRingCount];

        // The same two colours are used for every ring, so all rings start in step.
        int maxColor = ColorCartridge.instance.nextColor();
        int minColor = ColorCartridge.instance.nextColor();
        for (int rdxRing = 0; rdxRing < mCurrentRingCount; rdxRing++) {
            mRingRadii[rdxRing] = MIN_RING_RADIUS;
            mRingMaxColors[rdxRing] = maxColor;
            if (mUseSoundEvents) {
                mRingMinColors[rdxRing] = minColor;
            } else {
                mRingMinColors[rdxRing] = mStarColor;
            }
            mRingSequenceComplete[rdxRing] = false;
            mRingSprites[rdxRing] = Bitmap.createBitmap(RING_SPRITE_SIZE, RING_SPRITE_SIZE, Bitmap.Config.ARGB_8888);
            mRingSpriteCanvases[rdxRing] = new Canvas(mRingSprites[rdxRing]);
        }
        // Dot i gets angle i * 2π/125. Ring r holds dots r*125 to r*125+124, so its angles span a
        // full turn and its dots are evenly spaced around the circle.
        final float rotSlice = (float) (Math.PI * 2 / mCurrentDotPerRing);
        for (int rdxDot = 0; rdxDot < mCurrentDotCount; rdxDot++) {
            // Coordinates are interleaved: x at 2i and y at 2i+1.
            mDotPts[rdxDot << 1] = mCanvasHalfWidth;
            mDotPts[(rdxDot << 1) + 1] = mCanvasHalfHeight;
            mDotThetas[rdxDot] = rotSlice * rdxDot;
        }
    }

    private void buildBrushes() {
        final BlurMaskFilter filter = new BlurMaskFilter(10.0f, BlurMaskFilter.Blur.NORMAL);
        mSpriteGlowBrush = new Paint();
        mSpriteGlowBrush.setStyle(Paint.Style.STROKE);
        mSpriteGlowBrush.setStrokeCap(Paint.Cap.ROUND);
        mSpriteGlowBrush.setStrokeWidth(4.0f);
        mSpriteGlowBrush.setAntiAlias(true);
        mSpriteGlowBrush.setColor(Color.WHITE);
        mSpriteGlowBrush.setMaskFilter(filter);

        mSpriteLineBrush = new Paint();
        mSpriteLineBrush.setStyle(Paint.Style.FILL);
        mSpriteLineBrush.setStrokeCap(Paint.Cap.ROUND);
        mSpriteLineBrush.setAntiAlias(true);
        mSpriteLineBrush.setColor(Color.WHITE);
    }

    @Override
    protected void onClockIncremented(long clockTime) {
        super.onClockIncremented(clockTime);
        // The radii move first, so the sort below sees this tick's positions.
        applyStandBy();
        for (int rdxRing = 0; rdxRing < mCurrentRingCount; rdxRing++) {
            // Insertion sort: ring r is compared with the r entries already sorted. It is inserted
            // before the first larger radius, or appended when the last entry is reached. Equal
            // radii go after the existing entry. For radii [40,100,60,50] the list grows as [0],
            // [0,1], [0,2,1], [0,3,2,1].
            if (rdxRing != 0) {
                int ctr = mRdxSortedByRadiiAsc.size();
                for (int crdx = 0; crdx < rdxRing; crdx++) {
                    if (mRingRadii[rdxRing] < mRingRadii[mRdxSortedByRadiiAsc.get(crdx)]) {
                        mRdxSortedByRadiiAsc.add(crdx, rdxRing);
                        break;
                    } else {
                        if (crdx == ctr - 1) {
                            mRdxSortedByRadiiAsc.add(rdxRing);
                        }
                    }
                }
            } else {
                mRdxSortedByRadiiAsc.clear();
                mRdxSortedByRadiiAsc.add(rdxRing);
            }
        }
    }

    @Override
    public void onSoundEvent(String name) {
        if (mUseSoundEvents) {
            // The smallest ring keeps its previous min colour as its new max colour and draws a
            // fresh min colour. It is also recorded so smaller rings can copy its colours later.
            int rdx = mRdxSortedByRadiiAsc.get(0);
            mLatestRdxToChangeColor = rdx;
            mRingMaxColors[rdx] = mRingMinColors[rdx];
            mRingMinColors[rdx] = ColorCartridge.instance.nextColor();
        }
    }

    private void applyStandBy() {
        boolean sequenceCompleted = true;
        for (int rdxSequence = 0; rdxSequence < mCurrentRingCount; rdxSequence++) {
            if (!mRingSequenceComplete[rdxSequence]) {
                sequenceCompleted = false;
                break;
            }
        }
        if (sequenceCompleted) {
            buildDotsAndRings();
            mReadyForNextSequence = false;
            mColorReturnCtr = 0;
            mSequenceReturnCtr = 0;
            return;
        }

        for (int rdxRing = 0; rdxRing < mCurrentRingCount; rdxRing++) {
            // Ring 0 moves at 0.75 + 3.25*1/4 = 1.5625 px per tick and ring 3 at 4.0, so the outer
            // indices expand fastest.
            float velocity = MIN_RING_VELOCITY + (MAX_RING_VELOCITY * ((float)(rdxRing + 1) / mCurrentRingCount));
            if (mRingRadii[rdxRing] > mMaxRingRadius) {
                // Once the sequence is ready, a ring that passes the edge is marked complete and
                // its radius is frozen. It is neither reset nor grown again, and it stays in place
                // until all rings finish.
                if (mReadyForNextSequence) {
                    mRingSequenceComplete[rdxRing] = true;
                } else {
                    mRingRadii[rdxRing] = MIN_RING_RADIUS;
                    // Only wraps of the last ring are counted. mColorReturnCtr just cycles from 0
                    // to 5 and affects nothing else here.
                    if (rdxRing == mCurrentRingCount - 1) {
                        mColorReturnCtr += 1;
                        if (mColorReturnCtr == COLOR_RETURN_LIMIT && !mReadyForNextSequence) {
                            mColorReturnCtr = 0;
                        }
                        mSequenceReturnCtr += 1;
                        // After 5000 wraps, mReadyForNextSequence is set, so each ring is marked
                        // done the next time it passes the edge.
                        if (mSequenceReturnCtr == SEQUENCE_RETURN_LIMIT) {
                            mRingSequenceComplete[rdxRing] = true;
                            mReadyForNextSequence = true;
                        }
                    }
                }
            } else {
                mRingRadii[rdxRing] += velocity;
            }

            float radius = mRingRadii[rdxRing];

            // The ratio is clamped to 1 because a frozen ring can sit beyond the edge. Near the
            // centre the ratio is small, so those dots turn slowly.
            float ringTravelRatio = Math.min(1, radius / mMaxRingRadius);
            double theta = MAX_THETA_VELOCITY * ringTravelRatio;
            if (mUseSoundEvents) {
                // A ring that reset to the centre after the last recolour is smaller than that
                // ring, so it copies the new colour pair. The change then spreads to each new wave
                // of rings.
                if (rdxRing != mLatestRdxToChangeColor
                        && mRingRadii[rdxRing] < mRingRadii[mLatestRdxToChangeColor]) {
                    mRingMaxColors[rdxRing] = mRingMaxColors[mLatestRdxToChangeColor];
                    mRingMinColors[rdxRing] = mRingMinColors[mLatestRdxToChangeColor];
                }
            }
            int color = transformColor(mRingMaxColors[rdxRing], mRingMinColors[rdxRing], ringTravelRatio);
            mSpriteGlowBrush.setColor(color);
            mSpriteLineBrush.setColor(color);
            Canvas canvas = mRingSpriteCanvases[rdxRing];
            // The sprite is cleared first because drawCircle would otherwise stack on the previous
            // tick's image. It is drawn as a blurred glow with a radius of 6 and a solid core with
            // a radius of 2, both centred in the 30 px bitmap.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawCircle(15,15,6,mSpriteGlowBrush);
            canvas.drawCircle(15,15,2,mSpriteLineBrush);

            int dzero = rdxRing * mCurrentDotPerRing;
            for (int rdxDot = 0; rdxDot < mCurrentDotPerRing; rdxDot++) {
                int rdx = rdxDot + dzero;
                mDotThetas[rdx] += theta;
                mDotPts[rdx << 1] = (float) (mCanvasHalfWidth + (radius * Math.cos(mDotThetas[rdx])));
                mDotPts[(rdx << 1) + 1] = (float) (mCanvasHalfHeight + (radius * Math.sin(mDotThetas[rdx])));
            }
        }
    }

    private int transformColor(int starColor, int bgColor, float ringTravelRatio) {
        float ratio2 = 1 - ringTravelRatio;
        // Mixes from the min colour toward the max colour, then darkens by (1 - t). At t = 0.5, a
        // red of 255 in bgColor and 0 in starColor gives (127.5 + 0) * 0.5 = 63. Each channel is
        // floored at 51, so rings fade to dark grey at the edge.
        int r = (int) (((Color.red(bgColor) * ratio2) + (Color.red(starColor) * ringTravelRatio)) * ratio2);
        int g = (int) (((Color.green(bgColor) * ratio2) + (Color.green(starColor) * ringTravelRatio)) * ratio2);
        int b = (int) (((Color.blue(bgColor) * ratio2) + (Color.blue(starColor) * ringTravelRatio)) * ratio2);
        return Color.argb(255, Math.max(51, r), Math.max(51, g), Math.max(51, b));
    }

    private void loadMap() {
        try {
            // The bitmap side equals the canvas diagonal, so it still covers the canvas at any
            // rotation. For a 1080x1920 canvas, sqrt(4852800) rounds up to 2203.
            mPathMapSize = (int)Math.ceil(Math.sqrt((mCanvasWidth*mCanvasWidth)+(mCanvasHeight*mCanvasHeight)));
            String filePath = FileUtil.getAssetPath(mContext, "41f0aa1d-9ad4-435e-8d29-5e4709dc7fd3_knot_a.png");
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            // Scaling is done without filtering, and the decoded source is recycled because only
            // the scaled copy is kept.
            mKnotA = Bitmap.createScaledBitmap(bitmap, mPathMapSize, mPathMapSize, false);
            bitmap.recycle();
        } catch (FileUtil.StorageUnavailableException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAfterRenderScene(Canvas canvas) {
        super.onAfterRenderScene(canvas);
        canvas.drawColor(Color.BLACK);
        for (int rdxRing = 0; rdxRing < mCurrentRingCount; rdxRing++) {
            int zero = mCurrentDotPerRing * rdxRing;
            for (int rdxDot = 0; rdxDot < mCurrentDotPerRing; rdxDot++) {
                // The 15 px offset is half the sprite size, so each sprite is centred on its dot.
                canvas.drawBitmap(mRingSprites[rdxRing],mDotPts[(zero+rdxDot)<<1] - 15,mDotPts[((zero+rdxDot)<<1)+1] - 15,null);
            }
        }

        canvas.save();
        canvas.rotate(mPathMapTheta, mCanvasHalfWidth, mCanvasHalfHeight);
        // The negative offset centres the oversized bitmap. For a width of 1080 and a side of
        // 2203, x = -(1123/2) = -561 by integer division.
        if (mKnotA != null) canvas.drawBitmap(mKnotA, -((mPathMapSize - mCanvasWidth)/2), -((mPathMapSize - mCanvasHeight)/2),null);
        canvas.restore();
        // The angle is never wrapped, so it keeps decreasing by 0.85 degrees each frame.
        mPathMapTheta += mPathMapThetaDelta;
    }

    @Override
    public void release() {
        super.release();
        if (mKnotA != null) mKnotA.recycle();
        // Sprite references are cleared after recycling so they cannot be drawn again.
        for (int rdxRing = 0; rdxRing < mCurrentRingCount; rdxRing++) {
            mRingSprites[rdxRing].recycle();
            mRingSprites[rdxRing] = null;
        }
    }
}
