/*
 * Wraps a plugin's rendering object, loaded by class name, behind the app's ISceneRenderManager
 * and OnSoundEventListener interfaces using reflection. The constructor picks a class loader and
 * builds the object through its (Context, String, String) constructor, passing the options as XML.
 * It looks up each method once: the interface methods on the interfaces that ClassUtil finds on
 * the rendering class by interface name, and getOptionsXml on the class itself. Every forwarding
 * call catches any Exception, logs it and returns, so plugin failures after construction do not
 * reach the caller. DexClassLoaderCache shares one loader per apk path across adapters.
 */
package com.ixdetia.lightningbug.plugins;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;

import com.ixdetia.lightningbug.common.ClassUtil;
import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.common.dtos.SceneOptionsCollection;
import com.ixdetia.lightningbug.common.plugins.OnSoundEventListener;
import com.ixdetia.lightningbug.common.scenes.ISceneRenderManager;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class SceneRenderManagerAdapter implements ISceneRenderManager, OnSoundEventListener {
	private Object mActualManager;

	private Method mUpdateSurface;
	private Method mRelease;
	private Method mOnSoundEvent;
	private Method mStartScene;
	private Method mStopScene;
	private Method mGetOptionsXml;
	private Method mGetIsSceneRunning;

	public SceneRenderManagerAdapter(
			Context context, String sceneId, SceneOptionsCollection sceneOptions,
			String apkName, String renderingClassName)
			throws PackageManager.NameNotFoundException, ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalAccessException, InstantiationException, IllegalArgumentException, InvocationTargetException {

		// A rendering class from the plugin's downloaded apk is loaded through that apk's dex loader;
		// with no apk named, the app's own classes are used.
		ClassLoader classLoader = StringUtil.isNullOrEmpty(apkName) ? context.getClassLoader()
				: DexClassLoaderCache.getLoader(FileUtil.getPluginApk(context, apkName).getAbsolutePath(), FileUtil.getPluginDexOutputRoot(context).getAbsolutePath(), context.getClassLoader());
		// An unknown name throws ClassNotFoundException, which the constructor declares rather
		// than catches, so a failed load aborts construction.
		Class<?> renderingClass = classLoader.loadClass(renderingClassName);
		
		// The plugin class must declare exactly this (Context, String, String) constructor,
		// otherwise NoSuchMethodException propagates.
		Constructor<?> renderingClassConstructor = renderingClass.getDeclaredConstructor(Context.class, String.class, String.class);
				
		// An exception inside the plugin's constructor surfaces here as InvocationTargetException.
		mActualManager = renderingClassConstructor.newInstance(context, sceneId, SceneOptionsCollection.toXml(sceneOptions));
		
		Class<?> iSrmClass = ClassUtil.findInterface(renderingClass, ISceneRenderManager.class.getName());
		Class<?> iOseClass = ClassUtil.findInterface(renderingClass, OnSoundEventListener.class.getName());
		
		// Both interfaces are required; a class lacking either is reported as
		// ClassNotFoundException naming the apk and class.
		if (iSrmClass == null) {
			throw new ClassNotFoundException("Rendering class: " + apkName + "." + renderingClass.getName() + " does not implement ISceneRenderManager.");
		}

		if (iOseClass == null) {
			throw new ClassNotFoundException("Rendering class: " + apkName + "." + renderingClass.getName() + " does not implement OnSoundEventListener.");
		}
		
		// getOptionsXml belongs to neither interface, so it is found on the rendering class itself
		// and must be public there.
		mGetOptionsXml = renderingClass.getMethod("getOptionsXml");
		mStartScene = iSrmClass.getDeclaredMethod("startScene");
		mGetIsSceneRunning = iSrmClass.getDeclaredMethod("getIsSceneRunning");
		mOnSoundEvent = iOseClass.getDeclaredMethod("onSoundEvent", String.class);
		mStopScene = iSrmClass.getDeclaredMethod("stopScene");
		mRelease = iSrmClass.getDeclaredMethod("release");
		// The parameter types are primitive ints; invoke unboxes the Integer arguments that the
		// varargs call builds.
		mUpdateSurface = iSrmClass.getDeclaredMethod("updateSurface", SurfaceHolder.class, int.class, int.class);
	}
	
	public SceneOptionsCollection configuredOptions(SceneOptionsCollection defaultOptions) {
		SceneOptionsCollection configuredOptions = null;
		
		try {
			// Any exception from the reflective call or the XML parse returns the defaults passed
			// in instead.
			String configuredXml = (String)mGetOptionsXml.invoke(mActualManager);			
			configuredOptions = SceneOptionsCollection.fromXml(configuredXml);
		}
		catch(Exception e) {
			LogUtil.e("SceneRenderManagerAdapter.getOptionsXml() - " + e.getClass().getName() + ": " + e.getMessage());
			e.printStackTrace();
			configuredOptions = defaultOptions;
		}
		
		return configuredOptions;
	}

	@Override
	public Boolean getIsSceneRunning() {
		// Starts as false so a failed reflective call reports the scene as not running.
		Boolean result = false;
		
		try {
			result = (Boolean)mGetIsSceneRunning.invoke(mActualManager);
		}
		catch(Exception e) {
			LogUtil.e("SceneRenderManagerAdapter.getIsSceneRunning() - " + e.getClass().getName() + ": " + e.getMessage());
			e.printStackTrace();
		}
		
		return result;
	}
	
	@Override
	public void startScene() {
		try {
			mStartScene.invoke(mActualManager);
		}
		catch(Exception e) {
			LogUtil.e("SceneRenderManagerAdapter.startScene() - " + e.getClass().getName() + ": " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void onSoundEvent(String newEventName) {
		try {
			mOnSoundEvent.invoke(mActualManager, newEventName);
		}
		catch(Exception e) {
			LogUtil.e("SceneRenderManagerAdapter.onSoundEvent() - " + e.getClass().getName() + ": " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void stopScene() {
		try {
			mStopScene.invoke(mActualManager);
		}
		catch(Exception e) {
			LogUtil.e("SceneRenderManagerAdapter.stopScene() - " + e.getClass().getName() + ": " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void updateSurface(final SurfaceHolder holder, final int height, final int width) {
		try {
			mUpdateSurface.invoke(mActualManager, holder, height, width);
		}
		catch(Exception e) {
			LogUtil.e("SceneRenderManagerAdapter.updateSurface() - " + e.getClass().getName() + ": " + e.getMessage());
			e.printStackTrace();
		}		
	}

	@Override
	public void release() {
		try {
			// Releasing the plugin object leaves its class loader in DexClassLoaderCache until
			// that cache's own release() runs.
			mRelease.invoke(mActualManager);
		}
		catch(Exception e) {
			LogUtil.e("SceneRenderManagerAdapter.release() - " + e.getClass().getName() + ": " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/* Caches DexClassLoaders by path so each one is created only once.
	 * The cached loaders are dropped through release(). */
	public static class DexClassLoaderCache {
		/**
		 * Keyed by apk path only; once a loader exists for a path, the optimized path and parent
		 * of later calls for it are ignored.
		 */
		private static final HashMap<String, DexClassLoader> loaders;
		
		static {
			loaders = new HashMap<String, DexClassLoader>();
		}
		
		public static DexClassLoader getLoader(final String path, final String optimizedPath, ClassLoader parent) {
			// Locking the map makes the check and the insert one step, so two threads asking for
			// the same path get the same loader.
			synchronized(loaders) {
				if (!loaders.containsKey(path)) {
					loaders.put(path, new DexClassLoader(path, optimizedPath, null, parent));
				}
				return loaders.get(path);
			}
		}
		
		public static void release() {
			LogUtil.d("DexClassLoaderCache.release()");
			synchronized(loaders) {
				// Clearing only drops the map's references; classes already loaded stay reachable
				// while adapters still hold their objects.
				loaders.clear();
			}
		}
	}
}
