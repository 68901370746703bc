/*
 * Shows at most one startup dialog per call, tried in order: the plugin upsell, then the welcome
 * dialog, then the livestream preview onboarding when remote config enables it. The upsell and
 * welcome checks read and write timestamps in preferences. The welcome dialog's last-shown time
 * gates the upsell, so while the welcome dialog is enabled, the upsell can only appear on a call
 * after the one that showed the welcome.
 */
package com.ixdetia.lightningbug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.ixdetia.lightningbug.plugins.LivestreamPreviewUtils;
import com.ixdetia.lightningbug.remoteConfig.LivestreamPreview;
import com.ixdetia.lightningbug.util.PackageUtil;

import java.util.Calendar;

public class StartupDialog {
	public static void show(Context context, PluginUpsellSuccessListener upsellListener, DialogInterface.OnClickListener livestreamPreviewDialogOkListener){
		// Each helper returns true only when it showed its dialog, so a shown dialog ends the
		// chain.
		if(showUpsellDialog(context,upsellListener)){
			// Don't show any other dialogs.
		}else if(showWelcomeDialog(context,livestreamPreviewDialogOkListener)){
			// Don't show any other dialogs.
		}else if(LivestreamPreview.current().enabled){			
			LivestreamPreviewUtils.showOnboardDialog(context, livestreamPreviewDialogOkListener);
		}
	}
	
	/**Returns true if the dialog was shown; false otherwise.*/
	private static boolean showUpsellDialog(Context context, final PluginUpsellSuccessListener upsellListener){		
		// Check show_dlgWelcome.
		if(Preferences.getBoolean(context, R.string.PREFERENCEKEY_show_dlgWelcome, true)){
			// While dlgWelcome is enabled, the upsell dialog stays hidden until the welcome dialog
			// has actually been shown (show_dlgWelcome_lastShown > 0).
			if(Preferences.getLong(context, R.string.PREFERENCEKEY_show_dlgWelcome_lastShown, 0)==0){
				return false;
			}
		}
		long nowInMillis;
		{
			Calendar c = Calendar.getInstance();
			nowInMillis = c.getTimeInMillis();
			
		}
		
		// Check to make sure that the user has had the app for one or more days.
		{
			long installDate = Preferences.getLong(context, R.string.PREFERENCEKEY_installDate, 0);
			// 24*60*60*1000 is 86,400,000 ms, one day. A missing install date reads as 0, so the
			// difference is large and this check passes.
			if(nowInMillis - installDate < 24*60*60*1000){
				return false;
			}
		}
		
		
		
		// Check show_dlgPluginUpsell.
		long show_dlgPluginUpsell_lastShown = Preferences.getLong(context, R.string.PREFERENCEKEY_show_dlgPluginUpsell_lastShown, 0);
		// All three must hold: the plugin manager is off, the upsell was not turned off by its No
		// button, and more than 7 days (604,800,000 ms) have passed since it last showed. A
		// missing last-shown time reads as 0 and passes.
		if(!Preferences.getEnablePluginManager(context) &&
				Preferences.getBoolean(context, R.string.PREFERENCEKEY_show_dlgPluginUpsell, true) &&
				(nowInMillis-show_dlgPluginUpsell_lastShown) > (7*24*60*60*1000)){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(R.drawable.ic_plugin);
			builder.setTitle(R.string.dlgPluginUpsell_title);
			builder.setMessage(R.string.dlgPluginUpsell_message);
			builder.setPositiveButton(R.string.dlgPluginUpsell_yes, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					upsellListener.onPluginUpsellSucess();	
				}	
			});
			builder.setNeutralButton(R.string.dlgPluginUpsell_no, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					// Turns the upsell off for good, since the check above reads this flag.
					Preferences.putBoolean(context, R.string.PREFERENCEKEY_show_dlgPluginUpsell, false);
				}
			});
			builder.show();
			
			// Stamped when the dialog is shown, not when it is answered, so dismissing it still
			// starts the 7-day wait.
			Preferences.putLong(context,context.getString(R.string.PREFERENCEKEY_show_dlgPluginUpsell_lastShown),nowInMillis);
			
			return true;
		}

		return false;
	}

	/**Returns true if the dialog was shown; false otherwise.*/
	private static boolean showWelcomeDialog(Context context, DialogInterface.OnClickListener okListener){
        String title;
        {
	        Resources resources = context.getResources();
	        String template = resources.getString(R.string.dlgWelcome_title_format);
	        String version = PackageUtil.getPublicVersionNumber(context);
	        title = String.format(template, version);
        }        

        String message;
        {
	        Resources resources= context.getResources();
	        message = resources.getString(R.string.dlgWelcome_message);
        }        
        
		// A non-null dialog means it was shown. The preference key passed here is the same welcome
		// flag the upsell check reads.
		AlertDialog dlg = Global.showOptionalDialog(context, 
				title, 
				message.toString(),
				R.string.PREFERENCEKEY_show_dlgWelcome, 
				R.drawable.ic_logo,
				okListener);
		
		if(dlg != null){			
			// Records the time shown, which lifts the upsell gate on later calls.
			Preferences.putLong(context,context.getString(R.string.PREFERENCEKEY_show_dlgWelcome_lastShown),Calendar.getInstance().getTimeInMillis());
			TextView txtMessage = (TextView)dlg.findViewById(android.R.id.message);
			if(txtMessage != null){
				// Makes links in the message text clickable.
				txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		
		return dlg != null;
	}
	
	
	public interface PluginUpsellSuccessListener{
		void onPluginUpsellSucess();
	}	
}
