/*
 * Stores a clock face color as a persisted int through a dialog preference, and shows the current
 * time, tinted in that color, as the summary. The dialog hosts a color picker inside a scroll
 * view. Picking a color calls onDialogClosed(true) directly; that offers the color to the change
 * listener, and if the listener accepts it the color is persisted and the summary is repainted.
 * The summary view is only captured during binding, so summary updates before the first bind do
 * nothing.
 */
package android.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.ColorPickerScrollView;
import com.ixdetia.lightningbug.common.ColorPickerView;
import com.ixdetia.lightningbug.common.OnColorChangedListener;

import java.util.Calendar;

/**
 * A {@link Preference} that lets the user pick the clock face color from a dialog.
 */
public class ClockColorPreference extends DialogPreference {
    /**
     * Created anew each time the dialog view is built; onDialogClosed reads the selected color
     * from it, so it must exist before a positive close.
     */
    private ColorPickerView mPicker;
    private TextView mSummary;

    public ClockColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // We want this preference to be saved to the shared preferences file across runs
        setPersistent(true);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The summary view is optional in the layout; when it is absent, mSummary keeps any
        // earlier value or stays null, and updateSummary skips its work.
        View summaryRef = view.findViewById(android.R.id.summary);
        if(summaryRef != null)
            mSummary = (TextView)summaryRef;

        updateSummary();
    }

    private void updateSummary() {
        if(mSummary != null) {
            // Falls back to the default clock face color when nothing has been persisted yet.
            mSummary.setTextColor(
                    getPersistedInt(getContext().getResources().getColor(R.color.CLOCKFACEVIEW_default)));
            mSummary.setText(
                    Preferences.getFormattedTime(getContext(), Calendar.getInstance().getTime()));
        }
    }

    @Override
    protected View onCreateDialogView() {
        OnColorChangedListener colorCallback = new OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                // Close the dialog when the color has been changed.
                ClockColorPreference.this.onDialogClosed(true);
                // onDialogClosed(true) runs before dismiss, so the color is saved while the picker
                // still holds the selection.
                ClockColorPreference.this.getDialog().dismiss();
            }
        };
        // The persisted color, or the default when none is stored, seeds the picker; the default
        // color is also passed on its own.
        mPicker = new ColorPickerView(
                getContext(),
                colorCallback,
                getPersistedInt(getContext().getResources().getColor(R.color.CLOCKFACEVIEW_default)),
                getContext().getResources().getColor(R.color.CLOCKFACEVIEW_default),
                getContext().getResources().getString(R.string.dlgColorPicker_longClickHelp));
        return new ColorPickerScrollView(getContext(), mPicker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            // A listener returning false vetoes the change: nothing is persisted and the summary
            // keeps its old color.
            if(callChangeListener(mPicker.getSelectedColor())) {
                persistInt(mPicker.getSelectedColor());
                updateSummary();
            }
        }
        super.onDialogClosed(positiveResult);
    }
}
