/*
 * Runs a scene's render loop on a dedicated Looper thread. SceneRenderManager starts the thread
 * and then posts HANDLERMESSAGE_RUNSCENE through getHandler. handleMessage then ticks the clock
 * and renders every 25 ms until the manager's running flag is false, and after that draws the
 * closing black frame. The thread and its handler both hold the manager only through weak
 * references. kill waits for the running message to return, so the caller must clear the running
 * flag first or the join never ends.
 */
package com.ixdetia.lightningbug.common.scenes;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.ixdetia.lightningbug.common.LogUtil;

import java.lang.ref.WeakReference;

public class RenderingThread extends HandlerThread
{
    public   static final int     HANDLERMESSAGE_RUNSCENE = 1;
    
    /**
     * The loop sleeps this long after each frame, so there are at most 40 frames per second, and
     * drawing time lowers that.
     */
    public   static final int     WORLD_TICKINTERVAL_IN_MILLISECONDS = 25;

    private WeakReference<SceneRenderManager> mRenderingManager;
    private RenderingThreadHandler mHandler;
    
    public RenderingThread(SceneRenderManager renderingManager)
    {
        super("RenderingThread");

        mRenderingManager = new WeakReference<SceneRenderManager>(renderingManager);
    }
    
    public Handler getHandler()
    {
        // Created lazily, once. getLooper waits for the thread's looper to exist, and it has none
        // before start(), so this must be called after the thread is started.
        if (this.mHandler == null) this.mHandler = new RenderingThreadHandler(this.getLooper(), this.mRenderingManager.get());
        return this.mHandler;
    }
    
    public void kill()
    {
        LogUtil.i("RenderingThread.kill() - starting");

        // Lets the message already running finish, then ends the looper so the thread's run method
        // returns.
        quitSafely();

        boolean retry = true;
        while (retry) {
            // A thread joining itself would wait forever, so this is refused.
            if (Thread.currentThread() == this) throw new RuntimeException("Can't wait for myself");
            try {
                // Interrupts are ignored and the join is retried until the thread has really
                // ended.
                join();
                retry = false;
            } catch (InterruptedException e) {}
        }
        
        LogUtil.i("RenderingThread.kill() - thread killed");

    }
    
    /**
     * Static, so it keeps no implicit reference to the thread; the manager is held weakly here as
     * well.
     */
    static class RenderingThreadHandler extends Handler
    {
        private WeakReference<SceneRenderManager> mRenderingManager;
        
        public RenderingThreadHandler(Looper looper, SceneRenderManager renderingManager)
        {
            super(looper);
            mRenderingManager = new WeakReference<SceneRenderManager>(renderingManager);
        }
        
        // Initiates the processing ... started by sending a Message to the thread's handler.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
            case HANDLERMESSAGE_RUNSCENE:
                LogUtil.i("RenderingThread.HANDLERMESSAGE_RUNSCENE");
                SceneRenderManager renderingManager = mRenderingManager.get();
                if (renderingManager != null) {
                    // The clock is advanced before the flag is checked, so the stopping pass still
                    // adds a tick. If the flag clears after 3 frames, the tick count ends at 4.
                    do {
                        renderingManager.incrementClock();
                        if (renderingManager.getIsSceneRunning()) {
                            renderingManager.renderScene();
                            SystemClock.sleep(WORLD_TICKINTERVAL_IN_MILLISECONDS);
                        } else {
                            break;
                        }
                    } while (true);
                }
                // if not running, let the scene finish (draw black)
                renderingManager = mRenderingManager.get();
                // The reference is read again because it may have been cleared while the loop ran.
                if (renderingManager != null) renderingManager.finish();
                break;
            }
        }
    }

}
