/*
 * Robolectric tests for the ad unit and its upsell screen, run on a Device with MainActivity
 * launched by PluginScenesTest.launch before each test. The first test switches to the scene that
 * shows the ad, then checks what a tap and a long press start. The second starts the upsell screen
 * three times in a row, so the answer given on one showing carries over to the next.
 */
package com.ixdetia.lightningbug;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 21: the ad unit on the scene that shows it; its tap, its long press and the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class AdUnitTest {
	private Device device;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		main = PluginScenesTest.launch(device);
	}

	@Test
	public void adUnitShowsOnItsSceneTapOpensItsLinkLongPressOpensTheUpsell() {
		View adUnit = main.findViewById(R.id.adunit);
		// The launched scene doesn't show the ad, so the unit starts invisible.
		assertEquals(View.INVISIBLE, adUnit.getVisibility());
		Preferences.setSceneId(main, "6dec63db-5e2b-44de-a23f-f85d304c23a2");
		// The visibility is checked only after onReloadScene, which takes up the newly stored
		// scene id.
		main.onReloadScene();
		assertEquals(View.VISIBLE, adUnit.getVisibility());

		View button = adUnit.findViewById(R.id.adunit_button);
		button.performClick();
		Intent link = shadowOf(device.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https", link.getData().getScheme());

		button.performLongClick();
		// Runs the device so the activity the long press started becomes device.activity.
		device.system();
		assertTrue(device.activity instanceof AmbioUpsell);
		assertEquals(View.VISIBLE, device.activity.findViewById(R.id.yes).getVisibility());
		assertEquals(View.VISIBLE, device.activity.findViewById(R.id.remindMe).getVisibility());
	}

	/** Remind me brings Cancel on the next showing; Cancel is stored; Yes opens the link. Each goes back or closes. */
	@Test
	public void upsellAnswers() {
		Activity upsell = device.start(new Intent(main, AmbioUpsell.class));
		// On a first showing Cancel is hidden; the remind-me click below makes it appear on the
		// next one.
		assertEquals(View.GONE, upsell.findViewById(R.id.cancel).getVisibility());
		upsell.findViewById(R.id.remindMe).performClick();
		assertTrue(upsell.isFinishing());
		// Besides finishing, remind me starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());

		upsell = device.start(new Intent(main, AmbioUpsell.class));
		assertEquals(View.VISIBLE, upsell.findViewById(R.id.cancel).getVisibility());
		upsell.findViewById(R.id.cancel).performClick();
		// The cancel choice is stored and read back through AmbioUpsell.Settings.
		assertTrue(AmbioUpsell.Settings.getCancelled(main));
		assertTrue(upsell.isFinishing());

		upsell = device.start(new Intent(main, AmbioUpsell.class));
		upsell.findViewById(R.id.yes).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(device.app).getNextStartedActivity().getAction());
		assertTrue(upsell.isFinishing());
	}
}
