/*
 * Hosts a drawing surface and hands it to a scene render manager. Surface callbacks track whether
 * a surface exists and record a size that fits the device orientation. startScene attaches a
 * manager only once a surface exists, and surfaceDestroyed stops and releases it, so a manager
 * never outlives its surface. While no manager is attached, each surfaceChanged call fires the
 * ready listener instead, which gives the owner its moment to call startScene.
 */
package com.ixdetia.lightningbug;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.WindowManagerUtil;
import com.ixdetia.lightningbug.common.scenes.ISceneRenderManager;

public class SceneSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    public interface OnSurfaceReadyListener {
        public void onSurfaceReady();
    }
    private void notifySurfaceReadyListener(){
    	if(mSurfaceReadyListener != null){
    		mSurfaceReadyListener.onSurfaceReady();
    	}
    }
    /**
     * Holds one optional listener; a later set replaces the earlier one, and null turns the
     * callback off.
     */
    private OnSurfaceReadyListener mSurfaceReadyListener;
    public void setOnSurfaceReadyListener(OnSurfaceReadyListener l){
    	mSurfaceReadyListener = l;
    }
    	
    private SurfaceHolder mSurface;
    /**
     * True from surfaceCreated or surfaceChanged until surfaceDestroyed; startScene does nothing
     * while it is false.
     */
    private boolean mHasSurface = false;
    /**
     * Width and height chosen by surfaceChanged; they stay 0 until the first surfaceChanged, and
     * startScene passes whatever they hold.
     */
    private int mLatestWidth;
    private int mLatestHeight;

    private ISceneRenderManager mRenderingManager;

    public SceneSurfaceView(Context context) {
    	super(context);
    	initialize();
    }
    public SceneSurfaceView(Context context, AttributeSet attributeSet){
    	super(context,attributeSet);
    	initialize();
    }
    /**
     * Both constructors route through here, so the view is always registered for its holder's
     * surface callbacks.
     */
    private void initialize(){
        mSurface = getHolder();
        mSurface.addCallback(this);
        mHasSurface = false;    	
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        LogUtil.i("SceneSurfaceView.surfaceChanged()");
        // This gets called after surfaceCreated.
        mHasSurface = true;
        
        // Use the reported size only when it matches the orientation; otherwise fall back to the display metrics.
    	int device_orientation = WindowManagerUtil.getActualOrientation((Activity)this.getContext());
    	// For example, in landscape a reported 1280x720 is kept, but a reported 720x1280 is
    	// replaced by the display metrics. The orientation lookup above casts the view's context,
    	// so the view must live in an Activity.
    	if(device_orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
    		if(width>height){
    			mLatestWidth = width;
    			mLatestHeight = height;
    		}else{
    	        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
    	        mLatestWidth = displaymetrics.widthPixels;
    	        mLatestHeight = displaymetrics.heightPixels;
    		}
    	}else{
    		if(width<height){
    			mLatestWidth = width;
    			mLatestHeight = height;
    		}else{
    	        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
    	        mLatestWidth = displaymetrics.widthPixels;
    	        mLatestHeight = displaymetrics.heightPixels;
    		}
    	}    	

        // With a manager attached, the new size is passed on only while the main menu reports
        // closed. With none attached, the owner is told the surface is ready, and this repeats on
        // every size change until a scene starts.
        if (mRenderingManager != null) {
        	if(MainActivity.getIsMenuClosed())
        		mRenderingManager.updateSurface(holder, mLatestWidth, mLatestHeight);
        }else{
        	notifySurfaceReadyListener();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.i("SceneSurfaceView.surfaceCreated()");
        mHasSurface = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.i("SceneSurfaceView.surfaceDestroyed()");
        mHasSurface = false;
        // Stopping here keeps the manager from drawing to a holder that no longer has a surface.
        stopScene();
    }
    
    public boolean getHasSurface(){
    	return mHasSurface;
    }
    
    public void startScene(ISceneRenderManager renderingManager) {
        LogUtil.i("SceneSurfaceView.startScene()");
        // A second call while a manager is attached is ignored, so switching scenes needs
        // stopScene first. The new manager gets the holder and size before it starts.
        if (mHasSurface && mRenderingManager == null) {
            mRenderingManager = renderingManager;
            mRenderingManager.updateSurface(mSurface, mLatestWidth,
            		mLatestHeight);
            mRenderingManager.startScene();
        }        
    }
    
    public void stopScene(){
        LogUtil.i("SceneSurfaceView.stopScene()");
    	// Stops, then releases, then clears the field so a later startScene can attach a new
    	// manager; with no manager this does nothing.
    	if(mRenderingManager != null){
    		mRenderingManager.stopScene();
    		mRenderingManager.release();
    		mRenderingManager = null;
    	}
    }
    public boolean getIsSceneRunning(){
    	if(mRenderingManager == null)
    		return false;
    	return mRenderingManager.getIsSceneRunning();    	
    }
}
