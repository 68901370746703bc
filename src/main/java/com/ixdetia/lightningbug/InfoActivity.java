/*
 * Shows a list of info entries built from a string array and a matching icon array, and acts on
 * each tap by its position. onCreate loads both arrays before it sets the adapter, because the
 * adapter's getView reads them by position. Taps at positions 0 to 4 open help, the FAQ, a support
 * email, the developer web page, or close the screen, and a long press at position 5 also starts
 * the support email. getSupportMessage puts device and app details into that email's body.
 */
package com.ixdetia.lightningbug;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.util.OsUtil;
import com.ixdetia.lightningbug.util.PackageUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class InfoActivity extends ListActivity {

	/**
	 * Row labels; getView reads mListIcons at the same position, so the icon array needs at least
	 * as many entries as this one.
	 */
	private String[] mListItems;
	private int[] mListIcons;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.info_acivity);
		// Must run before setListAdapter, since the adapter constructor hands mListItems to
		// ArrayAdapter as its data.
		mListItems = getResources().getStringArray(R.array.INFOACTIVITY_listItems);
        mListIcons = getListIcons();
		setListAdapter(new InfoListAdapater(this));
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only position 5 consumes the long press; any other position returns false, so
				// the event is left unhandled.
				if (position == 5) {
					startSupportEmail(true);
					return true;
				}
				return false;
			}
		});
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
    private int[] getListIcons() {
    	// getResourceId returns the drawable id stored at each index, or 0 when an entry holds no
    	// resource.
    	TypedArray icons = getResources().obtainTypedArray(R.array.INFOACTIVITY_listIcons);
    	int numIcons = icons.length();
    	int[] iconIds = new int[numIcons];
    	for(int i = 0; i < numIcons; i++) {
    		iconIds[i] = icons.getResourceId(i, 0);
    	}
    	return iconIds;
    }

    
    private class InfoListAdapater extends ArrayAdapter<String> {

		public InfoListAdapater(Context context) {
			// ArrayAdapter takes its row count from mListItems, so each position passed to getView
			// is a valid index there.
			super(context, R.layout.info_activity_listitem, R.id.text, mListItems);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when the list has no recycled view to reuse.
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.info_activity_listitem, null);
			}
			
			TextView tv = (TextView)convertView.findViewById(R.id.text);
			tv.setText(mListItems[position]);
			
			ImageView iv = (ImageView)convertView.findViewById(R.id.image);
			iv.setImageResource(mListIcons[position]);
			
			return convertView;
		}    	
    }
    
    
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// Cases follow the order of entries in INFOACTIVITY_listItems, so reordering that array
		// changes what each row does; a position with no case does nothing.
		switch (position) {
			case 0:
				// help
				Intent helpIntent = new Intent(this, HelpActivity.class);
				startActivity(helpIntent);
				break;
			case 1:
				//-- FAQ
				Intent faqIntent = new Intent(this, FaqActivity.class);
				startActivity(faqIntent);
				break;
			case 2:
				//-- support request
				startSupportEmail();
				break;
			case 3:
				//-- web site
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.developerWebUri)));
				startActivity(browserIntent);
				break;
			case 4:
				finish();
				break;
		}
    }
    

	private void startSupportEmail() {
		startSupportEmail(true);
	}
	
    private void startSupportEmail(boolean isPreffered) {
		Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("plain/text");
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {getString(R.string.supportEmailAddress)});
	    intent.putExtra(Intent.EXTRA_SUBJECT, "Support Request for Lightning Bug");
	    intent.putExtra(Intent.EXTRA_TEXT, getSupportMessage());

	    startActivity(intent);
    }
    
    private String getSupportMessage() {
    	StringBuilder sb = new StringBuilder();

    	sb.append("For your convenience, we've already included your ");
    	sb.append("system information in this email. Please type your ");
    	sb.append("support question below that.");
    	
    	sb.append("\n------------------------------\n");
    	sb.append("* system info *\n");

    	// Build.MANUFACTURER exists only from API level 4, so older devices report just the model.
    	if (OsUtil.apiLevel >= 4) {
    		sb.append("device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
    	}
    	else {
    		sb.append("device: (apiLevel < 4) " + Build.MODEL + "\n");
    	}
    	sb.append("android version: " + Build.VERSION.RELEASE + "\n");
    	try {
    		// Storage is reported in MB by dividing by FileUtil.mbConversion; if it cannot be
    		// read, a placeholder line is written so the message is still built.
    		sb.append("available storage: " + FileUtil.getAvailableStorage(this)/FileUtil.mbConversion + "MB\n");
    	} catch (FileUtil.StorageUnavailableException e) {
    		sb.append("available storage: <not mountable>\n");
    	}

    	sb.append("* app info *\n");
    	sb.append("version: " + PackageUtil.getVersionName(this) + " r" + PackageUtil.getBuildNumber(this) + "\n");
    	try {
    		sb.append("storage: " + FileUtil.getStorageUsedByApp(this)/FileUtil.mbConversion + "MB\n");
    	} catch (FileUtil.StorageUnavailableException e) {
    		sb.append("storage: <not mountable>\n");
    	}

    	sb.append("------------------------------\n");
    	
    	// Trailing blank lines leave room under the info block for the user's question.
    	sb.append("\n\n\n");
    	
    	return sb.toString();
    }

    
    private String getLog() {
    	StringBuilder sb = new StringBuilder();

    	sb.append("* log *\n");
    	try {
    	    // logcat -d dumps the current log buffer and exits, so the read loop ends when the
    	    // output ends; any failure is written into the text instead of being thrown.
    	    Process process = Runtime.getRuntime().exec("logcat -d");
    	    BufferedReader bufferedReader = new BufferedReader(
    	    new InputStreamReader(process.getInputStream()));

    	    String line;
    	    while ((line = bufferedReader.readLine()) != null) {
    	    	sb.append(line + "\n");
    	    }
    	} catch (Exception e) {
    		sb.append("error reading log: " + e.getMessage());
    		e.printStackTrace();
    	}
    	sb.append("\n");

    	return sb.toString();
    }
}
