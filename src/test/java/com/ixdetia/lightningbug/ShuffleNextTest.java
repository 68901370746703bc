/*
 * Checks that a shuffle-next broadcast changes the scene on screen without restarting the sound.
 * The test launches the main activity with the plugin scene helper, counts the buttons in the
 * settings table and notes how many broadcasts have been sent so far. It then sends the broadcast
 * for one scene id, runs the device clock and gives the scene view a bitmap. It compares the
 * button count again and scans only the broadcasts sent after the mark for play or stop actions
 * aimed at the audio service.
 */
package com.ixdetia.lightningbug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ixdetia.lightningbug.audio.AudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** Job 23: the in-app "shuffle next" broadcast swaps the scene and leaves the sound playing. */
@RunWith(RobolectricTestRunner.class)
public class ShuffleNextTest {

	@Test
	public void shuffleNextSwapsTheSceneWithoutRestartingTheSound() throws Exception {
		Device device = new Device();
		MainActivity main = PluginScenesTest.launch(device);
		assertNotNull(device.services.get(AudioService.class.getName()));
		int newYorkButtons = settingsButtons(main);
		// Broadcasts already sent during launch are skipped; only later ones are checked.
		int sent = shadowOf(device.app).getBroadcastIntents().size();

		device.app.sendBroadcast(new Intent(MainActivity.ACTION_SHUFFLE_NEXT).setPackage(device.app.getPackageName())
				.putExtra(MainActivity.EXTRA_SCENE_ID, "6dec63db-5e2b-44de-a23f-f85d304c23a2"));
		// Half a second on the device clock lets the broadcast and the scene swap run.
		device.run(Duration.ofMillis(500));
		device.surface(SceneSurfaceView.class, Bitmap.createBitmap(32, 47, Bitmap.Config.ARGB_8888));
		// Simplicity brings its bug count button beside the colour button that New York has.
		assertEquals(newYorkButtons + 1, settingsButtons(main));

		// The running AudioService is neither told to play another scene nor to stop.
		List<Intent> broadcasts = shadowOf(device.app).getBroadcastIntents();
		for (Intent intent : broadcasts.subList(sent, broadcasts.size()))
			assertFalse(intent.getAction(), List.of(AudioService.ACTION_PLAY_SCENE, AudioService.ACTION_STOP_SCENE,
					AudioService.ACTION_STOP).contains(intent.getAction()));
		// Closes the app so the test leaves no running scene behind.
		main.onExitClick();
	}

	/**
	 * Sums the cells of every row; every child of the table must be a TableRow or the cast fails.
	 */
	private static int settingsButtons(MainActivity main) {
		TableLayout table = main.findViewById(R.id.MAINACTIVITY_tlSettings);
		int count = 0;
		for (int row = 0; row < table.getChildCount(); row++)
			count += ((TableRow) table.getChildAt(row)).getChildCount();
		return count;
	}
}
