/*
 * Drives plugin installs and directory refreshes end to end. openManager launches MainActivity and
 * opens the plugin manager dialog. install taps the Beach Pack row and confirms. await advances
 * the device clock in steps while the task threads run in real time, until a condition on the
 * dialog holds. Files come from either PluginServer or the nested Server, which answers at
 * PluginServer.HOST from a map the test fills, optionally slowly. zip builds pack archives from
 * the pack folders on disk, leaving out one file or adding one entry. reset and settle clear and
 * drain the static task managers around each test, and DownloadTaskTest reuses these members.
 */
package com.ixdetia.lightningbug.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdetia.lightningbug.Device;
import com.ixdetia.lightningbug.MainActivity;
import com.ixdetia.lightningbug.PluginServer;
import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.plugins.DbAdapter;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.plugins.dtos.Scene;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Job 16: plugin install and directory refresh in the background, started from the plugin manager
 * of MainActivity in plugin mode, as the user starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginInstallTest {
	/**
	 * Id of the Beach Pack, the pack that every install here uses.
	 */
	static final String BEACH = "8835c355-e0a1-4b9d-94ec-c21b32ddabcb";
	/**
	 * Index of the Beach Pack's row in the manager's list; every row lookup and tap here goes by
	 * it.
	 */
	static final int BEACH_ROW = 2;

	Device device;
	/**
	 * Set by openManager; install, status and text read it, so openManager must come first.
	 */
	Dialog manager;

	@Before
	public void reset() {
		device = new Device();
		// Tasks and their observers are kept by the app's static task managers.
		TaskManager.cancelAllTasks();
		for (TaskManager<?> manager : new TaskManager<?>[] { AdUnitsDownloadManager.instance, AdUnitsDecompressManager.instance,
				DirectoryDownloadManager.instance, PluginDownloadManager.instance, PluginDecompressManager.instance }) {
			// Observers and last updates are cleared as well, because the managers are singletons
			// that outlive a test.
			manager.mObservers.clear();
			manager.mLatestUpdate.clear();
		}
	}

	@After
	public void settle() throws InterruptedException {
		// Tasks left running would report into the next test.
		TaskManager.cancelAllTasks();
		// Every Task thread still alive gets up to ten seconds to end after the cancel.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof Task)
				thread.join(10000);
	}

	@Test
	public void installingAPackDownloadsUnzipsAndImportsIt() throws Exception {
		try (PluginServer server = new PluginServer()) {
			ListView list = openManager();
			install();
			// The row reads installed only once download, unzip and import have all run on their
			// threads.
			await(Duration.ofMillis(100), () -> text(BEACH_ROW, R.id.PLUGINLISTVIEWITEM_txtCost).equals(string(R.string.PLUGINLISTITEM_installed)));
			// The pack's sound is stored as an asset, while its manifest file is not kept among
			// them.
			assertTrue(FileUtil.assetExists(device.app, "beach_surf.ogg"));
			assertFalse(FileUtil.assetExists(device.app, BEACH + ".xml"));

			// Tapping the installed pack lists its scenes: two, the first being Beach at Night
			// with four loops.
			list.performItemClick(list.getChildAt(BEACH_ROW), BEACH_ROW, BEACH_ROW);
			device.run(Duration.ofSeconds(1));
			assertEquals(2, list.getCount());
			Scene scene = (Scene) list.getItemAtPosition(0);
			assertEquals("Beach at Night", scene.getName());
			DbAdapter db = new DbAdapter(device.app);
			db.openReadOnly();
			assertEquals(4, db.getScene(scene.getId()).getLoops().size());
			db.close();
		}
	}

	@Test
	public void withTheServerStoppedTheErrorsAndRetriesShowUntilItIsBack() throws Exception {
		// No server here, so the directory refresh and the download both fail and retry.
		openManager();
		manager.findViewById(R.id.PLUGINMANAGER_checkForUpdates).performClick();
		// The manager's status shows the first retry delay, formatted as 10s.
		await(Duration.ofMillis(100), () -> status().equals(String.format(string(R.string.PLUGINMANAGER_status_retryingInFormat), "10s")));

		install();
		String retrying = string(R.string.PLUGINLISTITEM_downloadErrorRetryFormat);
		// The row's message moves from the first retry delay to the second, 10s then 30s, while
		// the cost column stays at installing.
		await(Duration.ofMillis(100), () -> text(BEACH_ROW, R.id.PLUGINLISTVIEWITEM_txtSpecs).equals(String.format(retrying, "10s")));
		await(Duration.ofSeconds(1), () -> text(BEACH_ROW, R.id.PLUGINLISTVIEWITEM_txtSpecs).equals(String.format(retrying, "30s")));
		assertEquals(string(R.string.PLUGINLISTITEM_installing), text(BEACH_ROW, R.id.PLUGINLISTVIEWITEM_txtCost));

		// Starting the server lets the pending retry succeed.
		try (PluginServer server = new PluginServer()) {
			await(Duration.ofSeconds(1), () -> text(BEACH_ROW, R.id.PLUGINLISTVIEWITEM_txtCost).equals(string(R.string.PLUGINLISTITEM_installed)));
		}
	}

	/** Check for updates runs the directory chain to its end: the server's directory, then its icons. */
	@Test
	public void theRefreshImportsTheDirectoryAndIconsThatTheServerGives() throws Exception {
		String icon = "35b64f2e-9eda-4e96-9fec-3edcc3113643.png";
		try (Server server = new Server()) {
			// The ad units archive holds only the icon entry; after the refresh the icon must
			// exist as an asset.
			server.files.put("adunits.zip", zip(null, null, icon));
			// The served directory is the bundled one with the Beach Pack's version raised from 1
			// to 2, so the installed pack reports an update.
			server.files.put("directory.xml", new String(Files.readAllBytes(new File("src/main/assets/plugins/directory.xml").toPath()))
					.replace("name=\"Beach Pack\" version=\"1\"", "name=\"Beach Pack\" version=\"2\"").getBytes());
			ListView list = openManager();
			server.files.put(BEACH + ".zip", zip(BEACH, null, null));
			install();
			await(Duration.ofMillis(100), () -> text(BEACH_ROW, R.id.PLUGINLISTVIEWITEM_txtCost).equals(string(R.string.PLUGINLISTITEM_installed)));
			// A lastUpdate of 0 makes the stored directory far older than the staleness limit
			// until the refresh stores a new one.
			storeDirectory(0);

			manager.findViewById(R.id.PLUGINMANAGER_checkForUpdates).performClick();
			await(Duration.ofMillis(100), () -> status().equals(string(R.string.PLUGINMANAGER_status_complete)));
			assertFalse(PluginDirectory.isDirectoryStale(device.app));
			assertTrue(FileUtil.assetExists(device.app, icon));
			assertEquals(10, list.getCount());
			// Version 2 against the installed version 1 puts updates available on the row.
			assertEquals(string(R.string.PLUGINLISTITEM_updatesAvailable), text(BEACH_ROW, R.id.PLUGINLISTVIEWITEM_txtDescription));
		}
	}

	/** A page that is not a directory, served in its place, shows as a failed refresh. */
	@Test
	public void aDirectoryThatIsNotOneShowsTheRefreshFailed() throws Exception {
		try (Server server = new Server()) {
			server.files.put("adunits.zip", zip(null, null, null));
			// An HTML page is served in place of the directory XML.
			server.files.put("directory.xml", "<html><body>Sign in to this network</body></html>".getBytes());
			ListView list = openManager();
			manager.findViewById(R.id.PLUGINMANAGER_checkForUpdates).performClick();
			await(Duration.ofMillis(100), () -> status().equals(string(R.string.PLUGINMANAGER_status_criticalError)));
			// The list keeps its ten rows after the failed refresh.
			assertEquals(10, list.getCount());
		}
	}

	@Test
	public void unzipAndImportFailuresShowOnTheRow() throws Exception {
		try (Server server = new Server()) {
			openManager();
			// An entry that would land outside the storage root stops the unzip before any write.
			server.files.put(BEACH + ".zip", zip(BEACH, null, "../escape.txt"));
			install();
			await(Duration.ofMillis(100), () -> text(BEACH_ROW, R.id.PLUGINLISTVIEWITEM_txtSpecs).equals(string(R.string.PLUGINLISTITEM_configurationError)));
			File root = FileUtil.getRoot(device.app);
			// Nothing is written beside the root, and none of the pack's own files are unpacked
			// either.
			assertFalse(new File(root.getParentFile(), "escape.txt").exists());
			assertFalse(new File(root, "beach_surf.ogg").exists());
			// No plugin record is stored after the failed unzip.
			assertNull(plugin(BEACH));

			// A pack without one of its sounds is imported but marked as missing content.
			server.files.put(BEACH + ".zip", zip(BEACH, "beach_gulls.ogg", null));
			install();
			await(Duration.ofMillis(100), () -> text(BEACH_ROW, R.id.PLUGINLISTVIEWITEM_txtDescription).equals(string(R.string.PLUGINLISTITEM_installError)));
			assertEquals(BEACH, plugin(BEACH).getId());
			assertTrue(PluginDirectory.getCurrent(device.app, true).getItem(BEACH).getStatus().getFlags().isSet(Plugin.PluginStatusFlags.MISSING_CONTENT));
		}
	}

	@Test
	public void theRowShowsTheDownloadProgress() throws Exception {
		try (Server server = new Server()) {
			server.files.put(BEACH + ".zip", zip(BEACH, null, null));
			// Slow sending spreads the zip over 4096-byte pieces 300 ms apart, so the progress bar
			// can be caught between 0 and its maximum.
			server.slow = true;
			openManager();
			install();
			// Filling the format with an empty speed leaves the prefix, which the regex then
			// extends with a KB/s rate.
			String downloading = String.format(string(R.string.PLUGINLISTITEM_downloadingFormat), "");
			await(Duration.ofMillis(500), () -> {
				ProgressBar bar = ((ListView) manager.findViewById(R.id.PLUGINMANAGER_lvMain)).getChildAt(BEACH_ROW).findViewById(R.id.PLUGINLISTVIEWITEM_progStatus);
				return text(BEACH_ROW, R.id.PLUGINLISTVIEWITEM_txtSpecs).matches(downloading + "[0-9.]+ KB/s") && bar.getProgress() > 0 && bar.getProgress() < bar.getMax();
			});
		}
	}

	@Test
	public void aStaleDirectoryIsRefreshedWhenMainActivityStarts() throws Exception {
		// No directory yet is stale too.
		assertTrue(PluginDirectory.isDirectoryStale(device.app));
		device.launch();
		device.run(Duration.ofSeconds(5));
		// One day in milliseconds: 86,400,000.
		long day = 24 * 60 * 60 * 1000L;
		storeDirectory(Calendar.getInstance().getTimeInMillis() - 13 * day);
		device.start(new Intent(device.app, MainActivity.class));
		device.run(Duration.ofSeconds(1));
		// The count is taken after the 13-day start, so only the 15-day start is measured: it must
		// add exactly one ACTION_INSTALL_DIRECTORY broadcast.
		int before = refreshes();
		storeDirectory(Calendar.getInstance().getTimeInMillis() - 15 * day);
		device.start(new Intent(device.app, MainActivity.class));
		device.run(Duration.ofSeconds(1));
		assertEquals(before + 1, refreshes());
	}

	private int refreshes() {
		int count = 0;
		// Counts every matching broadcast the shadow application has recorded since the test
		// began.
		for (Intent intent : shadowOf(device.app).getBroadcastIntents())
			if (PluginIntent.ACTION_INSTALL_DIRECTORY.equals(intent.getAction()))
				count++;
		return count;
	}

	private void storeDirectory(long lastUpdate) {
		DbAdapter db = new DbAdapter(device.app);
		db.openWritable();
		// Rewrites the stored directory unchanged except for its lastUpdate.
		db.insertOrUpdatePluginDirectory(db.getPluginDirectory(), lastUpdate);
		db.close();
	}

	private Plugin plugin(String id) {
		DbAdapter db = new DbAdapter(device.app);
		db.openReadOnly();
		Plugin plugin = db.getPlugin(id);
		db.close();
		return plugin;
	}

	/** Launches the app into plugin mode and opens the plugin manager with the scene button. */
	ListView openManager() {
		device.launch();
		device.run(Duration.ofSeconds(5));
		Device.find(device.activity.findViewById(R.id.MAINACTIVITY_tlSettings), Button.class).performClick();
		device.run(Duration.ofSeconds(1));
		manager = ShadowDialog.getLatestDialog();
		return manager.findViewById(R.id.PLUGINMANAGER_lvMain);
	}

	/** Taps the Beach Pack row and answers Yes. */
	void install() {
		// The list is looked up anew, since a refresh may have rebuilt it.
		ListView list = manager.findViewById(R.id.PLUGINMANAGER_lvMain);
		list.performItemClick(list.getChildAt(BEACH_ROW), BEACH_ROW, BEACH_ROW);
		// Gives the confirm dialog time to appear.
		device.run(Duration.ofMillis(250));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The title check makes sure the tap hit the Beach Pack's row.
		assertEquals("Install Beach Pack?", shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	String status() {
		return ((TextView) manager.findViewById(R.id.PLUGINMANAGER_status)).getText().toString();
	}

	/** The row is looked up each time: a finished directory refresh rebuilds the list. */
	String text(int row, int id) {
		View view = ((ListView) manager.findViewById(R.id.PLUGINMANAGER_lvMain)).getChildAt(row);
		// A row not laid out yet reads as empty text, so await keeps polling instead of throwing.
		return view == null ? "" : ((TextView) view.findViewById(id)).getText().toString();
	}

	String string(int id) {
		return device.app.getString(id);
	}

	/** Runs the app in steps of the given time until the condition holds; the tasks run on threads. */
	void await(Duration step, BooleanSupplier condition) throws InterruptedException {
		// Up to 60 s of real time; each round advances the device by step, then sleeps 5 ms so the
		// task threads can run.
		for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
			device.run(step);
			if (condition.getAsBoolean())
				return;
		}
		// The timeout message carries the manager's status and the Beach row's three texts.
		throw new AssertionError("timed out: " + status() + " | " + text(BEACH_ROW, R.id.PLUGINLISTVIEWITEM_txtCost) + " | " + text(BEACH_ROW, R.id.PLUGINLISTVIEWITEM_txtDescription) + " | " + text(BEACH_ROW, R.id.PLUGINLISTVIEWITEM_txtSpecs));
	}

	/** A zip of a pack folder of the stand-in, without one file and with one extra entry. */
	static byte[] zip(String pack, String without, String extra) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// A null pack gives an archive holding only the extra entry, or nothing; entries are
			// flat file names.
			for (File file : pack == null ? new File[0] : new File("stubs/pluginserver/plugins", pack).listFiles()) {
				if (file.getName().equals(without))
					continue;
				zip.putNextEntry(new ZipEntry(file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
			}
			if (extra != null) {
				zip.putNextEntry(new ZipEntry(extra));
				// The extra entry holds a single byte.
				zip.write(1);
			}
		}
		return bytes.toByteArray();
	}

	/** The plugin file server at the stand-in's address, serving the files a test puts in. */
	static class Server implements AutoCloseable {
		/**
		 * Keys are request paths below the base path; a concurrent map, since tests change files
		 * while the server's threads read them.
		 */
		final Map<String, byte[]> files = new ConcurrentHashMap<>();
		/** Sends the files in pieces, slowly. */
		volatile boolean slow;
		private final HttpServer server;

		Server() throws IOException {
			URI base = URI.create(PluginServer.HOST);
			// Binds to the same host and port as PluginServer, so only one of the two can be open
			// at a time.
			server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
			server.createContext(base.getPath(), exchange -> {
				// The request path minus the base path is the key; an unknown key gets 404 with no
				// body (length −1).
				byte[] body = files.get(exchange.getRequestURI().getPath().substring(base.getPath().length()));
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				// The body goes out in pieces of at most 4096 bytes, each flushed, so a slow send
				// shows partial progress.
				for (int sent = 0; body != null && sent < body.length; sent += 4096) {
					exchange.getResponseBody().write(body, sent, Math.min(4096, body.length - sent));
					exchange.getResponseBody().flush();
					if (slow)
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							return;
						}
				}
				exchange.close();
			});
			server.start();
		}

		@Override
		public void close() {
			// stop(0) closes at once without waiting for open exchanges.
			server.stop(0);
		}
	}
}
