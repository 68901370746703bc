/*
 * Follows the app's launch through Device.launch and Device.run. A new install passes through the
 * splash screen, records first-run preferences, seeds plugins and hands over to MainActivity. An
 * existing install or one with little storage keeps its settings and gets only the livestream
 * plugin. Two further tests check the remote-config defaults that the app's own start loads, and
 * how the public version is cut from the version name. Installed plugins are read back from the
 * database through pluginIds.
 */
package com.ixdetia.lightningbug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.TextView;

import com.ixdetia.lightningbug.plugins.DbAdapter;
import com.ixdetia.lightningbug.remoteConfig.LivestreamPreview;
import com.ixdetia.lightningbug.util.PackageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Job 1 (the launch through SplashActivity, with the public version it shows) and job 22 (App loads the remote config defaults). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * The scene id a new install stores as its selected scene.
	 */
	private static final String SCENE = "e0297837-d5f9-4a1a-91fe-5c46400de8c0";
	private Device device;

	@Before
	public void setUp() {
		device = new Device();
	}

	@Test
	public void newInstallShowsVersionSeedsPluginsAndOpensMainAfter3s() {
		Activity splash = device.launch();
		assertEquals("v2.10.28", ((TextView) splash.findViewById(R.id.SPLASHACTIVITY_txtVersion)).getText().toString());
		// After 2750 ms, or 11 steps of 250 ms, the splash is still the current activity; the next
		// 500 ms is where MainActivity takes over.
		device.run(Duration.ofMillis(2750));
		assertSame(splash, device.activity);

		// On a new install the first-version number, the install date, the scene and the plugin
		// manager are all set before MainActivity opens, and two plugins are seeded in this order.
		assertEquals(84, Preferences.getInt(device.app, R.string.PREFERENCEKEY_firstVersion, 0));
		assertTrue(Preferences.contains(device.app, R.string.PREFERENCEKEY_installDate));
		assertEquals(SCENE, Preferences.getSceneId(device.app));
		assertTrue(Preferences.getEnablePluginManager(device.app));
		assertEquals(Arrays.asList("livestream-plugin", "3a02112e-3cdd-4999-89ee-f77eb64bb2d4"), pluginIds());

		device.run(Duration.ofMillis(500));
		assertTrue(device.activity instanceof MainActivity);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void laterLaunchKeepsSettingsAndInstallsMissingLivestream() {
		// A stored install date and first version mark this as a later launch, so the launch must
		// keep them and the chosen scene.
		Preferences.putLong(device.app, device.app.getString(R.string.PREFERENCEKEY_installDate), 1000L);
		Preferences.putInt(device.app, R.string.PREFERENCEKEY_firstVersion, 80);
		Preferences.setSceneId(device.app, "3");

		device.launch();
		device.run(Duration.ofSeconds(4));
		assertEquals("3", Preferences.getSceneId(device.app));
		assertEquals(80, Preferences.getInt(device.app, R.string.PREFERENCEKEY_firstVersion, 0));
		assertFalse(Preferences.getEnablePluginManager(device.app));
		assertEquals(Arrays.asList("livestream-plugin"), pluginIds());
		assertTrue(device.activity instanceof MainActivity);
	}

	@Test
	public void newInstallWithLittleStorageStaysInClassicMode() {
		// 9 MB in all: less than the 10 MB that plugin mode needs.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 9 * 256, 9 * 256, 9 * 256);
		// Only the external storage root is shrunk; the app's files directory keeps Device's
		// 500,000 available blocks.
		device.launch();
		device.run(Duration.ofSeconds(4));
		assertFalse(Preferences.getEnablePluginManager(device.app));
		assertEquals(Arrays.asList("livestream-plugin"), pluginIds());
		assertTrue(device.activity instanceof MainActivity);
	}

	@Test
	public void appStartLoadsRemoteConfigDefaults() {
		// Nothing is launched here: the application's own start under Robolectric has already
		// loaded the defaults.
		LivestreamPreview preview = LivestreamPreview.current();
		assertNotNull(preview);
		assertTrue(preview.enabled);
		assertEquals("Night Meadow", preview.streams.get(0).name);
	}

	@Test
	public void publicVersionIsTheNumberBeforeTheFirstSpace() {
		PackageInfo info = shadowOf(device.app.getPackageManager()).getInternalMutablePackageInfo(device.app.getPackageName());
		// A name starting with a number keeps only that number, while "beta 1.2 " keeps its words
		// and loses only the trailing space.
		info.versionName = "1.2.3b beta 4";
		assertEquals("1.2.3b", PackageUtil.getPublicVersionNumber(device.app));
		info.versionName = "beta 1.2 ";
		assertEquals("beta 1.2", PackageUtil.getPublicVersionNumber(device.app));
	}

	private List<String> pluginIds() {
		// Opened read-only just for this query and closed before returning; the ids come in the
		// order the database gives.
		DbAdapter db = new DbAdapter(device.app);
		db.openReadOnly();
		List<String> ids = Arrays.asList(db.getPluginIds());
		db.close();
		return ids;
	}
}
