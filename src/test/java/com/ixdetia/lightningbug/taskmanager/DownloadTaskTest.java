/*
 * Reuses PluginInstallTest as a helper object: its reset and settle bracket each test, and its
 * openManager, install and await drive the app. Each test registers an observer for one plugin id
 * on the PluginDownloadManager singleton before starting the download. The observer turns every
 * failure report into one line of text and collects the lines in updates, which the test compares
 * as a whole once await sees the final report.
 */
package com.ixdetia.lightningbug.taskmanager;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.widget.ListView;

import com.ixdetia.lightningbug.PluginServer;
import com.ixdetia.lightningbug.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DownloadTask and DownloadManager against the plugin file server: a critical failure is final, a
 * transient one is retried after growing delays until the retry limit.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	static final String STARTER = "3a02112e-3cdd-4999-89ee-f77eb64bb2d4";

	/**
	 * Not run as a test here; its device, manager dialog and helpers serve this class.
	 */
	final PluginInstallTest app = new PluginInstallTest();
	final List<String> updates = new ArrayList<>();
	/** The attempt of each entry in updates. */
	final List<Integer> attempts = new ArrayList<>();

	@Before
	public void reset() {
		app.reset();
	}

	@After
	public void settle() throws InterruptedException {
		app.settle();
	}

	@Test
	public void aPackTheServerDoesNotHaveFailsAtOnce() throws Exception {
		try (PluginServer server = new PluginServer()) {
			ListView list = app.openManager();
			// The observer goes in before the long press, so the first report cannot be missed.
			observe(STARTER);
			// A long press re-installs the bundled pack, which the server does not serve.
			list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
			app.await(Duration.ofMillis(100), () -> app.text(0, R.id.PLUGINLISTVIEWITEM_txtSpecs).equals(app.string(R.string.PLUGINLISTITEM_downloadError)));
			// Thirty more seconds, longer than the first retry delay of 10000 ms, show that no
			// retry follows a critical failure.
			app.device.run(Duration.ofSeconds(30));
			assertEquals(Arrays.asList("CRITICAL_FAILURE 1"), updates);
			// mLatestUpdate keeps the last info per plugin; its message carries the HTTP status.
			assertEquals("http 404: Not Found", PluginDownloadManager.instance.mLatestUpdate.get(STARTER).statusMessage);
		}
	}

	@Test
	public void failuresAreRetriedAfterGrowingDelaysUpToTheLimit() throws Exception {
		app.openManager();
		observe(PluginInstallTest.BEACH);
		// No server is running here, so every attempt fails transiently.
		app.install();
		// For attempt n the delay is 10000 × (2^n − 1) ms: 10000, 30000, 70000, 150000 and 310000.
		// The sixth attempt exceeds the limit and keeps the last delay.
		app.await(Duration.ofSeconds(10), () -> updates.contains("RETRY_LIMIT_EXCEEDED 6 310000"));
		assertEquals(Arrays.asList("TRANSIENT_FAILURE 1 10000", "TRANSIENT_FAILURE 2 30000", "TRANSIENT_FAILURE 3 70000",
				"TRANSIENT_FAILURE 4 150000", "TRANSIENT_FAILURE 5 310000", "RETRY_LIMIT_EXCEEDED 6 310000"), updates);
		app.device.run(Duration.ofSeconds(1));
		assertEquals(app.string(R.string.PLUGINLISTITEM_downloadError), app.text(PluginInstallTest.BEACH_ROW, R.id.PLUGINLISTVIEWITEM_txtSpecs));
	}

	/**
	 * Records the failures the plugin's download reports, one for each attempt in the order the
	 * attempts first fail: status, attempt and retry delay. Observers are handed the task's own info,
	 * which its thread keeps changing, so the status is read once per call, and an attempt's failure
	 * seen early (before the manager has set its delay) is replaced by the last one seen.
	 */
	private void observe(String pluginId) {
		PluginDownloadManager.instance.registerObserver(pluginId, new TaskObserver() {
			@Override
			public Handler getHandler() {
				return null;
			}

			@Override
			public void onUpdate(TaskInfo info) {
				TaskStatus status = info.status;
				int attempt = info.attemptNumber;
				String update = status + " " + attempt;
				// Only failures are kept; progress and success reports return here.
				if (status == TaskStatus.TRANSIENT_FAILURE || status == TaskStatus.RETRY_LIMIT_EXCEEDED)
					update += " " + info.retryDelay;
				else if (status != TaskStatus.CRITICAL_FAILURE)
					return;
				// attempts and updates grow in step, so an attempt's index in one is its line's
				// index in the other.
				int index = attempts.indexOf(attempt);
				if (index < 0) {
					attempts.add(attempt);
					updates.add(update);
				}
				else
					updates.set(index, update);
			}
		});
	}
}
