/*
 * Plays audio samples for one channel through an IMediaPlayer from MediaPlayerFactory, using a new
 * player for each sample. onPlayNextSample releases the current player, builds a new one, wires
 * the error, completion and prepared listeners, then prepares it; the prepared listener sets the
 * volume and starts playback. For a one-shot sample the completion listener queues the next sample
 * through PlayNextRunnable, so samples follow one another until the channel is released. mPlayer
 * is shared by all listeners and by onSetVolume and onRelease, and is null whenever no player is
 * active.
 */
package com.ixdetia.lightningbug.audio;

import android.content.Context;
import android.net.Uri;

import com.ixdetia.lightningbug.common.LogUtil;
import com.nativemediaplayer.IMediaPlayer;
import com.nativemediaplayer.MediaPlayerFactory;

public class NativePlayerChannel extends AudioChannel
{
    /**
     * The active player, or null after release, error or completion; each listener compares its
     * callback's player with this field so that callbacks from replaced players are dropped.
     */
    public IMediaPlayer mPlayer;
    
    public NativePlayerChannel(Context context, int audioStream)
    {
        super(context, audioStream);
    }

    /* (non-Javadoc)
     * @see com.ixdetia.lightningbug.audio.AudioChannel#onSetVolume()
     */
    @Override
    protected void onSetVolume(float v)
    {
        // No player exists after an error or after a finished one-shot sample, so the volume
        // change is skipped then.
        if (mPlayer != null)
        {
            mPlayer.setVolume(v, v);
        }
    }

    /* (non-Javadoc)
     * @see com.ixdetia.lightningbug.audio.AudioChannel#onPlayNextSample()
     */
    @Override
    public void onPlayNextSample(Uri sampleUri, final boolean loop)
    {
        // A looping sample keeps the current level, while a one-shot sample advances it with
        // nextChannelLevel() before its volume is computed.
        int level = channelLevel;
        if (!loop)
        {
            // we'll do this before we get an onPrepared() callback
            level = nextChannelLevel();
        }
        
        // Computed before the old player is released and captured for onPrepared, so the new
        // sample starts at the level chosen here.
        final float v = calculateVolume(level);
        
        // Releases the previous player first so that one player at most plays on this channel.
        onRelease();

        mPlayer = MediaPlayerFactory.ctor(mContext);
        mPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra)
            {
                // ignore callbacks from a player that has since been replaced
                if (mp == mPlayer)
                {
                    mp.release();
                    // the released player is dropped, so volume changes and release pass it by
                    mPlayer = null;
                    LogUtil.e("NativePlayerChannel.mp.error - " + what + ", " + extra);
                }
                return true;
            }
        });
        
        if (!loop)
        {
            mPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(IMediaPlayer mp)
                {
                    // ignore callbacks from a player that has since been replaced
                    if (mp == mPlayer)
                    {
                        release(mp);
                        mPlayer = null;
                        // Passes mHandler and this channel with loop false, so each finished
                        // one-shot sample schedules another one-shot sample.
                        PlayNextRunnable.queueNext(mHandler, NativePlayerChannel.this, false);
                    }
                }
            });
        }
        mPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(IMediaPlayer mp)
            {
                // ignore callbacks from a player that has since been replaced
                if (mp == mPlayer)
                {
                    mp.setVolume(v, v);
                    if (loop)
                    {
                        // A duration of -1 skips the seek; otherwise looping playback begins at
                        // the offset returned by mR.nextInt(duration).
                        int duration = mp.getDuration();
                        if (duration > -1)
                            mp.seekTo(mR.nextInt(duration));
                    }
                    
                    // without chained audio, looping is set once prepared
                    if (!MediaPlayerFactory.isChainedAudioAvailable())
                        mp.setLooping(loop);
                    
                    mp.start();
                }
            }
        });
        
        
        // Any failure while setting the stream, source or looping, or while preparing, is logged
        // and not rethrown; mPlayer stays set to the new player, so a later onRelease still
        // releases it.
        try
        {
            mPlayer.setAudioStreamType(mAudioStream);
            mPlayer.setDataSource(mContext, sampleUri);
            // with chained audio, looping is set before preparing
            if (MediaPlayerFactory.isChainedAudioAvailable())
                mPlayer.setLooping(loop);
            mPlayer.prepare();
            LogUtil.d("NativePlayerChannel.onPlayNextSample() - preparing: " + sampleUri.toString());
        }
        catch (Throwable e)
        {
            LogUtil.e("NativePlayerChannel.onPlayNextSample() - failed to prepare sample: " + sampleUri.toString());
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see com.ixdetia.lightningbug.audio.AudioChannel#onRelease()
     */
    @Override
    public void onRelease()
    {
        release(mPlayer);
        mPlayer = null;
    }

    /**
     * Logs on every call, including when mp is null.
     */
    private void release(IMediaPlayer mp)
    {
        LogUtil.d("NativePlayerChannel.release()");
        if (mp != null)
            mp.release();
    }
}
