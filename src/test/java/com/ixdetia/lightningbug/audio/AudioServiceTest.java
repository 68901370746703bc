package com.ixdetia.lightningbug.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ixdetia.lightningbug.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

		channel.start();
		assertNull(channel.mPlayer);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ShadowMediaPlayer player = shadowOf(channel.mPlayer);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// The level varies by a sixth either way around the channel level.
		assertTrue(player.getLeftVolume() >= 0.41f && player.getLeftVolume() <= 0.59f);
		Intent event = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(AudioChannel.ACTION_AUDIOEVENT, event.getAction());
		assertEquals("lightning", event.getStringExtra(AudioChannel.EXTRA_AUDIOEVENT_TAG));

		// The master level scales the playing sample: 50 at master 0.5 is 0.25.
		channel.setMasterLevel(0.5f);
		assertEquals(0.25f, player.getLeftVolume(), 0.001f);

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
		channels(thread).clear();
		channels(thread).put("recorder", recorder);
		thread.startAndWaitForHandler();
		thread.setVolume(0.8f);
		CountDownLatch faded = new CountDownLatch(1);
		thread.fadeOutAndKill(1, faded::countDown);

		assertTrue(faded.await(5, TimeUnit.SECONDS));
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertTrue(recorder.released);
		List<Integer> levels = recorder.levels;
		// The first level is the one set, the second the fade's start.
		assertEquals(80, (int) levels.get(0));
		assertEquals(80, (int) levels.get(1));
		for (int i = 2; i < levels.size(); i++)
			assertTrue(levels.get(i) <= levels.get(i - 1));
		assertEquals(0, (int) levels.get(levels.size() - 1));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, AudioChannel> channels(AudioPlayerThread thread) throws Exception {
		Field field = AudioPlayerThread.class.getDeclaredField("mChannels");
		field.setAccessible(true);
		return (Map<String, AudioChannel>) field.get(thread);
	}

	/** A channel that notes the master levels it is given and whether it was released. */
	static class Recorder extends AudioChannel {
		final List<Integer> levels = new ArrayList<>();
		volatile boolean released;

		Recorder() {
			super(RuntimeEnvironment.getApplication(), AudioService.PURPOSE_SCENEPLAYER);
		}

		@Override
		public void onPlayNextSample(Uri sampleUri, boolean tryPlayingImmediately) { }

		@Override
		protected void onRelease() {
			released = true;
		}

		@Override
		protected synchronized void onSetVolume(float volume) {
			levels.add(getMasterLevel());
		}
	}
}
