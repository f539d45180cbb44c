// Stand-in for the Unity Ads SDK: init fetches one placeholder video without a network, and show
// uses it up and plays it to its end for the listener.
package com.unity3d.ads.android;

import android.app.Activity;

public class UnityAds {

	private static IUnityAdsListener listener;
	private static boolean ready;

	public static void init(Activity activity, String gameId, IUnityAdsListener adsListener) {
		listener = adsListener;
		ready = true;
		// The fetch completes inside init; the real SDK fetches over the network later.
		listener.onFetchCompleted();
	}

	public static boolean canShow() {
		return ready;
	}

	public static boolean canShowAds() {
		return ready;
	}

	public static void show() {
		ready = false;
		listener.onShow();
		listener.onVideoStarted();
		listener.onVideoCompleted("video", false);
		listener.onHide();
	}
}
