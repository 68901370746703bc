/*
 * Adds play-time logging on top of ExoChannel's streaming. Each new sample records its stream name
 * and start time, and each release reports the whole minutes since then to Analytics.
 */
package com.ixdetia.lightningbug.audio;

import android.content.Context;
import android.net.Uri;

import com.ixdetia.lightningbug.Analytics;
import com.ixdetia.lightningbug.plugins.LivestreamPreviewUtils;

/**
 * Streams samples by a URL and logs how long each stream was played.
 */
public class StreamChannel extends ExoChannel {
	private long mStartTime = 0;
	private String mStreamName;

	public StreamChannel(Context context, int audioStream) {
		super(context, audioStream);
	}

	@Override
	public void onPlayNextSample(Uri sample, boolean looping) {
		super.onPlayNextSample(sample, looping);

		mStreamName = LivestreamPreviewUtils.getStreamName(sample.toString());
		mStartTime = System.currentTimeMillis();
	}

	@Override
	public void onRelease() {
		super.onRelease();

		long playDuration = System.currentTimeMillis() - mStartTime;

		// Minutes are truncated, so 150000 ms gives 2; Math.max turns a negative difference into
		// 0.
		int minutes = Math.max((int) (playDuration / 1000 / 60), 0);
		new Analytics(mContext).logLivestreamPreviewPlayTimeEvent(mStreamName, minutes);
	}
}
