/*
 * Fills the screen with animated static built from pre-rendered square bitmaps. Two scene options,
 * pixel colour and pixel size, feed a 20-shade palette that darkens the chosen colour step by
 * step. Drawing-object setup sizes square patches so that two span the short side and enough cover
 * the long side, then fills each patch with random shades through the subclass's drawPixel. A grid
 * maps each screen cell to a distinct patch. Each render draws every patch over a translucent
 * black wash, some turned a quarter, then shifts every cell to the next patch.
 */
package com.ixdetia.lightningbug.plugins.whitenoise;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixdetia.lightningbug.common.RandomExclusizeInt;
import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.plugins.PluginSceneRenderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class StaticRenderManager extends PluginSceneRenderManager {
    private static final String OPTION_PIXELCOLOR_ID = "0ddbc783-3b3c-4add-9ac6-8564cc603499";
    private static final String OPTION_PIXELSIZE_ID = "29025d3d-2639-4409-b927-de4b07843038";
    private static final String OPTION_PIXELCOLOR_DIALOGTITLE = "Pixel Color";
    private static final String OPTION_PIXELSIZE_DIALOGTITLE = "Pixel Size";
    private static final String OPTION_PIXELCOLOR_DEFAULT = Integer.toString(Color.WHITE);
    private static final String OPTION_PIXELSIZE_DEFAULT = "20";
    private static final String OPTION_PIXELSIZE_MIN = "1";
    private static final String OPTION_PIXELSIZE_MAX = "100";
    
    /**
     * The lock and PIXEL_PALETTE are static, so every instance shares them, and each setup
     * rewrites the one palette with its own colour.
     */
    private static final Object mPixelBrush_SYNCLOCK = new Object();
    protected static final int PIXEL_PALETTE_SIZE = 20;
    private static final int[] PIXEL_PALETTE = new int[PIXEL_PALETTE_SIZE];
    
    private Paint mPixelBrush;
    private int mPixelsPerPatchSide;
    private int mPatchSize;
    private int mPatchCanvasWidth;
    private int mPatchCanvasHeight;
    /**
     * Fixed at two patches across the short side; mPatchesPerLongSide is derived from it during
     * drawing-object setup.
     */
    private int mPatchesPerShortSide = 2;
    private int mPatchesPerLongSide;
    private int[][] mPatchGrid;
    private RandomExclusizeInt mPixelBrushPaletteIdx;
    protected List<Bitmap> mPatches;
    protected final Random mR = new Random();
    /**
     * Field initialisers run after the superclass constructor returns, so these read the options
     * as that constructor left them.
     */
    protected int mPixelColor = getPixelColor();
    protected int mPixelSize = getPixelSize();

    public StaticRenderManager(Context context, String sceneId,
            String optionsXml) {
        super(context, sceneId, optionsXml);
    }
    
    @Override
    protected void configureOptions() {
        super.configureOptions();
        
        // An option already in mOptions keeps its stored value, but its title and default (and,
        // for size, its min and max) are rewritten on every call.
        SceneOption pixelColorOption = mOptions.getOption(OPTION_PIXELCOLOR_ID);
        if (pixelColorOption == null) {
            pixelColorOption = new SceneOption();
            pixelColorOption.setId(OPTION_PIXELCOLOR_ID);
            pixelColorOption.setType(SceneOption.TYPE_COLOR);
            mOptions.addOption(pixelColorOption);
        }
        pixelColorOption.setDialogTitle(OPTION_PIXELCOLOR_DIALOGTITLE);
        pixelColorOption.setDefaultValue(OPTION_PIXELCOLOR_DEFAULT);
        SceneOption pixelSizeOption = mOptions.getOption(OPTION_PIXELSIZE_ID);
        if (pixelSizeOption == null) {
            pixelSizeOption = new SceneOption();
            pixelSizeOption.setId(OPTION_PIXELSIZE_ID);
            pixelSizeOption.setType(SceneOption.TYPE_INTEGER);
            mOptions.addOption(pixelSizeOption);
        }
        pixelSizeOption.setDialogTitle(OPTION_PIXELSIZE_DIALOGTITLE);
        pixelSizeOption.setDefaultValue(OPTION_PIXELSIZE_DEFAULT);
        pixelSizeOption.setParameter("min",
                OPTION_PIXELSIZE_MIN);
        pixelSizeOption.setParameter("max",
                OPTION_PIXELSIZE_MAX);
    }
    
    private int getPixelColor() {
        SceneOption option = mOptions.getOption(OPTION_PIXELCOLOR_ID);
        // Colours are stored as signed decimal ints; the white default is the string form of
        // Color.WHITE. A non-numeric value makes parseInt throw NumberFormatException.
        return Integer.parseInt(option
                .getCurrentValueOrDefault(OPTION_PIXELCOLOR_DEFAULT));
    }
    
    private int getPixelSize() {
        SceneOption option = mOptions.getOption(OPTION_PIXELSIZE_ID);
        return Integer.parseInt(option
                .getCurrentValueOrDefault(OPTION_PIXELSIZE_DEFAULT));
    }
    
    @Override
    protected void onAfterInitializeParameters() {
        super.onAfterInitializeDrawingObjects();
    }
    
    @Override
    protected void onAfterInitializeDrawingObjects() {
        mPixelBrush = new Paint();
        mPixelBrush.setAntiAlias(true);
        mPixelBrush.setDither(true);
        mPixelBrush.setStyle(Paint.Style.FILL);
        
        int[] originalPaletteIdx = new int[PIXEL_PALETTE_SIZE];
        for (int i = 0; i < PIXEL_PALETTE_SIZE; i++) {
            if (i == 0) {
                PIXEL_PALETTE[0] = mPixelColor;
            } else {
                // Entry i scales each channel by 1 - i/20 with alpha forced to 255. For white,
                // entry 10 gets 127 per channel and entry 19 gets 12, while entry 0 keeps the
                // option colour as given.
                float p = 1 - (i / (float) PIXEL_PALETTE_SIZE);
                int r = (int) (Color.red(mPixelColor) * p);
                int g = (int) (Color.green(mPixelColor) * p);
                int b = (int) (Color.blue(mPixelColor) * p);
                int color = Color.argb(255, r, g, b);
                PIXEL_PALETTE[i] = color;
            }
            originalPaletteIdx[i] = i;
        }
        mPixelBrushPaletteIdx = new RandomExclusizeInt(originalPaletteIdx);
        
        // Works in short side by long side so the layout is the same in either orientation; for
        // example, 480x800 or 800x480 both give 480 and 800.
        mPatchCanvasWidth = this.mCanvasWidth < this.mCanvasHeight
                ? this.mCanvasWidth
                : this.mCanvasHeight;
        mPatchCanvasHeight = this.mCanvasWidth > this.mCanvasHeight
                ? this.mCanvasWidth
                : this.mCanvasHeight;

        // With 480x800 and pixel size 20, a 240 px half side holds 12 pixels, giving a 240 px
        // patch. 800/240 is 3 with a remainder, so 4 patches run along the long side, the patch
        // canvas becomes 480x960, and 8 patches are built.
        mPixelsPerPatchSide = getPixelsPerPatchSide(mPatchCanvasWidth / mPatchesPerShortSide);
        mPatchSize = mPixelsPerPatchSide * mPixelSize;
        mPatchesPerLongSide = mPatchCanvasHeight / mPatchSize;
        if (mPatchCanvasHeight % mPatchSize > 0) {
            ++mPatchesPerLongSide;
        }
        mPatchCanvasWidth = mPatchSize * mPatchesPerShortSide;
        mPatchCanvasHeight = mPatchSize * mPatchesPerLongSide;
        int patchCount = mPatchesPerShortSide * mPatchesPerLongSide; 
        mPatches = new ArrayList<Bitmap>(patchCount);

        Bitmap patch;
        Canvas patchCanvas;
        for (int p = 0; p < patchCount; ++p) {
            // RGB_565 has no alpha channel, so each patch is stored opaque.
            patch = Bitmap.createBitmap(mPatchSize, mPatchSize, Bitmap.Config.RGB_565);
            patchCanvas = new Canvas(patch);
            for (int y = 0; y < mPatchCanvasHeight; y += mPixelSize) {
                for (int x = 0; x < mPatchCanvasWidth; x += mPixelSize) {
                    synchronized (mPixelBrush_SYNCLOCK) {
                        // Each cell takes a palette index from mPixelBrushPaletteIdx, built over
                        // 0..19; the same index goes to drawPixel so a subclass can also size its
                        // shape by shade.
                        int idx = mPixelBrushPaletteIdx.nextInt();
                        mPixelBrush.setColor(PIXEL_PALETTE[idx]);
                        drawPixel(patchCanvas, mPixelBrush, idx, x, y);
                    }
                }
            }
            mPatches.add(patch);
        }
        initializePatchGrid();
    }
    
    protected abstract void drawPixel(Canvas patchCanvas, Paint currentColorBrush,
            int idx, int x, int y);
    
    /**
     * Returns ceil(patchSize / mPixelSize), or 1 when the side is shorter than one pixel, because
     * the remainder then equals the side. For example, 250 with pixel size 20 gives 12 + 1 = 13.
     */
    private int getPixelsPerPatchSide(int patchSize) {
        // This method calculates the number of pixels that will tile
        // along a given patch side.
        
        int remainder = patchSize % mPixelSize;
        int pixelSize;
        
        if (remainder == patchSize) {
            pixelSize = 1;
        } else {
            pixelSize = patchSize / mPixelSize;
            if (remainder > 0) {
                ++pixelSize;
            }
        }
        
        return pixelSize;
    }
    
    private void initializePatchGrid() {
        // Picks patch indices without replacement; the grid has exactly as many cells as there are
        // patches, so each patch lands in exactly one cell.
        int patchIdx = mPatches.size();
        List<Integer> patchIdxs = new ArrayList<Integer>(patchIdx);
        for (int i = 0; i < patchIdx; ++i) {
            patchIdxs.add(Integer.valueOf(i));
        }
        
        mPatchGrid = new int[mPatchesPerShortSide][mPatchesPerLongSide];
        int pIdx;
        for (int x = 0; x < mPatchesPerShortSide; ++x) {
            for (int y = 0; y < mPatchesPerLongSide; ++y) {
                pIdx = mR.nextInt(patchIdxs.size());
                mPatchGrid[x][y] = patchIdxs.get(pIdx);
                patchIdxs.remove(pIdx);
            }
        }
    }
    
    private void incrementPatchGrid() {
        int patchIdx = mPatches.size();
        for (int x = 0; x < mPatchesPerShortSide; ++x) {
            for (int y = 0; y < mPatchesPerLongSide; ++y) {
                // Advances every cell to the next patch and wraps at the count (with 8 patches, 7
                // becomes 0), so cells that were distinct stay distinct.
                ++mPatchGrid[x][y];
                if (mPatchGrid[x][y] == patchIdx) {
                    mPatchGrid[x][y] = 0;
                }
            }
        }
    }
    
    @Override
    protected void onBeforeRenderScene(Canvas canvas) {
        // Color.BLACK is 0xFF000000, so this fills with 0x99000000, which is black at about 60%
        // opacity.
        canvas.drawColor(Color.BLACK - 0x66000000);
    }
    
    @Override
    protected void onAfterRenderScene(Canvas canvas) {
        for (int x = 0; x < mPatchesPerShortSide; ++x) {
            for (int y = 0; y < mPatchesPerLongSide; ++y) {
                int xOffset;
                int yOffset;
                // In landscape the short-side index runs down the screen and the long-side index
                // runs across, so the patches still cover the wider side.
                if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    xOffset = mPatchSize * y;
                    yOffset = mPatchSize * x;
                } else {
                    xOffset = mPatchSize * x;
                    yOffset = mPatchSize * y;
                }
                Bitmap b = mPatches.get(mPatchGrid[x][y]);
                if (mR.nextBoolean()) {
                    // The patch is square, so a quarter turn about its centre keeps its cell.
                    canvas.save();
                    canvas.rotate(90, xOffset + mPatchSize / 2f, yOffset + mPatchSize / 2f);
                    canvas.drawBitmap(b, xOffset, yOffset, null);
                    canvas.restore();
                } else {
                    canvas.drawBitmap(b, xOffset, yOffset, null);
                }
            }
        }
        // Shifting after drawing means the next frame shows each cell's following patch.
        incrementPatchGrid();
    }
    
    @Override
    public void release() {
        super.release();
        
        // Recycled bitmaps cannot be drawn again; clearing the list leaves mPatches empty after
        // release.
        for (Bitmap b : mPatches) {
            b.recycle();
        }
        mPatches.clear();
    }
}
