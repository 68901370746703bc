/*
 * Animates a live-wallpaper-style scene: 600 glowing dots ride four expanding rings out from the
 * canvas center, behind a rotating dark overlay with a star-and-flower figure cut out of it. Setup
 * builds the overlay bitmap, brushes and ring arrays once the canvas size is known. Each clock
 * tick, applyStandBy grows, recolors and spins the rings, then the radius-sorted ring list is
 * rebuilt for onSoundEvent. When the star color option is black, sound events pass new palette
 * colors from the smallest ring outward. Otherwise the rings fade from the star color.
 * onAfterRenderScene draws the sprites and then the rotated overlay.
 */
package com.ixdetia.lightningbug.plugins.devpack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.ixdetia.lightningbug.common.RandomExclusizeInt;
import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.plugins.PluginSceneRenderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Ring state lives in parallel arrays indexed by ring, and dot state in arrays indexed by dot,
 * with ring i owning dots i*mCurrentDotPerRing through the next mCurrentDotPerRing-1.
 */
public class StarOfCairoManager extends PluginSceneRenderManager {

    /**
     * Sets the ring count, so 600 / 4 gives 150 dots per ring; with a count that does not divide
     * 600, the leftover dots are never moved or drawn.
     */
    private static final int MODULATION = 4;

    // ring return counter limits
    private static final int COLOR_RETURN_LIMIT = 6;
    /**
     * Counted only on wraps of the last-index ring; reaching it starts the wind-down to a fresh
     * sequence.
     */
    private static final int SEQUENCE_RETURN_LIMIT = 5000;

    // dots, rings and motion
    private static final int DOT_COUNT = 600;
    /**
     * Also the center of each 20 px sprite, which is why drawing and sprite offsets subtract it.
     */
    private static final int MIN_RING_RADIUS = 10;
    /**
     * Per-tick growth is MIN + ((i+1)/ringCount) * MAX, so the four rings grow by 1.5625, 2.375,
     * 3.1875 and 4.0 px.
     */
    private static final float MIN_RING_VELOCITY = 0.75f;
    private static final float MAX_RING_VELOCITY = 3.25f;
    /**
     * Angular step per tick, in radians, that a dot gets once its ring reaches mMaxRingRadius.
     */
    private static final double MAX_THETA_VELOCITY = Math.toRadians(1.931f);
    private static final int RING_SPRITE_SIZE = 20;
    // color cartridge hands out colors from a fixed palette
    public static class ColorCartridge {

        /**
         * Static, so every scene instance draws from one shared color sequence.
         */
        public static final ColorCartridge instance = new ColorCartridge();

        private final RandomExclusizeInt mExclusiveInt;
        /**
         * Last value handed out, including the one drawn at construction.
         */
        private int mCurrentColor; 

        private ColorCartridge() {
            mExclusiveInt = new RandomExclusizeInt(new int[] {
                    Color.WHITE,
                    Color.RED,
                    0xFFFF6666,
                    Color.YELLOW,
                    Color.YELLOW,
                    Color.YELLOW,
                    0xFFCCCC00,
                    Color.GREEN,
                    0xFF33FF66,
                    0xFFBBBBFF, //blue
                    0xFF9999FF, //blue
                    0xFF7777FF, //blue
            });
            mCurrentColor = mExclusiveInt.nextInt();
        }

        /**
         * Draws the next palette value from the shared RandomExclusizeInt and remembers it for
         * currentColor.
         */
        public int nextColor() {
            mCurrentColor = mExclusiveInt.nextInt();
            return mCurrentColor;
        }

        public int currentColor() {
            return mCurrentColor;
        }


    }

    // options
    public static final String OPTION_STARCOLOR_DIALOGTITLE = "Star Color";
    public static final String OPTION_STARCOLOR_ID = "cb13e101-4596-42f3-b99c-e4ac0fe41c11";
    /**
     * Integer.toString(Color.BLACK) is "-16777216", a black color, so by default sound-driven
     * coloring is on.
     */
    public static final String OPTION_STARCOLOR_DEFAULT = Integer.toString(Color.BLACK);

    // per sequence params
    private int mCurrentDotCount;
    private int mCurrentRingCount;
    private int mCurrentDotPerRing;
    /**
     * Current angle in radians of each dot around the center.
     */
    private double[] mDotThetas;
    /**
     * Interleaved x,y screen coordinates, two floats per dot.
     */
    private float[] mDotPts;
    /**
     * Each ring's color blends from its min color near the center to a dimmed result at the edge;
     * see transformColor.
     */
    private int[] mRingMaxColors;
    private int[] mRingMinColors;
    private float[] mRingRadii;
    /**
     * A sequence is rebuilt only once every entry is true.
     */
    private boolean[] mRingSequenceComplete;
    /**
     * Radius past which a ring wraps or, near the end of a sequence, stops.
     */
    private int mMaxRingRadius;

    // ring indices sorted by radius ascending
    private List<Integer> mRdxSortedByRadiiAsc = new ArrayList<>();


    /**
     * Rings smaller than this one copy its colors each tick.
     */
    private int mLatestRdxToChangeColor = 0;

    

    private Paint mSpriteLineBrush;
    private Paint mSpriteGlowBrush;
    /**
     * One bitmap per ring, redrawn every tick in the ring's color and stamped at every dot of that
     * ring.
     */
    private Bitmap[] mRingSprites;
    private Canvas[] mRingSpriteCanvases;


    /**
     * Counts wraps of the last ring and returns to 0 at COLOR_RETURN_LIMIT.
     */
    private int mColorReturnCtr = 0;
    private int mSequenceReturnCtr = 0;
    /**
     * Set once the last ring hits SEQUENCE_RETURN_LIMIT; after that, rings that reach the edge are
     * frozen instead of wrapped.
     */
    private boolean mReadyForNextSequence = false;

    private Bitmap mPathMap;
    private int mPathMapSize;
    /**
     * Overlay rotation in degrees, changed by -0.85 each rendered frame.
     */
    private float mPathMapTheta = 0;

    private final boolean mUseSoundEvents;
    private final int mStarColor;


    public StarOfCairoManager(Context context, String sceneId, String optionsXml) {
        super(context, sceneId, optionsXml);
        mStarColor = getStarColor();
        // Alpha is ignored: any color whose RGB channels are all zero turns on sound-event
        // coloring.
        mUseSoundEvents = Color.red(mStarColor) == 0 &&
                Color.green(mStarColor) == 0 &&
                Color.blue(mStarColor) == 0;
    }

    @Override
    protected void configureOptions() {

        super.configureOptions();

        // Reuses the option parsed from optionsXml when present and adds it otherwise; title and
        // default are set in both cases.
        SceneOption opt = mOptions.getOption(OPTION_STARCOLOR_ID);
        if (opt == null) {
            opt = new SceneOption();
            opt.setId(OPTION_STARCOLOR_ID);
            opt.setType(SceneOption.TYPE_COLOR);
            mOptions.addOption(opt);
        }

        opt.setDialogTitle(OPTION_STARCOLOR_DIALOGTITLE);
        opt.setDefaultValue(OPTION_STARCOLOR_DEFAULT);


    }

    private int getStarColor() {
        SceneOption opt = mOptions.getOption(OPTION_STARCOLOR_ID);
        // Expects the star color option to be present in mOptions and its value to be a decimal
        // int string.
        return Integer.parseInt(opt.getCurrentValueOrDefault(OPTION_STARCOLOR_DEFAULT));
    }

    @Override
    protected void onAfterInitializeParameters() {
        super.onAfterInitializeParameters();
    }

    @Override
    protected void onAfterInitializeDrawingObjects() {
        super.onAfterInitializeDrawingObjects();

        // With a 1080x1920 canvas this is 960, so rings stop at the larger half-dimension and do
        // not reach the corners.
        mMaxRingRadius = Math.max(mCanvasHalfWidth, mCanvasHalfHeight);

        // Needs the canvas size, which is only read after the super call.
        loadMap();

        buildBrushes();
        reseedDotsAndRings();
    }

    private void reseedDotsAndRings() {
        // Runs only at setup; later sequences call buildDotsAndRings directly and keep the same
        // counts.
        setCurrentParameters();
        buildDotsAndRings();
    }

    private void setCurrentParameters() {

        mCurrentRingCount = MODULATION;
        mCurrentDotCount = DOT_COUNT;



    }

    private void buildDotsAndRings() {

        // 600 / 4 = 150 dots per ring.
        mCurrentDotPerRing = mCurrentDotCount / mCurrentRingCount;

        mDotPts = new float[mCurrentDotCount * 2];
        mDotThetas = new double[mCurrentDotCount];

        mRingRadii = new float[mCurrentRingCount];
        mRingMaxColors = new int[mCurrentRingCount];
        mRingMinColors = new int[mCurrentRingCount];
        mRingSequenceComplete = new boolean[mCurrentRingCount];
        mRingSprites = new Bitmap[mCurrentRingCount];
        mRingSpriteCanvases = new Canvas[mCurrentRingCount];

        // Two draws: cc is every ring's max color, and cc2 is the min color only when sound events
        // are in use.
        int cc = ColorCartridge.instance.nextColor();
        int cc2 = ColorCartridge.instance.nextColor();

        // seed rings
        for(int i = 0; i < mCurrentRingCount; i++) {
            mRingRadii[i] = MIN_RING_RADIUS;
            mRingMaxColors[i] = cc; 
            if(mUseSoundEvents)
                mRingMinColors[i] = cc2; // second cartridge color
            else
                mRingMinColors[i] = mStarColor; // star color
            mRingSequenceComplete[i] = false;
            // Fresh sprite bitmaps are made on every rebuild, each 20x20 with alpha.
            mRingSprites[i] = Bitmap.createBitmap(RING_SPRITE_SIZE, RING_SPRITE_SIZE, Bitmap.Config.ARGB_8888);
            mRingSpriteCanvases[i] = new Canvas(mRingSprites[i]);
        }

        // With 150 dots per ring, ring k's dots start at angles offset by k*2π, so every ring
        // starts with the same 150 evenly spaced angles.
        float theta_i = (float)(Math.PI * 2.D / mCurrentDotPerRing);
        for(int i = 0; i < mCurrentDotCount; i++) {
            // All dots start at the canvas center and are placed on their ring at the first tick.
            mDotPts[i * 2] = mCanvasHalfWidth;
            mDotPts[(i * 2) + 1] = mCanvasHalfHeight;
            mDotThetas[i] = theta_i * i;
        }

    }

    private void buildBrushes() {

        // Blur radius 10 gives the glow circle its soft edge.
        BlurMaskFilter blurFilter = new BlurMaskFilter(10.f, BlurMaskFilter.Blur.NORMAL);

        mSpriteGlowBrush = new Paint();
        mSpriteGlowBrush.setStyle(Paint.Style.STROKE);
        mSpriteGlowBrush.setStrokeCap(Paint.Cap.ROUND);
        mSpriteGlowBrush.setStrokeWidth(4.F);
        mSpriteGlowBrush.setAntiAlias(true);
        mSpriteGlowBrush.setColor(Color.WHITE);
        mSpriteGlowBrush.setMaskFilter(blurFilter);

        mSpriteLineBrush = new Paint();
        mSpriteLineBrush.setStyle(Paint.Style.FILL);
        mSpriteLineBrush.setStrokeCap(Paint.Cap.ROUND);
        mSpriteLineBrush.setAntiAlias(true);
        mSpriteLineBrush.setColor(Color.WHITE);

    }

    @Override
    protected void onClockIncremented(long clock) {
        super.onClockIncremented(clock);
        // Rings are moved first so the sort below sees this tick's radii.
        applyStandBy();


        // lets sort by radii
        for(int j = 0; j < mCurrentRingCount; j++) {
            if(j == 0) {
                mRdxSortedByRadiiAsc.clear();
                mRdxSortedByRadiiAsc.add(j);
            } else {

                // insert before the first larger ring, or append
                int listSize = mRdxSortedByRadiiAsc.size();
                for(int k = 0; k < j; k++) {
                    if(mRingRadii[j] < mRingRadii[mRdxSortedByRadiiAsc.get(k)]) {
                        mRdxSortedByRadiiAsc.add(k, j);
                        break;
                    }
                    else if(k == listSize - 1)
                        mRdxSortedByRadiiAsc.add(j);

                }

            }
        }


    }


    @Override
    public void onSoundEvent(String name) {

        if(mUseSoundEvents) {
            // The ring currently nearest the center takes the new color.
            int rdx = mRdxSortedByRadiiAsc.get(0);

            mLatestRdxToChangeColor = rdx;
            // Its old min color becomes its max color, and a fresh palette color becomes its min
            // color, so the change shows first near the center.
            mRingMaxColors[mLatestRdxToChangeColor] = mRingMinColors[mLatestRdxToChangeColor];
            mRingMinColors[mLatestRdxToChangeColor] = ColorCartridge.instance.nextColor();
        }
    }

    private void applyStandBy() {

        // Ready only when every ring has been marked complete.
        boolean ready = true;
        for(int i = 0; i < mCurrentRingCount; i++)  {
            if(!mRingSequenceComplete[i]) {
                ready = false;
                break;
            }
        }

        if(ready) {
            // Starts a fresh sequence with reset radii, new colors and sprites, and dots back at
            // the center; it returns so nothing is moved or drawn into sprites this tick.
            buildDotsAndRings();
            mReadyForNextSequence = false;
            mColorReturnCtr = 0;
            mSequenceReturnCtr = 0;
            return;
        }

        for(int i = 0; i < mCurrentRingCount; i++) {
            float radiusIncrement = MIN_RING_VELOCITY + (((float)(i + 1) / mCurrentRingCount) * MAX_RING_VELOCITY);
            if(mRingRadii[i] > mMaxRingRadius) {
                // During a normal sequence, a ring past the edge wraps back to the minimum radius.
                if(!mReadyForNextSequence) {
                    mRingRadii[i] = MIN_RING_RADIUS;
                    // Only wraps of the last-index ring count toward the limits.
                    if(i == mCurrentRingCount - 1) {
                        mColorReturnCtr++;
                        if(mColorReturnCtr ==  COLOR_RETURN_LIMIT) {
                            if(!mReadyForNextSequence) {
                                mColorReturnCtr = 0;
                            }
                        }
                        mSequenceReturnCtr++;
                        // At the 5000th wrap, the last ring is marked complete and the wind-down
                        // begins.
                        if(mSequenceReturnCtr == SEQUENCE_RETURN_LIMIT) {
                            mRingSequenceComplete[i] = true;
                            mReadyForNextSequence = true;
                        }
                    }

                } else {
                    // In wind-down, a ring past the edge is neither reset nor grown; it stays
                    // there until every ring is complete.
                    mRingSequenceComplete[i] = true;
                }

            } else {
                mRingRadii[i] += radiusIncrement;
            }
            float ringRadius = mRingRadii[i];
            // 0 at the center and capped at 1; for example, radius 480 with a max of 960 gives
            // 0.5.
            float velocityPercent = Math.min(1, ringRadius / mMaxRingRadius);
            // Outer rings therefore spin faster, up to 1.931 degrees per tick.
            double theta_i = MAX_THETA_VELOCITY * velocityPercent;

            // Spreads the latest sound color outward: any ring smaller than the last-changed ring
            // takes on its colors.
            if (mUseSoundEvents && i != mLatestRdxToChangeColor && ringRadius < mRingRadii[mLatestRdxToChangeColor]) {
                mRingMaxColors[i] = mRingMaxColors[mLatestRdxToChangeColor];
                mRingMinColors[i] = mRingMinColors[mLatestRdxToChangeColor];
            }

            int curColor = transformColor(mRingMaxColors[i], mRingMinColors[i], velocityPercent);
            mSpriteGlowBrush.setColor(curColor);
            mSpriteLineBrush.setColor(curColor);

            Canvas c = mRingSpriteCanvases[i];
            // The sprite is wiped to transparent before it is redrawn in the new color.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // A blurred radius-6 glow under a radius-2 core, both centered in the 20 px sprite.
            c.drawCircle(MIN_RING_RADIUS, MIN_RING_RADIUS, 6.F, mSpriteGlowBrush);
            c.drawCircle(MIN_RING_RADIUS, MIN_RING_RADIUS, 2.F, mSpriteLineBrush);

            // First dot index of this ring's block.
            int ptRdx = i * mCurrentDotPerRing;

            for(int j = 0; j < mCurrentDotPerRing; j++) {

                int ptRdxCur = j + ptRdx;

                mDotThetas[ptRdxCur] += theta_i;
                // Places each dot on the ring circle at its updated angle around the canvas
                // center.
                mDotPts[ptRdxCur * 2] = (float)(mCanvasHalfWidth + (ringRadius * Math.cos(mDotThetas[ptRdxCur])));
                mDotPts[(ptRdxCur * 2) + 1] = (float)(mCanvasHalfHeight + (ringRadius * Math.sin(mDotThetas[ptRdxCur])));

            }
        }

    }

    /**
     * Each channel is (min*(1-p) + max*p)*(1-p), floored at 0x33 with alpha 0xFF. At p=0 the
     * result is the min color. At p=1 it is 0x333333. With min red, max white and p=0.5 it is
     * (127,63,63).
     */
    private int transformColor(int colorMax, int colorMin, float velocityPercent) {

        int result = colorMax;
        float velocityPercentInverse = 1.F - velocityPercent;


        int r = (int)((Color.red(colorMin) * velocityPercentInverse + Color.red(colorMax) * velocityPercent) * velocityPercentInverse);
        int g = (int)((Color.green(colorMin) * velocityPercentInverse + Color.green(colorMax) * velocityPercent) * velocityPercentInverse);
        int b = (int)((Color.blue(colorMin) * velocityPercentInverse + Color.blue(colorMax) * velocityPercent) * velocityPercentInverse);



        r = Math.max(0x33, r);
        g = Math.max(0x33, g);
        b = Math.max(0x33, b);

        result = Color.argb(0xFF, r, g, b);

        return result;
    }

    private void loadMap() {

        // Holds 32 star outlines: two large ones, then five groups of five petals followed by
        // their flower.
        List<Pentagon> flowerAndStars = new ArrayList<Pentagon>();

        // Tip radius of the two central stars.
        double radius = 80;

        Pentagon p1 = new Pentagon(radius);
        flowerAndStars.add(p1);

        Pentagon p2 = new Pentagon(radius);
        // Turning the second star by 36 degrees puts its tips between the first star's tips.
        p2.rotateBySemiPoint(); // start flipped
        flowerAndStars.add(p2);

        for(int i = 0; i < 5; i++) {

            Pentagon flower = new Pentagon(49.44271906179177D);
            List<Pentagon> petals = new ArrayList<Pentagon>();

            // Tip 0 of an unmoved star is straight up at (0, -rho).
            float[] pt1 = flower.getPoint(0);

            for(int j = 0; j < 5; j++) {
                Pentagon petal = new Pentagon(16.48090635393059D);
                petal.rotateBySemiPoint();
                // Flipped, the petal points a tip down; with its center one petal rho above the
                // flower's tip, that tip lands on the flower's tip.
                petal.moveTo(pt1[0], pt1[1] - petal.rho);
                // Rotation pivots on the origin, which is the flower's center, so this moves petal
                // j to the flower tip at j*72 degrees.
                petal.rotateBySemiPoint(j * 2);
                petals.add(petal);
            }

            // Flips the flower and its petals together about the origin before they are moved.
            flower.rotateBySemiPoint();
            pt1 = p1.getPoint(0);
            // Places the flipped flower so that its downward tip touches the top tip of the
            // central star.
            flower.moveTo(pt1[0], pt1[1] - flower.rho);

            for(Pentagon ptl : petals) {
                ptl.rotateBySemiPoint();
                // The petals get the same offset as the flower, because they were laid out around
                // the origin.
                ptl.moveBy(pt1[0], pt1[1] - flower.rho);
            }

            // Pivoting on the origin, now the central star's center, moves group i to the tip at
            // i*72 degrees; group 0 stays at the top.
            if(i > 0) {
                int rotation = (i * 2);
                flower.rotateBySemiPoint(rotation);
                for(Pentagon ptl : petals) {
                    ptl.rotateBySemiPoint(rotation);
                }
            }


            for(Pentagon ptl : petals)
                flowerAndStars.add(ptl);

            flowerAndStars.add(flower);

        }

        Paint shapeLineBrush = new Paint();
        shapeLineBrush.setStyle(Paint.Style.STROKE);
        shapeLineBrush.setStrokeCap(Paint.Cap.ROUND);
        shapeLineBrush.setStrokeJoin(Paint.Join.MITER);
        shapeLineBrush.setStrokeWidth(10f);
        shapeLineBrush.setAntiAlias(true);
        shapeLineBrush.setColor(0x00FFFFFF);
        // CLEAR mode cuts transparent 10 px lines through the dark fill, so the dots show through
        // along the figure.
        shapeLineBrush.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        Paint sliverLineBrush = new Paint();
        sliverLineBrush.setStyle(Paint.Style.STROKE);
        sliverLineBrush.setStrokeWidth(2f);
        sliverLineBrush.setAntiAlias(true);
        sliverLineBrush.setColor(0x00FFFFFF);

        // The bitmap side is the canvas diagonal, so the rotated square covers the canvas at any
        // angle; 1080x1920 gives ceil(sqrt(4852800)) = 2203.
        int squareSize = mCanvasWidth * mCanvasWidth + mCanvasHeight * mCanvasHeight;
        int bmpMapSize = (int)Math.ceil(Math.sqrt(squareSize));
        mPathMapSize = bmpMapSize;

        mPathMap = Bitmap.createBitmap(bmpMapSize, bmpMapSize, Bitmap.Config.ARGB_8888);
        Canvas mapCanvas = new Canvas(mPathMap);

        // A partly transparent black, which dims the dots everywhere except inside the cut lines.
        mapCanvas.drawColor(0xAA000000);

        for(Pentagon p : flowerAndStars) {
            double centerX = bmpMapSize / 2.0;
            double centerY = bmpMapSize / 2.0;
            // Shapes were built around (0,0), so this shift centers the figure in the bitmap.
            p.moveBy(centerX, centerY);
            mapCanvas.drawLines(p.pts, shapeLineBrush);
            mapCanvas.drawLines(p.pts, sliverLineBrush);
        }


    }

    /**
     * A five-pointed star outline kept as 10 line segments (inner corner to tip to inner corner
     * for each tip), in the point-pair layout used by Canvas.drawLines.
     */
    private static final class Pentagon {

        private static final int points = 5;
        /**
         * 5 tips times 2 segments times 4 floats gives 40 floats.
         */
        public static final int ptCnt = points * 8;
        public static final double thetaDeg = 360.D / points;
        private static final double b_unit = Math.sqrt(5) - 2.D;
        private static final double r_unit = Math.sqrt((5.D - (Math.sqrt(5.D) * 2.D)) / 5.D) * 0.5D;
        /**
         * Tip radius of a star whose tip-to-tip diagonal is 1, so factor below is that diagonal's
         * length for the given rho.
         */
        private static final double rho_unit = Math.sqrt((5.D - Math.sqrt(5.D)) / 10.D);
        public static final double thetaRad = Math.toRadians(thetaDeg);
        public final float[] pts;
        public final double b;
        public final double r;
        public final double rho;
        public float center_x = 0.f;
        public float center_y = 0.f;

        public Pentagon(double rho) {
            pts = new float[ptCnt];
            this.rho = rho;
            // b and r scale with the diagonal, so the corners at (±b/2, -r) are the ends of the
            // inner pentagon edge under tip 0.
            double factor = rho / rho_unit;
            b = b_unit * factor;
            r = r_unit * factor;
            for(int i = 0; i < points; i++) {
                // two segments per point: inner corner to tip, tip to the other inner corner
                int rdx = i * 8;

                double sin_i = Math.sin(i * thetaRad);
                double cos_i = Math.cos(i * thetaRad);
                double b_half =  b / 2.D;

                // These are the base corners and tip rotated by i*72 degrees; tip i ends up at
                // (rho*sin, -rho*cos).
                pts[rdx]     =       (float)(( b_half * cos_i) - (-r * sin_i));
                pts[rdx + 1] =       (float)((-r * cos_i) + (b_half * sin_i));
                pts[rdx + 2] =       (float)((cos_i * 0.D) - (-rho * sin_i));
                pts[rdx + 3] =       (float)((-rho * cos_i) + (0.D * sin_i));
                pts[rdx + 4] =       pts[rdx + 2];
                pts[rdx + 5] =       pts[rdx + 3];
                pts[rdx + 6] = (float)((-b_half * cos_i) - (-r * sin_i));
                pts[rdx + 7] = (float)((-b_half * sin_i) + (-r * cos_i));

            }
        }

        /**
         * The only method that updates center_x and center_y.
         */
        public void moveBy(double x_by, double y_by) {
            for(int i = 0; i < pts.length; i += 2) {
                pts[i]     += (float)x_by;
                pts[i + 1] += (float)y_by;
            }
            center_x += (float)x_by;
            center_y += (float)y_by;
        }

        /**
         * Shifts the star by the difference from center_x/center_y, so it only lands correctly if
         * those match the shape's true center.
         */
        public void moveTo(double x, double y) {
            for(int i = 0; i < pts.length; i += 2) {
                pts[i]     = pts[i]     - center_x + (float)x;
                pts[i + 1] = pts[i + 1] - center_y + (float)y;
            }
            center_x = (float)x;
            center_y = (float)y;
        }

        public void rotateBySemiPoint() {
            rotateBySemiPoint(1);
        }

        public void rotateBySemiPoint(int points_rotation) {
            double degrees = points_rotation * thetaDeg;
            degrees /= 2.D;
            rotateBy(degrees);
        }

        /**
         * Turns every point about (0,0), not about center_x/center_y, and leaves those fields
         * unchanged.
         */
        public void rotateBy(double degrees) {
            double rad = Math.toRadians(degrees);
            double sin = Math.sin(rad);
            double cos = Math.cos(rad);
            for(int i = 0; i < ptCnt; i += 2) {
                double x1 = pts[i];
                double y1 = pts[i + 1];
                double x1r =  (x1 * cos) - (y1 * sin);
                double y1r = (x1 * sin) + (y1 * cos);
                pts[i]     = (float)x1r;
                pts[i + 1] = (float)y1r;
            }
        }

        /**
         * Returns a new array holding tip x, which is the end point of its first segment.
         */
        public float[] getPoint(int x) {
            float[] pt = new float[2];
            pt[0] = pts[(x * 8) + 2];
            pt[1] = pts[(x * 8) + 3];
            return pt;
        }

    }

    @Override
    protected void onAfterRenderScene(Canvas canvas) {
        super.onAfterRenderScene(canvas);

        // Clearing to black wipes the previous frame before the sprites are stamped.
        canvas.drawColor(Color.BLACK);

        for(int i = 0; i < mCurrentRingCount; i++) {
            int rdx = i * mCurrentDotPerRing;
            for(int j = 0; j < mCurrentDotPerRing; j++) {
                // Subtracting 10 puts the sprite's center on the dot.
                canvas.drawBitmap(mRingSprites[i], mDotPts[((rdx + j) * 2)] - MIN_RING_RADIUS, mDotPts[(((rdx + j) * 2)) + 1] - MIN_RING_RADIUS, null);
            }
        }

        canvas.save();
        // Turns the canvas about its center so the overlay spins in place.
        canvas.rotate(mPathMapTheta, mCanvasHalfWidth, mCanvasHalfHeight);
        // Integer division centers the larger bitmap; for 2203 against 1080x1920, the offsets are
        // -561 and -141.
        canvas.drawBitmap(mPathMap, -((mPathMapSize - mCanvasWidth) / 2), -((mPathMapSize - mCanvasHeight) / 2), null);
        canvas.restore();
        mPathMapTheta += -0.85F;
    }

    @Override
    public void release() {
        super.release();

        // Null check and reset let release run more than once on the map bitmap.
        if(mPathMap != null) {
            mPathMap.recycle();
            mPathMap = null;
        }

        // Frees the sprites from the latest rebuild.
        for(int i = 0; i < mCurrentRingCount; i++) {
            mRingSprites[i].recycle();
            mRingSprites[i] = null;
        }

    }

}
