/*
 * Builds the screen in code: a TextView filled from getTextId() inside a ScrollView, so subclasses
 * change only the resource id.
 */
package com.ixdetia.lightningbug;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the help text, opened from InfoActivity's Help row.
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView text = new TextView(this);
		// getTextId is overridable, so FaqActivity's text arrives through this call.
		text.setText(getTextId());
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}

	/** @return the string resource this screen shows */
	protected int getTextId() {
		return R.string.HELPACTIVITY_text;
	}
}
