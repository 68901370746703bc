package com.ixdetia.lightningbug.common;

import android.media.AudioManager;
import android.text.format.DateUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Pattern;

/**
 * Repository for strings, numbers, other constants that are application-wide (don't apply to a 
 * single activity, class, etc.).
 * 
 */
public class Constants {

	/**
	 * The default maximum number of LightningBug instances that can display at once.
	 */
	public static final int LIGHTNINGBUG_DEFAULT_COUNT = 6;

	/**
	 * The default color of the lightning.
	 * 
	 *     ffffffff = white
	 */
	public static final int LIGHTNING_DEFAULT_COLOR = 0xffffffff;

	/**
	 * The maximum lightning intensity.
	 */
	public static final int LIGHTNING_INTENSITY_MAX = 255;

	/**
	 * The maximum number of audio loops in a scene.
	 */
	public static final int MAX_LOOPS_PER_SCENE = 8;

    /**
     * The default frequency of the spontaneous loop.
     */
    public static final int DEFAULT_SPONTANEOUS_LOOP_FREQUENCY = 15;

	/**
	 * The default volume for the spontaneous loop.
	 */
	public static final int DEFAULT_SPONTANEOUS_LOOP_VOLUME = 35;

	/**
	 * How many milliseconds per second.
	 */
	public static final int MILLISECONDS_IN_A_SECOND = (int) DateUtils.SECOND_IN_MILLIS;

	/**
	 * How many milliseconds per minute.
	 */
	public static final int MILLISECONDS_IN_A_MINUTE = (int) DateUtils.MINUTE_IN_MILLIS;

	/**
	 * How many milliseconds per hour.
	 */
	public static final int MILLISECONDS_IN_AN_HOUR = (int) DateUtils.HOUR_IN_MILLIS;

	/**
	 * How many milliseconds per day.
	 */
	public static final int MILLISECONDS_IN_A_DAY = (int) DateUtils.DAY_IN_MILLIS;

	/**
	 * Android audio stream for alarms.
	 */
	public static final int ALARM_AUDIO_STREAM = AudioManager.STREAM_ALARM;

	/**
	 * Android audio stream for sound effects.
	 */
	public static final int SOUNDFX_AUDIO_STREAM = AudioManager.STREAM_MUSIC;	

	/**
	 * Any English-language string ending in am/pm will match this pattern.
	 */
	public static final Pattern AMPM_PATTERN = Pattern.compile("[ ]*(am|pm)$", Pattern.CASE_INSENSITIVE); 

	/**
	 * Format for showing percent.
	 */
	public static final NumberFormat FORMAT_PERCENT = new DecimalFormat("0%");
	
	/**
	 * Format for showing sleep time.
	 */
	public static final NumberFormat FORMAT_SLEEPTIME = new DecimalFormat("000 min");	
	
	/**
	 * The sound event name for sound effects caused by a simulated lightning strike.
	 */
	public static final String SOUND_EVENT_LIGHTNINGSTRIKE = "lightningStrike";

	/**
	 * The sound event name for sound effects caused by a simulated thunderclap.
	 */
	public static final String SOUND_EVENT_THUNDERCLAP = "thunderClap";

    /**
     * Not instantiable; every member is a static constant. The two DecimalFormat instances are
     * shared objects, and DecimalFormat is not synchronized, so formatting from several threads
     * needs external locking. MILLISECONDS_IN_A_DAY is 86,400,000, which still fits in an int
     * after the cast.
     */
    private Constants() {
        super();
    }
}
