/*
 * Plays one scene's set of looping audio channels on a dedicated looper thread. The constructor
 * builds the channels, from the plugin database or from the built-in scene layout depending on a
 * preference. startAndWaitForHandler then starts the thread and blocks until its Handler exists.
 * Control methods post messages that the handler applies on the audio thread, moving a
 * per-instance state through default, play, fade-in, fade-out and dead. Fades run on separate
 * worker threads that step master levels every 100 ms and stop as soon as the state changes. The
 * channel map and the state are shared by the constructor's thread, the audio thread and the fade
 * threads, hence the locks around them.
 */
package com.ixdetia.lightningbug.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.ixdetia.lightningbug.Analytics;
import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.SceneFactory;
import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.plugins.DbAdapter;
import com.ixdetia.lightningbug.plugins.LivestreamPreviewUtils;
import com.ixdetia.lightningbug.plugins.dtos.Loop;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;
import com.ixdetia.lightningbug.plugins.dtos.Scene;
import com.ixdetia.lightningbug.plugins.dtos.SceneLoop;
import com.ixdetia.lightningbug.plugins.dtos.Sound;
import com.ixdetia.lightningbug.scenes.SceneManager;
import com.ixdetia.lightningbug.scenes.builtin.BuiltinSoundsLayoutDecorator;
import com.ixdetia.lightningbug.scenes.builtin.BuiltinSoundsLayoutSettingsProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Owns one scene's channels for its whole life. The constructor fills mChannels and run turns the
 * thread into a message loop. MSG_KILL or a completed fade-out releases the channels and ends the
 * loop, and as a Thread the instance cannot be started again.
 */
public class AudioPlayerThread extends Thread {

    /**
     * Message codes for msg.what; the codes from 32 up carry a channel or scene-loop id in msg.obj
     * and any value in arg1.
     */
    private static final int MSG_PLAY = 1;
    private static final int MSG_PAUSE = 2;
    private static final int MSG_KILL = 3;
    private static final int MSG_RESTOREVOLUME = 16;
    private static final int MSG_SETVOLUME = 17;
    private static final int MSG_MUTE = 18;
    private static final int MSG_FADE_IN_AND_PLAY = 19;
    private static final int MSG_FADE_OUT_AND_KILL = 20;

    private static final int MSG_SET_CHANNEL_ENABLED = 32;
    private static final int MSG_SET_CHANNEL_LEVEL = 33;
    private static final int MSG_SET_CHANNEL_FREQUENCY = 34;
    private static final int MSG_ADD_CHANNEL = 35;
    private static final int MSG_REMOVE_CHANNEL = 36;


    /**
     * Player lifecycle: DEFAULT until the first play or fade-in, PLAY once sounding, FADE_IN and
     * FADE_OUT while a worker thread ramps levels, and DEAD once channels are released on kill or
     * fade-out completion.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_PLAY = 1;
    private static final int STATE_FADE_IN = 2;
    private static final int STATE_FADE_OUT = 3;
    private static final int STATE_DEAD = 16;

    /**
     * Set once in the constructor; mContext and mAudioStream are used again on the audio thread
     * when MSG_ADD_CHANNEL builds a channel.
     */
    private final Context mContext;
    private final String mSceneId;
    private final int mAudioStream;

    /**
     * Written by run under this object's monitor and cleared when the loop ends; while it is null,
     * kill and every posting method return without effect, both before start and after the thread
     * has died.
     */
    private Handler mHandler;
    private Analytics mAnalytics;


    /**
     * Channels are built here, on the caller's thread and before start, so the database or scene
     * lookup runs synchronously and the map is already full when the first message arrives.
     */
    public AudioPlayerThread (Context context, String sceneId, int audioStream) {
        super("scene-" + sceneId);

        mContext = context;
        mSceneId = sceneId;
        mAudioStream = audioStream;

        mAnalytics = new Analytics(context);


        prepareChannels();

    }


    /**
     * The lock is static, so one monitor serializes state access across every instance, while
     * mPlayerState itself is per instance; it is read and written by the audio thread, the fade
     * workers and their completion callbacks.
     */
    private static final Object mStateSync = new Object();
    private int mPlayerState = STATE_DEFAULT;
    private int getPlayerState() {
        synchronized (mStateSync) {
            return mPlayerState;
        }
    }
    private void setPlayerState(int playerState) {
        synchronized (mStateSync) {
            mPlayerState = playerState;
        }
    }


    /**
     * Holding this object's monitor across start() means run cannot publish the handler and call
     * notifyAll until wait() releases the monitor, so the notification cannot be missed. An
     * interrupt is swallowed and the method returns anyway. A second call throws from start(), as
     * a Thread can be started only once.
     */
    public void startAndWaitForHandler() {
        synchronized (this) {

            start();

            synchronized (this) {
                if (mHandler == null) {
                    try {
                        LogUtil.d("AudioPlayerThread.startAndWaitForHandler() - handler is null, waiting...");
                        this.wait();
                    } catch (InterruptedException ignored) { }
                }
            }
        }
    }


    /**
     * Kill the thread. Waits for the thread to clean up.
     */
    public void kill() {

        // Checked under the monitor because run writes mHandler under it; a thread that was never
        // started has nothing to stop.
        synchronized (this) {
            if (mHandler == null) {
                // thread hasn't been started yet!
                return;
            }
        }

        // Waiting below from the audio thread itself would block the only thread that can process
        // MSG_KILL and later notify, so that call is rejected.
        if (Thread.currentThread() == this) {
            throw new RuntimeException("Killing myself is wrong.");
        }

        // The kill message is posted while the monitor is held, so run's final block cannot clear
        // the handler and call notifyAll until wait() releases the monitor. That notifyAll comes
        // after the channels are released and the loop has ended; an interrupt is swallowed.
        synchronized (this) {
            if (mHandler != null) {
                mHandler.obtainMessage(MSG_KILL).sendToTarget();
            } else {
                return;
            }


            try {
                LogUtil.d("AudioPlayerThread.kill() - kill message sent. waiting...");
                this.wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Starts channels from DEFAULT or snaps a running fade to full level; it is ignored in PLAY.
     * Like the other posting methods it is asynchronous and dropped when no handler exists.
     */
    public void play() {
        if (mHandler == null) {
            // thread hasn't been started yet!
            return;
        }

        mHandler.obtainMessage(MSG_PLAY).sendToTarget();
    }

    public void pause() {
        if (mHandler == null) {
            // thread hasn't been started yet!
            return;
        }

        mHandler.obtainMessage(MSG_PAUSE).sendToTarget();
    }

    public void restoreVolume() {
        if (mHandler == null) {
            // thread hasn't been started yet!
            return;
        }

        mHandler.obtainMessage(MSG_RESTOREVOLUME).sendToTarget();
    }

    /**
     * The float is boxed into msg.obj, which the handler unboxes with a Float cast, and is applied
     * unchanged as every channel's master level.
     */
    public void setVolume(float vol) {

        if (mHandler == null) {
            // thread hasn't been started yet!
            return;
        }

        mHandler.obtainMessage(MSG_SETVOLUME, vol).sendToTarget();
    }

    /**
     * Sets every channel's master level to 0; only master levels are changed.
     */
    public void muteVolume() {
        if (mHandler == null) {
            // thread hasn't been started yet!
            return;
        }

        mHandler.obtainMessage(MSG_MUTE).sendToTarget();
    }

    /**
     * Full-range fade, from level 0 to 100.
     */
    public void fadeInAndPlay(final int timeInSeconds) {
        fadeInAndPlay(timeInSeconds, 0, 100);
    }

    /**
     * Levels are on a 0 to 100 scale and fadeIn divides them by 100. Time and fromLevel ride in
     * arg1 and arg2, and toLevel is autoboxed into msg.obj, which the handler casts back to
     * Integer. It acts only in DEFAULT or FADE_OUT; in FADE_OUT it replaces the fade-out, whose
     * release and callback are then skipped.
     */
    public void fadeInAndPlay(final int timeInSeconds, int fromLevel, int toLevel) {

        if (mHandler == null) {
            // thread hasn't been started yet!
            return;
        }

        Message message = mHandler.obtainMessage(MSG_FADE_IN_AND_PLAY, timeInSeconds, fromLevel, toLevel);

        message.sendToTarget();

    }

    /**
     * Fade-out with no completion callback.
     */
    public void fadeOutAndKill(int timeInSeconds) {
        fadeOutAndKill(timeInSeconds, null);
    }

    /**
     * Fades from each channel's current master level down to zero over timeInSeconds, then
     * releases all channels and ends the thread. The listener travels in msg.obj and may be null;
     * it is called on the fade worker thread after the looper has quit, not on the audio thread or
     * the caller's.
     */
    public void fadeOutAndKill(int timeInSeconds, fadeOutCompleteListener listener) {
        if (mHandler == null) {
            // thread hasn't been started yet!
            return;
        }

        Message message = mHandler.obtainMessage(MSG_FADE_OUT_AND_KILL, timeInSeconds, 0, listener);

        message.sendToTarget();
    }

    /**
     * The id is a key of mChannels, a scene-loop id or a built-in decorator id; an unknown id is
     * only logged by the handler.
     */
    public void setChannelEnabled(String channelId, boolean enabled) {
        if (mHandler == null) {
            // thread hasn't been started yet!
            return;
        }

        // the flag travels as arg1 (1 = enabled)
        mHandler.obtainMessage(MSG_SET_CHANNEL_ENABLED, enabled ? 1 : 0, 0, channelId).sendToTarget();
    }

    /**
     * Sets the per-channel level, separate from the master level that volume calls and fades
     * change; the value travels in arg1.
     */
    public void setChannelLevel(String channelId, int level) {
        if (mHandler == null) {
            // thread hasn't been started yet!
            return;
        }

        mHandler.obtainMessage(MSG_SET_CHANNEL_LEVEL, level, 0, channelId).sendToTarget();
    }

    /**
     * The frequency travels in arg1 and is applied to the existing channel; the frequency-is-zero
     * flag passed to AudioChannel.create at build time is not revisited.
     */
    public void setChannelFrequency(String channelId, int frequency) {
        if (mHandler == null) {
            // thread hasn't been started yet!
            return;
        }

        mHandler.obtainMessage(MSG_SET_CHANNEL_FREQUENCY, frequency, 0, channelId).sendToTarget();
    }

    /**
     * Looks the scene loop up in the plugin database on the audio thread and adds its channel,
     * starting it at once if playback or a fade is under way. With the plugin manager disabled the
     * message is ignored.
     */
    public void addChannel(String sceneLoopId) {
        if (mHandler == null) {
            // thread hasn't been started yet!
            return;
        }

        mHandler.obtainMessage(MSG_ADD_CHANNEL, sceneLoopId).sendToTarget();
    }

    /**
     * Takes any channel id, built-in or plugin, and unlike addChannel does not depend on the
     * plugin manager preference.
     */
    public void removeChannel(String sceneLoopId) {
        if (mHandler == null) {
            // thread hasn't been started yet!
            return;
        }

        mHandler.obtainMessage(MSG_REMOVE_CHANNEL, sceneLoopId).sendToTarget();

    }


    /**
     * Looper.prepare must come first because the Handler built in getHandler binds to the current
     * thread's looper. Publishing the handler and calling notifyAll under the monitor releases
     * startAndWaitForHandler.
     */
    public void run() {

        Looper.prepare();

        synchronized (this) {

            mHandler = getHandler();

            LogUtil.d("AudioPlayerThread.run() - handler ready. notiftyAll...");

            this.notifyAll();
        }

        // Processes messages until MSG_KILL or a completed fade-out calls quit.
        Looper.loop();

        // Clearing the handler turns later control calls into no-ops, and notifyAll wakes a kill()
        // that is waiting for shutdown.
        synchronized (this) {

            mHandler = null;

            LogUtil.d("AudioPlayerThread.run() - invalidate handler notifyAll...");

            this.notifyAll();
        }
    }


    /**
     * Called on the fade-out worker thread once channels are released and the looper has quit; it
     * fires only when the fade ran to its end without the state changing.
     */
    public interface fadeOutCompleteListener {
        public void fadeOutComplete();
    }

    /**
     * Used by the fade-in path to move the state to PLAY when the ramp finishes.
     */
    public interface fadeInCompleteListener {
        public void fadeInComplete();
    }


    /**
     * Builds the handler that carries out every posted request on the audio thread. The
     * no-argument Handler constructor ties it to the looper of the calling thread, which is why
     * run calls this after Looper.prepare.
     */
    private Handler getHandler() {

        Handler handler = new Handler() {

            public void handleMessage(Message msg) {

                switch (msg.what) {

                    case MSG_PAUSE:
                        break;

                    // msg.obj must be a Float, as posted by setVolume.
                    case MSG_SETVOLUME: {
                        Float volume = (Float) msg.obj;

                        setChannelLevels(volume.floatValue());
                    }
                    break;

                    case MSG_MUTE:
                        setChannelLevels(0f);
                        break;

                    case MSG_PLAY: {
                        LogUtil.d("AudioPlayerThread - MSG_PLAY");

                        int state = getPlayerState();

                        // From DEFAULT the channels are started. During a fade, switching to PLAY
                        // makes the fade worker leave its loop at the next check and skip its
                        // completion callback, and levels jump to 100f.
                        if (state == STATE_DEFAULT) {
                            
                            setPlayerState(STATE_PLAY);
                            startChannels();
                        
                        } else if (state == STATE_FADE_IN || state == STATE_FADE_OUT) {

                            setPlayerState(STATE_PLAY);
                            setChannelLevels(100f);
                        }
                    }
                    break;

                    // Runs on the audio thread, so channels are released before quit; run's
                    // trailing block then wakes the kill() caller.
                    case MSG_KILL: {

                        LogUtil.d("AudioPlayerThread - MSG_KILL");

                        releaseChannels();

                        setPlayerState(STATE_DEAD);

                        Looper.myLooper().quit();
                    }
                    break;


                    case MSG_FADE_IN_AND_PLAY: {

                        LogUtil.d("AudioPlayerThread - MSG_FADE_IN_AND_PLAY");

                        int state = getPlayerState();

                        // Setting FADE_IN before anything else stops a running fade-out loop and
                        // voids its release. Levels go to 0 before startChannels so sounds begin
                        // silent.
                        if (state == STATE_DEFAULT || state == STATE_FADE_OUT) {

                            setPlayerState(STATE_FADE_IN);

                            setChannelLevels(0f);

                            startChannels();

                            int time = msg.arg1;
                            int fromLevel = msg.arg2;
                            int toLevel = (Integer)msg.obj;

                            // If an earlier fade-in worker is still alive, no new one starts, and
                            // that worker, still seeing FADE_IN, keeps ramping with its own
                            // earlier time and levels.
                            fadeIn(time, fromLevel, toLevel, new fadeInCompleteListener() {
                                @Override
                                public void fadeInComplete() {
                                    LogUtil.d("AudioPlayerThread.run() - fade in complete");
                                    // Runs on the fade-in worker thread and is reached only if the
                                    // state was still FADE_IN when the ramp ended.
                                    setPlayerState(STATE_PLAY);
                                }
                            });
                        }

                    }
                    break;

                    case MSG_FADE_OUT_AND_KILL: {
                        LogUtil.d("AudioPlayerThread - MSG_FADE_OUT_AND_KILL");

                        setPlayerState(STATE_FADE_OUT);  //set this BEFORE fadeOut is called obv.

                        // Captured here because the callback runs on the fade-out worker, where
                        // Looper.myLooper() would not return the audio thread's looper.
                        final Looper looper = Looper.myLooper();

                        int time = msg.arg1;
                        final fadeOutCompleteListener completeListener = (fadeOutCompleteListener)msg.obj;

                        // The state is not checked first, so this also cuts short a fade-in or
                        // PLAY. If a fade-out worker is still alive, fadeOut starts nothing, and
                        // that worker's own callback, holding the earlier listener, is the one
                        // that ends the thread.
                        fadeOut(time, new fadeOutCompleteListener() {
                            @Override
                            public void fadeOutComplete() {
                                LogUtil.d("AudioPlayerThread - fade out complete");

                                // Release and the DEAD state come before quit and before the
                                // caller's listener, so the listener runs after both.
                                releaseChannels();

                                setPlayerState(STATE_DEAD);

                                looper.quit();

                                if (completeListener != null) {
                                    completeListener.fadeOutComplete();
                                }
                            }
                        });
                    }
                    break;


                    case MSG_SET_CHANNEL_ENABLED: {
                        String channelId = (String) msg.obj;
                        boolean enabled = msg.arg1 == 1;

                        // Lookups hold the mChannels lock because fade workers iterate the same
                        // map.
                        synchronized (mChannels) {
                            AudioChannel channel = mChannels.get(channelId);
                            if (channel != null) {
                                channel.setEnabled(enabled);
                            } else {
                                LogUtil.e("AudioThreadPlayer.MSG_SET_CHANNEL_ENABLED - no channel found, id " + channelId);
                            }
                        }
                    }
                    break;

                    case MSG_SET_CHANNEL_LEVEL: {
                        String channelId = (String) msg.obj;
                        int level = msg.arg1;

                        synchronized (mChannels) {
                            AudioChannel channel = mChannels.get(channelId);
                            if (channel != null) {
                                channel.setChannelLevel(level);
                            } else {
                                LogUtil.e("AudioThreadPlayer.MSG_SET_CHANNEL_LEVEL - no channel found, id " + channelId);
                            }
                        }
                    }
                    break;

                    case MSG_SET_CHANNEL_FREQUENCY: {
                        String channelId = (String) msg.obj;
                        int frequency = msg.arg1;

                        synchronized (mChannels) {
                            AudioChannel channel = mChannels.get(channelId);
                            if (channel != null) {
                                channel.setChannelFrequency(frequency);
                            } else {
                                LogUtil.e("AudioThreadPlayer.MSG_SET_CHANNEL_FREQUENCY - no channel found, id " + channelId);
                            }
                        }
                    }
                    break;


                    case MSG_ADD_CHANNEL: {

                        if (Preferences.getEnablePluginManager(mContext)) {
                            String sceneLoopId = (String) msg.obj;

                            // A fresh read-only adapter per message, closed in finally even if the
                            // lookup or the channel build throws.
                            DbAdapter dbAdapter = new DbAdapter(mContext);
                            try {
                                dbAdapter.openReadOnly();

                                SceneLoop sceneLoop = dbAdapter.getSceneLoop(sceneLoopId);

                                mAnalytics.logPlaySoundEvent(sceneLoop.getId(), sceneLoop.getLoop().getName(), "select");

                                // insertPluginChannel stores under the scene-loop id, so an id
                                // already present is replaced in the map.
                                AudioChannel channel = insertPluginChannel(sceneLoop);

                                //we need to start clips that are already playing
                                if (channel != null) {
                                    // In DEFAULT nothing starts here, since a later play or
                                    // fade-in starts every channel in the map.
                                    int playerState = getPlayerState();
                                    switch (playerState) {
                                        case STATE_PLAY:
                                        case STATE_FADE_IN:
                                        case STATE_FADE_OUT:
                                            channel.start(true);
                                            break;
                                    }
                                }

                            } finally {
                                dbAdapter.close();
                            }

                        }
                    }
                    break;

                    case MSG_REMOVE_CHANNEL: {
                        String channelId = (String) msg.obj;

                        synchronized (mChannels) {
                            // The channel is released before it is dropped from the map. An id the
                            // scene does not play, such as a skipped loop's, has nothing to release.
                            AudioChannel channel = mChannels.get(channelId);
                            if (channel != null) {
                                channel.release();
                            }
                            mChannels.remove(channelId);
                        }
                    }
                    break;


                } //switch
            }

        };

        return handler;
    }


    /**
     * Applies the same master level to every channel in the map, on the audio thread.
     */
    private void setChannelLevels(float vol) {
        Collection<AudioChannel> channels = mChannels.values();

        for (AudioChannel channel : channels) {
            channel.setMasterLevel(vol);
        }

    }


    /**
     * At most one fade-in worker runs at a time; this field is only read and written on the audio
     * thread.
     */
    private Thread mFadeInThread;
    private void fadeIn(final int time, final int fromLevel, final int toLevel, final fadeInCompleteListener completeListener) {

        if (mFadeInThread != null && mFadeInThread.isAlive()) {
            // thread is already running, don't start a new one!
            return;
        }

        mFadeInThread = new Thread() {
            public void run() {

                // Levels become fractions and the slope is per second. For example, from 20 to 80
                // over 3 s gives 0.2, 0.8 and 0.2 per second, so at 1.5 s the level is 0.2 + 0.3 =
                // 0.5.
                final float fromLevelAdjusted = (float)fromLevel/100;
                final float toLevelAdjusted = (float)toLevel/100;
                final float incrementSize = (toLevelAdjusted - fromLevelAdjusted) / time;

                final int ms = 100;  //how often to update level

                // Elapsed time is rebuilt from an integer millisecond count, so repeated 0.1 s
                // steps do not accumulate float error. Time is counted in ticks, not read from a
                // clock, so a fade takes longer than time by whatever the level updates cost.
                int offsetMS = 0;  //time marker
                float elapsedSeconds = 0f;

                // Ticks every 100 ms, while elapsed
                // <= time, so a 5 s fade makes 51 updates and ends at exactly toLevel (5.0 * 0.2 =
                // 1.0). The loop stops early as soon as the state leaves FADE_IN.
                while (elapsedSeconds <= time && getPlayerState() == STATE_FADE_IN) {
                    // The map is re-read each tick, so a channel added mid-fade by MSG_ADD_CHANNEL
                    // is ramped from the next tick on.
                    synchronized (mChannels) {
                        for (final AudioChannel channel : mChannels.values()) {
                            try {
                                float channelVolume = (incrementSize * elapsedSeconds) + fromLevelAdjusted;
                                channel.setMasterLevel(channelVolume);
                            } catch (IllegalStateException illEx) {
                                LogUtil.d("AudioPlayerThread.fadeIn() - state error while setting channel master level: " + illEx.getMessage()) ;
                            }
                        }
                    }
                    //sleep
                    SystemClock.sleep(ms);

                    offsetMS += ms;
                    elapsedSeconds = (float)offsetMS/1000;
                }

                // Checked after the loop so a fade cut short by MSG_PLAY, a fade-out or MSG_KILL
                // does not report completion.
                if (getPlayerState() == STATE_FADE_IN && completeListener != null) {
                    //finished without cancelling...
                    completeListener.fadeInComplete();
                }
            }
        };

        mFadeInThread.start();

    }


    /**
     * Same single-worker rule as fadeIn, also managed only on the audio thread.
     */
    private Thread mFadeOutThread;
    private void fadeOut(final int time, final fadeOutCompleteListener completeListener) {

        if (mFadeOutThread != null && mFadeOutThread.isAlive()) {
            // thread is already running, don't start a new one!
            return;
        }

        mFadeOutThread = new Thread() {
            public void run() {

                //set current master levels
                final HashMap<String, Float> startingLevels = new HashMap<>();

                // Each channel's level is recorded once, so the ramp is linear from where it
                // started. A channel added during the fade is recorded when the ramp first meets it.
                synchronized (mChannels) {
                    Collection<String> channelKeys = mChannels.keySet();

                    for (String key : channelKeys) {
                        // Master levels are divided by 100 before the ramp, so a reading of 80
                        // becomes 0.8.
                        startingLevels.put(key, mChannels.get(key).getMasterLevel() / 100f);
                    }
                }

                final int ms = 100;  //how often to update level

                int offsetMS = 0;  //time marker
                float elapsedSeconds = 0f;

                // With time 4 and a start of 0.8, the ramp gives 0.8 - 0.25 * 0.8 = 0.6 at 1 s and
                // exactly 0 at the last tick, 4 s, since 4000 / 1000 is exact.
                while (elapsedSeconds <= time &&  getPlayerState() == STATE_FADE_OUT) {
                    synchronized (mChannels) {
                        for (final String key : mChannels.keySet()) {
                            AudioChannel channel = mChannels.get(key);
                            if (!startingLevels.containsKey(key)) {
                                startingLevels.put(key, channel.getMasterLevel() / 100f);
                            }
                            try {
                                float channelVolume = startingLevels.get(key) - ((elapsedSeconds / time) * startingLevels.get(key));
                                channel.setMasterLevel(channelVolume);
                            } catch (IllegalStateException illEx) {
                                LogUtil.d("AudioPlayerThread.fadeIn() - state error while setting channel master level: " + illEx.getMessage()) ;
                            }
                        }
                    }
                    //sleep
                    SystemClock.sleep(ms);

                    offsetMS += ms;
                    elapsedSeconds = (float)offsetMS/1000;
                }

                // Only an uninterrupted fade-out triggers the release and quit in the handler's
                // callback; if MSG_PLAY or a fade-in changed the state, the thread keeps running.
                if (getPlayerState() == STATE_FADE_OUT && completeListener != null) {
                    //finished without cancelling...
                    completeListener.fadeOutComplete();
                }
            }
        };

        mFadeOutThread.start();

    }



    /**
     * Maps channel id to channel: decorator ids for built-in scenes, scene-loop ids for plugin
     * scenes. It is written by the constructor's thread and the audio thread and iterated by fade
     * workers, which is why most access holds its lock.
     */
    private final HashMap<String, AudioChannel> mChannels = new HashMap<>();


    /**
     * The preference is read once here; a later change does not rebuild existing channels, though
     * MSG_ADD_CHANNEL checks it again.
     */
    private void prepareChannels() {

        if (Preferences.getEnablePluginManager(mContext)) {
            preparePluginScene();
        } else {
            prepareBuiltInScene();
        }

    }

    /**
     * Builds one channel per sound decorator of the built-in scene layout, keyed by decorator id.
     * The scene manager is released right after creation; afterwards only its UI manager's
     * decorator list is read.
     */
    private void prepareBuiltInScene() {

        LogUtil.d("AudioPlayerThread.prepareBuiltInScene() - sceneId " + mSceneId);

        SceneFactory sceneFactory = SceneFactory.createFactory(mContext, mSceneId);
        SceneManager sceneManager = sceneFactory.createSceneManager(mSceneId);

        sceneManager.release();

        List<BuiltinSoundsLayoutDecorator> buttonDecorators = sceneManager.getUiManager().getSoundDecorators();


        synchronized (mChannels) {

            for (BuiltinSoundsLayoutDecorator decorator : buttonDecorators) {

                BuiltinSoundsLayoutSettingsProvider settingsProvider = (BuiltinSoundsLayoutSettingsProvider)decorator.getSettingsProvider();

                //build this channel
                AudioChannel channel = AudioChannel.create(mContext, decorator.getFrequency() == 0, mAudioStream, false);

                channel.enabled = settingsProvider.getEnabled();
                channel.channelLevel = settingsProvider.getVolume();
                channel.frequency = decorator.getFrequency();
                channel.broadcastEvent = decorator.getBroadcastEvents();
                channel.eventTag = decorator.getEventTag();

                //add resids
                for (int resid : decorator.getSampleIds()) {

                    // Each sample id becomes an android.resource URI built from this package name
                    // and the numeric id.
                    channel.addSample(
                            Uri.parse(String.format("android.resource://%s/%s", mContext.getPackageName(), resid))
                    );
                }



                mChannels.put(decorator.getId(), channel);
            }
        }
    }

    /**
     * Builds channels only when the scene exists and its own plugin is activated; otherwise the
     * map stays empty and play has nothing to start. The adapter is closed in finally whatever
     * happens.
     */
    private void preparePluginScene() {
        LogUtil.d("AudioPlayerThread.preparePluginScene() - sceneId " + mSceneId);

        DbAdapter dbAdapter = new DbAdapter(mContext);
        try {
            dbAdapter.openReadOnly();

            Scene scene = dbAdapter.getScene(mSceneId);

            if (scene != null) {
                PluginDirectory pluginDirectory = PluginDirectory.getCurrent(mContext);

                // only load up the scene if the plugin is still installed.
                if (pluginDirectory.isActivated(dbAdapter.getPlugin(scene.getPluginFk()))) {

                    //remove clips whose plugin is no longer activated
                    ArrayList<SceneLoop> deleteCandidates = new ArrayList<>();
                    // Loops are collected first and removed afterwards, so the list being walked
                    // is not changed mid-iteration.
                    for (SceneLoop sceneLoop : scene.getLoops()) {
                        if (!pluginDirectory.isActivated(sceneLoop.getLoop().getPluginFk())) {
                            deleteCandidates.add(sceneLoop);
                        }
                    }
                    for (SceneLoop deleteCandidate : deleteCandidates) {
                        scene.removeLoop(deleteCandidate);
                    }

                    synchronized (mChannels) {

                        for (SceneLoop sceneLoop : scene.getLoops()) {

                            mAnalytics.logPlaySoundEvent(sceneLoop.getId(), sceneLoop.getLoop().getName(), "prepare");

                            //build this channel
                            insertPluginChannel(sceneLoop);
                        }

                    }
                }

            }

        } finally {
            dbAdapter.close();
        }

    }

    /**
     * Shared by the constructor's plugin path and MSG_ADD_CHANNEL. It builds one channel from a
     * scene loop and its loop, adds one sample per sound and stores the channel under the
     * scene-loop id, replacing any channel already there.
     */
    private AudioChannel insertPluginChannel(SceneLoop sceneLoop) {

        //not opening a db adapter here; callers already hold an open one.

        //check for null, just in case...
        if (sceneLoop == null) {
            return null;
        }

        synchronized (mChannels) {

            // Remote configuration is applied to the scene loop before any of its values are read
            // below.
            LivestreamPreviewUtils.applyRemoteConfig(sceneLoop);
            Loop loop = sceneLoop.getLoop();

            //build this channel
            AudioChannel channel = AudioChannel.create(mContext, sceneLoop.getFrequency() == 0, mAudioStream, loop.getStreaming());
            channel.enabled = sceneLoop.getOn();
            channel.channelLevel = sceneLoop.getVolume();
            channel.frequency = sceneLoop.getFrequency();
            channel.broadcastEvent = loop.getBroadcastEvent();
            channel.eventTag = loop.getEventName();
            channel.permanent = sceneLoop.getPermanent();

            //add sounds
            for (Sound sound : loop.getSounds()) {
                try {
                    Uri fileUri;

                    // Streaming loops use the resource name itself as the URI; other loops resolve
                    // it to a local asset file first.
                    if (loop.getStreaming()) {
                        fileUri = Uri.parse(sound.getResourceName());
                    } else {
                        fileUri = Uri.fromFile(FileUtil.getAsset(mContext, sound.getResourceName()));
                    }

                    LogUtil.d(fileUri.toString());

                    channel.addSample(fileUri);
                } catch (FileUtil.StorageUnavailableException e) {
                    e.printStackTrace();
                    LogUtil.e("Error adding audio sample to channel!");
                    LogUtil.e(e.getMessage());
                }
            }

            mChannels.put(sceneLoop.getId(), channel);

            return channel;
        }
    }



    /**
     * Starts every channel now in the map; MSG_PLAY from DEFAULT and the fade-in path use it,
     * while MSG_ADD_CHANNEL starts its channel on its own.
     */
    private void startChannels() {
        synchronized (mChannels) {
            for (AudioChannel channel : mChannels.values()) {
                channel.start();
            }
        }
    }


    /**
     * Releases every channel and empties the map, so later per-channel messages find nothing and
     * only log. Used by MSG_KILL on the audio thread and by a completed fade-out on its worker
     * thread.
     */
    private void releaseChannels() {
        synchronized (mChannels) {
            for (AudioChannel channel : mChannels.values()) {
                channel.release();
            }

            mChannels.clear();
        }
    }

}
