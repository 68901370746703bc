/*
 * Plays randomly chosen sample URIs, either as one looping play when frequency is zero or as
 * single plays scheduled at random delays through the channel's Handler. A static factory picks
 * the concrete player subclass. Subclasses supply the actual playback, volume and release through
 * the abstract hooks. Enabling a channel starts it, while disabling it or changing its frequency
 * cancels the pending scheduled play held in currentPlayNextRunnable. Volume combines a
 * per-channel level with a master level, both percentages, and each played sample can be announced
 * by a broadcast carrying the event tag.
 */
package com.ixdetia.lightningbug.audio;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.ixdetia.lightningbug.Preferences;
import com.ixdetia.lightningbug.common.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class AudioChannel {

    final protected Handler mHandler;
    protected final Context mContext;
    final protected int mAudioStream;
    /**
     * One generator serves sample choice, level jitter and play delays.
     */
    final protected Random mR = new Random();

    private final List<Uri> samples = new ArrayList<>();

    /** Pref Values **/

    public String eventTag;

    public int channelLevel;
    public int frequency;
    public boolean permanent;
    public boolean enabled;
    public boolean broadcastEvent;

    static public final String EXTRA_AUDIOEVENT_TAG = "tag";
    static public final String ACTION_AUDIOEVENT = "com.ixdetia.lightningbug.audioservice.actions.AUDIO_EVENT";

    private int masterLevel = 100;
    static public final float MIN_LEVEL = 0;
    static public final float MAX_LEVEL = 100;

    static public AudioChannel create(Context context, boolean permanent, int audioStream, boolean isLiveStream)
    {
        // A live stream takes precedence over the permanent flag; permanent channels choose
        // between two implementations by a user preference, and all others use a media player
        // channel.
        if (isLiveStream) {
            return new StreamChannel(context, audioStream);
        } else if (permanent)
        {
            if (Preferences.getEnableExoPlayer(context)) {
                return new ExoChannel(context, audioStream);
            } else {
                return new LoopChannel(context, audioStream);
            }
        } else
        {
            return new MediaPlayerChannel(context, audioStream);
        }
    }

    public AudioChannel(Context context, int audioStream) {
        mContext = context;
        mAudioStream = audioStream;
        // The no-argument Handler binds to the looper of the constructing thread, so delayed plays
        // run on that thread.
        mHandler = new Handler();
    }

    public void addSample(Uri uri) {
        samples.add(uri);
        onAddSample(uri);
    }
    protected void onAddSample(Uri uri) { /*virtual*/ }

    protected Uri nextSample() {
        // Picks uniformly with replacement, so the same sample can repeat; returns null when no
        // samples were added.
        if (samples.size() > 0) {
            return samples.get(mR.nextInt(samples.size()));
        }
        return null;
    }

    public abstract void onPlayNextSample(final Uri sampleUri, boolean loop);


    public int getMasterLevel() {
        return masterLevel;
    }

    // Level is a percentage from 0.0 to 1.0
    public void setMasterLevel(float level) {
        // Converts the 0 to 1 fraction to a percentage and clamps it, so 0.5 gives 50 and 1.3
        // gives 100; the subclass is then given the new combined volume.
        masterLevel = (int)(level*100);
        masterLevel = (int)Math.min(masterLevel, MAX_LEVEL);
        masterLevel = (int)Math.max(masterLevel, MIN_LEVEL);
        onSetVolume(calculateVolume());
    }

    abstract protected void onRelease();
    abstract protected void onSetVolume(float volume);

    public void release() {
        onRelease();
        if (currentPlayNextRunnable != null) {
            currentPlayNextRunnable.cancel();
        }
    }

    public void setEnabled(boolean enabled) {
        if (enabled && !this.enabled) {
            // The flag must be set before start, since start returns early on a disabled channel.
            this.enabled = true;
            start(true);
        } else if (!enabled && this.enabled) {
            if (currentPlayNextRunnable != null) {
                currentPlayNextRunnable.cancel();
            }
            this.release();
            this.enabled = false;
        }
    }

    public void setChannelLevel(int level) {
        channelLevel = level;
        onSetVolume(calculateVolume());
    }

    public void setChannelFrequency(int freq) {
        frequency = freq;

        // Drops any pending delayed play so the new frequency takes effect; start(true) then plays
        // right away if enabled.
        if (currentPlayNextRunnable != null) {
            currentPlayNextRunnable.cancel();
        }
        start(true);
    }

    public void start() {
        start(false);
    }

    public void start(boolean tryPlayingImmediately) {
        if (!enabled) {
            return;
        }

        // A frequency of zero means continuous playback: one sample is played looping instead of
        // being scheduled.
        if (frequency == 0) {
            playNextSample(true);
        } else {
            PlayNextRunnable.queueNext(mHandler, this, tryPlayingImmediately);
        }
    }

    public void playNextSample() {
        playNextSample(false);
    }
    public void playNextSample(boolean loop) {
        Uri uri = nextSample();
        if (uri == null) {
            LogUtil.w("AudioChannel.playNextSample() - no samples found for this channel");
            return;
        }

        onPlayNextSample(uri, loop);
        broadcastAudioEvent();
    }

    protected int nextChannelLevel() {
        // Scales the channel level by a random factor from about 0.833 up to 1.167, so a level of
        // 60 yields 50 to 69, then clamps it between 0 and the master level.
        int nextLevel = (int)(channelLevel * (0.8333333f+ mR.nextDouble()/3.0));
        return Math.min(masterLevel, Math.max(0,nextLevel));
    }

    protected float calculateVolume() {
        return calculateVolume(channelLevel);
    }
    protected float calculateVolume(int channelVolume) {
        // Both levels are percentages, so 80 and 50 give 80*50/10000 = 0.4.
        return channelVolume*masterLevel/10000.0f;
    }

    public PlayNextRunnable currentPlayNextRunnable;

    public static final class PlayNextRunnable implements Runnable {
        private final Handler mHandler;
        private final AudioChannel mChannel;

        public PlayNextRunnable(Handler handler, AudioChannel channel) {
            mHandler= handler;
            mChannel = channel;
        }

        public static void queueNext(Handler handler, AudioChannel channel, boolean immediate) {
            // The new runnable replaces the stored reference, so later cancel calls only reach the
            // most recent one.
            channel.currentPlayNextRunnable = new PlayNextRunnable(handler, channel);

            if (immediate) {
                // An immediate play runs synchronously on the caller's thread instead of being
                // posted.
                channel.currentPlayNextRunnable.run();
            } else {
                handler.postDelayed(channel.currentPlayNextRunnable, channel.calculateNextPlay());
            }
        }

        public void cancel() {
            mHandler.removeCallbacks(this);
        }

        public void run() {
            // Plays one non-looping sample; this runnable does not queue another.
            mChannel.playNextSample();
        }
    }

    private void broadcastAudioEvent() {
        if (broadcastEvent) {
            Intent event = new Intent(ACTION_AUDIOEVENT);
            event.putExtra(EXTRA_AUDIOEVENT_TAG, eventTag);
            // Limits delivery to receivers in this package.
            event.setPackage("com.ixdetia.lightningbug");
            mContext.sendBroadcast(event);
        }
    }

    // Return a delay in ms, between half and one and a half times the frequency in seconds
    public int calculateNextPlay() {
        // For frequency 10, maxWait is 10000 and the result is 5000 plus 0 to 10000 inclusive, so
        // 5000 to 15000 ms.
        int maxWait = frequency*1000;
        int offset = (int)(maxWait/2.0);
        return offset+mR.nextInt(maxWait+1);
    }
}
