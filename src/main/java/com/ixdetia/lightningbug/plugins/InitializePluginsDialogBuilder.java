/*
 * Builds an alert dialog that, once shown, runs plugin setup on a background thread. That thread
 * initializes the plugin directory, broadcasts the install-directory intent, notifies the
 * completion listener and then dismisses the dialog. The key listener swallows every key except
 * HOME, so the dialog stays up until that work ends. The completion listener must be set before
 * the thread reaches the notify step, or it is not called.
 */
package com.ixdetia.lightningbug.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.taskmanager.PluginIntent;

public class InitializePluginsDialogBuilder extends AlertDialog.Builder {
	private final Context mContext;

	// ------------------------------------------------------------------------
	// Event Hooks
	// ------------------------------------------------------------------------
	private onCompleteListener mOnCompleteLister;
	public interface onCompleteListener {
		void onComplete();
	}
	public void setOnCompleteListener(onCompleteListener listener) { mOnCompleteLister = listener; }
	private void notifyOnCompleteListener() {
		if (mOnCompleteLister != null) { mOnCompleteLister.onComplete(); }
	}

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	public InitializePluginsDialogBuilder(Context context) {
		super(context);

		mContext = context;

		this.setIcon(R.drawable.ic_plugin);
		this.setTitle(R.string.MAINACTIVITY_dlg_initializingPlugins);
		this.setMessage(R.string.MAINACTIVITY_dlg_initializingPlugins_msg);

		// Consume every key except HOME so the dialog can't be dismissed by the user
		this.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return (keyCode != KeyEvent.KEYCODE_HOME);
			}
		});
	}

	@Override
	public AlertDialog show() {
		// super.show() creates and shows the dialog on the calling thread before the work starts,
		// so the dialog is visible while the work runs.
		final AlertDialog dlg = super.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
		    	PluginDirectoryInitializer.initialize(mContext);
		    	PluginIntent.broadcastPluginIntent(mContext, PluginIntent.ACTION_INSTALL_DIRECTORY);
		    	// The listener runs on this background thread, not the UI thread, so it must not
		    	// touch views directly.
		    	notifyOnCompleteListener();
		    	dlg.dismiss();	
			}
		}).start();
		
		return dlg;
	}

}
