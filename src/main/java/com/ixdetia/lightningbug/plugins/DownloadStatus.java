/*
 * Tracks a plugin download as a count of expected items and a count of finished items, and reports
 * each change to one optional listener. The total is either set directly or added up from a
 * Plugin's APK, loops, sounds, scenes and assets. Each change to the total fires OnTotalItemsSet
 * and then OnDownloadStatusChange. Each finished item fires only OnDownloadStatusChange, which
 * always carries both counts so the listener can work out the progress.
 */
package com.ixdetia.lightningbug.plugins;

import com.ixdetia.lightningbug.common.StringUtil;
import com.ixdetia.lightningbug.plugins.dtos.Loop;
import com.ixdetia.lightningbug.plugins.dtos.Plugin;
import com.ixdetia.lightningbug.plugins.dtos.Scene;

public class DownloadStatus {
	private int mTotalItems = 0;
	private int mDownloadedItems = 0;
	
	// ------------------------------------------------------------------------
	// Event Hooks
	// ------------------------------------------------------------------------
	private OnDownloadStatusChangeListener mDownloadStatusChangeListener;
	public interface OnDownloadStatusChangeListener {
		void OnTotalItemsSet(int totalItems);
		void OnDownloadStatusChange(int totalItems, int downloadedItems);
	}
	public void setDownloadStatusChangeListener(OnDownloadStatusChangeListener listener) { mDownloadStatusChangeListener = listener; }
	private void notifyTotalItemsSet() {
		if (mDownloadStatusChangeListener != null) { mDownloadStatusChangeListener.OnTotalItemsSet(mTotalItems); }
	}
	private void notifyDownloadStatusChange() {
		if (mDownloadStatusChangeListener != null) { mDownloadStatusChangeListener.OnDownloadStatusChange(mTotalItems, mDownloadedItems); }
	}
	
	// ------------------------------------------------------------------------
	// Method
	// ------------------------------------------------------------------------
	public int getTotalItems() { return mTotalItems; }
	public void setTotalItems(int totalItems) {
		mTotalItems = totalItems;
		notifyTotalItemsSet();
		notifyDownloadStatusChange();
	}
	/**
	 * Adds to the current total rather than replacing it, so calling this twice for one plugin
	 * counts it twice. Example: an APK name, 2 loops with 3 sounds each, and 1 scene with 4 assets
	 * gives 1 + 2 + 6 + 1 + 4 = 14.
	 */
	public void setTotalItems(Plugin plugin) {
		if (!StringUtil.isNullOrEmpty(plugin.getApkName())) { mTotalItems++; }
		mTotalItems += plugin.getLoops().size();
		for (Loop loop : plugin.getLoops()) { mTotalItems += loop.getSounds().size(); }
		mTotalItems += plugin.getScenes().size();
		for (Scene scene : plugin.getScenes()) { mTotalItems += scene.getAssets().size(); }
		notifyTotalItemsSet();
		notifyDownloadStatusChange();
	}

	public int getDownloadedItems() { return mDownloadedItems; }
	/**
	 * There is no cap at the total; the listener gets both counts and works out progress from
	 * them.
	 */
	public void incrDownloadedItems() { 
		mDownloadedItems++;
		notifyDownloadStatusChange();
	}
}
