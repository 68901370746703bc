/*
 * Draws each static pixel as a filled square covering its whole cell, so every shade is drawn at
 * the same size.
 */
package com.ixdetia.lightningbug.plugins.whitenoise;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class WhiteNoiseSquaresRenderManager extends StaticRenderManager {
    public WhiteNoiseSquaresRenderManager(Context context, String sceneId,
            String optionsXml) {
        super(context, sceneId, optionsXml);
    }
    
    @Override
    protected void drawPixel(Canvas patchCanvas, Paint currentColorBrush,
            int idx, int x, int y) {
        // The square spans x to x+mPixelSize, so neighbouring cells meet edge to edge with no gap.
        patchCanvas.drawRect(x, y, x + mPixelSize, y + mPixelSize,
                currentColorBrush);
    }
}
