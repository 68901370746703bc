/*
 * Opens InfoActivity on a new Device and clicks its list rows, taking the intent each row starts
 * from the activity's shadow instead of letting Device start it. The help and FAQ intents are then
 * started through Device so that their text can be read from the screen. The support mail's body
 * is checked for its device, version and storage lines, both with and without mounted storage.
 */
package com.ixdetia.lightningbug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 12: the info screen's rows. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	private Device device;
	private InfoActivity info;

	@Before
	public void setUp() {
		device = new Device();
		info = (InfoActivity) device.start(new Intent(device.app, InfoActivity.class));
	}

	@Test
	public void rowsOpenHelpFaqSupportMailWebsiteAndClose() {
		// The header text is read from an item view built directly by the adapter, without relying
		// on the list's layout.
		ListView list = info.getListView();
		assertEquals("Help", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text)).getText().toString());

		assertEquals(device.app.getString(R.string.HELPACTIVITY_text), shownText(click(0)));
		assertEquals(device.app.getString(R.string.FAQACTIVITY_text), shownText(click(1)));

		Intent mail = click(2);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@ixdetia.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"));
		assertTrue(text, text.contains("version: 2.10.28 r84\n"));
		// the device's 500,000 free blocks of 4 KB
		assertTrue(text, text.contains("available storage: 1953MB\n"));

		Intent web = click(3);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("https://www.ixdetia.example/"), web.getData());

		// The close row starts nothing; it only finishes the activity.
		shadowOf(list).performItemClick(4);
		assertTrue(info.isFinishing());
	}

	@Test
	public void supportMailIsWrittenWithoutStorage() {
		// Storage is removed after the activity has started, and the mail body still reports it as
		// not mountable, so the body is built when the row is clicked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String text = click(2).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("available storage: <not mountable>\n* app info *\n"));
		assertTrue(text, text.contains("storage: <not mountable>\n------"));
	}

	private Intent click(int position) {
		// The row's intent is removed from the shadow's queue; if the row started nothing the
		// result is null.
		shadowOf(info.getListView()).performItemClick(position);
		return shadowOf(info).getNextStartedActivity();
	}

	private String shownText(Intent intent) {
		// The help and FAQ screens are expected to show their text as the first child of a
		// ScrollView.
		ScrollView scroll = (ScrollView) Device.find(device.start(intent).getWindow().getDecorView(), ScrollView.class);
		return ((TextView) scroll.getChildAt(0)).getText().toString();
	}
}
