/*
 * Owns a scene's settings and sounds layout handlers, fills their TableLayouts and passes button
 * events up. It implements the BasicSettingsLayoutHandler listener interfaces and registers itself
 * on the handler it creates. Each click therefore travels from handler to this class to the one
 * listener registered here. Either handler can be wrapped by decorators: each new decorator takes
 * the current head and becomes the object the load methods call. Tables must be supplied through
 * setTblSettings and setTblSounds, or the load methods do nothing. Static helpers give every
 * settings button the same size, layered background and grid placement.
 */
package com.ixdetia.lightningbug.scenes;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ixdetia.lightningbug.BitmapCache;
import com.ixdetia.lightningbug.Global;
import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.WindowManagerUtil;
import com.ixdetia.lightningbug.common.scenes.SettingsLayoutDecorator;
import com.ixdetia.lightningbug.common.scenes.SettingsLayoutHandler;
import com.ixdetia.lightningbug.common.scenes.SettingsLayoutHandler.OnReloadSceneListener;
import com.ixdetia.lightningbug.scenes.BasicSettingsLayoutHandler.OnExitClickListener;
import com.ixdetia.lightningbug.scenes.BasicSettingsLayoutHandler.OnSceneClickListener;
import com.ixdetia.lightningbug.scenes.BasicSettingsLayoutHandler.OnSceneLongClickListener;
import com.ixdetia.lightningbug.scenes.BasicSettingsLayoutHandler.OnScreenBrightnessClickListener;
import com.ixdetia.lightningbug.scenes.builtin.BuiltinSoundsLayoutDecorator;

import java.util.ArrayList;
import java.util.List;

public class SceneUiManager implements
		OnReloadSceneListener,
		OnSceneClickListener,
		OnSceneLongClickListener,
		OnScreenBrightnessClickListener,
		OnExitClickListener {

	public interface OnEnablePluginsClickListener {
		void onEnablePluginsClick();
	}

	/**
	 * loadSettingsButtons passes this to addSettingsButtonToLayout, which casts it to Activity, so
	 * it must be an Activity.
	 */
	private final Context mContext;
	/**
	 * Head of the settings decorator chain; it starts as the BasicSettingsLayoutHandler built in
	 * the constructor.
	 */
	private SettingsLayoutHandler mSettingsLayoutHandler;
	/**
	 * Head of the sounds decorator chain; it starts as a plain SoundsLayoutHandler and is the
	 * object release() calls.
	 */
	private SoundsLayoutHandler mSoundsLayoutHandler;
	private OnEnablePluginsClickListener mEnablePluginsClickListener;

	protected final void notifyEnablePluginsClickListener() {
		if (mEnablePluginsClickListener != null) {
			mEnablePluginsClickListener.onEnablePluginsClick();
		}
	}

	public final void setOnEnablePluginsClickListener(OnEnablePluginsClickListener listener) {
		mEnablePluginsClickListener = listener;
	}

	private final OnClickListener btnEnablePluginsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			notifyEnablePluginsClickListener();
		}
	};

	/**
	 * Null until the setters run, and each load method returns without doing anything while its
	 * table is null.
	 */
	protected TableLayout tblSettings;
	protected TableLayout tblSounds;

	private OnReloadSceneListener mReloadSceneListener;
	protected final void notifyReloadSceneListener() {
		if (mReloadSceneListener != null) {
			mReloadSceneListener.onReloadScene();
		}
	}
	public final void setOnReloadSceneListener(OnReloadSceneListener listener) {
		mReloadSceneListener = listener;
	}

	private OnSceneClickListener mSceneClickListener;
	protected final void notifySceneClickListener() {
		if (mSceneClickListener != null) {
			mSceneClickListener.onSceneClick();
		}
	}
	public final void setOnSceneClickListener(OnSceneClickListener listener) {
		mSceneClickListener = listener;
	}

	private OnSceneLongClickListener mSceneLongClickListener;
	public final void notifySceneLongClickListener() {
		if (mSceneLongClickListener != null) {
			mSceneLongClickListener.onSceneLongClick();
		}
	}
	public final void setOnSceneLongClickListener(OnSceneLongClickListener listener) {
		mSceneLongClickListener = listener;
	}

	private OnScreenBrightnessClickListener mScreenBrightnessClickListener;
	protected final void notifyScreenBrightnessClickListener() {
		if (mScreenBrightnessClickListener != null) {
			mScreenBrightnessClickListener.OnScreenBrightnessClick();
		}
	}
	public final void setOnScreenBrightnessClickListener(OnScreenBrightnessClickListener listener) {
		mScreenBrightnessClickListener = listener;
	}

	private OnExitClickListener mExitClickListener;
	protected final void notifyExitClickListener() {
		if (mExitClickListener != null) {
			mExitClickListener.onExitClick();
		}
	}
	public final void setOnExitClickListener(OnExitClickListener listener) {
		mExitClickListener = listener;
	}

	/**
	 * Callbacks from the settings handler: each one forwards to this object's own listener, so the
	 * event is dropped when that listener is null.
	 */
	@Override
	public void onReloadScene() {
		notifyReloadSceneListener();
	}

	@Override
	public void onSceneClick() {
		notifySceneClickListener();
	}

	@Override
	public void onSceneLongClick() {
		notifySceneLongClickListener();
	}

	@Override
	public void OnScreenBrightnessClick() {
		notifyScreenBrightnessClickListener();
	}

	@Override
	public void onExitClick() {
		notifyExitClickListener();
	}

	/**
	 * The decorator wraps the current head and replaces it. For example, after decorating with A
	 * and then B, loadSettingsButtons calls B, which holds A, which holds the basic handler.
	 */
	public void decorateSettingsLayout(SettingsLayoutDecorator decorator) {
		decorator.setDecoratedHandler(mSettingsLayoutHandler);
		mSettingsLayoutHandler = decorator;
	}

	public void decorateSoundsLayout(SoundsLayoutDecorator decorator) {
		decorator.setDecoratedHandler(mSoundsLayoutHandler);
		mSoundsLayoutHandler = decorator;
	}

	/**
	 * Lists the built-in sound decorators from the head inward. It stops at the first handler that
	 * is not one, so built-in decorators below any other kind are not returned. An empty list
	 * means the head is not a built-in decorator.
	 */
	public List<BuiltinSoundsLayoutDecorator> getSoundDecorators() {
		List<BuiltinSoundsLayoutDecorator> decorators = new ArrayList<>();

		// Walk the decorator chain while it consists of built-in sound decorators
		SoundsLayoutHandler handler = mSoundsLayoutHandler;
		boolean retrievingDecorators = true;
		while (retrievingDecorators) {
			if (handler != null && handler instanceof BuiltinSoundsLayoutDecorator) {
				decorators.add((BuiltinSoundsLayoutDecorator) handler);
				handler = ((BuiltinSoundsLayoutDecorator) handler).getDecoratedHandler();
			} else {
				retrievingDecorators = false;
			}
		}

		return decorators;
	}

	/**
	 * Global.removeViewsFromRows runs on the table before it is stored, ahead of any load that
	 * adds buttons to it.
	 */
	public void setTblSettings(TableLayout tblSettings) {
		Global.removeViewsFromRows(tblSettings);
		this.tblSettings = tblSettings;
	}

	/**
	 * The handler chain adds its buttons first. Then, only while the plugin manager is disabled, a
	 * highlighted plugin button is added last; clicking it fires the enable-plugins listener.
	 */
	public void loadSettingsButtons() {
		if (tblSettings != null) {
			mSettingsLayoutHandler.loadSettingsButtons(tblSettings);

			if (!Preferences.getEnablePluginManager(mContext)) {
				Button btnEnablePlugins = new Button(mContext);
				setSettingsButtonBackgroundHighlighted(mContext.getResources(), btnEnablePlugins, R.drawable.btn_ic_plugin);
				btnEnablePlugins.setLayoutParams(getSettingsButtonLayoutParams(mContext));
				btnEnablePlugins.setOnClickListener(btnEnablePluginsClickListener);
				addSettingsButtonToLayout(mContext, tblSettings, btnEnablePlugins);
			}
		}
	}

	/**
	 * The listeners are set on the basic handler itself, not on any decorator that wraps it later.
	 */
	public SceneUiManager(Context context) {
		mContext = context;

		BasicSettingsLayoutHandler settings = new BasicSettingsLayoutHandler(context);
		settings.setOnReloadSceneListener(this);
		settings.setOnSceneClickListener(this);
		settings.setOnSceneLongClickListener(this);
		settings.setOnExitClickListener(this);
		settings.setOnScreenBrightnessClickListener(this);
		mSettingsLayoutHandler = settings;

		SoundsLayoutHandler sounds = new SoundsLayoutHandler(context);
		mSoundsLayoutHandler = sounds;
	}

	public void setTblSounds(TableLayout tblSounds) {
		Global.removeViewsFromRows(tblSounds);
		this.tblSounds = tblSounds;
	}

	public void loadSoundButtons() {
		if (tblSounds == null)
			return;

		mSoundsLayoutHandler.loadSoundButtons(tblSounds);
	}

	/**
	 * Sizes each button to 86 dp square with -4 dp margins on all sides, so neighbouring buttons
	 * overlap. At density 2.0 that gives 172 px and -8 px; the int cast truncates, so density 1.5
	 * gives 129 px and -6 px. TableRow params are returned as the LinearLayout type they extend.
	 */
	public static LinearLayout.LayoutParams getSettingsButtonLayoutParams(Context context) {
		TableRow.LayoutParams lp = new TableRow.LayoutParams();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		lp.width = (int) (metrics.density * 86f);
		lp.height = (int) (metrics.density * 86f);

		int iMargin = (int) (metrics.density * -4f);
		lp.topMargin = iMargin;
		lp.rightMargin = iMargin;
		lp.bottomMargin = iMargin;
		lp.leftMargin = iMargin;

		return lp;
	}

	/**
	 * Stacks four layers from bottom to top: background, burst, the button's own icon, glass. The
	 * pressed state swaps only the background and reuses the other three drawables. The pressed
	 * entry is added first because StateListDrawable picks the first matching entry, and the empty
	 * state set matches every state.
	 */
	public static void setSettingsButtonBackground(Resources resources, View view, int imageResourceId) {
		Drawable[] lld = new Drawable[4];
		Drawable[] lldPressed = new Drawable[4];

		lld[0] = new BitmapDrawable(resources, BitmapCache.getBitmap(resources, R.drawable.btn_bg_normal));
		lld[1] = new BitmapDrawable(resources, BitmapCache.getBitmap(resources, R.drawable.btn_fg_burst));
		// The icon is decoded on every call instead of going through BitmapCache like the shared
		// layers.
		lld[2] = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, imageResourceId));
		lld[3] = new BitmapDrawable(resources, BitmapCache.getBitmap(resources, R.drawable.btn_fg_glass));

		lldPressed[0] = new BitmapDrawable(resources, BitmapCache.getBitmap(resources, R.drawable.btn_bg_pressed));
		lldPressed[1] = lld[1];
		lldPressed[2] = lld[2];
		lldPressed[3] = lld[3];

		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_pressed }, new LayerDrawable(lldPressed));
		sld.addState(new int[] { }, new LayerDrawable(lld));

		view.setBackground(sld);
	}

	/**
	 * Same layering as setSettingsButtonBackground, except the unpressed background uses the focus
	 * image; the pressed state looks the same as on a normal button.
	 */
	public static void setSettingsButtonBackgroundHighlighted(Resources resources, View view, int imageResourceId) {
		Drawable[] lld = new Drawable[4];
		Drawable[] lldPressed = new Drawable[4];

		lld[0] = new BitmapDrawable(resources, BitmapCache.getBitmap(resources, R.drawable.btn_bg_focus));
		lld[1] = new BitmapDrawable(resources, BitmapCache.getBitmap(resources, R.drawable.btn_fg_burst));
		lld[2] = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, imageResourceId));
		lld[3] = new BitmapDrawable(resources, BitmapCache.getBitmap(resources, R.drawable.btn_fg_glass));

		lldPressed[0] = new BitmapDrawable(resources, BitmapCache.getBitmap(resources, R.drawable.btn_bg_pressed));
		lldPressed[1] = lld[1];
		lldPressed[2] = lld[2];
		lldPressed[3] = lld[3];

		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_pressed }, new LayerDrawable(lldPressed));
		sld.addState(new int[] { }, new LayerDrawable(lld));

		view.setBackground(sld);
	}

	/**
	 * Casts context to Activity to read orientation. Portrait and landscape pass different grid
	 * arguments (2, 4 versus 3, 3) to Global.addViewToTableInColumnOrder, where their meaning is
	 * defined.
	 */
	public static void addSettingsButtonToLayout(Context context, TableLayout settingsTableLayout, View settingsButton) {
		if (WindowManagerUtil.getActualOrientation((Activity) context) == Configuration.ORIENTATION_PORTRAIT) {
			Global.addViewToTableInColumnOrder(context, settingsTableLayout, settingsButton, 2, 4);
		} else {
			Global.addViewToTableInColumnOrder(context, settingsTableLayout, settingsButton, 3, 3);
		}
	}

	/**
	 * Only the sounds handler is released here; the settings handler gets no release call.
	 */
	public void release() {
		LogUtil.i("SceneUiManager.release()");
		mSoundsLayoutHandler.releaseSoundFx();
	}
}
