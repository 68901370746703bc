/*
 * Exercises DbAdapter against Robolectric's SQLite. Each test gets a fresh adapter in setUp,
 * closes it in tearDown, and must open it itself before use. The first test installs the bundled
 * starter pack from assets, edits a scene's loops and options, reinstalls the pack and then resets
 * the scene, checking which edits survive each step. The second plants an older schema at the
 * adapter's database path before the first open, so that opening runs the upgrade.
 */
package com.ixdetia.lightningbug.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixdetia.lightningbug.common.dtos.SceneOption;
import com.ixdetia.lightningbug.common.dtos.SceneOptionsCollection;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.Scene;
import com.ixdetia.lightningbug.plugins.dtos.SceneLoop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

/** The stored plugins, scenes and loops that the plugin manager, the mixer and the audio rest on. */
@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {
	private static final String STARTER = "3a02112e-3cdd-4999-89ee-f77eb64bb2d4";
	private static final String NEW_YORK = "e0297837-d5f9-4a1a-91fe-5c46400de8c0";
	private final Context app = RuntimeEnvironment.getApplication();
	private DbAdapter db;

	@Before
	public void setUp() {
		db = new DbAdapter(app);
	}

	@After
	public void tearDown() {
		db.close();
	}

	private Plugin starter() throws IOException {
		// Parses the starter manifest from the app's assets on each call, so each install gets its
		// own Plugin.
		return Plugin.fromXml(app.getAssets().open("plugins/" + STARTER + ".xml"));
	}

	@Test
	public void scenesKeepTheirLoopsThroughReinstallsUntilReset() throws IOException {
		db.openWritable();
		// Installing fills scenes and loops from the manifest; the scene's four loops come back
		// ordered by channel 0 to 3.
		db.insertOrUpdatePlugin(starter());
		assertEquals(STARTER, db.getPluginIds()[0]);
		assertEquals("Bells", db.getLoops()[0].getName());
		List<SceneLoop> loops = db.getScene(NEW_YORK).getLoops();
		assertEquals(4, loops.size());
		for (int channel = 0; channel < 4; channel++)
			assertEquals(channel, loops.get(channel).getChannel());
		SceneLoop thunder = loops.get(0);
		assertEquals("Thunder", thunder.getLoop().getName());
		assertEquals(STARTER, thunder.getLoop().getPluginFk());
		assertEquals(70, thunder.getVolume());
		assertEquals(15, thunder.getFrequency());
		assertTrue(thunder.getOn());

		// The user's edits: Thunder is turned off and set to 10, the fourth loop is deleted, and
		// one option is stored.
		thunder.setOn(false);
		thunder.setVolume(10);
		db.updateSceneLoop(thunder);
		db.deleteSceneLoop(loops.get(3));
		SceneOptionsCollection options = new SceneOptionsCollection();
		SceneOption option = new SceneOption();
		option.setId("boltColor");
		options.addOption(option);
		db.updateSceneOptions(NEW_YORK, options);
		assertEquals("boltColor", db.getSceneOptions(NEW_YORK).getOptions().get(0).getId());

		// A second install of the same manifest keeps the edits: three loops, Thunder still off at
		// 10, and the option still there.
		db.insertOrUpdatePlugin(starter());
		loops = db.getScene(NEW_YORK).getLoops();
		assertEquals(3, loops.size());
		assertEquals("boltColor", db.getSceneOptions(NEW_YORK).getOptions().get(0).getId());
		assertFalse(db.getSceneLoop(thunder.getId()).getOn());
		assertEquals(10, db.getSceneLoop(thunder.getId()).getVolume());

		// Reset restores the manifest's four loops at their default volume of 70 and drops the
		// stored options.
		db.resetScene(NEW_YORK);
		Scene reset = db.getScene(NEW_YORK);
		assertEquals(4, reset.getLoops().size());
		assertEquals(70, reset.getLoops().get(0).getVolume());
		assertTrue(db.getSceneOptions(NEW_YORK).getOptions().isEmpty());
	}

	@Test
	public void anUpgradedDatabaseTakesPluginVersionsFromTheManifests() throws IOException {
		// Builds a version 1 database with only the four-column plugins table and one row:
		// lastUpdate 0 and the starter's manifest XML.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DbAdapter.db_NAME), null);
		old.execSQL("CREATE TABLE plugins (_id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, lastUpdate TEXT NOT NULL, manifestXml TEXT NOT NULL)");
		old.execSQL("INSERT INTO plugins VALUES (?, ?, ?, ?)", new String[] { STARTER, "Starter Pack", "0", Plugin.toXml(starter()) });
		old.setVersion(1);
		old.close();

		// Opening upgrades from version 1. The plugin version then comes from the stored manifest
		// (1), and the old row has no statuses.
		db.openWritable();
		Plugin.PluginVersionInfo[] versions = db.getPluginVersions();
		assertEquals(1, versions.length);
		assertEquals(1, versions[0].getVersion());
		assertEquals(0, db.getPluginStatuses().length);
	}
}
