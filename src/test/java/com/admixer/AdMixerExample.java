/*
 * Runs the SDK the way an app would, against a local stub ad server. Every endpoint URL is pointed
 * at the stub and init runs; then a banner loads, and after it an interstitial. The test only
 * prints what happens. Callbacks set the flags below, and waitFor polls those flags while pumping
 * the main looper.
 */
package com.admixer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;
import com.admixer.ads.AdView;
import com.admixer.ads.AdViewListener;
import com.admixer.ads.InterstitialAd;
import com.admixer.ads.InterstitialAdListener;
import com.admixer.common.Constants;
import com.admixer.stubs.AdServerStub;
import com.admixer.stubs.ShadowLoadingWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's part, and no more: init, a banner in an activity, then an interstitial. Run it with
 * the command in README.md; it prints each callback, then every request the ad server got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoadingWebView.class)
public class AdMixerExample {
	/**
	 * Set from listener callbacks and polled by waitFor; interstitialClosed also marks a failed
	 * interstitial, so each wait has a way to end.
	 */
	boolean bannerDone, interstitialShown, interstitialClosed;

	@Test
	public void run() throws Exception {
		AdServerStub server = new AdServerStub(0, new File("stubs/answers"));
		// All five endpoints must point at the stub before init, because init already sends
		// requests.
		Constants.currentMediaConfUrl = server.url("media_conf");
		Constants.currentAdReqUrl = server.url("ad_req");
		Constants.currentHadsImpUrl = server.url("hads_imp");
		Constants.currentHadsClickUrl = server.url("hads_click");
		Constants.currentLogUrl = server.url("log");

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Unit 1001 serves banners and 2001 serves interstitials; a unit left out of this list is
		// refused later.
		AdMixer.init(activity, "SAMPLE_MEDIA_KEY", new ArrayList<>(Arrays.asList("1001", "2001")));
		// The advertising id arrives after init returns, so without this wait the line below would
		// print null.
		waitFor(() -> Constants.getAdvertisingId() != null);
		System.out.println("advertising id step done: adid='" + Constants.getAdvertisingId() + "', limit ad tracking " + Constants.isLimitAdTrackingEnabled());

		AdView adView = new AdView(activity);
		adView.setAdInfo(new AdInfo("1001"), activity);
		adView.setAdViewListener(new AdViewListener() {
			public void onReceivedAd(String adapterName, AdView view) {
				System.out.println("banner onReceivedAd(" + adapterName + ")");
				bannerDone = true;
			}
			public void onFailedToReceiveAd(int errorCode, String errorMsg, AdView view) {
				System.out.println("banner onFailedToReceiveAd(" + errorCode + ", " + errorMsg + ")");
				bannerDone = true;
			}
			public void onClickedAd(String adapterName, AdView view) {
				System.out.println("banner onClickedAd(" + adapterName + ")");
			}
		});
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(adView,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// Marks the window visible, as on a device once the activity is shown.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		// Either banner callback ends this wait.
		waitFor(() -> bannerDone);

		InterstitialAd interstitial = new InterstitialAd(activity);
		interstitial.setAdInfo(new AdInfo("2001"), activity);
		interstitial.setInterstitialAdListener(new InterstitialAdListener() {
			public void onInterstitialAdReceived(String adapterName, InterstitialAd ad) {
				System.out.println("interstitial onInterstitialAdReceived(" + adapterName + ")");
			}
			public void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd ad) {
				System.out.println("interstitial onInterstitialAdFailedToReceive(" + errorCode + ", " + errorMsg + ")");
				interstitialClosed = true;
			}
			public void onInterstitialAdClosed(InterstitialAd ad) {
				System.out.println("interstitial onInterstitialAdClosed");
				interstitialClosed = true;
			}
			public void onInterstitialAdShown(String adapterName, InterstitialAd ad) {
				System.out.println("interstitial onInterstitialAdShown(" + adapterName + ")");
				interstitialShown = true;
			}
			public void onLeftClicked(String adapterName, InterstitialAd ad) {
				System.out.println("interstitial onLeftClicked(" + adapterName + ")");
			}
			public void onRightClicked(String adapterName, InterstitialAd ad) {
				System.out.println("interstitial onRightClicked(" + adapterName + ")");
			}
		});
		interstitial.startInterstitial();
		// Returns on a show or on a failure, so a missing ad does not hold the test for the full
		// ten seconds.
		waitFor(() -> interstitialShown || interstitialClosed);
		// Called even after a failure; the next wait then ends at once, because the failure
		// already set interstitialClosed.
		interstitial.closeInterstitial();
		waitFor(() -> interstitialClosed);

		System.out.println("requests the ad server got:");
		for (String request : server.requests())
			System.out.println("  " + request);
		server.stop();
	}

	/** Lets the SDK's threads and the main looper run, for ten seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Both steps are needed: the real sleep lets background threads progress, and idleFor
		// moves the paused main looper's clock 50 ms so that posted and delayed tasks run. After
		// 200 rounds, which is ten seconds, the loop returns without failing, and the example goes
		// on to print.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
