/*
 * Wraps a FirebaseAnalytics instance to set user properties that segment users and to log named
 * events with bundled parameters. The constructor switches collection on or off from the analytics
 * preference, so the setting read then governs what is collected. Segment methods derive their
 * values from preferences and from the count of paid plugin activations. Event methods each build
 * a fresh Bundle, and the plugin view events use the standard item parameters. Total playtime is
 * stored as a property only as a coarse bucket, while its event carries the exact minutes.
 */
package com.ixdetia.lightningbug;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectoryItem;

public class Analytics {

    /**
     * Obtained once per instance. Its collection state is set in the constructor and is not
     * updated elsewhere in this class, so a later change to the preference needs a new instance.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public Analytics(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(Preferences.getAnalyticsEnabled(context));
    }

    /**
     * Refreshes the three preference-derived segments. The playtime segment needs a minutes count
     * and is set separately through updateTotalPlaytimeSegment.
     */
    public void updateAllSegments(Context context) {
        updatePlayerSegment(context);
        updatePluginBuysSegment(context);
        updateAlarmSegment(context);
    }

    public void updatePlayerSegment(Context context) {
        if(Preferences.getEnablePluginManager(context))
            mFirebaseAnalytics.setUserProperty("v2_player_mode", "plugin");
        else
            mFirebaseAnalytics.setUserProperty("v2_player_mode", "classic");
    }

    public void updatePluginBuysSegment(Context context) {
        // The activation count is stored as a decimal string, because user properties take string
        // values.
        mFirebaseAnalytics.setUserProperty("v2_plugin_buys", Integer.toString(PluginDirectory.getPaidPluginActivationsCount(context)));
    }

    public void updateAlarmSegment(Context context) {
        // The system alarm takes precedence: a user with it on is reported as "system" even if the
        // app alarm was set before.
        if(Preferences.getUseSystemAlarm(context)) {
            mFirebaseAnalytics.setUserProperty("v2_alarm", "system");
        }
        else if(Preferences.getEnableAlarm(context) || Preferences.getAlarmSetAtLeastOnce(context)) {
            mFirebaseAnalytics.setUserProperty("v2_alarm", "set at least once");
        }
        else {
            mFirebaseAnalytics.setUserProperty("v2_alarm", "never used");
        }
    }

    public void updateTotalPlaytimeSegment(int totalPlaytimeMinutes) {
        // The property keeps only the bucket; logNewTotalPlaytimeEvent reports the exact minutes.
        mFirebaseAnalytics.setUserProperty("v2_total_playtime", getTotalPlaytimeBucket(totalPlaytimeMinutes));
    }

    public void logNewTotalPlaytimeEvent(int totalPlaytimeMinutes) {
        Bundle b = new Bundle();
        b.putInt("v2_new_total_playtime_minutes", totalPlaytimeMinutes);
        mFirebaseAnalytics.logEvent("v2_new_total_playtime", b);
    }

    public void logStartSceneEvent(Context context, String sceneId, String source) {
        Bundle b = new Bundle();
        b.putString("v2_start_scene_id", sceneId);
        // The display name is looked up from the scene id when the event is logged, and is sent
        // next to the id.
        b.putString("v2_start_scene_name", Global.getSceneName(context, sceneId));
        b.putString("v2_start_scene_source", source);

        mFirebaseAnalytics.logEvent("v2_start_scene", b);
    }

    public void logPlaySoundEvent(String soundId, String soundName, String source) {
        Bundle b = new Bundle();
        b.putString("v2_play_sound_id", soundId);
        b.putString("v2_play_sound_name", soundName);
        b.putString("v2_play_sound_source", source);

        mFirebaseAnalytics.logEvent("v2_play_sound", b);
    }

    public void logRaiseAlarmEvent(String source) {
        Bundle b = new Bundle();
        b.putString("v2_alarm_raise_source", source);

        mFirebaseAnalytics.logEvent("v2_alarm_raise", b);
    }

    public void logSnoozeAlarmEvent(int snoozeMinutes) {
        Bundle b = new Bundle();
        b.putInt("v2_alarm_snooze_minutes", snoozeMinutes);

        mFirebaseAnalytics.logEvent("v2_alarm_snooze", b);
    }

    public void logDismissAlarmEvent() {
        Bundle b = new Bundle();

        // Logged with an empty Bundle, since this event carries no parameters.
        mFirebaseAnalytics.logEvent("v2_alarm_dismiss", b);
    }

    public void logSleepTimerStartEvent(int minutes) {
        Bundle b = new Bundle();
        b.putInt("v2_sleep_timer_start_minutes", minutes);

        mFirebaseAnalytics.logEvent("v2_sleep_timer_start", b);
    }

    public void logViewPluginUpgradeEvent(String source) {
        Bundle b = new Bundle();
        // The upgrade screen is logged as a standard view_item with a fixed item id, name and
        // category, plus the source that led there.
        b.putString(FirebaseAnalytics.Param.ITEM_ID, "v2_plugin_upgrade");
        b.putString(FirebaseAnalytics.Param.ITEM_NAME, "v2 Plugin Upgrade");
        b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "v2 Plugin Upgrade");
        b.putString("v2_plugin_upgrade_source", source);

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, b);
    }

    public void logPluginUpgradeEvent() {
        Bundle b = new Bundle();

        mFirebaseAnalytics.logEvent("v2_plugin_upgrade", b);
    }

    public void logViewPluginListEvent() {
        Bundle b = new Bundle();
        // This category is shared with logViewPluginEvent, so the list and single-plugin views
        // group under the same category.
        b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "v2 Plugins");

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, b);
    }

    public void logViewPluginEvent(PluginDirectoryItem item) {
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.ITEM_ID, item.getId());
        b.putString(FirebaseAnalytics.Param.ITEM_NAME, item.getName());
        b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "v2 Plugins");

        b.putBoolean("v2_view_plugin_premium", item.getActivationRequired());
        // Activation is read from one status flag, while installation uses its own helper on the
        // same flags; both reflect the item's status when the event is logged.
        b.putBoolean("v2_view_plugin_activated", item.getStatus().getFlags().isSet(Plugin.PluginStatusFlags.ACTIVATED));
        b.putBoolean("v2_view_plugin_installed", item.getStatus().getFlags().isInstalled());

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, b);
    }

    public void logInstallPluginEvent(String pluginName) {
        Bundle b = new Bundle();
        b.putString("v2_install_plugin_name", pluginName);

        mFirebaseAnalytics.logEvent("v2_install_plugin", b);
    }

    public void logLivestreamOnboardEvent() {
        Bundle b = new Bundle();

        mFirebaseAnalytics.logEvent("v2_livestream_preview_onboard", b);
    }

    public void logLivestreamPreviewPlayTimeEvent(String pluginName, int numberOfMinutes) {
        Bundle b = new Bundle();
        b.putString("v2_livestream_preview_playtime_name", pluginName);
        b.putInt("v2_livestream_preview__playtime_minutes", numberOfMinutes);

        mFirebaseAnalytics.logEvent("v2_livestream_preview_playtime", b);
    }

    public void logExoPlayerEvent(Boolean value) {
        Bundle b = new Bundle();
        b.putBoolean("enabled", value);

        mFirebaseAnalytics.logEvent("v2_enable_exoplayer", b);
    }

    private String getTotalPlaytimeBucket(int totalPlaytimeMinutes) {
        // Thresholds are checked from largest to smallest, and each bound is strict. For example,
        // 6001 minutes gives "> 100h", 6000 gives "> 10h", 61 gives "> 1h", 60 gives "> 30m", and
        // 5 or less, including negatives, gives "< 5m".
        if(totalPlaytimeMinutes > 100 * 60)
            return "> 100h";
        else if(totalPlaytimeMinutes > 10 * 60)
            return "> 10h";
        else if(totalPlaytimeMinutes > 1 * 60)
            return "> 1h";
        else if(totalPlaytimeMinutes > 30)
            return "> 30m";
        else if(totalPlaytimeMinutes > 5)
            return "> 5m";
        else
            return "< 5m";
    }
}
