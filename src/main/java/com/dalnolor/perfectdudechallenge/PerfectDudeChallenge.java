/*
 * Hosts a Unity player inside a NativeActivity and adds ads, in-app billing, analytics and an exit
 * dialog around it. onCreate builds the views, the ad and billing clients and the static handler.
 * The static methods then turn each request into a Message code and call that handler directly,
 * and each case moves its work to the UI thread. Purchase state lives in the static flags isFull
 * and unlocklevels; they are filled by the inventory query after billing setup and by purchase
 * results, and isFull stops ads from loading and showing. Purchase and reward-video outcomes go
 * back to Unity as "true" or "false" through UnitySendMessage to
 * ExternalInterfaceHandler.Receiver.
 */
package com.dalnolor.perfectdudechallenge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dumadu.iab.util.IabHelper;
import com.dumadu.iab.util.IabResult;
import com.dumadu.iab.util.Inventory;
import com.dumadu.iab.util.Purchase;
import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import com.unity3d.player.UnityPlayer;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IUnityAdsListener because UnityAds.init in onCreate passes this activity as the
 * listener, so the Unity Ads callbacks below arrive here.
 */
public class PerfectDudeChallenge extends NativeActivity implements
		IUnityAdsListener {

	/**
	 * Container from the content layout; onCreate adds the Unity player's view to it.
	 */
	private FrameLayout layout;
	private UnityPlayer mUnityPlayer;
	private View mDecorView;
	/**
	 * Loaded in onStart unless remove-ads is owned. The banner handler cases move it to the top or
	 * bottom and hide it.
	 */
	private AdView banner;
	private InterstitialAd admobInterstitial;
	private static GoogleAnalytics analytics;
	private static Tracker tracker;
	/**
	 * True once the remove-ads SKU is found owned or bought. It blocks ad loading in onStart and
	 * onAdClosed, and it blocks showBanner, showIntrestitial and the exit interstitial. Nothing in
	 * this class sets it back to false.
	 */
	private static boolean isFull = false;
	/**
	 * Set by the inventory query or a purchase of the unlock-levels SKU; purchaseItem reads it to
	 * skip buying the item again.
	 */
	private static boolean unlocklevels = false;
	private static IabHelper billingHelper;
	private static final String REMOVE_ADS_SKU = "com.perfectdude.removeads";
	private static final String UNLOCK_LEVELS_SKU = "com.perfectdude.unlocklevels";
	private static final int SHOW_INTRESTITIAL = 1;
	private static final int SHOW_BANNER_TOP = 2;
	private static final int SHOW_BANNER_BOTTOM = 3;
	private static final int HIDE_BANNER = 4;
	private static final int SHOW_EXIT = 5;
	private static final int GOOGLE_LOGIN = 6;
	private static final int TOAST = 7;
	private static final int SHOW_VIDEO = 8;
	/**
	 * Static and assigned only in onCreate, so the static request methods need onCreate to have
	 * run, or handler is still null.
	 */
	private static Handler handler;
	/**
	 * Written by showToastMsg and purchaseItem, and read only when the TOAST runnable runs on the
	 * UI thread.
	 */
	private static String toastMsg;
	/**
	 * Set when the exit interstitial is shown. Its close clears it and opens the exit dialog, so
	 * other interstitials close without it.
	 */
	private static boolean exit = false;
	private static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	final VunglePub vunglePub = VunglePub.getInstance();
	/**
	 * Request code for the purchase flow; onActivityResult passes results back to billingHelper,
	 * which matches them.
	 */
	private final static int RC_INAPP = 10001;
	private static boolean isBillingSupported = false;
	
	
	/**
	 * Runs once billing setup succeeds. On failure the flags keep their values. An owned SKU is
	 * any one for which getPurchase returns non-null.
	 */
	private static IabHelper.QueryInventoryFinishedListener inventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				return;
			} else {
				Purchase removeAds = inv.getPurchase(REMOVE_ADS_SKU);
				if (removeAds != null) {
					isFull = true;
				}
				Purchase removeAdsAndunlockLevels = inv
						.getPurchase(UNLOCK_LEVELS_SKU);
				if (removeAdsAndunlockLevels != null) {
					unlocklevels = true;
				}
			}
		}
	};
	/**
	 * A failed purchase sends "false" to Unity. A success for either known SKU sets its flag and
	 * sends "true". A success for any other SKU sends nothing.
	 */
	private static IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isFailure()) {
				UnityPlayer.UnitySendMessage("ExternalInterfaceHandler", "Receiver", "false");
			} else if (info.getSku().equals(REMOVE_ADS_SKU)) {
				isFull = true;
				UnityPlayer.UnitySendMessage("ExternalInterfaceHandler", "Receiver", "true");
			} else if (info.getSku().equals(UNLOCK_LEVELS_SKU)) {
				unlocklevels = true;
				UnityPlayer.UnitySendMessage("ExternalInterfaceHandler", "Receiver", "true");
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The content view must be set before the findViewById calls below, or they find nothing.
		setContentView(R.layout.unity_game_screen);
		layout = findViewById(R.id.game_view);
		banner = findViewById(R.id.adViewBottom);
		// Create an ad.
		admobInterstitial = new InterstitialAd(this);
		admobInterstitial.setAdUnitId(getString(R.string.admob_interstitial));
		admobInterstitial.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				// A shown interstitial is used up, so the next one is requested as this one closes.
				if (!isFull) {
					admobInterstitial.loadAd(new AdRequest.Builder().build());
				}
				if (exit) {
					exit = false;
					nativeExitPopup();
				}
			}
		});
		// Both video SDKs are initialised here so SHOW_VIDEO can query them later. The Vungle
		// listeners registered here are removed in onDestroy.
		UnityAds.init(this, "YOUR_UNITY_ADS_GAME_ID", this);
		vunglePub.init(this, "YOUR_VUNGLE_APP_ID");
		vunglePub.setEventListeners(vungleDefaultListener, vungleSecondListener);
		analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.newTracker(getString(R.string.ga_trackingId));
		tracker.enableAutoActivityTracking(true);
		mUnityPlayer = new UnityPlayer(this);
		// Falls back to mode 1 when the player settings hold no gles_mode entry.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		mUnityPlayer.init(glesMode, false);
		layout.addView(mUnityPlayer.getView());
		mDecorView = getWindow().getDecorView();
		// Releases the surface that NativeActivity claims in super.onCreate, so the window draws
		// the view hierarchy that holds the Unity view.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);
		// Final because the setup callback below reads it after onCreate returns.
		final List<String> moreSkus = new ArrayList<String>();
		moreSkus.add(REMOVE_ADS_SKU);
		moreSkus.add(UNLOCK_LEVELS_SKU);
		billingHelper = new IabHelper(this, base64EncodedPublicKey);
		// Setup finishes asynchronously, so the flags may still be false during the first onStart
		// and ads can load before ownership is known.
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					billingHelper.queryInventoryAsync(true, moreSkus,
							inventoryFinishedListener);
				}
			}
		});
		// The static methods call handleMessage themselves rather than sending, so the switch runs
		// on the caller's thread; each case hops to the UI thread with runOnUiThread.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case SHOW_INTRESTITIAL:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// If no interstitial has loaded yet, the request is dropped rather
							// than queued.
							if (admobInterstitial.isLoaded()) {
								admobInterstitial.show();
							}
						}
					});
					break;
				case SHOW_BANNER_TOP:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Replaces the banner's layout params with RelativeLayout rules that
							// center it horizontally at the top edge; the bottom case differs only
							// in ALIGN_PARENT_BOTTOM.
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
							params.addRule(RelativeLayout.CENTER_HORIZONTAL);
							params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							banner.setLayoutParams(params);
							banner.setVisibility(View.VISIBLE);
						}
					});
					break;
				case SHOW_BANNER_BOTTOM:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
							params.addRule(RelativeLayout.CENTER_HORIZONTAL);
							params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							banner.setLayoutParams(params);
							banner.setVisibility(View.VISIBLE);
						}
					});
					break;
				case HIDE_BANNER:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							banner.setVisibility(View.GONE);
						}
					});
					break;
				// On an exit request with an ad ready and remove-ads not owned, the interstitial is
				// shown and its close (onAdClosed) opens the dialog. Otherwise the dialog opens at once.
				case SHOW_EXIT:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!exit && !isFull && admobInterstitial.isLoaded()) {
								admobInterstitial.show();
								exit = true;
							} else {
								nativeExitPopup();
							}
						}
					});
					break;
				case GOOGLE_LOGIN:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
						}
					});
					break;
				case TOAST:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(),
									toastMsg, Toast.LENGTH_SHORT).show();
						}
					});
					break;

				// Tries Unity Ads, then Vungle. If neither has an ad, Unity is told "false" right
				// away. A Unity Ads result arrives later in onVideoCompleted, a Vungle result in
				// vungleDefaultListener.onAdEnd.
				case SHOW_VIDEO:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (UnityAds.canShow() && UnityAds.canShowAds()) {
								UnityAds.show();
							} else if (vunglePub.isAdPlayable()) {
								vunglePub.playAd();
							}
							else {
								Toast.makeText(getApplicationContext(),
										"No Videos Available", Toast.LENGTH_SHORT).show();
								UnityPlayer.UnitySendMessage("ExternalInterfaceHandler", "Receiver", "false");
							}

						}
					});
					break;
				}
			}
		};

		// The immersive flags that UiChangeListener restores need API 19, so the listener is
		// attached only from KitKat on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			UiChangeListener();
		}
		// The activity is passed as the Context so the update dialog can be built on it later.
		new UpdateAlertTask().execute(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// One request serves both the interstitial and the banner, and both are reloaded on every
		// start while remove-ads is not owned.
		if (!isFull) {
			AdRequest adRequest = new AdRequest.Builder().build();
			admobInterstitial.loadAd(adRequest);
			banner.loadAd(adRequest);
		}
		analytics.reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		analytics.reportActivityStop(this);
	}

	protected void onPause() {
        super.onPause();
        vunglePub.onPause();
        mUnityPlayer.pause();
        // The Unity player is torn down early when the activity is finishing, for example after
        // "Yes" in the exit dialog; onDestroy calls quit as well.
        if(isFinishing()) {
            mUnityPlayer.quit();
        }
    }
	
	protected void onResume() {
        super.onResume();
        vunglePub.onResume();
        mUnityPlayer.resume();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }

	protected void onDestroy() {
		super.onDestroy();
	    // Matches the setEventListeners call in onCreate with the same two listeners.
	    vunglePub.removeEventListeners(vungleDefaultListener, vungleSecondListener);
		mUnityPlayer.quit();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
		if (hasFocus) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// On every focus gain this reapplies immersive sticky fullscreen, for example
				// after a dialog or an interstitial closes.
				mDecorView
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// All key events go to the Unity player; its return value tells Android whether the key
		// was handled.
		return mUnityPlayer.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mUnityPlayer.onKeyUp(keyCode, event);
	}

	static int i = 1;

	/**
	 * Owned items are not bought again. For example, with isFull true and sku equal to
	 * REMOVE_ADS_SKU, Unity gets "true" and a toast at once. Any other case starts the billing
	 * flow, and its result comes back in purchaseFinishedListener.
	 */
	public static void purchaseItem(String sku, Activity a) {
		if (isFull && sku.equals(REMOVE_ADS_SKU)) {
			UnityPlayer.UnitySendMessage("ExternalInterfaceHandler", "Receiver", "true");
			toastMsg = "You already owned this item";
			Message msg = new Message();
			msg.what = TOAST;
			handler.handleMessage(msg);
		} else if (unlocklevels && sku.equals(UNLOCK_LEVELS_SKU)) {
			UnityPlayer.UnitySendMessage("ExternalInterfaceHandler", "Receiver", "true");
			toastMsg = "You already owned this item";
			Message msg = new Message();
			msg.what = TOAST;
			handler.handleMessage(msg);
		} else {
			billingHelper.launchPurchaseFlow(a, sku, RC_INAPP,
					purchaseFinishedListener, null);
		}
	}

	public static void restorePurchases(Activity a) {
	}

	public static void submitScore(String leaderBoardId, int score, Activity a) {
	}

	public static void unlockAchievement(String achievmentId, Activity a) {
	}

	public static void showLeaderBoards(Activity a) {
	}

	public static void showAchievements(Activity a) {
	}

	/**
	 * Nothing is shown once remove-ads is owned.
	 */
	public static void showIntrestitial(Activity a) {
		Log.e("test", "show Int Remove Ads" + isFull);
		if (!isFull) {
			Log.e("test", "Show Int if Remove Ads" + isFull);
			Message msg = new Message();
			msg.what = SHOW_INTRESTITIAL;
			handler.handleMessage(msg);
		}

	}

	/**
	 * No isFull check here, so reward videos stay available after remove-ads is bought.
	 */
	public static void showVideoAds(Activity a) {
		Message msg = new Message();
		msg.what = SHOW_VIDEO;
		handler.handleMessage(msg);
	}
	
	/**
	 * The top flag picks which of the two banner cases runs.
	 */
	public static void showBanner(boolean top, Activity a) {
		if (isFull) {
			return;
		}
		if (top) {
			Message msg = new Message();
			msg.what = SHOW_BANNER_TOP;
			handler.handleMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = SHOW_BANNER_BOTTOM;
			handler.handleMessage(msg);
		}
	}

	/**
	 * The top argument is ignored; both positions are hidden the same way.
	 */
	public static void hideBanner(boolean top, Activity a) {
		Message msg = new Message();
		msg.what = HIDE_BANNER;
		handler.handleMessage(msg);
	}

	public static void like(Activity a) {
	}

	public static void follow(Activity a) {
	}

	public static void submitFlurryEvent(String eventKey, Activity a) {
	}
	
	/**
	 * SHOW_EXIT decides whether an interstitial comes before the dialog.
	 */
	public static void showExitPopup(Activity a) {
		Message msg = new Message();
		msg.what = SHOW_EXIT;
		handler.handleMessage(msg);
	}
	
	public static void showToastMsg(String msg, Activity a) {
		toastMsg = msg;
		Message message = new Message();
		message.what = TOAST;
		handler.handleMessage(message);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// billingHelper returns true when it consumed the result (the RC_INAPP purchase); only
		// other results reach the superclass.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only the FULLSCREEN bit is tested, so the full flag set is reapplied whenever the status bar
	 * becomes visible.
	 */
	public void UiChangeListener() {
		final View decorView = getWindow().getDecorView();
		decorView
				.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {

						// Hide the system bars again once they become visible.
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
							decorView
									.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
											| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
											| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
											| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
											| View.SYSTEM_UI_FLAG_FULLSCREEN
											| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
						}
					}
				});
	}

	@Override
	public void onFetchCompleted() {
	}

	@Override
	public void onFetchFailed() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onVideoCompleted(String rewardItemKey, boolean skipped) {
		
		// A skipped video reports "false", so Unity can withhold the reward.
		if(skipped)
			UnityPlayer.UnitySendMessage("ExternalInterfaceHandler", "Receiver", "false");
		else
			UnityPlayer.UnitySendMessage("ExternalInterfaceHandler", "Receiver", "true");
	}

	@Override
	public void onVideoStarted() {
	}
	
	
	/**
	 * Sends the Vungle result to Unity: "true" for a successful view, "false" otherwise.
	 */
	private final EventListener vungleDefaultListener = new EventListener(){
		@Override
	    public void onAdEnd(boolean wasSuccessfulView) {
			if (wasSuccessfulView)
				UnityPlayer.UnitySendMessage("ExternalInterfaceHandler", "Receiver", "true");
			else
				UnityPlayer.UnitySendMessage("ExternalInterfaceHandler", "Receiver", "false");
	    }

		@Override
	    public void onAdStart() {
	    }

		@Override
	    public void onAdUnavailable(String reason) {
	    }
		
		public void onVideoView(boolean wasCallToActionClicked, int videoWatchedMillis, int videoLengthMillis){
			
		}

		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {
			
		}
		
		
	  };
	  
	  /**
	   * Only logs changes in ad playability; its other callbacks do nothing.
	   */
	  private final EventListener vungleSecondListener = new EventListener() {
			
			@Override
			public void onVideoView(boolean wasCallToActionClicked, int videoWatchedMillis,
	                int videoLengthMillis) {
				
			}
			
			@Override
			public void onAdStart() {
				
			}
			
			@Override
			public void onAdUnavailable(String reason) {
				
			}
			
			@Override
			public void onAdEnd(boolean wasSuccessfulView) {
				
			}
			
			@Override
			public void onAdPlayableChanged(final boolean isAdPlayable) {
								Log.d("SecondListener", String.format("This is a second event listener! Ad playability has changed, and is now: %s", isAdPlayable));
			}
		};
	
	
	/**
	 * Runs on the UI thread from SHOW_EXIT or from onAdClosed. The dialog is not cancelable, so
	 * the back key cannot dismiss it.
	 */
	public void nativeExitPopup() {
		AlertDialog.Builder alertDialogBuilder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			alertDialogBuilder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		} else {
			alertDialogBuilder = new AlertDialog.Builder(this);
		}

		// set title
		alertDialogBuilder.setTitle(getString(R.string.app_name));

		// set dialog message
		alertDialogBuilder
				.setMessage("Do you want to exit?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Finishing sends the activity through onPause with isFinishing true,
						// which quits the Unity player.
						PerfectDudeChallenge.this.finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Closes the dialog only; the game carries on.
						dialog.cancel();
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	
	
}
