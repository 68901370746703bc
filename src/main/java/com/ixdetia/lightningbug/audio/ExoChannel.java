/*
 * Plays one audio sample at a time on a fresh ExoPlayer for each sample, as an AudioChannel. Each
 * onPlayNextSample releases the previous player and builds a new one with the channel's audio
 * attributes and a volume derived from its level. The new player starts by itself once ready,
 * after a random seek. onSetVolume adjusts the live player between samples, and onRelease drops
 * it.
 */
package com.ixdetia.lightningbug.audio;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.ixdetia.lightningbug.common.LogUtil;

import java.util.concurrent.ThreadLocalRandom;

public class ExoChannel extends AudioChannel {
    private RenderersFactory renderersFactory;
    private AudioAttributes playerAttributes;
    private SimpleExoPlayer player;
    private DefaultDataSourceFactory dataSourceFactory;
    /**
     * Last volume applied; onPlayNextSample overwrites it from channelLevel, so a volume set
     * through onSetVolume lasts only until the next sample.
     */
    float volume;

    public ExoChannel(Context context, int audioStream) {
        super(context, audioStream);
        this.renderersFactory = new DefaultRenderersFactory(context);
        this.dataSourceFactory =
                new DefaultDataSourceFactory(context, "Lightning Bug");

        // Fixed for the channel's lifetime from the stream given at construction.
        playerAttributes = getPlayerAttributes(audioStream);
    }

    private AudioAttributes getPlayerAttributes(int audioStream) {
        AudioAttributes attributes;
        // The alarm stream plays with alarm usage. Every other stream plays as media.
        if (audioStream == AudioManager.STREAM_ALARM) {
            attributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_ALARM)
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .build();

        } else {
            attributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .build();
        }
        return attributes;
    }

    @Override
    protected void onSetVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume);
        }

    }

    @Override
    public void onPlayNextSample(Uri sampleFile, boolean loop) {
        LogUtil.d("ExoChannel.onPlayNextSample()");

        // The previous player is released before the field is replaced, otherwise it would keep
        // playing with no reference left to stop it.
        onRelease();

        volume = calculateVolume(this.channelLevel);

        player = buildPlayer();
        player.setVolume(volume);

        // REPEAT_MODE_ONE loops the single item indefinitely; off lets it end.
        if (loop) {
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
        } else {
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
        }

        ProgressiveMediaSource sampleSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(sampleFile));

        // prepare() returns before the duration is known, so the random seek waits until the
        // player is ready, and is made only once.
        final SimpleExoPlayer preparing = player;
        // The listener works on the local copy, so it still acts on the player it was added to
        // after a later sample replaces or nulls the field.
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    preparing.removeListener(this);

                    // random seek; short samples and streams, whose offset is 0, are left
                    // where they start
                    long seekValue = randomSeek(preparing.getDuration());
                    if (seekValue > 0) {
                        preparing.seekTo(seekValue);
                    }
                }
            }
        });

        // true resets the position, so the listener's seek is the only offset applied.
        player.setMediaSource(sampleSource, true);
        player.prepare();
    }

    @Override
    public void onRelease() {
        LogUtil.d("ExoChannel.onRelease()");

        if (player != null) {
            player.release();
            player = null;
        }
    }

    private SimpleExoPlayer buildPlayer() {
        LogUtil.d("ExoChannel.buildPlayer()");

        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(mContext, renderersFactory);
        SimpleExoPlayer player = builder.build();
        // Playback begins by itself as soon as the prepared player is ready.
        player.setPlayWhenReady(true);
        // true lets ExoPlayer manage audio focus for these attributes.
        player.setAudioAttributes(playerAttributes, true);
        return player;
    }

    /**
     * Only durations over 10000 ms get an offset, drawn uniformly from [0, duration − 5000) so at
     * least 5 s remain; 60000 gives 0 to 54999, while 8000 gives 0.
     */
    long randomSeek(long totalDuration) {
        long result = 0;

        if (totalDuration > 10000) {
            ThreadLocalRandom rand = ThreadLocalRandom.current();
            result = rand.nextLong(totalDuration - 5000);
        }
        return result;
    }

}
