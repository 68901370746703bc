/*
 * Picks the concrete SceneFactory for a scene id; each subclass then builds that scene's
 * SceneManager through createSceneManager. When the plugin manager preference is on, every id goes
 * to PluginSceneFactory without parsing. Otherwise the id is parsed as an integer: 1 to 6 select
 * built-in factories, and any other outcome gives AuNaturaleFactory.
 */
package com.ixdetia.lightningbug;

import android.content.Context;

import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.plugins.PluginSceneFactory;
import com.ixdetia.lightningbug.scenes.SceneManager;
import com.ixdetia.lightningbug.scenes.builtin.AuNaturaleFactory;
import com.ixdetia.lightningbug.scenes.builtin.BeachAtNightFactory;
import com.ixdetia.lightningbug.scenes.builtin.EarthAttackFactory;
import com.ixdetia.lightningbug.scenes.builtin.MonasteryFactory;
import com.ixdetia.lightningbug.scenes.builtin.SkylineNewYorkFactory;
import com.ixdetia.lightningbug.scenes.builtin.VanDeGraffFactory;

public abstract class SceneFactory {
    /**
     * Context given at construction, kept for subclasses.
     */
    protected final Context mContext;

    public SceneFactory(Context context) { mContext = context ; }

    public static SceneFactory createFactory(Context context, String sceneId) {
        LogUtil.i("SceneFactory.createFactory() - creating factory for: " + sceneId);

        if (Preferences.getEnablePluginManager(context)) {
            return new PluginSceneFactory(context, sceneId);
        }

        // Starts at 1, so an id that fails to parse lands on case 1. For "abc", the stored scene
        // id is also reset to "1". For "7", the default branch returns AuNaturaleFactory but the
        // stored id stays "7".
        int sceneNumber = 1;

        try {
            sceneNumber = Integer.parseInt(sceneId);
        } catch (NumberFormatException ex) {
            Preferences.setSceneId(context, "1");
        }

        switch (sceneNumber) {
            case 1:
                return new AuNaturaleFactory(context);
            case 2:
                return new VanDeGraffFactory(context);
            case 3:
                return new SkylineNewYorkFactory(context);
            case 4:
                return new EarthAttackFactory(context);
            case 5:
                return new MonasteryFactory(context);
            case 6:
                return  new BeachAtNightFactory(context);
            default:
                return new AuNaturaleFactory(context);
        }

    }

    public abstract SceneManager createSceneManager(String sceneId);

}
