// Stand-in for the ad network's banner view: no network here, so it loads and draws nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only logs; the real view requests an ad over the network.
	 */
	public void loadAd(AdRequest request) {
		Log.i("Ads", "banner loaded");
	}
}
