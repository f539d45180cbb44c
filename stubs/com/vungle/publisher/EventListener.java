// Stand-in for the Vungle SDK's listener of ad events.
package com.vungle.publisher;

public interface EventListener {

	void onAdStart();

	void onAdEnd(boolean wasSuccessfulView);

	void onAdUnavailable(String reason);

	void onVideoView(boolean wasCallToActionClicked, int videoWatchedMillis, int videoLengthMillis);

	void onAdPlayableChanged(boolean isAdPlayable);
}
