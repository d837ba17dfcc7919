/*
 * Gives every SDK test a shared base: before each test it starts a local HTTP server that answers
 * from stubs/answers, points the SDK's endpoint URLs at it and clears static SDK state by
 * reflection, and after the test it stops the server. Helpers build media-config JSON, call
 * AdMixer.init and then poll. While they poll they also advance the Robolectric main looper, so
 * work on the SDK's threads and callbacks posted to the main thread both make progress. Banners
 * and interstitials built here record their listener callbacks as strings in events, which tests
 * compare against expected lists.
 */
package com.admixer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;
import com.admixer.ads.AdView;
import com.admixer.ads.AdViewListener;
import com.admixer.ads.InterstitialAd;
import com.admixer.ads.InterstitialAdListener;
import com.admixer.common.AdConfigManager;
import com.admixer.common.Constants;
import com.admixer.core.IntentLauncher;
import com.admixer.mediation.BaseAdAdapter;
import com.admixer.stubs.AdServerStub;
import com.admixer.stubs.ShadowLoadingWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs the SDK as an app joins it: the ad server stand-in on the sample answers, the SDK's URLs
 * pointed at it, and the singletons' state reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoadingWebView.class)
public abstract class SdkTestBase {
	/**
	 * Recreated by startServer before each test and stopped after it; tests read its request log
	 * through requests().
	 */
	protected AdServerStub server;
	/**
	 * Listener callbacks in arrival order, such as "received:admixerrtb" or "failed:CODE:MSG";
	 * banners and interstitials of one test share it.
	 */
	protected final List<String> events = new ArrayList<>();
	/** InterstitialAdView holds its InterstitialAd weakly, so the tests keep theirs as an app does. */
	protected final List<InterstitialAd> interstitials = new ArrayList<>();

	/** A network that starts loading and never answers; it cannot load only. */
	public static class SilentAdapter extends BaseAdAdapter {
		/**
		 * Reports the load as started and never calls back from here, for either a banner or an
		 * interstitial.
		 */
		public boolean loadAd(Activity activity, RelativeLayout container) {
			return true;
		}
		public boolean loadInterstitialAd(Activity activity, RelativeLayout container) {
			return true;
		}
		public boolean canLoadOnly() {
			return false;
		}
		public String getAdapterName() {
			return "silent";
		}
		public View getView() {
			return null;
		}
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take any free port, so tests must read URLs back through
		// server.url rather than fix them; names that have no set answer fall back to files in
		// stubs/answers.
		server = new AdServerStub(0, new File("stubs/answers"));
		// Every endpoint the SDK calls is redirected to the local server before the test creates
		// any SDK object.
		Constants.currentMediaConfUrl = server.url("media_conf");
		Constants.currentAdReqUrl = server.url("ad_req");
		Constants.currentHadsImpUrl = server.url("hads_imp");
		Constants.currentHadsClickUrl = server.url("hads_click");
		Constants.currentLogUrl = server.url("log");
		// Clears static state that earlier tests left behind: the two singletons, the policy's
		// block map and the views' config serial, which is set to -1.
		setStatic("com.admixer.common.AdConfigManager", "instance", null);
		setStatic("com.admixer.common.ConfigLoader", "instance", null);
		setStatic("com.admixer.common.AdMixerPolicy", "blockMap", null);
		setStatic("com.admixer.ads.BaseAdView", "applyConfigSerial", -1);
		// Advertising-id settings and preferred browser packages are static too, and are reset to
		// no id, tracking not limited and an empty list.
		Constants.setAdvertisingId(null);
		Constants.setLimitAdTrackingEnabled(false);
		IntentLauncher.preferredPackages.clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Reaches private static fields by class name; set with a null receiver works only for static
	 * fields, and an int field accepts the boxed -1 because Field.set unwraps it.
	 */
	static void setStatic(String className, String field, Object value) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The config's JSON envelope with the given units. */
	protected static String mediaConf(String... units) {
		// Builds
		// {"error_code":0,"error_msg":"","body":{"media_conf_interval":300,"adunit":[...]}}; the
		// units are pasted in as they are, so each must already be valid JSON.
		return "{\"error_code\":0,\"error_msg\":\"\",\"body\":{\"media_conf_interval\":300,\"adunit\":["
				+ String.join(",", units) + "]}}";
	}

	/** One unit; each network is "name:portion". */
	protected static String unit(String id, int fullscreen, int strategy, String... networks) {
		// Each "name:portion" string is split on the colon, so "b:50" gives
		// {"name":"b","portion":50}; a string without a colon throws
		// ArrayIndexOutOfBoundsException.
		String nets = Arrays.stream(networks).map(n -> "{\"name\":\"" + n.split(":")[0] + "\",\"portion\":" + n.split(":")[1] + "}")
				.collect(Collectors.joining(","));
		// Height is 480 when fullscreen is 1 and 50 otherwise; strategy is written to the unit's
		// portion key, and fullscreen is written as a string, for example "1".
		return "{\"adunit_id\":\"" + id + "\",\"adformat\":\"banner\",\"size\":\"320x50\",\"width\":320,\"height\":"
				+ (fullscreen == 1 ? 480 : 50) + ",\"fullscreen\":\"" + fullscreen + "\",\"fullscreen_timeout\":10,"
				+ "\"interval\":30,\"portion\":" + strategy + ",\"adnetworks\":[" + nets + "]}";
	}

	/** AdMixer.init with the units, waiting until the config is in. */
	protected void init(String... units) {
		AdMixer.init(context(), "KEY", new ArrayList<>(Arrays.asList(units)));
		// Only the first unit is waited for, so init needs at least one id; called with none,
		// units[0] throws.
		waitFor(() -> AdConfigManager.getInstance().getAdunit(units[0]) != null);
	}

	/** Lets the SDK's threads and the main looper run until done, ten seconds at most. */
	protected static void waitFor(BooleanSupplier done) {
		// Polls up to 200 times. Each round sleeps 30 ms of real time for the SDK threads and
		// advances the main looper's clock by 50 ms, so 200 rounds give about six seconds of wall
		// time and ten seconds of looper time.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// The condition is checked once more after the loop, so one met in the last round still
		// passes; otherwise the test fails with "timed out".
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Runs the looper a while, for what should not happen. */
	protected static void settle() {
		// Runs twenty rounds of a 20 ms sleep plus 50 ms of looper time, a second of looper time
		// in all, and never stops early; tests then assert that nothing happened.
		for (int i = 0; i < 20; i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The first view in the tree that matches, or null. */
	protected static View find(View view, Predicate<View> match) {
		// Searches depth-first and tests a parent before its children, so an outer match hides any
		// inner one.
		if (match.test(view))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), match);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The requests to /sdk/NAME so far. */
	protected List<String> requests(String name) {
		// The prefix includes the question mark, so a request without a query string is not
		// counted, and "ad" does not match "/sdk/ad_req?".
		return server.requests().stream().filter(r -> r.startsWith("/sdk/" + name + "?")).collect(Collectors.toList());
	}

	protected Activity activity() {
		// Each call builds a new activity through setup, so two calls give two separate
		// activities.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** An AdView for the unit in the activity's layout, its window made visible. */
	protected AdView banner(Activity activity, AdInfo adInfo) {
		AdView adView = new AdView(activity);
		adView.setAdInfo(adInfo, activity);
		adView.setAdViewListener(new AdViewListener() {
			public void onReceivedAd(String adapterName, AdView view) {
				events.add("received:" + adapterName);
			}
			public void onFailedToReceiveAd(int errorCode, String errorMsg, AdView view) {
				events.add("failed:" + errorCode + ":" + errorMsg);
			}
			public void onClickedAd(String adapterName, AdView view) {
				events.add("clicked:" + adapterName);
			}
		});
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(adView,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// Reports the app's window as visible to the view root, as the system does once the
		// activity's window is shown.
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		return adView;
	}

	/**
	 * Like banner, but the interstitial is only created and configured: nothing here loads it or
	 * adds it to a layout.
	 */
	protected InterstitialAd interstitial(Activity activity, AdInfo adInfo) {
		InterstitialAd ad = new InterstitialAd(activity);
		interstitials.add(ad);
		ad.setAdInfo(adInfo, activity);
		ad.setInterstitialAdListener(new InterstitialAdListener() {
			public void onInterstitialAdReceived(String adapterName, InterstitialAd i) {
				events.add("received:" + adapterName);
			}
			public void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd i) {
				events.add("failed:" + errorCode + ":" + errorMsg);
			}
			public void onInterstitialAdClosed(InterstitialAd i) {
				events.add("closed");
			}
			public void onInterstitialAdShown(String adapterName, InterstitialAd i) {
				events.add("shown:" + adapterName);
			}
			public void onLeftClicked(String adapterName, InterstitialAd i) {
				events.add("left:" + adapterName);
			}
			public void onRightClicked(String adapterName, InterstitialAd i) {
				events.add("right:" + adapterName);
			}
		});
		return ad;
	}
}
