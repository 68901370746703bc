/*
 * Builds the basic settings buttons inside a settings TableLayout and routes their clicks. The
 * buttons are scene or plugin, clock settings, about, orientation, screen brightness and exit.
 * Scene, scene long-click, brightness and exit clicks go through single-slot listener fields to
 * whoever registered; in the shown code that is SceneUiManager. Clock settings and about start
 * activities straight from mContext, and orientation opens a context menu. Size, layered
 * background and grid placement come from SceneUiManager's static helpers. The plugin-manager
 * preference and the current screen orientation decide which buttons appear and in what order.
 * mContext is cast to Activity for the orientation check, so it must be one.
 */
package com.ixdetia.lightningbug.scenes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.TableLayout;

import com.ixdetia.lightningbug.EditPreferencesActivity;
import com.ixdetia.lightningbug.InfoActivity;
import com.ixdetia.lightningbug.MainActivity;
import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.WindowManagerUtil;
import com.ixdetia.lightningbug.common.scenes.SettingsLayoutHandler;

public class BasicSettingsLayoutHandler extends SettingsLayoutHandler {
	/**
	 * Holds at most one listener: setting a new one replaces the old, and setting null turns
	 * notification off.
	 */
	private OnSceneClickListener mSceneClickListener;
	public interface OnSceneClickListener {
		public void onSceneClick();
	}
	public final void setOnSceneClickListener(OnSceneClickListener listener) {
		mSceneClickListener = listener;
	}

	private OnSceneLongClickListener mSceneLongClickListener;
	public interface OnSceneLongClickListener {
		public void onSceneLongClick();
	}
	public final void setOnSceneLongClickListener(OnSceneLongClickListener listener) {
		mSceneLongClickListener = listener;
	}

	private OnScreenBrightnessClickListener mScreenBrightnessClickListener;
	public interface OnScreenBrightnessClickListener {
		public void OnScreenBrightnessClick();
	}
	public final void setOnScreenBrightnessClickListener(OnScreenBrightnessClickListener listener) {
		mScreenBrightnessClickListener = listener;
	}

	private OnExitClickListener mExitClickListener;
	public interface OnExitClickListener {
		public void onExitClick();
	}
	public final void setOnExitClickListener(OnExitClickListener listener) {
		mExitClickListener = listener;
	}

	/**
	 * The shared handlers are created once per instance, so every call to loadSettingsButtons
	 * attaches these same objects to its new buttons.
	 */
	private final OnClickListener btnSceneClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			notifySceneClickListener();
		}
	};

	/**
	 * Returning true consumes the long press, so nothing else reacts to it after the scene
	 * long-click callback.
	 */
	private final OnLongClickListener btnSceneLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			notifySceneLongClickListener();
			return true;
		}
	};

	/**
	 * Opens the preferences screen directly from mContext instead of notifying a listener.
	 */
	private final OnClickListener btnClockSettingsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent l_detailsActivityIntent =
				new Intent(mContext,
							EditPreferencesActivity.class);
			mContext.startActivity(l_detailsActivityIntent);

		}
	};

	private final OnClickListener btnStopClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			 notifyExitClickListener();
		}
	};

	private final OnClickListener btnAboutClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent l_detailsActivityIntent =
				new Intent(mContext,
							InfoActivity.class);
			mContext.startActivity(l_detailsActivityIntent);
		}
	};
	
	/**
	 * The menu is rebuilt each time it opens. Item ids are MainActivity's orientation constants,
	 * so the code that handles the selection must match on those ids. Order values 0 to 2 keep the
	 * items as portrait, landscape, sensor.
	 */
	private final OnCreateContextMenuListener btnOrientationContextMenu 
		= new OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
			menu.setHeaderIcon(R.drawable.ic_logo);
			menu.setHeaderTitle(R.string.MAINACTIVITY_ORIENTATIONMENU_title);
			menu.add(0,
					MainActivity.ORIENTATIONMENU_PORTRAIT,
					0, R.string.MAINACTIVITY_ORIENTATIONMENU_portrait);
			menu.add(0, 
					MainActivity.ORIENTATIONMENU_LANDSCAPE, 
					1, R.string.MAINACTIVITY_ORIENTATIONMENU_landscape);
			menu.add(0, 
					MainActivity.ORIENTATIONMENU_SENSOR, 
					2, R.string.MAINACTIVITY_ORIENTATIONMENU_sensor);
			
			// The option that matches the saved orientation is disabled so it cannot be picked
			// again. getItem indexes follow the add order above. Any other saved value leaves all
			// three enabled.
			int l_currentOrientation = Preferences.getScreenOrientation(view.getContext());
			
			if (l_currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				menu.getItem(0).setEnabled(false);
			} else if (l_currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				menu.getItem(1).setEnabled(false);
			} else if (l_currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
				menu.getItem(2).setEnabled(false);
			}
		}
	};

	private final OnClickListener btnScreenBrightnessClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			notifyScreenBrightnessClickListener();
		}
	};


	/**
	 * mContext and mResources used below come from SettingsLayoutHandler.
	 */
	public BasicSettingsLayoutHandler(Context mContext) {
		super(mContext);
	}

	/**
	 * Creates new buttons on every call and appends them to the table. The scene button always
	 * goes first; the others follow in an order that depends on orientation. Portrait gives scene,
	 * clock settings, about, exit, orientation, brightness. Landscape gives scene, about, exit,
	 * clock settings, orientation, brightness. Brightness is left out in both orders when the
	 * plugin manager is enabled.
	 */
	@Override
	public void loadSettingsButtons(TableLayout settingsTableLayout) {
		Button btnScene = new Button(mContext);
		btnScene.setLayoutParams(SceneUiManager.getSettingsButtonLayoutParams(mContext));
		// With the plugin manager enabled, the scene button shows the plugin icon and has no
		// long-click action. Otherwise it shows the scenes icon, and a long press fires the scene
		// long-click listener.
		if (Preferences.getEnablePluginManager(mContext)) {
			SceneUiManager.setSettingsButtonBackground(mResources, btnScene, R.drawable.btn_ic_plugin);
		} else {
			SceneUiManager.setSettingsButtonBackground(mResources, btnScene, R.drawable.btn_ic_scenes);
			btnScene.setOnLongClickListener(btnSceneLongClickListener);
		}
		btnScene.setOnClickListener(btnSceneClickListener);
		SceneUiManager.addSettingsButtonToLayout(mContext, settingsTableLayout, btnScene);
		
		Button btnClockSettings = new Button(mContext);
		SceneUiManager.setSettingsButtonBackground(mResources, btnClockSettings, R.drawable.btn_ic_clocksettings);
		btnClockSettings.setLayoutParams(SceneUiManager.getSettingsButtonLayoutParams(mContext));
		btnClockSettings.setOnClickListener(btnClockSettingsClickListener);

		Button btnAbout = new Button(mContext);
		SceneUiManager.setSettingsButtonBackground(mResources, btnAbout, R.drawable.btn_ic_info);
		btnAbout.setLayoutParams(SceneUiManager.getSettingsButtonLayoutParams(mContext));
		btnAbout.setOnClickListener(btnAboutClickListener);

		Button btnOrientation = new Button(mContext);
		SceneUiManager.setSettingsButtonBackground(mResources, btnOrientation, R.drawable.btn_ic_to_sensor);
		btnOrientation.setLayoutParams(SceneUiManager.getSettingsButtonLayoutParams(mContext));
		// A plain click opens the orientation context menu
		btnOrientation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.performLongClick();
			}
		});
		// The context menu is attached only to this button, and the click handler above sends its
		// taps here through performLongClick.
		btnOrientation.setOnCreateContextMenuListener(btnOrientationContextMenu);

		// Stays null while the plugin manager is enabled. The add calls below check the same
		// preference before adding it, so a null button is never passed to the layout.
		final Button btnScreenBrightness;
		if (Preferences.getEnablePluginManager(mContext)) {
			btnScreenBrightness = null;
		} else {
			btnScreenBrightness = new Button(mContext);
			SceneUiManager.setSettingsButtonBackground(mResources, btnScreenBrightness, R.drawable.btn_ic_screenbrightness);
			btnScreenBrightness.setLayoutParams(SceneUiManager.getSettingsButtonLayoutParams(mContext));
			btnScreenBrightness.setOnClickListener(btnScreenBrightnessClickListener);
		}

		Button btnExit = new Button(mContext);
		SceneUiManager.setSettingsButtonBackground(mResources, btnExit, R.drawable.btn_ic_exit);
		btnExit.setLayoutParams(SceneUiManager.getSettingsButtonLayoutParams(mContext));
		btnExit.setOnClickListener(btnStopClickListener);

		// Orientation is read at call time. addSettingsButtonToLayout runs the same check to pick
		// the grid shape, so the button order and the grid match.
		if (WindowManagerUtil.getActualOrientation((Activity) mContext) == Configuration.ORIENTATION_PORTRAIT) {
			
			SceneUiManager.addSettingsButtonToLayout(mContext, settingsTableLayout, btnClockSettings);
			SceneUiManager.addSettingsButtonToLayout(mContext, settingsTableLayout, btnAbout);
			
			SceneUiManager.addSettingsButtonToLayout(mContext, settingsTableLayout, btnExit);
			SceneUiManager.addSettingsButtonToLayout(mContext, settingsTableLayout, btnOrientation);
			
			if (!Preferences.getEnablePluginManager(mContext)) {
				SceneUiManager.addSettingsButtonToLayout(mContext, settingsTableLayout, btnScreenBrightness);
			}
		} else {

			SceneUiManager.addSettingsButtonToLayout(mContext, settingsTableLayout, btnAbout);
			SceneUiManager.addSettingsButtonToLayout(mContext, settingsTableLayout, btnExit);
			SceneUiManager.addSettingsButtonToLayout(mContext, settingsTableLayout, btnClockSettings);
			
			SceneUiManager.addSettingsButtonToLayout(mContext, settingsTableLayout, btnOrientation);
			
			if (!Preferences.getEnablePluginManager(mContext)) {
				SceneUiManager.addSettingsButtonToLayout(mContext, settingsTableLayout, btnScreenBrightness);
			}
		}
	}

	/**
	 * Forwards to the registered listener if there is one; with none set, a scene click does
	 * nothing.
	 */
	public final void notifySceneClickListener() {
		if (mSceneClickListener != null) {
			mSceneClickListener.onSceneClick();
		}
	}

	public final void notifySceneLongClickListener() {
		if (mSceneLongClickListener != null) {
			mSceneLongClickListener.onSceneLongClick();
		}
	}

	/**
	 * Protected, unlike the two public scene notifiers above, so only this package and subclasses
	 * can fire brightness and exit events.
	 */
	protected final void notifyScreenBrightnessClickListener() {
		if (mScreenBrightnessClickListener != null) {
			mScreenBrightnessClickListener.OnScreenBrightnessClick();
		}
	}

	protected final void notifyExitClickListener() {
		if (mExitClickListener != null) {
			mExitClickListener.onExitClick();
		}
	}

}
