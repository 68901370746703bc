/*
 * Defines an abstract store for one sound's settings. It keeps the fixed defaults given at
 * construction, and subclasses supply how the current enabled flag, volume and frequency are read
 * and written.
 */
package com.ixdetia.lightningbug.scenes;

import android.content.Context;

public abstract class SoundsLayoutSettingsProvider {
    protected final Context mContext;
    protected final boolean mEnabledByDefault;
    protected final int mDefaultVolume;
    protected final int mDefaultFrequency;

    public SoundsLayoutSettingsProvider(Context context, boolean enabledByDefault, int defaultVolume) {
        // Without a frequency argument, the default frequency is 0.
        this(context, enabledByDefault, defaultVolume, 0);
    }

    public SoundsLayoutSettingsProvider(Context context, boolean enabledByDefault, int defaultVolume, int defaultFrequency) {
        mContext = context;
        mEnabledByDefault = enabledByDefault;
        mDefaultVolume = defaultVolume;
        mDefaultFrequency = defaultFrequency;
    }

    public final Context getContext() { return mContext; }
    /**
     * The primitive flag is boxed into a Boolean on return, matching the type of the abstract
     * getEnabled.
     */
    public final Boolean getEnabledByDefault() { return mEnabledByDefault; }
    public final int getDefaultVolume() { return mDefaultVolume; }
    public final int getDefaultFrequency() {return mDefaultFrequency; }

    public abstract Boolean getEnabled();
    public abstract int getVolume();
    public abstract int getFrequency();
    public abstract void setEnabled(Boolean value);
    public abstract void setVolume(int value);
    public abstract void setFrequency(int value);
}
