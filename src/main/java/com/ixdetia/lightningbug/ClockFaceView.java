/*
 * A RelativeLayout that shows a clock face: time with separate AM/PM labels, date, alarm icon,
 * snooze label, sleep countdown text, a clock pad image and an overlay image whose visibility and
 * alpha callers set. onResume() rebuilds the child views from preferences (layout type from
 * orientation and the fullscreen flag, time layout chosen by font name), then refreshes time,
 * alarm and snooze state and pad visibility. While attached, the view listens for system time
 * broadcasts, app alarm broadcasts and an EventBus event, each of which refreshes the shared
 * Calendar or the indicators. The view fields stay null until setClockView() inflates them, so
 * onResume() has to run before any receiver or public setter writes to them.
 */
package com.ixdetia.lightningbug;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdetia.lightningbug.common.Constants;
import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.common.WindowManagerUtil;

import java.util.Calendar;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClockFaceView extends RelativeLayout {
	/**
	 * Shared by the time receiver and updateTime(); replaced on a timezone change and set to the
	 * current millis before every redraw.
	 */
	Calendar mCalendar;

	/**
	 * Empty marker event; posting it on the default EventBus makes each attached view refresh its
	 * alarm and snooze indicators.
	 */
	public static class UpdateClockFunctionsEvent {}

	public ClockFaceView(Context context) {
		super(context);
		initialize(context);
	}

	public ClockFaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ClockFaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Caches Resources for the disabled color and for the identifier lookups in getTimeLayoutId().
	 */
	private void initialize(Context context) {
		mCalendar = Calendar.getInstance();

		mResources = this.getResources();
	}

	/**
	 * setClockView() comes first because it inflates the views that the three following updates
	 * write to.
	 */
	public void onResume() {
		setClockView();
		updateTime();
		updateClockFunctions();
		updateClockPad();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		registerTimeTickReveiver();
		registerClockFunctionsReceiver();

        // Paired with the unregister in onDetachedFromWindow, so events reach the view only while
        // it is attached.
        EventBus.getDefault().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		EventBus.getDefault().unregister(this);

		// Unregistering a receiver that is not registered throws IllegalArgumentException; the
		// empty catches keep detach from failing in that case.
		try { this.getContext().unregisterReceiver(mTimeTickReceiver); } catch(Exception ex) {}
		try { this.getContext().unregisterReceiver(mClockFunctionsReceiver); } catch(Exception ex) {}
	}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateClockFunctionsEvent event) {
        // post() defers the refresh to a later pass of this view's message queue instead of
        // running it inside the event delivery.
        post(new Runnable() {
            @Override
            public void run() {
                updateClockFunctions();
            }
        });
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// TIME/DATE ///////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////

	private BroadcastReceiver mTimeTickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a timezone change replaces the Calendar, since the old instance keeps its zone;
			// tick and time-set broadcasts just reload the current millis in updateTime().
			if (intent.getAction().equalsIgnoreCase(
					Intent.ACTION_TIMEZONE_CHANGED)) {
				mCalendar = Calendar.getInstance();
			}
			updateTime();
		}
	};

	/**
	 * ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered at
	 * runtime like this one.
	 */
	private void registerTimeTickReveiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

		this.getContext().registerReceiver(mTimeTickReceiver, intentFilter);
	}

	private void updateTime() {
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		setTime();
		setDate();
	}

	private void setTime() {
		mTxtTime.setTextColor(Preferences.getClockColor(this.getContext()));

		String time = Preferences.getFormattedTime(this.getContext(), mCalendar.getTime());
		// When the formatted time contains an AM/PM marker, the marker is removed from the main
		// text and shown instead by painting one of the two separate labels in the clock color and
		// the other in the disabled color.
		Matcher m = Constants.AMPM_PATTERN.matcher(time);
		if (m.find()) {
			time = m.replaceAll("");

			int ampm = mCalendar.get(Calendar.AM_PM);
			if (ampm == Calendar.AM) {
				// AM
				mTxtTimePM.setTextColor(mResources
						.getColor(R.color.CLOCKFACEVIEW_disabled));
				mTxtTimeAM.setTextColor(Preferences
						.getClockColor(this.getContext()));
			} else {
				// PM
				mTxtTimePM.setTextColor(Preferences
						.getClockColor(this.getContext()));
				mTxtTimeAM.setTextColor(mResources
						.getColor(R.color.CLOCKFACEVIEW_disabled));
			}
		} else {
			// Nothing here sets these labels VISIBLE again; they come back only when
			// setClockView() inflates a fresh layout.
			mTxtTimePM.setVisibility(GONE);
			mTxtTimeAM.setVisibility(GONE);
		}

		mTxtTime.setText(time);
	}

	private void setDate() {
		mTxtDate.setText(Preferences.getFormattedDate(this.getContext(),
				mCalendar.getTime()));
		mTxtDate.setTextColor(Preferences.getClockColor(this.getContext()));
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// SNOOZING AND SLEEPING ///////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////
	private BroadcastReceiver mClockFunctionsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateClockFunctions();
		}
	};

	private void registerClockFunctionsReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intents.ACTION_ALARM_CHANGED);
		intentFilter.addAction(Intents.ACTION_ALARM_SNOOZED);
		intentFilter.addAction(Intents.ACTION_ALARM_DISMISSED);

		this.getContext().registerReceiver(mClockFunctionsReceiver,
				intentFilter);
	}

	/**
	 * The icon is active when the app alarm is enabled, or when system alarms are used and the
	 * system reports a next alarm; e.g. enableAlarm false, useSystemAlarm true and an empty
	 * next-alarm string give the disabled icon with no tint.
	 */
	private void updateClockFunctions() {
		Boolean enableAlarm = Preferences.getEnableAlarm(this.getContext());
		Boolean useSystemAlarm = Preferences.getUseSystemAlarm(this.getContext());

		// do we have an alarm running?
		if (!enableAlarm && (!useSystemAlarm || !atLeastOneSystemAlarmEnabled())) {
			mIvAlarm.setImageResource(R.drawable.ic_lock_idle_alarm_disabled);
			mIvAlarm.clearColorFilter();
		} else {
			mIvAlarm.setImageResource(R.drawable.ic_lock_idle_alarm);
			mIvAlarm.setColorFilter(
					Preferences.getClockColor(this.getContext()),
					PorterDuff.Mode.SRC_ATOP);
		}

		// are we snoozing?
		// turn on snooze if we are snoozing
		if (Alarms.getIsSnoozing()) {
			mTxtSnooze.setTextColor(Preferences.getClockColor(this.getContext()));
		} else {
			mTxtSnooze.setTextColor(mResources
					.getColor(R.color.CLOCKFACEVIEW_disabled));
		}
	}

	/**
	 * Check system alarm.
	 *
	 * @return True if one or more alarms are enabled.
	 */
	private Boolean atLeastOneSystemAlarmEnabled() {
		// Reads the system setting with the formatted next-alarm text; TextUtils.isEmpty treats
		// both null and empty as no enabled alarm.
		return !TextUtils.isEmpty(android.provider.Settings.System.getString(
				this.getContext().getContentResolver(),
				android.provider.Settings.System.NEXT_ALARM_FORMATTED));
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// CLOCK LAYOUT ////////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////
	private void setClockView() {
		// Drops the previous layout so each resume does not stack a new child layout on top of the
		// old one.
		this.removeAllViews();

		if (Preferences.getEnableClock(this.getContext())) {
			final float scale = this.getContext().getResources().getDisplayMetrics().density;
			this.setVisibility(VISIBLE);

			int layoutType = this.getLayoutType();
			// Copies the current params so size, rules and margins can be changed and reapplied
			// with setLayoutParams().
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					this.getLayoutParams());

			// Fullscreen layouts fill the parent with no margins; normal layouts also fill it but
			// are anchored bottom-center with 10 dp margins on each side.
			switch (layoutType) {
			case LAYOUT_PORTRAIT_FULLSCREEN:
				relativeParams.width = LayoutParams.MATCH_PARENT;
				relativeParams.height = LayoutParams.MATCH_PARENT;
				relativeParams.setMargins(0, 0, 0, 0);
				break;
			case LAYOUT_PORTRAIT_NORMAL:
				relativeParams.width = LayoutParams.MATCH_PARENT;
				relativeParams.height = LayoutParams.MATCH_PARENT;
				relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				// 10 * scale turns 10 dp into pixels; e.g. density 2.0 gives 20 px.
				relativeParams.setMargins((int) (10 * scale),
						(int) (10 * scale), (int) (10 * scale),
						(int) (10 * scale));
				break;
			case LAYOUT_LANDSCAPE_FULLSCREEN:
				relativeParams.width = LayoutParams.MATCH_PARENT;
				relativeParams.height = LayoutParams.MATCH_PARENT;
				relativeParams.setMargins(0, 0, 0, 0);
				break;
			case LAYOUT_LANDSCAPE_NORMAL:
				relativeParams.width = LayoutParams.MATCH_PARENT;
				relativeParams.height = LayoutParams.MATCH_PARENT;
				relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				relativeParams.setMargins((int) (10 * scale),
						(int) (10 * scale), (int) (10 * scale),
						(int) (10 * scale));
				break;
			}

			this.setLayoutParams(relativeParams);
			inflateChildLayout(layoutType);
			setClockFont();
		} else {
			// This branch skips setClockFont(), so the inflated layout keeps its own typefaces.
			this.setVisibility(INVISIBLE);
			inflateChildLayout(this.getLayoutType()); // need to inflate things like txtSnooze and ivAlarm
		}
	}

	public static final int LAYOUT_PORTRAIT_NORMAL = 0;
	public static final int LAYOUT_PORTRAIT_FULLSCREEN = 1;

	public static final int LAYOUT_LANDSCAPE_NORMAL = 2;
	public static final int LAYOUT_LANDSCAPE_FULLSCREEN = 3;
	/**
	 * Any orientation value other than SCREEN_ORIENTATION_LANDSCAPE maps to the portrait
	 * constants; the context is cast to Activity, so the view has to be created with an Activity
	 * context.
	 */
	private int getLayoutType() {
		Boolean fullscreen = Preferences.getEnableClockFullscreen(this
				.getContext());
		int orientation = WindowManagerUtil
				.getActualOrientation((Activity) this.getContext());

		if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			return fullscreen ? LAYOUT_LANDSCAPE_FULLSCREEN : LAYOUT_LANDSCAPE_NORMAL;
		} else {
			return fullscreen ? LAYOUT_PORTRAIT_FULLSCREEN : LAYOUT_PORTRAIT_NORMAL;
		}
	}

	private RelativeLayout mRlTime;
	/**
	 * Inflates in two stages: the outer normal or fullscreen layout is attached to this view, then
	 * the font-specific time layout goes into its rlTime container; time, AM/PM and date are
	 * looked up inside that container, the other views across the whole view.
	 */
	private void inflateChildLayout(int layoutType) {
		LayoutInflater inflater = (LayoutInflater) this
				.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(getChildLayoutId(layoutType), this, true);

		mIvClockPad = findViewById(R.id.CLOCKFACEVIEW_ivClockPad);
		mTxtSleepingIn = findViewById( R.id.CLOCKFACEVIEW_txtSleepingIn);
		mTxtSleepTime = findViewById(R.id.CLOCKFACEVIEW_txtSleepTime);

		mRlTime = findViewById(R.id.CLOCKFACEVIEW_rlTime);

		inflater.inflate(getTimeLayoutId(layoutType), mRlTime, true);

		mTxtTime = mRlTime.findViewById(R.id.CLOCKFACEVIEW_txtTime);
		mTxtTimePM = mRlTime.findViewById(R.id.CLOCKFACEVIEW_txtTimePM);
		mTxtTimeAM = mRlTime.findViewById(R.id.CLOCKFACEVIEW_txtTimeAM);
		mTxtDate = mRlTime.findViewById(R.id.CLOCKFACEVIEW_txtDate);

		mIvAlarm = findViewById(R.id.CLOCKFACEVIEW_ivAlarm);
		mTxtSnooze = findViewById( R.id.CLOCKFACEVIEW_txtSnooze);

		// ivClockBlind
		mIvClockBlind = findViewById(R.id.CLOCKFACEVIEW_ivClockBlind);
	}

	private int getChildLayoutId(int layoutType) {
		switch (layoutType) {
		case LAYOUT_PORTRAIT_FULLSCREEN:
		case LAYOUT_LANDSCAPE_FULLSCREEN:
			return R.layout.clockface_view_fullscreen;

		case LAYOUT_PORTRAIT_NORMAL:
		case LAYOUT_LANDSCAPE_NORMAL:
		default:
			return R.layout.clockface_view_normal;
		}
	}

	/**
	 * Builds a layout name from a per-type prefix plus the font path without "fonts/", ".ttf" and
	 * spaces; e.g. path "fonts/My Font.ttf" with LAYOUT_PORTRAIT_FULLSCREEN looks up
	 * clockface_view_portrait_fullscreen_time_view_MyFont, and an empty path uses the suffix
	 * "default".
	 */
	private int getTimeLayoutId(int layoutType) {
		// get the resource
		String resourceIdentifier = "";
		String fontName = Preferences.getClockFontPath(this.getContext()).replace("fonts/", "").replace(".ttf", "").replace(" ", "");

		if (StringUtil.isNullOrEmpty(fontName)) {
			resourceIdentifier = "default";
		} else {
			resourceIdentifier = fontName;
		}

		String prefix;
		switch (layoutType) {
		case LAYOUT_PORTRAIT_FULLSCREEN:
			prefix = "clockface_view_portrait_fullscreen_time_view_";
			break;
		case LAYOUT_PORTRAIT_NORMAL:
			prefix = "clockface_view_portrait_normal_time_view_";
			break;
		case LAYOUT_LANDSCAPE_FULLSCREEN:
			prefix = "clockface_view_landscape_fullscreen_time_view_";
			break;
		// The default branch also receives LAYOUT_LANDSCAPE_NORMAL, which therefore uses the
		// portrait normal time layouts.
		default:
			prefix = "clockface_view_portrait_normal_time_view_";
			break;
		}

		// getIdentifier returns 0 when no layout has that name, which sends the lookup to the
		// "default" suffix for the same prefix.
		int id = mResources.getIdentifier(prefix + resourceIdentifier, "layout", "com.ixdetia.lightningbug");

		// fallback to default if layout resource is not found
		if (id == 0) {
			return mResources.getIdentifier(prefix + "default", "layout", "com.ixdetia.lightningbug");
		}

		return id;
	}

	private void setClockFont() {
		String fontPath = Preferences.getClockFontPath(this.getContext());

		// Only the time and date get the custom typeface; the AM/PM labels keep the layout's font.
		if (!StringUtil.isNullOrEmpty(fontPath)) {
			Typeface font = Typeface.createFromAsset(this.getResources().getAssets(), fontPath);
			mTxtTime.setTypeface(font);
			mTxtDate.setTypeface(font);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// PUBLIC FUNCTIONS ////////////////////////////////////////////////////////////////////
	// //////////////////////////////////////////////////////////////////////////////////////
	private Resources mResources;

	private ImageView mIvClockPad;

	/**
	 * The _enable setters paint in the clock color from preferences, the _disable setters in the
	 * disabled color resource; like every setter here, they need the fields set by
	 * inflateChildLayout.
	 */
	public void txtSleepingIn_disable() {
		mTxtSleepingIn.setTextColor(mResources
				.getColor(R.color.CLOCKFACEVIEW_disabled));
	}

	public void txtSleepingIn_enable() {
		mTxtSleepingIn.setTextColor(Preferences.getClockColor(this.getContext()));
	}

	public void txtSleepTime_disable() {
		mTxtSleepTime.setTextColor(mResources
				.getColor(R.color.CLOCKFACEVIEW_disabled));
	}

	public void txtSleepTime_enable() {
		mTxtSleepTime.setTextColor(Preferences.getClockColor(this.getContext()));
	}

	public void txtSleepTime_setTime(int seconds) {
		this.mTxtSleepTime.setText(Constants.FORMAT_SLEEPTIME.format(seconds));
	}

	public void txtSleepTime_setGoingToSleep() {
		// Replaces the countdown text with a fixed label until txtSleepTime_setTime() is called
		// again.
		this.mTxtSleepTime.setText("zzz...");
	}

	private ImageView mIvClockBlind;

	public void ivClockBlind_setVisibility(int visibility) {
		mIvClockBlind.setVisibility(visibility);
	}

	/**
	 * Uses ImageView.setAlpha(int), which takes an image alpha from 0 to 255 rather than the 0 to
	 * 1 float view alpha.
	 */
	public void ivClockBlind_setAlpha(int alpha) {
		mIvClockBlind.setAlpha(alpha);
	}

	/**
	 * The pad preference defaults to true when unset; INVISIBLE rather than GONE keeps the pad's
	 * space in the layout.
	 */
	public void updateClockPad() {
		// do we show the iv_ClockPad?
		if (Preferences.getBoolean(this.getContext(),
				R.string.PREFERENCEKEY_enableClockPad, true)) {
			mIvClockPad.setVisibility(VISIBLE);
		} else {
			mIvClockPad.setVisibility(INVISIBLE);
		}
	}

	// FIELDS -- HANDLED BY inflateChildLayout
	private TextView mTxtSleepingIn;
	private TextView mTxtSleepTime;

	// FIELDS -- HANDLED BY inflateChildLayout (time layout)
	private TextView mTxtTime;
	private TextView mTxtTimePM;
	private TextView mTxtTimeAM;
	private TextView mTxtDate;

	private ImageView mIvAlarm;
	private TextView mTxtSnooze;
}
