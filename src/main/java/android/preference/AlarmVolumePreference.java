/*
 * Shows a seek bar from 0 to 100 in the dialog, starting at the stored volume or 100 when none is
 * stored. On a positive close it offers the new volume to the change listener and stores it only
 * if the listener accepts.
 */
package android.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A {@link Preference} that lets the user pick the alarm volume, 0 to 100, from a dialog.
 */
public class AlarmVolumePreference extends DialogPreference {
    // The volume used until one is stored, as Preferences.getAlarmVolume reads it.
    private static final int DEFAULT_VOLUME = 100;

    /**
     * Made in onCreateDialogView and read in onDialogClosed, so the dialog view must have been
     * created before the dialog closes.
     */
    private SeekBar mSeekBar;

    public AlarmVolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // We want this preference to be saved to the shared preferences file across runs
        setPersistent(true);
    }

    @Override
    protected View onCreateDialogView() {
        mSeekBar = new SeekBar(getContext());
        // The seek bar's minimum is 0, so setting the maximum alone gives the 0 to 100 range.
        mSeekBar.setMax(100);
        mSeekBar.setProgress(getPersistedInt(DEFAULT_VOLUME));
        return mSeekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            // The change listener can veto the volume. Only an accepted volume is persisted.
            Integer volume = mSeekBar.getProgress();
            if(callChangeListener(volume)) {
                persistInt(volume);
            }
        }
        // Runs on both answers, after any volume has been stored.
        super.onDialogClosed(positiveResult);
    }
}
