/*
 * Base for objects that add settings to a TableLayout and can signal that the scene should reload,
 * through one optional listener.
 */
package com.ixdetia.lightningbug.common.scenes;

import android.content.Context;
import android.content.res.Resources;
import android.widget.TableLayout;

public abstract class SettingsLayoutHandler
{
    /**
     * The context.
     */
    protected final Context mContext;

    /**
     * The application's resources.
     */
    protected final Resources mResources;
    
    private OnReloadSceneListener mReloadSceneListener;
    
    final public void notifyReloadSceneListener()
    {
        // Reading the field once means the null check and the call use the same listener.
        OnReloadSceneListener listener = this.mReloadSceneListener;
        if (listener != null) listener.onReloadScene();
    }

    /**
     * Sets a listener for the reload scene event.
     *
     * @param listener  the OnReloadSceneListener instance
     */

    final public void setOnReloadSceneListener(OnReloadSceneListener listener)
    {
        // Only one listener is kept: a new one replaces the old, and null removes it.
        this.mReloadSceneListener = listener;
    }

    public SettingsLayoutHandler(Context context)
    {
        super();
        this.mContext = context;
        // The context must not be null; its resources are fetched once and kept.
        this.mResources = context.getResources();
    }

    /**
     * Adds nothing by default; subclasses add their own rows to the layout.
     */
    public void loadSettingsButtons(TableLayout layout)
    {

    }

    public interface OnReloadSceneListener
    {
        void onReloadScene();
    }
}
