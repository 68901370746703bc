/*
 * Queries the content provider at the plugins authority in two ways through the app's
 * ContentResolver: by call with method scenes, whose Bundle carries the JSON under the key json,
 * and by openInputStream on the bare authority Uri. The first test installs scenes through
 * PluginScenesTest.launch and requires both answers to be the same text. The second builds a
 * Device without launching it, so no plugin directory exists.
 */
package com.ixdetia.lightningbug.plugins;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.ixdetia.lightningbug.Device;
import com.ixdetia.lightningbug.PluginScenesTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Job 20: the provider that the manifest declares answers with the installed scenes and their channels. */
@RunWith(RobolectricTestRunner.class)
public class AmbioContentProviderTest {
	/**
	 * call and openInputStream both go to this bare authority with no path.
	 */
	private static final Uri PROVIDER = Uri.parse("content://com.ixdetia.lightningbug.plugins");

	@Test
	public void openFileAndCallReturnTheInstalledScenesWithTheirChannels() throws Exception {
		Device device = new Device();
		PluginScenesTest.launch(device);
		// call returns a Bundle; the scene list is its json string.
		String called = device.app.getContentResolver().call(PROVIDER, "scenes", null, null).getString("json");
		String read;
		try (InputStream in = device.app.getContentResolver().openInputStream(PROVIDER)) {
			// The stream is read whole and decoded as UTF-8, so it can be compared with the call's
			// string.
			read = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertEquals(read, called);

		// Scene ids are compared as an exact list, so the provider's ordering is part of what is
		// checked.
		JSONArray scenes = new JSONArray(called);
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < scenes.length(); i++)
			ids.add(scenes.getJSONObject(i).getString("id"));
		// The bundled plugin's scenes and the livestream plugin's; none of a pack that is not installed.
		assertEquals(List.of("e0297837-d5f9-4a1a-91fe-5c46400de8c0", "6dec63db-5e2b-44de-a23f-f85d304c23a2",
				"fffc7e6b-4a84-418e-b306-b046daac690d", "livestream-scene-0", "livestream-scene-1", "livestream-scene-2"), ids);
		JSONObject newYork = scenes.getJSONObject(0);
		assertEquals("New York", newYork.getString("name"));
		assertEquals(4, newYork.getJSONArray("channels").length());
		// The channel is compared as serialized text, which fixes the four keys, their values and
		// their order.
		assertEquals("{\"id\":\"544c00b9-607d-4d0d-8ac0-59dcf298c6f2\",\"enabled\":false,\"volume\":40,\"frequency\":0}",
				newYork.getJSONArray("channels").getJSONObject(2).toString());
	}

	@Test
	public void withoutAPluginDirectoryBothAnswerAnEmptyList() throws Exception {
		Device device = new Device();
		// Without a directory, both paths answer the literal text [] rather than failing.
		assertEquals("[]", device.app.getContentResolver().call(PROVIDER, "scenes", null, null).getString("json"));
		try (InputStream in = device.app.getContentResolver().openInputStream(PROVIDER)) {
			assertEquals("[]", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
