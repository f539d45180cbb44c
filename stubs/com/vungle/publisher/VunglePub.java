// Stand-in for the Vungle SDK: init makes one placeholder ad playable without a network, and
// playAd uses it up and plays it to its end for each listener.
package com.vungle.publisher;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {

	private static final VunglePub instance = new VunglePub();
	private final List<EventListener> listeners = new ArrayList<EventListener>();
	private boolean playable;

	public static VunglePub getInstance() {
		return instance;
	}

	public void init(Context context, String appId) {
		playable = true;
	}

	public void setEventListeners(EventListener... eventListeners) {
		listeners.clear();
		listeners.addAll(Arrays.asList(eventListeners));
	}

	public void removeEventListeners(EventListener... eventListeners) {
		listeners.removeAll(Arrays.asList(eventListeners));
	}

	public boolean isAdPlayable() {
		return playable;
	}

	public void playAd() {
		// Plays within the call; the real SDK opens an ad screen and reports to its listeners
		// later.
		playable = false;
		for (EventListener listener : new ArrayList<EventListener>(listeners)) {
			listener.onAdPlayableChanged(false);
			listener.onAdStart();
			listener.onAdEnd(true);
		}
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
