/*
 * Custom layout view that inflates a fixed promotional card and fills its image and three text
 * fields with hard-coded content. Tapping its button opens an external web page in a browser.
 */
package com.ixdetia.lightningbug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OutlinesAdUnitView
extends RelativeLayout 
{
	public OutlinesAdUnitView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		inflate(context, R.layout.adunitview, this);

		final ImageView iv = findViewById(R.id.adunit_image);
		iv.setBackgroundResource(R.drawable.stateazure);
		
		final TextView t1 = findViewById(R.id.adunit_text);
		t1.setText("Debut Album");

		final TextView t2 = findViewById(R.id.adunit_title);
		t2.setText("Outlines, by State Azure");

		final TextView t3 = findViewById(R.id.adunit_byline);
		t3.setText("Awesome tacks, listen free on bandcamp.com!");
		
		findViewById(R.id.adunit_button).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view) 
			{
				// The view's context must be an Activity, because it is cast to one to start the
				// browser intent; any other context throws ClassCastException.
				final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://stateazure.bandcamp.com/album/outlines"));
				((Activity)getContext()).startActivity(i);
			}
		});

	}
	
}
