/*
 * Fills each scene row of a list with an icon, a name and a credits line. getView reuses a
 * recycled row when one is given and then picks the icon. Scenes whose plugin key is
 * "livestream-plugin" get a preview image that Picasso loads from the web by category. Other
 * scenes decode a local png named after the scene id. If that fails, the row falls back to a
 * shuffle drawable for the "Random Shuffle" scene, or to a not-available drawable, which is also
 * shown when storage is unavailable.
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
import com.ixdetia.lightningbug.plugins.dtos.Scene;
import com.squareup.picasso.Picasso;

import java.io.File;

public class SceneListViewAdapter extends ArrayAdapter<Scene> {

	public SceneListViewAdapter(Context context) {
		// The text view id tells ArrayAdapter where to put each item's text in its default
		// getView, which this class overrides.
		super(context, R.layout.scene_listviewitem, R.id.SCENELISTVIEWITEM_txtName);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 // A new row is inflated only when none is handed back for reuse; a reused row keeps its
		 // old icon until one of the branches below replaces it.
		 if (convertView == null) {
			 convertView = View.inflate(getContext(), R.layout.scene_listviewitem, null);
		 }

		 Scene scene = getItem(position);
		 
		 ImageView ivIcon = (ImageView) convertView.findViewById(R.id.SCENELISTVIEWITEM_ivIcon);
		 TextView txtName = (TextView) convertView.findViewById(R.id.SCENELISTVIEWITEM_txtName);
		 TextView txtCredits = (TextView) convertView.findViewById(R.id.SCENELISTVIEWITEM_txtCredits);

		 try{
			 String pluginFk = scene.getPluginFk();
			 // The null check comes first, so scenes with no plugin key take the local-asset path.
			 if (pluginFk != null && pluginFk.equals("livestream-plugin")) {
				 // live stream scenes load their preview image from the web instead of a local asset
				 String previewUrl = "https://cdn.example/livestream-preview/" + scene.getCategory() + ".png";
				 Picasso.get().load(previewUrl).into(ivIcon);
			 } else {
				 // A recycled row may still wait for a web preview; cancel it so it cannot replace this icon.
				 Picasso.get().cancelRequest(ivIcon);
				 File icon = FileUtil.getAsset(getContext(), scene.getId() + ".png");
				 // decodeFile yields null when the file is missing or can't be decoded, and that
				 // null drives the fallbacks below.
				 Bitmap bitmap = BitmapFactory.decodeFile(icon.getPath());
	
				 if (bitmap != null) {
					 ivIcon.setImageBitmap(bitmap);
				 }
				 else if (scene.getName().equalsIgnoreCase("Random Shuffle")) {
					 // The name match ignores case, so "random shuffle" also gets the shuffle
					 // icon.
					 ivIcon.setImageResource(R.drawable.adunit_shuffle);
				 }
				 else {
					 ivIcon.setImageResource(R.drawable.adunit_notavailable);
					 LogUtil.pluginAssetNotFound("SceneListViewAdapter.getView()", icon.getName());
				 }
			 }
		 }
		 catch(FileUtil.StorageUnavailableException e) {
			 e.printStackTrace();
			 LogUtil.e("Storage error getting icon file!");
			 // A storage failure still sets an icon, so the row does not keep whatever image the
			 // recycled view showed.
			 ivIcon.setImageResource(R.drawable.adunit_notavailable);
		 }
		 
		 // Name and credits are set outside the try, so they are filled even when the icon lookup
		 // fails.
		 txtName.setText(scene.getName());
		 txtCredits.setText(scene.getCredits());
		 
		 return convertView;
	}
	

}
