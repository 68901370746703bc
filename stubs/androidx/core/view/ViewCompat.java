// Stand-in for androidx.core.view.ViewCompat: hands on to the window's WindowInsetsController.
package androidx.core.view;

import android.os.Build;
import android.view.View;
import android.view.WindowInsetsController;

public class ViewCompat {
	/**
	 * Gives null below API 30, which has no WindowInsetsController, or when the view has none.
	 */
	public static WindowInsetsControllerCompat getWindowInsetsController(View view) {
		// androidx instead uses the Activity's window below 30.
		if (Build.VERSION.SDK_INT < 30)
			return null;
		WindowInsetsController controller = view.getWindowInsetsController();
		return controller == null ? null : new WindowInsetsControllerCompat(controller);
	}
}
