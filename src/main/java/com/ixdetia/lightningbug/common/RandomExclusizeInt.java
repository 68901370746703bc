package com.ixdetia.lightningbug.common;

import java.util.Random;

public class RandomExclusizeInt {
	
	private final int mRange[];
	private final int mRangeLength;
	/**
	 * Starts at 0, so when size() > 1 the first nextInt() never returns the element at index 0.
	 */
	private int mLastRangeIdx = 0;
	private Random mRandom = new Random();
	private final Object mNextIntSyncLock = new Object();
	
	/**
	 * Create a new random number generator that enforces that any number will not randomly repeat. 
	 * @param from     The start number in the valid range.
	 * @param to       The end number in the valid range.
	 */
	public RandomExclusizeInt(int from, int to) {
		if (from > to) {
			throw new IllegalArgumentException("start must be less than or equal to end");
		}
		// This catches int overflow. For example, from = Integer.MIN_VALUE and to = 0 gives to -
		// from = Integer.MIN_VALUE, which is negative.
		if (to - from < 0) {
			throw new IllegalArgumentException("the difference between start and end must be at least zero");
		}
		mRange = new int[(to - from) + 1];
		mRangeLength = mRange.length;
		int idx=0;
		int value=from;
		while (idx<mRangeLength) {
			mRange[idx] = value;
			value++;
			idx++;
		}
	}
	
	/**
	 * Create a new random number generator that enforces that any number will not randomly repeat. 
	 */
	public RandomExclusizeInt(int[] unorderedIntegers) {
		// The array is kept as given, not copied, and getRange() returns the same array. Repeats
		// are excluded by index, so duplicate values can still come back to back.
		mRange = unorderedIntegers;
		mRangeLength = mRange.length;
		if (mRangeLength < 1) {
			throw new IllegalArgumentException("range must contain at least one elements");
		}
	}
	
	/**
	 * Generate the next random number in the range. 
	 */
	public int nextInt() {
		// Holding the lock makes the draw and the update of mLastRangeIdx one step, so concurrent
		// callers cannot both avoid the same stale index.
		synchronized (mNextIntSyncLock) {
			// Required: with one element every draw equals mLastRangeIdx, so the loop below would
			// never end.
			if (mRangeLength == 1) {
				return mRange[0];
			}
			int nextIdx;
			// Rejection sampling over n elements takes n/(n-1) draws on average, for example 2
			// draws when n = 2.
			do {
				nextIdx = mRandom.nextInt(mRangeLength);
			} while (nextIdx == mLastRangeIdx);
			mLastRangeIdx = nextIdx;
			return mRange[mLastRangeIdx];
		}
	}
	
	/**
	 * Gets the number of integers in the collection. 
	 */
	public int size() {
		return mRangeLength;
	}
	
	/**
	 * The collection of integers this random number generator will select from. 
	 */
	public int[] getRange() {
		return mRange;
	}
}
