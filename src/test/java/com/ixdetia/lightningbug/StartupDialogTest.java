/*
 * Tests which start-up dialog StartupDialog.show opens for a given set of stored preferences, and
 * what each button stores. Most tests host the dialogs in a plain activity and count the two
 * callbacks passed in: upsells for the upsell's yes and livestreamOks for the listener handed on.
 * show returns null when no new dialog appeared, by comparing the newest dialog before and after
 * the call. One test goes through MainActivity to check that saying yes to the upsell turns
 * plugins on.
 */
package com.ixdetia.lightningbug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 13: the start-up dialogs, and StartupDialog's choice of which one shows. */
@RunWith(RobolectricTestRunner.class)
public class StartupDialogTest {
	/**
	 * 86,400,000 ms, used to place install and last-shown times either side of the day and week
	 * limits.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private Device device;
	private Activity activity;
	/**
	 * Counts calls of the upsell callback.
	 */
	private int upsells;
	/**
	 * Counts calls of the listener handed to StartupDialog.
	 */
	private int livestreamOks;

	@Before
	public void setUp() {
		device = new Device();
		// A plain activity is enough to host the dialogs, so StartupDialog can be tested without
		// MainActivity.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void upsellYesInMainActivityTurnsPluginsOn() throws Exception {
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_show_dlgWelcome, false);
		// Welcome is off and the app was installed two days ago, so the upsell is what shows on
		// start.
		putLong(R.string.PREFERENCEKEY_installDate, System.currentTimeMillis() - 2 * DAY);
		device.start(new Intent(device.app, MainActivity.class));

		AlertDialog upsell = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("More scenes", shadowOf(upsell).getTitle().toString());
		click(upsell, DialogInterface.BUTTON_POSITIVE);
		// The dialog that follows the yes opens on a 250 ms delay.
		device.run(Duration.ofMillis(250));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The plugin directory is set up on a thread of its own.
		PluginModeTest.await(device, () -> Preferences.getEnablePluginManager(device.app));
	}

	@Test
	public void welcomeShowsUntilDontShowAgainThenLivestreamOnboarding() {
		AlertDialog welcome = show();
		assertEquals("Welcome to version 2.10.28", shadowOf(welcome).getTitle().toString());
		// Showing a dialog stores the time it was shown.
		assertTrue(Preferences.getLong(device.app, R.string.PREFERENCEKEY_show_dlgWelcome_lastShown, 0) > 0);

		// Installed today: the welcome shows again, not the upsell.
		putLong(R.string.PREFERENCEKEY_installDate, System.currentTimeMillis());
		// Neutral only closes the welcome; it is not turned off.
		click(welcome, DialogInterface.BUTTON_NEUTRAL);
		welcome = show();
		assertEquals("Welcome to version 2.10.28", shadowOf(welcome).getTitle().toString());
		click(welcome, DialogInterface.BUTTON_POSITIVE);
		// Positive turns the welcome off for good.
		assertFalse(Preferences.getBoolean(device.app, R.string.PREFERENCEKEY_show_dlgWelcome, true));

		AlertDialog onboard = show();
		assertEquals("Live streams", shadowOf(onboard).getTitle().toString());
		// Neutral on the onboarding dialog lets it show again; positive then turns it off.
		click(onboard, DialogInterface.BUTTON_NEUTRAL);
		click(show(), DialogInterface.BUTTON_POSITIVE);
		// Both buttons of all four dialogs hand on to MainActivity's listener.
		assertEquals(4, livestreamOks);
		// With both dialogs turned off and the install from today, nothing shows, and the upsell
		// callback never ran.
		assertNull(show());
		assertEquals(0, upsells);
	}

	@Test
	public void upsellShowsOnceAWeekAfterTheFirstDayWhilePluginsAreOff() {
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_show_dlgWelcome, false);
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_show_dlgLivestream_preview_onboard, false);
		long now = System.currentTimeMillis();
		// One minute short of a day since install: no upsell yet.
		putLong(R.string.PREFERENCEKEY_installDate, now - DAY + 60000);
		assertNull(show());

		// One minute past a day: the upsell shows.
		putLong(R.string.PREFERENCEKEY_installDate, now - DAY - 60000);
		AlertDialog upsell = show();
		assertEquals("More scenes", shadowOf(upsell).getTitle().toString());
		// Closed without a button: the week's wait starts when it shows.
		upsell.dismiss();
		// A week has not passed since it last showed.
		assertNull(show());

		// Last shown a week and a minute ago, so it shows again; yes calls the upsell callback.
		putLong(R.string.PREFERENCEKEY_show_dlgPluginUpsell_lastShown, now - 7 * DAY - 60000);
		click(show(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, upsells);

		// "Don't ask again", or plugins on: no more upsell.
		putLong(R.string.PREFERENCEKEY_show_dlgPluginUpsell_lastShown, 0);
		// Neutral is don't ask again, so even with the last-shown time reset nothing shows.
		click(show(), DialogInterface.BUTTON_NEUTRAL);
		putLong(R.string.PREFERENCEKEY_show_dlgPluginUpsell_lastShown, 0);
		assertNull(show());
		Preferences.putBoolean(device.app, R.string.PREFERENCEKEY_show_dlgPluginUpsell, true);
		// The upsell is allowed again here, but plugins are on, so it still does not show.
		Preferences.setEnablePluginManager(device.app, true);
		assertNull(show());
	}

	private void putLong(int key, long value) {
		// Preferences.putLong takes the key as a string, so the resource id is resolved here.
		Preferences.putLong(device.app, device.app.getString(key), value);
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Lets the button's listener, which the click posts, run before the asserts.
		shadowOf(device.app.getMainLooper()).idle();
	}

	/** Runs StartupDialog.show and returns the dialog it opened, or null. */
	private AlertDialog show() {
		Dialog before = ShadowDialog.getLatestDialog();
		StartupDialog.show(activity, () -> upsells++, (dialog, which) -> livestreamOks++);
		shadowOf(device.app.getMainLooper()).idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// If the newest alert dialog is the same object as before the call, nothing new opened.
		return shown == before ? null : shown;
	}
}
