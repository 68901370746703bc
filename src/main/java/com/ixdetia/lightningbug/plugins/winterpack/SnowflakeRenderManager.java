/*
 * Configures the falling particles as snowflakes: one sprite, a seven-color palette used when the
 * chosen color is black, and the default downward motion. It paints a black background under the
 * particles, and each "pad" sound event triggers nextDensity.
 */
package com.ixdetia.lightningbug.plugins.winterpack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

public class SnowflakeRenderManager extends FallingCycloidsRenderManager {
    /**
     * Keys under which the scene options store the storm level and color values.
     */
    public static final String OPTION_DOTCOUNT_ID = "737940ea-8510-41e4-9210-ae983a3fbfc3";
    public static final String OPTION_COLOR_ID = "fb854fb7-4007-4203-8798-3ca8b3b814e6";

    public SnowflakeRenderManager(Context context, String sceneId, String optionsXml) {
        super(context, sceneId, optionsXml, getRenderInfo());
    }

    private static RenderInfo getRenderInfo() {
        RenderInfo ri = new RenderInfo();
        ri.optionDotCountId = OPTION_DOTCOUNT_ID;
        ri.optionDotCountTitle = "Storm Level";

        ri.optionColorId = OPTION_COLOR_ID;
        ri.optionColorTitle = "Primary Color";

        ri.minDepth = 6;
        ri.maxDepth = 44;
        ri.minThetaDelta = -6;
        // Because the maximum is a span added to the minimum, spins range over [-6, 6) degrees per
        // tick.
        ri.maxThetaDelta = ri.minThetaDelta * -2f;
        ri.minAlpha = .05f;
        ri.maxAlpha = 1f;
        ri.minAlphaDelta = .005f;
        ri.maxAlphaDelta = .02f;
        ri.velocity_y_B = 3f;
        ri.velocity_y_M_min = .05f;
        ri.velocity_y_M_max = .2f;
        ri.velocity_x_A_min = 1f;
        ri.velocity_x_A_max = 5f;
        ri.velocity_x_O_min = .005f;
        ri.velocity_x_O_max = .055f;
        ri.spriteFiles = new String[]{"015248f6-65a8-4494-907b-c14ca8ae1ef0.png"};

        // Used only when the primary color is black, its default, giving seven tinted sprite
        // slots.
        ri.palette = new int[]{
                0xFFFFFFFF, //White
                0xFF9999FF,
                0xFFBBBBFF,
                0xFFCCCCFF,
                0xFFEEEEFF,
                0xFF99FFFF,
                0xFFCCFFFF,
        };

        return ri;
    }

    @Override
    protected void onAfterRenderScene(Canvas canvas) {
        // Filled first so the particles drawn by super sit on top.
        canvas.drawColor(Color.BLACK);
        super.onAfterRenderScene(canvas);
    }

    @Override
    public void onSoundEvent(String uniqueSoundName) {
        // A null name throws here; any name other than "pad", ignoring case, is ignored.
        if (!uniqueSoundName.equalsIgnoreCase("pad"))
            return;

        nextDensity();
    }
}
