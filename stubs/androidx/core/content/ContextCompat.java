// Stand-in for androidx.core.content.ContextCompat: hands on to Context.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class ContextCompat {
	public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

	/**
	 * Below API 26 Context takes no flags; from 26 on the flags are handed on (the platform heeds
	 * RECEIVER_NOT_EXPORTED from 33 on).
	 */
	public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
		// androidx throws unless exactly one of RECEIVER_EXPORTED and RECEIVER_NOT_EXPORTED is
		// set; any flags pass unchecked here.
		if (Build.VERSION.SDK_INT >= 26)
			return context.registerReceiver(receiver, filter, flags);
		return context.registerReceiver(receiver, filter);
	}

	public static int getColor(Context context, int id) {
		if (Build.VERSION.SDK_INT >= 23)
			return context.getColor(id);
		return context.getResources().getColor(id);
	}

	public static void startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26)
			context.startForegroundService(intent);
		else
			context.startService(intent);
	}
}
