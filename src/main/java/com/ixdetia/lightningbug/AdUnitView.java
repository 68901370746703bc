/*
 * Custom layout that inflates adunitview into itself and fills it with fixed image and text
 * resources, not with downloaded ad-unit data. A tap logs an analytics event and opens a Play
 * Store listing. A long press opens the AmbioUpsell activity.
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

import com.ixdetia.lightningbug.common.FlurryAgentUtil;

public class AdUnitView extends RelativeLayout {
	public AdUnitView(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(context, R.layout.adunitview, this);

		((ImageView) findViewById(R.id.adunit_image)).setImageResource(R.drawable.ambio_adunit);
		((TextView) findViewById(R.id.adunit_title)).setText("Ambio");
		((TextView) findViewById(R.id.adunit_text)).setText("Perfect Ambience");
		((TextView) findViewById(R.id.adunit_byline)).setText("If you like Lightning Bug, you'll love Ambio!");

		findViewById(R.id.adunit_button).setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View view) {
					FlurryAgentUtil.onEvent(getContext(), "ambio upsell", "action", "adunit");
					
					((Activity) getContext()).startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=com.happyexabytes.ambio&referrer=utm_source%3Dlightningbug%26utm_medium%3Dadunit")));
				}
			}
		);
		
		findViewById(R.id.adunit_button).setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				((Activity) getContext()).startActivity(new Intent(getContext(), AmbioUpsell.class));
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});
	}
}
