// Stand-in for androidx.core.view.WindowInsetsCompat: its Type gives the platform's WindowInsets.Type values.
package androidx.core.view;

import android.view.WindowInsets;

public class WindowInsetsCompat {
	public static final class Type {
		public static int systemBars() {
			// Needs API 30, unlike androidx.
			return WindowInsets.Type.systemBars();
		}
	}
}
