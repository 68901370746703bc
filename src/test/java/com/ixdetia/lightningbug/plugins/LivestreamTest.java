/*
 * Runs the app from launch to playback. A livestream_preview entry is written by reflection into
 * the remote config's private value map. The test then opens the plugin manager from the settings
 * layout, taps the livestream plugin's row, and taps its only visible scene to start audio. Each
 * source a shadow MediaPlayer is given is logged, because the audio service sets sources on its
 * own thread. The test polls the device in real time until the enabled stream's Url shows up.
 */
package com.ixdetia.lightningbug.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ixdetia.lightningbug.Device;
import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.plugins.dtos.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Job 19: the livestream plugin's scenes, picked in the plugin manager, play the streams that the
 * remote config names; its disabled or missing streams hide their scenes.
 */
@RunWith(RobolectricTestRunner.class)
public class LivestreamTest {
	/**
	 * Base of the stream Urls in the config; the media info provider answers for any source, so
	 * nothing needs to be served here.
	 */
	private static final String STREAMS = "http://127.0.0.1:8765/streams/";

	@Test
	@SuppressWarnings("unchecked")
	public void scenesPlayTheStreamsTheRemoteConfigNames() throws Exception {
		// The remote config has no server: its values are set as a fetch would set them.
		Field values = FirebaseRemoteConfig.class.getDeclaredField("mValues");
		values.setAccessible(true);
		((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put("livestream_preview", "{\"enabled\":true,\"streams\":["
				+ "{\"id\":\"night-meadow\",\"name\":\"Night Meadow\",\"location\":\"Meadow\",\"url\":\"" + STREAMS + "night-meadow.ogg\",\"enabled\":false},"
				+ "{\"id\":\"harbour-live\",\"name\":\"Harbour Live\",\"location\":\"Harbour\",\"url\":\"" + STREAMS + "forest-creek.ogg\",\"enabled\":true}]}");
		Device device = new Device();
		// Synchronized because the provider is called from the audio thread while the test thread
		// reads the list.
		List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(2000, 0);
		});
		device.launch();
		device.run(Duration.ofSeconds(5));
		Device.find(device.activity.findViewById(R.id.MAINACTIVITY_tlSettings), Button.class).performClick();
		device.run(Duration.ofSeconds(1));
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.PLUGINMANAGER_lvMain);
		// Row 1 is taken as the livestream plugin; tapping it switches the list to that plugin's
		// scenes.
		list.performItemClick(list.getChildAt(1), 1, 1);
		device.run(Duration.ofSeconds(1));

		// Only the enabled stream's scene is listed; Night Meadow has enabled false and is hidden.
		assertEquals(1, list.getCount());
		assertEquals("Harbour Live", ((Scene) list.getItemAtPosition(0)).getName());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The audio service plays on its own thread.
		DataSource stream = DataSource.toDataSource(STREAMS + "forest-creek.ogg");
		// Polls for up to 60 s of real time, advancing the device clock 100 ms a round so work
		// posted to the main looper runs too.
		for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end && !played.contains(stream); ) {
			device.run(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertTrue(played.contains(stream));
		// A Url the config never names is not played.
		assertFalse(played.contains(DataSource.toDataSource(STREAMS + "harbour-rain.ogg")));
	}
}
