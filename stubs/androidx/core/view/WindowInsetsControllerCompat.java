// Stand-in for androidx.core.view.WindowInsetsControllerCompat: wraps android.view.WindowInsetsController.
package androidx.core.view;

import android.view.WindowInsetsController;

public class WindowInsetsControllerCompat {
	public static final int BEHAVIOR_DEFAULT = WindowInsetsController.BEHAVIOR_DEFAULT;
	public static final int BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;

	private final WindowInsetsController mController;

	/**
	 * Package-private; androidx also offers a public (Window, View) constructor.
	 */
	WindowInsetsControllerCompat(WindowInsetsController controller) {
		mController = controller;
	}

	public void setSystemBarsBehavior(int behavior) {
		mController.setSystemBarsBehavior(behavior);
	}

	public void show(int types) {
		mController.show(types);
	}

	public void hide(int types) {
		mController.hide(types);
	}
}
