// Stand-in for the Unity engine's player view. There is no engine here: the view draws nothing,
// and each call the activity makes is logged with its arguments under the tag "Unity".
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	public UnityPlayer(Context context) {
		// Starts no engine; the real player loads the native Unity runtime here.
		super(context);
	}

	/** No settings file here, so every setting falls back to its default. */
	public Bundle getSettings() {
		return new Bundle();
	}

	public View getView() {
		return this;
	}

	public void init(int glesMode, boolean trueColor) {
		Log.i("Unity", "init(" + glesMode + ", " + trueColor + ")");
	}

	public void pause() {
		Log.i("Unity", "pause()");
	}

	public void resume() {
		Log.i("Unity", "resume()");
	}

	public void quit() {
		Log.i("Unity", "quit()");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.i("Unity", "configurationChanged(" + newConfig + ")");
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i("Unity", "windowFocusChanged(" + hasFocus + ")");
	}

	/** What the game's scripts would hear: object.method: message. */
	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", object + "." + method + ": " + message);
	}
}
