/*
 * Contract for a scene renderer: it takes a drawing surface and its size, starts and stops the
 * scene, frees its resources and reports whether the scene is running.
 */
package com.ixdetia.lightningbug.common.scenes;

import android.view.SurfaceHolder;

public interface ISceneRenderManager
{
    public void updateSurface(SurfaceHolder surface, int canvasWidth, int canvasHeight);
    public void startScene();
    public void stopScene();
    public void release();
    public Boolean getIsSceneRunning();

}
