// Stand-in for the analytics SDK's tracker: there is no analytics server here, so it keeps nothing.
package com.google.android.gms.analytics;

public class Tracker {

	public void enableAutoActivityTracking(boolean enabled) {
	}
}
