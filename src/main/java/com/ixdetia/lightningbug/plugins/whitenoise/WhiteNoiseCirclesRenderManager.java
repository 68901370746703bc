/*
 * Draws each static pixel as a circle centred in its cell, with a radius that shrinks as the shade
 * darkens.
 */
package com.ixdetia.lightningbug.plugins.whitenoise;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class WhiteNoiseCirclesRenderManager extends StaticRenderManager {
    public WhiteNoiseCirclesRenderManager(Context context, String sceneId,
            String optionsXml) {
        super(context, sceneId, optionsXml);
    }
    
    @Override
    protected void drawPixel(Canvas patchCanvas, Paint currentColorBrush,
            int idx, int x, int y) {
        // Radius is half the pixel size, truncated. With size 20, index 0 draws radius 10 and
        // index 10 draws (20-10)*10/20 = 5.
        int radius = mPixelSize / 2;
        // compute the radius stepped down
        patchCanvas.drawCircle(x + radius, y + radius,
                (int) ((PIXEL_PALETTE_SIZE - idx) * radius / (float) PIXEL_PALETTE_SIZE),
                currentColorBrush);
    }
}
