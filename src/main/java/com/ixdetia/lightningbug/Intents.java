/*
 * Holds the app's custom intent action strings for alarm changes, dismissals, alerts and snoozes
 * and for disabling scenes in the background, and its private constructor stops the class from
 * being instantiated.
 */
package com.ixdetia.lightningbug;

public class Intents {

	public static final String ACTION_SCENESINBACKGROUND_DISABLED	= "com.ixdetia.lightningbug.actions.SCENESINBACKGROUND_DISABLED";
	public static final String ACTION_ALARM_CHANGED		= "com.ixdetia.lightningbug.actions.ALARM_CHANGED";
	public static final String ACTION_ALARM_DISMISSED		= "com.ixdetia.lightningbug.actions.ALARM_DISMISSED";
	public static final String ACTION_ALARM_ALERT			= "com.ixdetia.lightningbug.actions.ALARM_ALERT";
	public static final String ACTION_ALARM_SNOOZED			= "com.ixdetia.lightningbug.actions.ALARM_SNOOZED";

	private Intents() {
	}
	
}
