/*
 * Tests the activity through its public static bridge methods and its lifecycle, with the engine,
 * ads and billing replaced by logging stubs. A local HTTP server started once for the class
 * answers the update check with whatever the static reply holds, and its URL is published as the
 * system property market.api. Before each test, the bridge's static flags, the stub store's owned
 * set and the reply are reset. Assertions read what the stubs logged under the tags Unity and Ads,
 * plus Robolectric's records of toasts, dialogs and started activities.
 */
package com.dalnolor.perfectdudechallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dumadu.iab.util.IabHelper;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The game screen, the bridge and the update check, through the activity as Launch starts it. */
@RunWith(RobolectricTestRunner.class)
public class PerfectDudeChallengeTest {

	private static final String REMOVE_ADS = "com.perfectdude.removeads";
	private static final String OWNED = "You already owned this item";
	private static HttpServer market;
	/**
	 * Volatile because the server's handler thread reads it while the test thread assigns it.
	 */
	private static volatile String reply;

	@BeforeClass
	public static void serveMarket() throws Exception {
		// Port 0 lets the system choose a free port; the chosen one is read back when the URL is
		// built.
		market = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request to this path gets status 200 and the current reply as its body, whatever
		// the method or query.
		market.createContext("/api/market", exchange -> {
			byte[] body = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		market.start();
		System.setProperty("market.api",
				"http://127.0.0.1:" + market.getAddress().getPort() + "/api/market");
	}

	@AfterClass
	public static void stopMarket() {
		market.stop(0);
	}

	/** The bridge's flags and the store account are static: no test leaves them to another. */
	@Before
	public void clearState() throws Exception {
		// Fields are looked up by name; renaming any of them in the activity makes every test fail
		// here with NoSuchFieldException.
		for (String flag : new String[] {"isFull", "unlocklevels", "exit"}) {
			Field field = PerfectDudeChallenge.class.getDeclaredField(flag);
			field.setAccessible(true);
			field.set(null, false);
		}
		storeAccount().clear();
		// Version 1.0 with no dialog text; the tests that expect no upgrade dialog rely on this
		// not being newer than the installed version.
		reply = "{\"version\": \"1.0\"}";
	}

	@SuppressWarnings("unchecked")
	private static Set<String> storeAccount() throws Exception {
		// Returns the stub's live static set, so adding a SKU here makes it owned when the
		// activity next queries the inventory.
		Field owned = IabHelper.class.getDeclaredField("owned");
		owned.setAccessible(true);
		return (Set<String>) owned.get(null);
	}

	private static List<String> log(String tag) {
		List<String> messages = new ArrayList<String>();
		// Messages without their tag, in the order they were logged; Robolectric resets ShadowLog
		// between tests.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** What Unity hears, in order. */
	private static List<String> answers() {
		List<String> answers = new ArrayList<String>();
		for (String message : log("Unity")) {
			// Keeps only messages sent to ExternalInterfaceHandler.Receiver, without the prefix:
			// "ExternalInterfaceHandler.Receiver: true" gives "true", and lifecycle lines such as
			// "pause()" are dropped.
			if (message.startsWith("ExternalInterfaceHandler.Receiver: ")) {
				answers.add(message.substring("ExternalInterfaceHandler.Receiver: ".length()));
			}
		}
		return answers;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gameScreenHostsThePlayerAndHandsItTheLifecycle() throws Exception {
		ActivityController<PerfectDudeChallenge> controller = Launch.start();
		PerfectDudeChallenge activity = controller.get();
		ViewGroup gameView = activity.findViewById(R.id.game_view);
		assertTrue(gameView.getChildAt(0) instanceof UnityPlayer);
		View decor = activity.getWindow().getDecorView();
		// Immersive mode: status and navigation bars hidden, staying hidden after a swipe.
		int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
		// Clearing the flags and dispatching the change must make the activity set them again, as
		// when the system shows the bars.
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
		controller.pause().resume();
		// finish() then pause must log pause() followed by quit(), so the player is quit during
		// the pause of a finishing activity.
		activity.finish();
		controller.pause();
		// init with 1 and false at create, resume, focus from start(), then the explicit pause and
		// resume, then the final pause and quit.
		assertEquals(List.of("init(1, false)", "resume()", "windowFocusChanged(true)", "pause()",
				"resume()", "pause()", "quit()"), log("Unity"));
	}

	@Test
	public void purchaseItemOpensTheStoreAndAnswersItsResult() throws Exception {
		PerfectDudeChallenge activity = Launch.start().get();
		ShadowActivity shadow = shadowOf(activity);
		// Each SKU is bought three times: cancelled, paid, then again while owned.
		for (String sku : new String[] {REMOVE_ADS, "com.perfectdude.unlocklevels"}) {
			PerfectDudeChallenge.purchaseItem(sku, activity);
			IntentForResult screen = shadow.getNextStartedActivityForResult();
			// The purchase screen is started with request code 10001; the stub answers a result
			// only for the code it was given.
			assertEquals(10001, screen.requestCode);
			// Cancelling answers "false" and paying answers "true"; the third call opens no
			// screen, answers "true" and shows the owned toast, so two SKUs give six answers.
			shadow.receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
			PerfectDudeChallenge.purchaseItem(sku, activity);
			shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					null);
			PerfectDudeChallenge.purchaseItem(sku, activity);
			assertNull(shadow.getNextStartedActivityForResult());
			assertEquals(OWNED, ShadowToast.getTextOfLatestToast());
		}
		assertEquals(List.of("false", "true", "true", "false", "true", "true"), answers());
		// Once remove-ads is owned, the banner request leaves the banner gone and the exit popup
		// opens its dialog at once, with no interstitial.
		PerfectDudeChallenge.showBanner(true, activity);
		PerfectDudeChallenge.showExitPopup(activity);
		assertEquals(View.GONE, activity.findViewById(R.id.adViewBottom).getVisibility());
		assertFalse(log("Ads").contains("interstitial shown"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void ownedRemoveAdsStopsTheAdsAtTheNextStart() throws Exception {
		// Owned before start, so the inventory query during start already finds it.
		storeAccount().add(REMOVE_ADS);
		PerfectDudeChallenge activity = Launch.start().get();
		PerfectDudeChallenge.showIntrestitial(activity);
		PerfectDudeChallenge.purchaseItem(REMOVE_ADS, activity);
		// Not even the banner and interstitial loads that a plain start logs.
		assertEquals(List.of(), log("Ads"));
		// One "true" for the purchase call, answered without a store screen.
		assertEquals(List.of("true"), answers());
		assertEquals(OWNED, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bannerShowsAtTheTopOrTheBottomAndHides() throws Exception {
		PerfectDudeChallenge activity = Launch.start().get();
		View banner = activity.findViewById(R.id.adViewBottom);
		for (int side : new int[] {RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_BOTTOM}) {
			PerfectDudeChallenge.showBanner(side == RelativeLayout.ALIGN_PARENT_TOP, activity);
			assertEquals(View.VISIBLE, banner.getVisibility());
			int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
			// A rule counts as set when its entry is non-zero.
			assertTrue(rules[side] != 0 && rules[RelativeLayout.CENTER_HORIZONTAL] != 0);
		}
		PerfectDudeChallenge.hideBanner(false, activity);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void videoAdsTryUnityAdsThenVungleThenAnswerFalse() throws Exception {
		PerfectDudeChallenge activity = Launch.start().get();
		// First call plays the Unity Ads stub's one video: "true". Then a skipped completion gives
		// "false", the second call falls to Vungle's one ad for "true", and the third finds both
		// used up: "false" and a toast.
		PerfectDudeChallenge.showVideoAds(activity);
		activity.onVideoCompleted("video", true);
		PerfectDudeChallenge.showVideoAds(activity);
		PerfectDudeChallenge.showVideoAds(activity);
		assertEquals(List.of("true", "false", "true", "false"), answers());
		assertEquals("No Videos Available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exitDialogOpensAfterTheExitInterstitialOnly() throws Exception {
		PerfectDudeChallenge activity = Launch.start().get();
		// The popup shows an interstitial first; the dialog opens only when the stub's posted
		// onAdClosed runs, so it is absent until the looper idles.
		PerfectDudeChallenge.showExitPopup(activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Perfect Dude Challenge", shadowOf(dialog).getTitle());
		assertEquals("Do you want to exit?", shadowOf(dialog).getMessage());
		// Negative dismisses the dialog and leaves the activity running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// Closing a plain interstitial must not open the exit dialog, so the latest dialog is
		// still the dismissed one.
		PerfectDudeChallenge.showIntrestitial(activity);
		idle();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		// Start loads an interstitial and the banner; each of the two shows is followed by a new
		// interstitial load.
		assertEquals(List.of("interstitial loaded", "banner loaded", "interstitial shown",
				"interstitial loaded", "interstitial shown", "interstitial loaded"), log("Ads"));
		PerfectDudeChallenge.showExitPopup(activity);
		// Positive on the exit dialog finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showToastMsgShowsItsText() throws Exception {
		PerfectDudeChallenge.showToastMsg("Level 2 unlocked", Launch.start().get());
		assertEquals("Level 2 unlocked", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void higherVersionOffersTheUpgrade() throws Exception {
		// The <br/> in wbody must become a line break in the dialog message.
		reply = "{\"version\": \"1.1\", \"dialog\": {\"wbody\": \"New levels<br/>Fixes\"}}";
		PerfectDudeChallenge activity = Launch.start().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Upgrade Notice", shadowOf(dialog).getTitle());
		assertEquals("New levels\nFixes", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.dalnolor.perfectdudechallenge", market.getDataString());
	}

	@Test
	public void updateCheckOffersOnlyAHigherVersion() throws Exception {
		String[][] cases = { // installed, reply, whether the dialog opens
				{"1.0", "{\"version\": \"1.0\"}", "false"},
				{"1.10", "{\"version\": \"1.10.1\", \"dialog\": {\"wbody\": \"Fixes\"}}", "true"},
				{"1.0", "not json", "false"}};
		for (String[] c : cases) {
			// Sets the versionName Robolectric reports for this package, so each case starts with
			// c[0] as the installed version.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.getInternalMutablePackageInfo("com.dalnolor.perfectdudechallenge").versionName = c[0];
			reply = c[1];
			// Cleared so a dialog from the previous case cannot count for this one.
			ShadowAlertDialog.reset();
			Launch.start();
			// The reply serves as the failure message, naming the case; "not json" must open no
			// dialog and not crash start().
			assertEquals(c[1], Boolean.parseBoolean(c[2]), ShadowAlertDialog.getLatestAlertDialog() != null);
		}
	}
}
