/*
 * Drives the audio classes under Robolectric. A MediaPlayerChannel is started and then stepped
 * with the main looper's clock. An AudioPlayerThread has its private channel map swapped, by
 * reflection, for a Recorder that logs every master level it is given. The AudioService's receiver
 * registration is read from the shadow application. setUp must run first: it initializes
 * Preferences and gives every shadowed MediaPlayer a 2000 ms clip with no preparation delay. The
 * thread tests place their channels before startAndWaitForHandler, then wait for the fade callback
 * and the thread's exit with real timeouts, since that thread runs outside the looper.
 */
package com.ixdetia.lightningbug.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.ixdetia.lightningbug.Device;
import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.plugins.DbAdapter;
import com.ixdetia.lightningbug.plugins.PluginDirectoryInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The rules the scene's sound rests on: channel levels and frequency, and the fade-out. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Preferences.initialize(app);
		// Every data source resolves to the same 2000 ms clip, so the sample Uris can be set and
		// prepared without real files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
	}

	@Test
	public void timedChannelPlaysAtItsLevelWithinItsFrequencyAndAnnouncesEachSample() {
		MediaPlayerChannel channel = new MediaPlayerChannel(app, AudioService.PURPOSE_SCENEPLAYER);
		channel.enabled = true;
		channel.channelLevel = 50;
		channel.frequency = 2;
		channel.broadcastEvent = true;
		channel.eventTag = "lightning";
		channel.addSample(Uri.parse("android.resource://" + app.getPackageName() + "/raw/lightning_a"));

		// start does not build a player at once: the first sample is scheduled on the main looper,
		// so mPlayer stays null until the clock moves.
		channel.start();
		assertNull(channel.mPlayer);
		// The test expects a channel with frequency 2 to have started its first sample within
		// three seconds of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ShadowMediaPlayer player = shadowOf(channel.mPlayer);
		// Level 50 is read as 0.5, and a sixth either way spans about 0.417 to 0.583, inside the
		// 0.41 to 0.59 the next check allows.
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// The level varies by a sixth either way around the channel level.
		assertTrue(player.getLeftVolume() >= 0.41f && player.getLeftVolume() <= 0.59f);
		// The first broadcast is the sample's event, sent because broadcastEvent is set and tagged
		// with eventTag.
		Intent event = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(AudioChannel.ACTION_AUDIOEVENT, event.getAction());
		assertEquals("lightning", event.getStringExtra(AudioChannel.EXTRA_AUDIOEVENT_TAG));

		// The master level scales the playing sample: 50 at master 0.5 is 0.25.
		channel.setMasterLevel(0.5f);
		// The check is exact, so a master change sets the plain product of the two levels with no
		// random spread.
		assertEquals(0.25f, player.getLeftVolume(), 0.001f);

		// Disabling must drop the player and the schedule alike: ten more seconds of looper time
		// add no broadcast.
		channel.setEnabled(false);
		assertNull(channel.mPlayer);
		int events = shadowOf(app).getBroadcastIntents().size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(events, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void fadeOutRampsFromTheMasterLevelToSilenceThenReleasesAndEnds() throws Exception {
		AudioPlayerThread thread = new AudioPlayerThread(app, "1", AudioService.PURPOSE_SCENEPLAYER);
		Recorder recorder = new Recorder();
		// Whatever channels the constructor put in the map are removed, so the Recorder is the
		// only channel the fade drives.
		channels(thread).clear();
		channels(thread).put("recorder", recorder);
		thread.startAndWaitForHandler();
		// 0.8 shows up in the Recorder as master level 80, so the recorded levels are percentages.
		thread.setVolume(0.8f);
		CountDownLatch faded = new CountDownLatch(1);
		thread.fadeOutAndKill(1, faded::countDown);

		assertTrue(faded.await(5, TimeUnit.SECONDS));
		// The latch shows only that the fade ended; join and isAlive confirm the thread also
		// exited.
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertTrue(recorder.released);
		List<Integer> levels = recorder.levels;
		// The first level is the one set, the second the fade's start.
		assertEquals(80, (int) levels.get(0));
		assertEquals(80, (int) levels.get(1));
		// Each later step may stay level or fall but never rise, and the last must reach 0.
		for (int i = 2; i < levels.size(); i++)
			assertTrue(levels.get(i) <= levels.get(i - 1));
		assertEquals(0, (int) levels.get(levels.size() - 1));
	}

	@Test
	public void theServiceHearsItsRequestsFromThisAppAlone() {
		// create runs onCreate, which is where the receiver this test looks for gets registered.
		ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
		boolean heard = false;
		// The receiver is found by its ACTION_STOP action, not by class, and only the not-exported
		// bit of its flags is checked.
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
			if (wrapper.intentFilter.hasAction(AudioService.ACTION_STOP)) {
				heard = true;
				assertEquals(Context.RECEIVER_NOT_EXPORTED, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
			}
		assertTrue(heard);
		service.destroy();
	}

	@Test
	public void aLoopRemovedBeforeItPlaysOrAddedDuringTheFadeOutLeavesTheFadeToEnd() throws Exception {
		// The Device is built only for its effect on the environment; the instance is not kept.
		new Device();
		// The plugin directory and plugin manager mode let DbAdapter hold the bundled scenes the
		// loop id is read from.
		PluginDirectoryInitializer.initialize(app);
		Preferences.setEnablePluginManager(app, true);
		DbAdapter db = new DbAdapter(app);
		db.openReadOnly();
		String loop = db.getScene("e0297837-d5f9-4a1a-91fe-5c46400de8c0").getLoops().get(0).getId();
		db.close();
		// The thread gets a scene id that matches nothing, so the loop reaches it only through
		// addChannel.
		AudioPlayerThread thread = new AudioPlayerThread(app, "no such scene", AudioService.PURPOSE_SCENEPLAYER);
		Map<String, AudioChannel> channels = channels(thread);
		CountDownLatch fading = new CountDownLatch(1);
		// The fade's first step lets go of the channels until the loop is added.
		Recorder recorder = new Recorder() {
			@Override
			protected synchronized void onSetVolume(float volume) {
				super.onSetVolume(volume);
				fading.countDown();
				try {
					// Waits in 10 ms slices, about ten seconds at most, until the map holds a
					// second channel; wait needs the map's monitor, so whoever calls onSetVolume
					// must hold it.
					for (int i = 0; i < 1000 && channels.size() < 2; i++)
						channels.wait(10);
				} catch (InterruptedException ignored) { }
			}
		};
		channels.put("recorder", recorder);
		thread.startAndWaitForHandler();
		// Removing a loop the thread has not played yet must not fail.
		thread.removeChannel(loop);
		CountDownLatch faded = new CountDownLatch(1);
		thread.fadeOutAndKill(1, faded::countDown);
		// fading opens on the fade's first volume step; only then is the loop added, so it lands
		// in the middle of the fade.
		assertTrue(fading.await(10, TimeUnit.SECONDS));
		thread.addChannel(loop);

		assertTrue(faded.await(10, TimeUnit.SECONDS));
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertTrue(recorder.released);
		// The ended fade empties the map, including the loop added during it.
		assertTrue(channels.isEmpty());
	}

	@Test
	public void channelsWhosePlayerFailedStillTakeLevelChanges() {
		Uri sample = Uri.parse("android.resource://" + app.getPackageName() + "/raw/lightning_a");
		LoopChannel loop = new LoopChannel(app, AudioService.PURPOSE_SCENEPLAYER);
		MediaPlayerChannel timed = new MediaPlayerChannel(app, AudioService.PURPOSE_SCENEPLAYER);
		for (AudioChannel channel : new AudioChannel[] { loop, timed }) {
			channel.enabled = true;
			channel.channelLevel = 50;
			channel.addSample(sample);
			channel.start();
		}
		// Idling plays the first sample on both channels, so each has a player to break.
		shadowOf(Looper.getMainLooper()).idle();
		// Like a device's, a released player throws when it is used.
		for (MediaPlayer player : new MediaPlayer[] { loop.mPlayer, timed.mPlayer }) {
			// EMULATE makes the shadow throw on calls invalid in the player's state, and the error
			// listener then fires as after a playback failure.
			shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			shadowOf(player).invokeErrorListener(1, 0);
		}

		// Both level changes must go through without throwing, despite the failed players.
		loop.setChannelLevel(80);
		timed.setChannelLevel(80);
		// The loop channel puts the new level on its next player: 80 becomes 0.8.
		assertEquals(0.8f, shadowOf(loop.mNextPlayer).getLeftVolume(), 0.001f);
		loop.setEnabled(false);
		timed.setEnabled(false);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, AudioChannel> channels(AudioPlayerThread thread) throws Exception {
		// field.get hands back the live private map, so entries put here are the ones the thread
		// iterates.
		Field field = AudioPlayerThread.class.getDeclaredField("mChannels");
		field.setAccessible(true);
		return (Map<String, AudioChannel>) field.get(thread);
	}

	/** A channel that notes the master levels it is given and whether it was released. */
	static class Recorder extends AudioChannel {
		final List<Integer> levels = new ArrayList<>();
		/**
		 * Written on the player thread and read by the test thread.
		 */
		volatile boolean released;

		Recorder() {
			super(RuntimeEnvironment.getApplication(), AudioService.PURPOSE_SCENEPLAYER);
		}

		@Override
		public void onPlayNextSample(Uri sampleUri, boolean loop) { }

		@Override
		protected void onRelease() {
			released = true;
		}

		@Override
		protected synchronized void onSetVolume(float volume) {
			// Records the master level rather than the volume passed, so the list shows the fade's
			// ramp in percent.
			levels.add(getMasterLevel());
		}
	}
}
