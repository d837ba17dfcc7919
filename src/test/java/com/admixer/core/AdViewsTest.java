/*
 * Tests the core ad views and loaders directly, through their sendCommand interface and the shared
 * server. The views are given listener objects whose handle...Event methods record each event, and
 * those records are then compared. The tests cover an interstitial shown twice, the screen height
 * in landscape, a banner's background taken from ext_color, load requests that are refused and
 * HtmlAdLoader's size and scale arithmetic.
 */
package com.admixer.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.admixer.SdkTestBase;
import com.admixer.ads.AdInfo;
import com.admixer.common.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class AdViewsTest extends SdkTestBase {

	/** Takes the banner events as AdMixerAdapter does. */
	public static class BannerEvents {
		final List<String> events = new ArrayList<>();

		public void handleAdmixerBannerEvent(Object sender, String eventName, Integer errorCode, Object message) {
			// Records the event name and error code, for example "onFailedToReceiveAd:1".
			events.add(eventName + ":" + errorCode);
		}
	}

	/** Takes the interstitial events as the adapters do. */
	public static class InterstitialEvents {
		final List<String> events = new ArrayList<>();

		public void handleAdmixerInterstitialEvent(Object sender, String eventName, Integer errorCode, Object message) {
			events.add(eventName);
		}

		/**
		 * House interstitial events are recorded by name only, as the other handler does, so both
		 * controllers give comparable lists.
		 */
		public void handleHouseInterstitialEvent(Object sender, String eventName, Integer errorCode, Object message) {
			events.add(eventName);
		}
	}

	@Test
	public void anInterstitialLoadedAgainAfterItsCloseIsDisplayedAgain() throws Exception {
		Activity activity = activity();
		JSONObject request = new JSONObject("{\"media_key\":\"KEY\",\"adunit_id\":\"2001\",\"width\":320,\"height\":480}");
		// Each controller gets the listener through sendCommand(1, ...). It then twice loads with
		// sendCommand(3, ...), waits for onReceivedAd, expects true from sendCommand(5, ...) and
		// dismisses the latest dialog.
		for (AdController interstitial : new AdController[] {new AXAdInterstitial(), new HouseAdInterstitial()}) {
			InterstitialEvents listener = new InterstitialEvents();
			interstitial.sendCommand(1, listener, null);
			for (int round = 1; round <= 2; round++) {
				// A final copy of round for the lambda; the wait needs onReceivedAd counted up to
				// the round number, so the second round is not satisfied by the first round's
				// event.
				final int received = round;
				interstitial.sendCommand(3, activity, request);
				waitFor(() -> Collections.frequency(listener.events, "onReceivedAd") == received);
				assertEquals(true, interstitial.sendCommand(5, null, null));
				ShadowDialog.getLatestDialog().dismiss();
				// Running the looper lets the dismiss callbacks finish before the next load
				// starts.
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Two closes for two rounds show that the ad loaded again after a close was displayed
			// again.
			assertEquals(2, Collections.frequency(listener.events, "onClosedAd"));
		}
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void theOrientedScreenHeightIsThePortraitHeight() {
		// With the oriented flag true, a landscape screen 640 wide and 360 tall gives 640, the
		// height it has in portrait.
		assertEquals(640, DisplayUtils.getScreenHeight(context(), true));
	}

	@Test
	public void theAdsExtColorIsTheBannersBackground() {
		server.answer("ad_req", "{\"error_code\":0,\"error_msg\":\"\",\"body\":{\"dsp_name\":\"d\",\"ext_color\":\"1A2B3C\",\"html\":\"<p>ad</p>\"}}");
		init("1001", "2001");
		View adView = banner(activity(), new AdInfo("1001"));
		waitFor(() -> events.contains("received:admixerrtb"));
		// ext_color "1A2B3C" is read as hex red 26, green 43, blue 60, and becomes the background
		// of the AXAdView found in the banner's tree.
		assertEquals(Color.rgb(26, 43, 60), ((ColorDrawable) find(adView, v -> v instanceof AXAdView).getBackground()).getColor());
	}

	@Test
	public void aLoadRequestMissingAKeyReportsErrorOne() throws Exception {
		for (String key : new String[] {"media_key", "adunit_id", "width", "height"}) {
			// The request is rebuilt in each round, so exactly one key is missing at a time.
			JSONObject request = new JSONObject("{\"media_key\":\"KEY\",\"adunit_id\":\"1001\",\"width\":320,\"height\":50}");
			request.remove(key);
			AXAdView view = new AXAdView(context());
			BannerEvents listener = new BannerEvents();
			view.sendCommand(1, listener, null);
			// The failure must be reported inside sendCommand itself, because the assertion
			// follows with no wait.
			view.sendCommand(3, request, null);
			assertEquals(List.of("onFailedToReceiveAd:1"), listener.events);
		}
		// settle gives any stray background request time to arrive; none may arrive.
		settle();
		assertEquals(0, server.requests().size());
	}

	@Test
	public void theViewRectGrowsToTheConfiguredSizeAndTheScaleFitsTheScreen() {
		AdConfig config = new AdConfig();
		config.width = 320;
		config.height = 50;
		HtmlAdLoader loader = new HtmlAdLoader(context(), config);
		// Width 90 is raised to the configured 320, so right becomes 10 + 320 = 330; the height of
		// 380 already exceeds 50 and is kept.
		loader.setViewRect(new Rect(10, 20, 100, 400));
		assertEquals(new Rect(10, 20, 330, 400), loader.viewRect);

		config.fullscreen = 1;
		loader.setViewRect(new Rect(0, 0, 320, 480));
		loader.setMaxRect(new Rect(0, 0, 1080, 1920));
		// For fullscreen, the scale is the smaller ratio of the maximum size to the view size:
		// 1080/320 = 3.375 and 1920/480 = 4 give 3.375, while with a height of 1200, 1200/480 =
		// 2.5 is the smaller.
		assertEquals(3.375f, loader.getScale(), 0.001f);
		loader.setMaxRect(new Rect(0, 0, 1080, 1200));
		assertEquals(2.5f, loader.getScale(), 0.001f);
		config.setAdType(AdConfig.AdType.Popup);
		// A popup is scaled to 85% of that: 2.5 × 0.85 = 2.125.
		assertEquals(2.5f * 0.85f, loader.getScale(), 0.001f);
	}
}
