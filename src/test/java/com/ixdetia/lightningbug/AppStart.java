/*
 * Runs the app end to end under native graphics and saves two PNG files. One is the scene drawn
 * into a 320 by 470 bitmap surface, the other the whole window drawn after a tap opens the menu.
 * It prints which activity is showing and where each file went.
 */
package com.ixdetia.lightningbug;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start: runs the app as a phone would, from the launcher activity into MainActivity, and writes
 * target/start-screen.png and target/start-scene.png. Run it with mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws IOException {
		Device device = new Device();
		device.launch();
		device.run(Duration.ofSeconds(5));
		Activity shown = device.activity;
		System.out.println("Showing: " + shown.getClass().getName());

		// The scene draws into this bitmap through Device.surface, so it holds the latest scene
		// frame when it is written.
		Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		device.surface(SceneSurfaceView.class, frame);
		device.run(Duration.ofSeconds(1));
		// Yielding between the two runs gives the render thread a chance to draw into the frame.
		Thread.yield();
		device.run(Duration.ofSeconds(1));

		// A tap on the screen shows the menu over the clock.
		shown.findViewById(R.id.MAINACTIVITY_rlMain).performClick();
		device.run(Duration.ofSeconds(1));
		View root = shown.getWindow().getDecorView();
		// The window is drawn at its laid-out size into a fresh bitmap.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		write(screen, "start-screen.png");
		write(frame, "start-scene.png");
	}

	private static void write(Bitmap bitmap, String name) throws IOException {
		// The buildDirectory system property sets the output folder; without it, files go to
		// target.
		String dir = System.getProperty("buildDirectory", "target");
		try (FileOutputStream out = new FileOutputStream(dir + "/" + name)) {
			// Compression holds the bitmap's lock, so code that takes the same lock can't change
			// the bitmap mid-write.
			synchronized (bitmap) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		System.out.println("Wrote " + dir + "/" + name);
	}
}
