// Stand-in for androidx.preference.PreferenceManager: hands on to android.preference.PreferenceManager,
// so the app reads the same file that the framework PreferenceActivity writes.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}
}
