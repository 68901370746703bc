/*
 * Adapter that draws each Loop as a row with its icon, loaded from stored plugin assets, its name,
 * and an infinity marker that shows only for continuous loops. Rows are reused through
 * convertView. A missing icon, an icon that cannot be decoded, or a storage error clears the image
 * and logs the problem.
 */
package com.ixdetia.lightningbug.plugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.common.FileUtil;
import com.ixdetia.lightningbug.common.LogUtil;
import com.ixdetia.lightningbug.plugins.dtos.Loop;

import java.io.File;

/**
* Loop ArrayAdapter for use with ListViews
*/
public class LoopListViewAdapter extends ArrayAdapter<Loop> {

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------
	public LoopListViewAdapter(Context context) {
		// Passes the row layout and the name text view id to the base ArrayAdapter, although
		// getView below builds each row itself.
		super(context, R.layout.loop_listviewitem, R.id.LOOPLISTVIEWITEM_txtName);
	}

	// ----------------------------------------------------------------------
	// Method Overrides
	// ----------------------------------------------------------------------
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Loop loop;

		// Reuses a recycled row when one is given and inflates only when there is none.
		if (convertView == null) {
			convertView = View.inflate(getContext(), R.layout.loop_listviewitem, null);
		}

		// Get the Loop from the ViewAdapter
		loop = getItem(position);

		// Look up the UI Controls
		ImageView ivIcon= (ImageView) convertView.findViewById(R.id.LOOPLISTVIEWITEM_ivIcon);
		TextView txtName = (TextView) convertView.findViewById(R.id.LOOPLISTVIEWITEM_txtName);
		ImageView ivLoopIcon = (ImageView) convertView.findViewById(R.id.LOOPLISTVIEWITEM_ivLoopIcon);

		// Draw the Loop Image
		try {
			String assetName = loop.getIconResourceName();
			File imgFile = FileUtil.getAsset(getContext(), assetName);
			// decodeFile returns null when the file is missing or cannot be decoded, and the else
			// branch below handles that case.
			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getPath());
			if (myBitmap != null) {
				ivIcon.setImageBitmap(myBitmap);
			} else {
				// The image is cleared on purpose so a recycled row does not keep the previous
				// loop's icon.
				ivIcon.setImageBitmap(null);
				LogUtil.pluginAssetNotFound("LoopListViewAdapter.getView()", imgFile.getName());
			}
		} catch (FileUtil.StorageUnavailableException e) {
			e.printStackTrace();
			LogUtil.e("Storage error getting icon file!");
			ivIcon.setImageBitmap(null);
		}

		// Fill in the Loop Name
		txtName.setText(loop.getName());

		// Add an "infinity" icon to continuous loops
		if (ivLoopIcon != null) {
			// INVISIBLE, unlike GONE, keeps the icon's space in the layout, so rows line up the
			// same with or without the marker.
			if (!loop.getContinuous()) {
				ivLoopIcon.setVisibility(View.INVISIBLE);
			} else {
				ivLoopIcon.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}
}
