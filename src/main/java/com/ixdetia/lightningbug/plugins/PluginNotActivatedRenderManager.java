/*
 * Render manager that ignores the scene and only draws the "not activated" string in white
 * 14-pixel text at (20, 100); PluginSceneFactory uses it when a scene's plugin is no longer
 * activated.
 */
package com.ixdetia.lightningbug.plugins;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.plugins.PluginSceneRenderManager;

public class PluginNotActivatedRenderManager extends PluginSceneRenderManager {
	public PluginNotActivatedRenderManager(Context context, String sceneGuid, String apkName) {
		super(context, sceneGuid, apkName);
	}

	@Override
	protected void onRenderScene(Canvas canvas) {
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setTextSize(14.0f);
		canvas.drawText(mContext.getResources().getString(R.string.PluginSceneNotActivated), 20.0f, 100.0f, p);
	}

}
