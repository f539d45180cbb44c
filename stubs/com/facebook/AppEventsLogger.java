// Stand-in for Facebook's app events: there is no Facebook server here, so it keeps nothing.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	/**
	 * Sends nothing; Facebook's logger reports an app activation.
	 */
	public static void activateApp(Context context, String applicationId) {
	}
}
