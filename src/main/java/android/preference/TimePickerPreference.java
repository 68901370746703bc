/*
 * Lets the user choose a time of day in a dialog TimePicker, persists it as an "H:M" string, and
 * offers static helpers that validate and split such strings. The dialog opens on the next alarm,
 * computed from the stored alarm time, and its title shows that time formatted for display. A
 * listener retitles the dialog as the picker moves. The picker uses 24-hour mode unless the
 * formatted time matches the AM/PM pattern. On a positive close the picker's hour and minute are
 * joined with a colon, persisted, and then passed to the change listener.
 */
package android.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.ixdetia.lightningbug.Global;
import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.common.Constants;
import com.ixdetia.lightningbug.common.StringUtil;

import java.util.Calendar;
import java.util.regex.Matcher;

/**
 * A {@link Preference} that enables the user to choose a time from a {@link TimePicker}.
 */
public class TimePickerPreference extends DialogPreference {
    // Time strings in the form "H:M", e.g. "7:05" or "23:59"
    private static final String VALIDATION_EXPRESSION = "[0-2]*[0-9]:[0-5]*[0-9]";

    private TimePicker mTimePicker;
    /**
     * Builds a Calendar for today's date at the picked hour and minute; it is used only to format
     * the title.
     */
    private TimePicker.OnTimeChangedListener mTimePickerOnTimeChange = new TimePicker.OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker timePicker, int hour, int minute) {

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);

            // getDialog() returns null when no dialog is showing, so the title is only updated
            // when a dialog exists.
            if(TimePickerPreference.this.getDialog() != null)
                TimePickerPreference.this
                        .getDialog()
                        .setTitle(
                                Preferences.getFormattedTime(getContext(), cal.getTime()));
        }
    };

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        // We want this preference to be saved to the shared preferences file across runs
        setPersistent(true);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Titles the dialog with the upcoming alarm, the same time the picker is seeded with in
        // onCreateDialogView.
        Calendar nextAlarm = Global.calculateNextAlarm(Preferences.getAlarmTime(getContext()));
        builder.setTitle(Preferences.getFormattedTime(getContext(), nextAlarm.getTime()));
    }

    @Override
    protected View onCreateDialogView() {
        mTimePicker = new TimePicker(getContext());
        Calendar calInitializeWith = Global.calculateNextAlarm(Preferences.getAlarmTime(getContext()));
        String timeFormat = Preferences.getFormattedTime(getContext(), calInitializeWith.getTime());
        
        // The AM/PM check runs on the formatted time, so the picker's 12/24-hour mode follows the
        // format the app displays. If the pattern is found, the 12-hour view is used.
        Matcher amPmMatch = Constants.AMPM_PATTERN.matcher(timeFormat);
        mTimePicker.setIs24HourView(!amPmMatch.find());
        // The hour comes from HOUR_OF_DAY (0–23), which setCurrentHour takes even when the picker
        // shows a 12-hour view.
        mTimePicker.setCurrentHour(calInitializeWith.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(calInitializeWith.get(Calendar.MINUTE));

        // Keep the dialog title in sync with the chosen time
        mTimePicker.setOnTimeChangedListener(mTimePickerOnTimeChange);
        return mTimePicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        if(positiveResult) {
            // The numbers are not padded: picking 7:05 gives "7:5". That still passes validation
            // because [0-5]* may match nothing.
            String timeString = mTimePicker.getCurrentHour() + ":" + mTimePicker.getCurrentMinute();
            persistString(timeString);
            // Unlike the color preference, the value is persisted before the listener runs and the
            // listener's result is ignored, so a listener cannot veto the save.
            callChangeListener(timeString);
        }

        super.onDialogClosed(positiveResult);
    }

    public static boolean isValidTimeString(String time) {
        // Null or empty strings fail before the regex. String.matches needs the whole string to
        // match, so "7:5" and "23:59" pass but "7:5 " does not.
        return !StringUtil.isNullOrEmpty(time) && time.matches(VALIDATION_EXPRESSION);
    }

    public static int parseHour(String time) {
        if(time == null) {
            throw new NumberFormatException("Time cannot be null.");
        }

        if(!time.matches(VALIDATION_EXPRESSION)) {
            throw new NumberFormatException(time + " is not a valid format for this function.");
        }

        // The validated form holds exactly one colon between digit runs, so split yields two
        // tokens.
        String[] timeTokens = time.split(":");
        return Integer.parseInt(timeTokens[0]);
    }

    public static int parseMinute(String time) {
        if(time == null) {
            throw new NumberFormatException("Time cannot be null.");
        }

        if(!time.matches(VALIDATION_EXPRESSION)) {
            throw new NumberFormatException(time + " is not a valid format for this function.");
        }

        String[] timeTokens = time.split(":");
        return Integer.parseInt(timeTokens[1]);
    }

    public static long parseTime(String time) {
        if(time == null) {
            throw new NumberFormatException("Time cannot be null.");
        }

        if(!time.matches(VALIDATION_EXPRESSION)) {
            throw new NumberFormatException(time + " is not a valid format for this function.");
        }

        String[] timeTokens = time.split(":");
        // Gives milliseconds since midnight, computed in int and widened to long. For example,
        // "7:30" gives 7*3,600,000 + 30*60,000 = 27,000,000.
        return ( Integer.parseInt(timeTokens[0]) * 60 * 60 * 1000 ) + (Integer.parseInt(timeTokens[1]) * 60 * 1000);
    }
}
