/*
 * Base class for a scene drawn on a SurfaceHolder by a RenderingThread. Subclasses override the
 * empty hooks, and the final methods fix when those hooks run. startScene stops any previous
 * thread, resets the tick count, runs the initialization hooks, sets the volatile running flag and
 * posts the run message. The thread then calls incrementClock and renderScene each tick until
 * stopScene or a later startScene clears the flag and waits for it. updateSurface must supply a
 * surface before a scene starts, because renderScene and finish use it without a null check.
 */
package com.ixdetia.lightningbug.common.scenes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ixdetia.lightningbug.common.LogUtil;

import java.util.Random;

public class SceneRenderManager implements ISceneRenderManager
{
    protected final Context mContext;
    /**
     * Random source available to subclasses.
     */
    protected final Random mR;
    
    protected int mCanvasWidth;
    protected int mCanvasHeight;
    /**
     * Integer division: a width of 1081 gives 540.
     */
    protected int mCanvasHalfWidth;
    protected int mCanvasHalfHeight;
    
    /**
     * Written by the calling thread and read on every pass of the render loop, so it must be
     * volatile for the render thread to see changes.
     */
    private volatile boolean mIsSceneRunning;
    private long mSceneTimeInTicks;
    
    private SurfaceHolder mSurface;
    private RenderingThread mThread;
    
    
    public SceneRenderManager(Context context)
    {
        super();
        this.mContext = context;
        this.mR = new Random();
    }
    
    
    @Override
    public final void updateSurface(SurfaceHolder surface, int canvasWidth, int canvasHeight)
    {
        this.mSurface = surface;
        this.mCanvasWidth = canvasWidth;
        this.mCanvasHeight = canvasHeight;
        this.mCanvasHalfWidth = canvasWidth / 2;
        this.mCanvasHalfHeight = canvasHeight / 2;
        // Runs after every field is updated, so subclasses see the new size.
        this.onAfterUpdateSurface();
    }
    
    protected void onAfterUpdateSurface()
    {
    }
    
    @Override
    public final void startScene()
    {
        this.onBeforeStartScene();
        
        // The old loop must end before a new thread draws on the same surface, so its flag is
        // cleared before kill(), as in stopScene.
        if (this.mThread != null) {
            this.mIsSceneRunning = false;
            if (this.mThread.isAlive()) this.mThread.kill();
        }
        // A new thread is needed each time, because a Java Thread cannot be started twice.
        this.mThread = new RenderingThread(this);
        
        this.initializeParameters();
        this.initializeDrawingObjects();
        
        // Set only after initializeParameters, which clears it, and before start, so the loop's
        // first check reads true.
        this.mIsSceneRunning = true;
        this.mThread.start();
        // getHandler waits for the looper of the thread just started.
        Message msg = Message.obtain(this.mThread.getHandler(), RenderingThread.HANDLERMESSAGE_RUNSCENE);
        msg.sendToTarget();
    }
    
    protected void onBeforeStartScene()
    {
    }
    
    @Override
    public final void stopScene()
    {
        this.onBeforeStopScene();
        // Must be cleared before kill, so the loop exits and the join returns. Setting the thread
        // to null makes a second stopScene, or a later startScene, skip the kill.
        this.mIsSceneRunning = false;
        if (this.mThread != null) {
            this.mThread.kill();
            this.mThread = null;
        }
    }
    
    protected void onBeforeStopScene()
    {
    }
    
    
    @Override
    public final Boolean getIsSceneRunning()
    {
        // Autoboxed into a Boolean on every call from the render loop.
        return this.mIsSceneRunning;
    }
    
    final public long getSceneTimeInTicks()
    {
        return this.mSceneTimeInTicks;
    }
    
    
    public final void initializeParameters()
    {
        this.mIsSceneRunning = false;
        this.mSceneTimeInTicks = 0;
        this.onAfterInitializeParameters();
    }
    
    protected void onAfterInitializeParameters()
    {
    }
    
    
    public final void incrementClock()
    {
        // Runs on the render thread once per pass, so the first tick passes 1 to the hook.
        this.mSceneTimeInTicks++;
        this.onClockIncremented(this.mSceneTimeInTicks);
    }
    
    protected void onClockIncremented(long timeInTicks)
    {
    }
    
    
    public final void initializeDrawingObjects()
    {
        this.onAfterInitializeDrawingObjects();
    }
    
    protected void onAfterInitializeDrawingObjects()
    {
    }
    
    
    // Draw the next frame using a Canvas.
    public final void renderScene()
    {
        Canvas canvas = null;
        try {
            // Returns null while the surface is not ready. That frame is then skipped, but the
            // clock has already advanced.
            canvas = this.mSurface.lockCanvas();
            if (canvas != null) {
                // Clears the canvas to transparent so each frame starts empty; the three hooks
                // then draw in order.
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                this.onBeforeRenderScene(canvas);
                this.onRenderScene(canvas);
                this.onAfterRenderScene(canvas);
            }
        }
        catch (Exception e) {
            // Drawing errors are only logged, so one failing frame does not end the render loop.
            Log.i("LBug", "Exception e = " + e.getMessage());
            e.printStackTrace();
        }
        finally {
            if (canvas != null) {
                try {
                    // In the finally block, so the canvas is posted and unlocked even if a hook
                    // throws. An IllegalArgumentException from posting is logged and swallowed.
                    this.mSurface.unlockCanvasAndPost(canvas);
                }
                catch (IllegalArgumentException e) {
                    Log.i("LBug", "IllegalArgumentException e = " + e.getMessage());
                    e.printStackTrace();
                    // consume
                }
            }
        }
    }
    
    protected void onBeforeRenderScene(Canvas canvas)
    {
    }
    
    protected void onRenderScene(Canvas canvas)
    {
    }
    
    protected void onAfterRenderScene(Canvas canvas)
    {
    }
    
    
    /**
     * Called by the render thread once the loop ends, and paints the surface opaque black.
     * Exceptions here are not caught.
     */
    final protected void finish()
    {
        Canvas canvas = null;
        try {
            canvas = this.mSurface.lockCanvas();
            if (canvas != null) canvas.drawColor(0xff000000);
        } finally {
            if (canvas != null) this.mSurface.unlockCanvasAndPost(canvas);
        }
    }
    
    
    @Override
    public void release()
    {
        // Only logs; subclasses may override it to free their own objects.
        LogUtil.i("SceneRenderManager.release()");
    }
    
}
