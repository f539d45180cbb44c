/*
 * Replays a scripted session against the real activity and prints only what changed after each
 * step. start() brings the activity up to window focus, waits for the serial AsyncTask queue to
 * pass the update check, then drains the main looper; PerfectDudeChallengeTest reuses it. run()
 * sends each call to callBridge or tap, idles the main looper so posted work such as a closed
 * interstitial runs, then calls report(). report() keeps counters and last-seen values in fields,
 * so each log line, toast, dialog or banner state is printed once. It also answers every purchase
 * screen as cancelled and tears down a finishing activity.
 */
package com.dalnolor.perfectdudechallenge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches PerfectDudeChallenge under Robolectric, then plays the Unity scripts' part
 * with the calls in the system property "calls", split on ';': a bridge method's name and its
 * arguments but the Activity (the last argument takes the rest), or "tap <button>", which clicks
 * that button of the dialog on screen. A store purchase screen the player leaves unpaid. After the
 * start and each call it prints what Unity and the player see.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/**
	 * How many ShadowLog entries earlier reports have walked past, printed or not; the next report
	 * starts at this index.
	 */
	private int logsSeen;
	/**
	 * Toast count at the last report; a higher count means at least one new toast.
	 */
	private int toastsSeen;
	/**
	 * The dialog printed last, compared by identity, so a dialog shown again is not printed twice.
	 */
	private AlertDialog dialogSeen;
	/**
	 * Starts as "gone", so a banner that is hidden from the start prints nothing.
	 */
	private String bannerSeen = "gone";
	/**
	 * Set once the finishing activity has been taken through pause, stop and destroy, so that
	 * happens only once.
	 */
	private boolean finishingSeen;

	/** Starts the game screen as the device does and lets the update check end. */
	static ActivityController<PerfectDudeChallenge> start() throws InterruptedException {
		ActivityController<PerfectDudeChallenge> controller = Robolectric
				.buildActivity(PerfectDudeChallenge.class).setup().windowFocusChanged(true);
		// The serial executor runs this after the update check that onCreate started.
		CountDownLatch checked = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
		// Blocks this thread until the queue reaches the latch; idling the main looper next runs
		// what the check posted back, so an upgrade dialog already exists when start returns.
		checked.await();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void run() throws Exception {
		ActivityController<PerfectDudeChallenge> controller = start();
		report(controller);
		// An unset property gives one empty call, which the empty-name check below skips.
		for (String call : System.getProperty("calls", "").split(";")) {
			// Splits off the first word only: "showBanner true" gives name showBanner and rest
			// "true", and "tap Do it" gives label "Do it".
			String[] words = call.trim().split(" ", 2);
			String rest = words.length > 1 ? words[1] : "";
			if (words[0].isEmpty()) {
				continue;
			}
			System.out.println("> " + call.trim());
			if (words[0].equals("tap")) {
				tap(rest);
			} else if (!callBridge(words[0], rest, controller.get())) {
				System.out.println("unknown call, skipped");
			}
			shadowOf(Looper.getMainLooper()).idle();
			report(controller);
		}
	}

	/**
	 * Picks a public static method of PerfectDudeChallenge with this name whose parameters, less
	 * the last, match the number of words in rest. It converts each word to boolean, int or String
	 * by parameter type and passes the activity last. When overloads share a name and count, the
	 * first one getMethods lists is called.
	 */
	private static boolean callBridge(String name, String rest, Activity activity)
			throws Exception {
		for (Method method : PerfectDudeChallenge.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			// A method with no parameters gives count -1, which no split length equals, so it is
			// never picked.
			int count = types.length - 1;
			// The limit keeps spaces inside the last argument: with count 1, rest "a b" stays one
			// word, and rest "" gives one empty word.
			String[] words = count == 0 ? new String[0] : rest.split(" ", count);
			if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())
					|| words.length != count) {
				continue;
			}
			Object[] args = new Object[types.length];
			for (int i = 0; i < count; i++) {
				// parseBoolean makes any word but "true" (any case) false; parseInt throws on a
				// word that is not a number, which ends run().
				args[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(words[i])
						: types[i] == int.class ? (Object) Integer.parseInt(words[i]) : words[i];
			}
			args[count] = activity;
			method.invoke(null, args);
			return true;
		}
		return false;
	}

	/**
	 * Clicks the positive or negative button of the latest dialog whose text equals label exactly;
	 * if no dialog is showing, it only prints the message.
	 */
	private static void tap(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			if (dialog != null && dialog.isShowing()
					&& dialog.getButton(which).getText().toString().equals(label)) {
				dialog.getButton(which).performClick();
				return;
			}
		}
		System.out.println("no button " + label + " on screen");
	}

	private void report(ActivityController<PerfectDudeChallenge> controller) {
		PerfectDudeChallenge activity = controller.get();
		// finish() only marks the activity; driving the controller through pause, stop and destroy
		// runs its teardown, which the following log lines then show.
		if (activity.isFinishing() && !finishingSeen) {
			finishingSeen = true;
			System.out.println("activity finishing");
			controller.pause().stop().destroy();
		}
		Intent started;
		// Drains the queue of plain activity starts, such as a store page, printing each once.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("screen started: " + started.toUri(0));
		}
		IntentForResult forResult;
		while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			// Every screen started for a result is answered as cancelled so the purchase flow
			// completes; a negative request code expects no result, so that entry is only dropped.
			if (forResult.requestCode >= 0) {
				System.out.println("the player leaves it unpaid");
				shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
			}
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; logsSeen < logs.size(); logsSeen++) {
			ShadowLog.LogItem item = logs.get(logsSeen);
			if (item.tag.equals("Unity") || item.tag.equals("Ads")) {
				System.out.println(item.tag + ": " + item.msg);
			}
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			// Only the latest toast's text is printed, even if several appeared since the last
			// report.
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != dialogSeen) {
			dialogSeen = dialog;
			Button yes = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			Button no = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / "
					+ shadowOf(dialog).getMessage() + " [" + yes.getText() + "] [" + no.getText() + "]");
		}
		View banner = activity.findViewById(R.id.adViewBottom);
		// Each rule is an index into this array; a non-zero entry means that rule is set.
		int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
		String state = banner.getVisibility() != View.VISIBLE ? "gone"
				: rules[RelativeLayout.ALIGN_PARENT_TOP] != 0 ? "visible at the top"
						: "visible at the bottom";
		if (!state.equals(bannerSeen)) {
			bannerSeen = state;
			System.out.println("banner: " + state);
		}
	}
}
