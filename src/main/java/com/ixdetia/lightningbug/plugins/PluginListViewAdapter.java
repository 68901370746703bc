/*
 * Supplies one PluginListItemView row for each PluginDirectoryItem in the list.
 */
package com.ixdetia.lightningbug.plugins;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixdetia.lightningbug.R;
import com.ixdetia.lightningbug.plugins.dtos.PluginDirectoryItem;

public class PluginListViewAdapter extends ArrayAdapter<PluginDirectoryItem> {

	public PluginListViewAdapter(final Context context) {
		super(context, R.layout.plugin_listviewitem,
				R.id.PLUGINLISTVIEWITEM_txtName);
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		
		View retVal;
		// Only a recycled PluginListItemView is reused; any other view is replaced. setPlugin then
		// rebinds the row to the item at position.
		if (convertView == null
				|| !(convertView instanceof PluginListItemView)) {
			retVal = new PluginListItemView(getContext());
		} else {
			retVal = convertView;
		}

		((PluginListItemView) retVal).setPlugin(getItem(position));

		return retVal;
	}
}
