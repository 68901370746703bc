// Stand-in for com.squareup.picasso.Picasso: loads a picture from a URL into an ImageView.
package com.squareup.picasso;

import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

public class Picasso {
	private static final Picasso sInstance = new Picasso();

	/**
	 * The last URL asked for each view, read and written on the main thread only; a picture that
	 * arrives for an older request is dropped, as a recycled list row asks anew.
	 */
	final Map<ImageView, String> mTargets = new WeakHashMap<ImageView, String>();

	public static Picasso get() {
		return sInstance;
	}

	/**
	 * No memory cache: every load fetches again, where Picasso reuses cached pictures.
	 */
	public RequestCreator load(String url) {
		return new RequestCreator(this, url);
	}

	/** A picture still on its way to the view is dropped when it arrives. */
	public void cancelRequest(ImageView view) {
		mTargets.remove(view);
	}
}
