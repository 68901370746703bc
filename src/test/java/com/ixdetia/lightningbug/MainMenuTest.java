/*
 * Starts MainActivity on a new Device and drives its settings menu. A tap on the main area shows
 * and hides the button table. The buttons open the clock settings and info screens, change and
 * store the orientation, and exit, which stops AudioService. The brightness dialog previews the
 * value on the window and stores it only on OK. Dialog clicks are handed on through the main
 * looper, so each press idles it before the result is checked.
 */
package com.ixdetia.lightningbug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.ixdetia.lightningbug.audio.AudioService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private Device device;
	private MainActivity a;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		a = (MainActivity) device.start(new Intent(device.app, MainActivity.class));
	}

	/**
	 * The settings buttons of a built-in scene in portrait, by column: scene, clock settings, info,
	 * exit; orientation, brightness, bolt colour, plugins.
	 */
	private View button(int row, int column) {
		// The table is indexed by row and then column, so button(1, 0) is clock settings,
		// button(3, 0) is exit, button(0, 1) is orientation and button(1, 1) is brightness.
		TableLayout settings = a.findViewById(R.id.MAINACTIVITY_tlSettings);
		return ((TableRow) settings.getChildAt(row)).getChildAt(column);
	}

	private float windowBrightness() {
		// The window's own brightness, a fraction from 0 to 1 that overrides the system value.
		return a.getWindow().getAttributes().screenBrightness;
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling lets the click handler that the dialog posted run before the caller checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapShowsMenuWhoseButtonsOpenScreensTurnAndExit() {
		// Running for a second lets Device start the services the activity asked for, including
		// the AudioService read further down.
		device.run(Duration.ofSeconds(1));
		View main = a.findViewById(R.id.MAINACTIVITY_rlMain);
		View settings = a.findViewById(R.id.MAINACTIVITY_tlSettings);
		View pad = a.findViewById(R.id.MAINACTIVITY_ivSettingsPad);
		assertEquals(View.INVISIBLE, settings.getVisibility());
		main.performClick();
		assertEquals(View.VISIBLE, settings.getVisibility());
		assertEquals(View.VISIBLE, pad.getVisibility());
		main.performClick();
		assertEquals(View.INVISIBLE, settings.getVisibility());
		assertEquals(View.INVISIBLE, pad.getVisibility());

		button(1, 0).performClick();
		assertEquals(EditPreferencesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		button(2, 0).performClick();
		assertEquals(InfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The orientation menu greys out the stored orientation; a pick stores and requests it.
		button(0, 1).performClick();
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Three orientation choices, with the first greyed out because it is the one already
		// stored.
		assertEquals(3, items.getAdapter().getCount());
		assertFalse(((MenuItem) items.getAdapter().getItem(0)).isEnabled());
		shadowOf(items).performItemClick(1);
		// The pick is applied through the looper, so time must pass before the request and the
		// stored value show.
		device.run(Duration.ofMillis(500));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Preferences.getScreenOrientation(a));

		// Device.services holds the AudioService instance it built, which lets the test watch that
		// instance stop itself on exit.
		AudioService audio = (AudioService) device.services.get(AudioService.class.getName()).get();
		assertFalse(shadowOf(audio).isStoppedBySelf());
		button(3, 0).performClick();
		device.run(Duration.ofMillis(500));
		assertTrue(shadowOf(audio).isStoppedBySelf());
		assertTrue(a.isFinishing());
	}

	@Test
	public void brightnessDialogPreviewsStoresAndReverts() {
		a.findViewById(R.id.MAINACTIVITY_rlMain).performClick();
		button(1, 1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar bar = Device.find(dialog.getWindow().getDecorView(), SeekBar.class);
		// Nothing stored yet: the dialog starts at the system brightness.
		assertEquals(128, bar.getProgress());
		bar.setProgress(51);
		// The slider runs from 0 to 255, so 51 previews as 51 / 255 = 0.2.
		assertEquals(0.2f, windowBrightness(), 0.001f);
		// The window never goes below 15%.
		bar.setProgress(10);
		// 10 / 255 is about 0.039, which is raised to the 0.15 floor.
		assertEquals(0.15f, windowBrightness(), 0.001f);
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		// Cancel with nothing stored returns to the system's 128 / 255, about 0.502, stores
		// nothing and closes the menu.
		assertEquals(128 / 255f, windowBrightness(), 0.001f);
		assertFalse(Preferences.hasScreenBrightnessBeenSet(a));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.MAINACTIVITY_tlSettings).getVisibility());

		button(1, 1).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		Device.find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(204);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(204, Preferences.getScreenBrightness(a));
		// OK stores the raw 204 and shows 204 / 255 = 0.8.
		assertEquals(0.8f, windowBrightness(), 0.001f);

		// Cancel now goes back to the stored value.
		button(1, 1).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		Device.find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(30);
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0.8f, windowBrightness(), 0.001f);
	}
}
