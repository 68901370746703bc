// Stand-in for com.squareup.picasso.RequestCreator: fetches the picture off the main thread
// (HttpURLConnection, BitmapFactory) and sets it on the ImageView on the main thread.
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestCreator {
	private final Picasso mPicasso;
	private final String mUrl;

	RequestCreator(Picasso picasso, String url) {
		mPicasso = picasso;
		mUrl = url;
	}

	public void into(final ImageView target) {
		// Picasso throws if called off the main thread; here nothing checks.
		mPicasso.mTargets.put(target, mUrl);
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		// A new thread per request, where Picasso shares a small pool of threads.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch();
				if (bitmap == null)
					return;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mUrl.equals(mPicasso.mTargets.get(target)))
							target.setImageBitmap(bitmap);
					}
				});
			}
		}, "Picasso").start();
	}

	private Bitmap fetch() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			try {
				InputStream in = connection.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.w("Picasso", "cannot load " + mUrl, e);
			return null;
		}
	}
}
