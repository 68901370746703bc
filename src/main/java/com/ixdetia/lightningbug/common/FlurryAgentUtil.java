/*
 * Sends app analytics to two services: Google Analytics through EasyTracker and Flurry through
 * FlurryAgent. init sets up Flurry with FLURRY_ID, and onStartSession and onEndSession mark when
 * each Activity starts and stops in both trackers. The onEvent overloads report named events. The
 * string constants are the event names that callers pass as eventId, so their text is what shows
 * up in the reports, and changing one changes the reported name.
 */
package com.ixdetia.lightningbug.common;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Map;

public class FlurryAgentUtil {
	private static final boolean dispatchNow = false;

	private static void checkDispatch() {
	}

	/**
	 * Uses the shared FLURRY_ID, the same key that onStartSession passes.
	 */
	public static void init(Context c) {
		FlurryAgent.init(c, FLURRY_ID);
	}

	/**
	 * Pairs with onEndSession for the same Activity; it starts Google Analytics activity tracking
	 * before opening the Flurry session.
	 */
	public static void onStartSession(Activity a) {
		EasyTracker.getInstance().activityStart(a);
		checkDispatch();
		FlurryAgent.onStartSession(a, FLURRY_ID);
	}

	public static void onEndSession(Activity a) {
		EasyTracker.getInstance().activityStop(a);
		checkDispatch();
		FlurryAgent.onEndSession(a);
	}

	/**
	 * EasyTracker gets the context before sendEvent; the event goes under category "generic" with
	 * eventId as the action, a null label and value 0, and Flurry gets eventId with no parameters.
	 */
	public static void onEvent(Context c, String eventId) {
		EasyTracker.getInstance().setContext(c);
		EasyTracker.getTracker().sendEvent("generic", eventId, null, 0L);
		checkDispatch();
		FlurryAgent.onEvent(eventId);
	}

	/**
	 * Sends the map to Flurry alone; no Google Analytics event is sent by this overload.
	 */
	public static void onEvent(Context c, String eventId, Map<String, String> parameters) {
		
		FlurryAgent.onEvent(eventId, parameters);
	}

	/**
	 * Google Analytics gets parameterValue as the label but not parameterName, while Flurry gets
	 * both as a one-entry map. For example, ("clock font changed", "font", "serif") sends the
	 * Google Analytics event generic / clock font changed / serif / 0 and a Flurry event carrying
	 * {font=serif}.
	 */
	public static void onEvent(Context c, String eventId, String parameterName, String parameterValue) {
		EasyTracker.getInstance().setContext(c);
		EasyTracker.getTracker().sendEvent("generic", eventId, parameterValue, 0L);
		checkDispatch();
		FlurryAgent.onEvent(eventId, createFlurryParameterMap(parameterName, parameterValue));
	}

	/**
	 * Builds a new mutable HashMap with one entry on each call; HashMap accepts a null key or
	 * value.
	 */
	public static Map<String, String> createFlurryParameterMap(String parameterKey, String parameterValue) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(parameterKey, parameterValue);

		return map;
	}

	// TODO replace with your Flury API Key
	public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";

	/**
	 * Each settings toggle is reported as two separate event names, one for on and one for off,
	 * not as one event with a value.
	 */
	public static final String NATIVEAUDIO_ENABLED = "native audio enabled";
	public static final String NATIVEAUDIO_DISABLED = "native audio disabled";

	public static final String NOTIFICATIONS_ENABLED = "notifications enabled";
	public static final String NOTIFICATIONS_DISABLED = "notifications disabled";

	public static final String CROSSFADE_ENABLED = "crossfade enabled";
	public static final String CROSSFADE_DISABLED = "crossfade disabled";

	public static final String SLEEPTIMER_ENABLED = "sleep timer enabled";
	public static final String SLEEPTIMER_DISABLED = "sleep timer disabled";

	public static final String ALARM_ENABLED = "alarm enabled";
	public static final String ALARM_DISABLED = "alarm disabled";

	public static final String USESYSTEMALARM_ENABLED = "use system alarm enabled";
	public static final String USESYSTEMALARM_DISABLED = "use system alarm disenabled";
	public static final String SYSTEMALARMINTENT_NOTFOUND = "system alarm intent not found";

	/**
	 * Events that have no enabled/disabled pair report a single action.
	 */
	public static final String SCENELOADED = "scene loaded";

	/**
	 * Each campaign has a click event and a matching impression event.
	 */
	public static final String SETLOOP_CAMPAIGN_TWITTER = "setLoop() twitter";
	public static final String SETLOOP_CAMPAIGN_TWITTER_IMPRESSION = "setLoop() twitter impression";
	public static final String SETLOOP_CAMPAIGN_BUGREPORT = "setLoop() bugreport";
	public static final String SETLOOP_CAMPAIGN_BUGREPORT_IMPRESSION = "setLoop() bugreport impression";

	/**
	 * Ad unit events cover the shown, clicked and error cases.
	 */
	public static final String ADUNIT_IMPRESSION = "adunit impression";
	public static final String ADUNIT_CLICKED = "adunit clicked";
	public static final String ADUNIT_ERROR = "adunit error";

	/**
	 * Plugin events cover the toggle, the plugin manager, paid and free plugin actions, and load
	 * and install errors.
	 */
	public static final String PLUGINS_ENABLED = "plugins enabled";
	public static final String PLUGINS_DISABLED = "plugins disabled";
	public static final String PLUGINS_INITIALIZATION_ERROR = "plugins initialization error";
	public static final String PLUGINS_OPENED = "pluginmanager opened";
	public static final String PLUGINS_PAYPLUGIN_CLICKED = "pay plugin clicked";
	public static final String PLUGINS_FREEPLUGIN_INSTALLED = "free plugin installed";

	public static final String PLUGINS_ATTEMPTTOLOADUNACTIVATEDSCENE = "unactivated plugin scene load attempt";
	public static final String PLUGINS_ASSETNOTFOUND = "plugin asset not found";

	public static final String PLUGINS_INSTALL_ERROR = "plugin install error";

	/**
	 * Info screen events, one for each option the user can pick.
	 */
	public static final String INFO_CLICKED = "info clicked";
	public static final String INFO_HELP_CLICKED = "info help clicked";
	public static final String INFO_FAQ_CLICKED = "info faq clicked";
	public static final String INFO_SHARE_CLICKED = "info share clicked";
	public static final String INFO_MOREAPPS_CLICKED = "info more apps clicked";
	public static final String INFO_1908_CLICKED = "info 1908 clicked";
	public static final String INFO_RATE_CLICKED = "info rate clicked";
	public static final String INFO_SUPPORT_CLICKED = "info support clicked";

	public static final String WEATHER_ENABLED = "weather enabled";
	public static final String WEATHER_DISABLED = "weather disabled";

	public static final String WEATHER_REQUEST = "local weather request";
	
	public static final String SCENEPICKER_OPENED = "scene picker opened";
	
	/**
	 * One event for each orientation mode the user can choose.
	 */
	public static final String ORIENTATIONCHAGE_TOSENSOR = "orientation: sensor";
	public static final String ORIENTATIONCHAGE_TOLANDSCAPE = "orientation: landscape";
	public static final String ORIENTATIONCHAGE_TOPORTRAIT = "orientation: portrait";
	
	public static final String SCREEN_BRIGHTNESS_CHANGED = "screen brightness changed";
	
	public static final String SCREENTIMEOUT_ENABLED = "screen timeout enabled";
	public static final String SCREENTIMEOUT_DISABLED = "screen timeout disabled";
	
	public static final String CLOCK_ENABLED = "clock enabled";
	public static final String CLOCK_DISABLED = "clock disabled";
	
	public static final String CLOCKEFULLSCREEN_ENABLED = "clock fullscreen enabled";
	public static final String CLOCKEFULLSCREEN_DISABLED = "clock fullscreen disabled";
	
	public static final String CLOCKFONTCHANGED = "clock font changed";
	public static final String CLOCK_COLORCHANGED = "clock color changed";
	
	public static final String CLOCKTIMEOUT_ENABLED = "clock timeout enabled";
	public static final String CLOCKTIMEOUT_DISABLED = "clock timeout disabled";
}
