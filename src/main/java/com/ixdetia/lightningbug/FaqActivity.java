/*
 * Reuses HelpActivity's scrolling text screen and changes only the string shown.
 */
package com.ixdetia.lightningbug;

/**
 * Shows the FAQ text, opened from InfoActivity's FAQ row.
 */
public class FaqActivity extends HelpActivity {

	@Override
	protected int getTextId() {
		return R.string.FAQACTIVITY_text;
	}
}
