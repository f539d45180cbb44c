/*
 * Replaces NativeActivity.onCreate under Robolectric with a call to Activity's own onCreate on the
 * same object, so NativeActivity's body never runs.
 */
package com.dalnolor.perfectdudechallenge;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for NativeActivity's start under Robolectric: there is no Unity native engine here, so
 * onCreate runs Activity's own onCreate and loads no native library (unshadowed,
 * NativeActivity.onCreate casts Robolectric's class loader to BaseDexClassLoader and fails).
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

	/**
	 * Robolectric injects the activity being shadowed.
	 */
	@RealObject
	private NativeActivity realActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		// The reflector targets Activity, and @Direct skips Activity's shadow, so the call does
		// not dispatch back to NativeActivity.onCreate, which would re-enter this method.
		reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
