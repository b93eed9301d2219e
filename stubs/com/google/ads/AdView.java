package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view, which can't be had here: a plain view that takes the
 * banner's place in the layouts and takes its own taps, as a banner does. loadAd keeps the request
 * and shows no ad.
 */
public class AdView extends View {
	private AdRequest request;
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}
	public void loadAd(AdRequest request) {
		this.request = request;
	}
}
