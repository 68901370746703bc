package com.ixdetia.lightningbug;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.plugins.LivestreamPreviewUtils;
import com.ixdetia.lightningbug.plugins.PluginDirectoryInitializer;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.util.PackageUtil;

import java.util.Calendar;

/**
 * Shows for about 3 s, then opens MainActivity. On a new install it also records the install info
 * and sets up plugin mode.
 */
public class SplashActivity extends Activity {
    private Handler mHandler = new Handler();
    private Runnable gotoMainActivityRunnable = new Runnable(){
		@Override
		public void run() {
			gotoMainActivity();
		}    	
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Go fullscreen.
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.splash_activity);

		// Hide the navigation bar.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		
		TextView txtVersion = (TextView)findViewById(R.id.SPLASHACTIVITY_txtVersion);
		txtVersion.setText("v"+PackageUtil.getPublicVersionNumber(this));

		if(isNewInstall()){
			updateInstallInfo();
			
			// Initializing the plugin mode and installing the livestream preview videos can be slow,
			// so they are enqueued to run after the splash screen is shown.
			mHandler.post(new Runnable(){
				public void run()
				{
					initializePluginMode();  
					LivestreamPreviewUtils.install(SplashActivity.this);
					// The 3000 ms delay starts only after the setup work ends, so a new install
					// stays on the splash longer.
					mHandler.postDelayed(gotoMainActivityRunnable, 3000);					
				}
			});
		}else{
			// If this is not a new install, we just want to do a quick check to make sure the livestream videos are installed.
			if(LivestreamPreviewUtils.isInstalled(this) == false){
				LivestreamPreviewUtils.install(this);
			}
			mHandler.postDelayed(gotoMainActivityRunnable, 3000);
		}
	}
	
	/**
     * When a new install happens we want to initialize the plugin mode if possible.
     */
    private void initializePluginMode(){
        // Any exception is swallowed. Plugin mode then stays as it was, and the splash still goes
        // on to MainActivity.
        try{        	
        	// If there is a reasonable amount of room, we always initialize plugin mode during the first install.
            if(FileUtil.getAvailableExternalStorage() >= 10){
                PluginDirectory pluginDirectory = PluginDirectory.getCurrent(this);
                // Skipped when a plugin directory already exists, so the existing plugin settings
                // are kept.
                if(pluginDirectory == null){
                    PluginDirectoryInitializer.initialize(this,0);

                    // Select the default scene and turn on the plugin manager.
                	Preferences.setSceneId(this, "e0297837-d5f9-4a1a-91fe-5c46400de8c0");
                	Preferences.setEnablePluginManager(this, true);
                }
            }            
        }catch(Exception ex){    
        	// If all else fails, don't fail.
        }
    }
	
    /**
     * The install date is stored first. If the first version cannot be stored, isNewInstall stays
     * true, and the next launch repeats setup and overwrites the install date.
     */
    private void updateInstallInfo(){
    	// Grab and store the current date in millis because 
    	// we don't want to annoy the user with upsell messages
    	// right at the start.
    	Preferences.putLong(this,
    			getString(R.string.PREFERENCEKEY_installDate),
    			Calendar.getInstance().getTimeInMillis());
    	
        // Grab and store the first version.
        try {
        	PackageInfo packageInfo = getPackageManager().getPackageInfo("com.ixdetia.lightningbug",0);
        	
        	Preferences.putInt(this,R.string.PREFERENCEKEY_firstVersion,packageInfo.versionCode);
        	LogUtil.i("SplashActivity.setFirstVersion() - first version set to:"+packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.e("SplashActivity.setFirstVersion() - could not resolve package name");
		}    	
    }
    
    /**
     * The install counts as new if either key is missing.
     */
    private boolean isNewInstall(){
    	return !Preferences.contains(this, R.string.PREFERENCEKEY_installDate) || !Preferences.contains(this, R.string.PREFERENCEKEY_firstVersion);
    }
    
    private void gotoMainActivity(){
		Intent i = new Intent(SplashActivity.this, MainActivity.class);
		startActivity(i);
		finish();
    }
    
    @Override
    public void finish(){
    	super.finish();
    	try{
    		// Removing the pending callback stops MainActivity from being started after the splash
    		// has already closed.
    		mHandler.removeCallbacks(gotoMainActivityRunnable);
    	}catch(Exception e){}
    }   
}
