/*
 * A view that lists the loops a user can pick and reports the one chosen. The constructor inflates
 * the layout and fills the list straight away from the database. It keeps only non-streaming loops
 * whose plugin is activated in the current PluginDirectory. A click passes the loop to the
 * OnLoopSelectedListener and then dismisses the dialog given with that listener, so
 * setOnLoopSelectedListener must be called with a non-null dialog before any click.
 */
package com.ixdetia.lightningbug.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.plugins.dtos.Loop;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectory;

/**
 * View used for selecting a Loop to insert into the scene
 */
public class LoopPickerView extends RelativeLayout {
	private ListView lvMain;

	// ------------------------------------------------------------------------
	// Event Hooks
	// ------------------------------------------------------------------------
	private OnLoopSelectedListener mLoopSelectedListener;
	private AlertDialog mLoopPickerDlg;
	public interface OnLoopSelectedListener {
		void onLoopSelected(Loop selectedLoop);
	}
	/**
	 * The listener and its dialog are set together because a selection both notifies and closes
	 * the dialog.
	 */
	public void setOnLoopSelectedListener(OnLoopSelectedListener listener, AlertDialog dlg) {
		mLoopSelectedListener = listener;
		mLoopPickerDlg = dlg;
	}
	private void notifyLoopSelectedListener(Loop newLoop) {
		if (mLoopSelectedListener != null) { mLoopSelectedListener.onLoopSelected(newLoop); }
	}

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	public LoopPickerView(Context context) {
		super(context);

		// Inflate the XML layout file
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.looppicker_view, this, true);

		// Load the controls
		lvMain = (ListView)findViewById(R.id.LOOPPICKER_lvMain);

		showLoopList();
	}

	// ----------------------------------------------------------------------
	// Private Properties
	// ----------------------------------------------------------------------
	private void showLoopList() {
		DbAdapter db = new DbAdapter(getContext());
		db.openReadOnly();
		// All loops are read in one read-only session, and the database is closed before
		// filtering.
		Loop[] loops = db.getLoops();
		db.close();

		PluginDirectory dir = PluginDirectory.getCurrent(getContext());

		LoopListViewAdapter adapter = new LoopListViewAdapter(getContext());
		for (Loop loop : loops) {
			// Leaves out streaming loops and loops whose plugin is not activated.
			if (!loop.getStreaming() && (dir.isActivated(loop.getPluginFk()))) {
				adapter.add(loop);
			}
		}
    	lvMain.setOnItemClickListener(mLoopItemClick);
    	lvMain.setAdapter(adapter);
	}

	// ------------------------------------------------------------------------
	// Event Handlers
	// ------------------------------------------------------------------------
	private AdapterView.OnItemClickListener mLoopItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Loop selectedLoop = (Loop)parent.getItemAtPosition(position);
			notifyLoopSelectedListener(selectedLoop);
			// The listener is notified before the dismiss, so it runs while the dialog is still
			// showing.
			mLoopPickerDlg.dismiss();
		}
	};
}
