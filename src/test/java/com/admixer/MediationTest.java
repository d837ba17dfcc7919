/*
 * Checks how mediation picks a network: by shares, skipping networks without an adapter, ending a
 * silent load by timeout, using an app's own registered adapter with its adapter info, and sending
 * the child-directed flag with ad requests.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;
import com.admixer.mediation.BaseAdAdapter;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class MediationTest extends SdkTestBase {

	@Test
	public void sharesDecideTheNetworkAndAZeroShareIsNeverChosen() {
		server.answer("media_conf", mediaConf(unit("1001", 0, 1, "admixerrtb:0", "admixer:100")));
		init("1001");
		banner(activity(), new AdInfo("1001"));
		waitFor(() -> events.contains("received:admixer"));
		// admixerrtb, with a share of 0, sent no ad request.
		assertTrue(requests("ad_req").isEmpty());
	}

	@Test
	public void aNetworkWithoutAnAdapterIsNeverChosen() {
		server.answer("media_conf", mediaConf(unit("1001", 0, 0, "unknownnet:100", "admixerrtb:100")));
		init("1001");
		banner(activity(), new AdInfo("1001"));
		waitFor(() -> !events.isEmpty());
		// unknownnet has no registered adapter, so admixerrtb is the first to report.
		assertEquals("received:admixerrtb", events.get(0));
	}

	@Test
	public void aSilentNetworkIsEndedByTheLoadTimeout() {
		AdMixer.registerAdapter("silent", SilentAdapter.class.getName());
		server.answer("media_conf", mediaConf(unit("1001", 0, 0, "silent:100", "admixer:100")));
		init("1001");
		banner(activity(), new AdInfo("1001"));
		settle();
		assertTrue(events.isEmpty());

		// Seven seconds of clock end the silent load, and admixer takes over.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		waitFor(() -> events.contains("received:admixer"));
	}

	/** The app's own adapter: it reports an ad at once, and keeps the adapter info it was given. */
	public static class AppAdapter extends BaseAdAdapter {
		/**
		 * Static, so the test can read what loadAd saw once the load is done.
		 */
		static JSONObject seenInfo;

		public boolean loadAd(Activity activity, RelativeLayout container) {
			seenInfo = adInfo.getAdapterAdInfo("appnet");
			// The receipt is reported at once, inside loadAd.
			fireOnAdReceived();
			return true;
		}
		public boolean loadInterstitialAd(Activity activity, RelativeLayout container) {
			// This adapter loads no interstitial.
			return false;
		}
		public boolean canLoadOnly() {
			return false;
		}
		public String getAdapterName() {
			return "appnet";
		}
		public View getView() {
			return null;
		}
	}

	@Test
	public void anAppsOwnAdapterLoadsWithItsAdapterInfo() {
		AdMixer.registerAdapter("appnet", AppAdapter.class.getName());
		AdMixer.registerAdapter("admixerrtb", AppAdapter.class.getName());
		server.answer("media_conf", mediaConf(unit("1001", 0, 0, "appnet:100"), unit("1002", 0, 0, "admixerrtb:100")));
		init("1001", "1002");
		AdInfo adInfo = new AdInfo("1001");
		// Adapter info set here reaches the adapter as JSON under its network name.
		adInfo.setAdapterAdInfo("appnet", "placement", "top");
		banner(activity(), adInfo);
		waitFor(() -> events.contains("received:appnet"));
		assertEquals("top", AppAdapter.seenInfo.optString("placement"));

		banner(activity(), new AdInfo("1002"));
		waitFor(() -> events.contains("received:admixerrtb"));
		// The single ad request is the one for 1002, so registering AppAdapter under admixerrtb
		// left the built-in adapter serving that unit, while appnet sent none.
		assertEquals(1, requests("ad_req").size());
	}

	@Test
	public void childDirectedTreatmentIsSentWithAdRequests() {
		init("1001", "2001");
		AdMixer.setTagForChildDirectedTreatment(5);
		banner(activity(), new AdInfo("1001"));
		waitFor(() -> requests("ad_req").size() == 1);
		// A value of 5 gives an empty coppa parameter, while 1 is sent as it is.
		assertTrue(requests("ad_req").get(0).endsWith("&coppa="));

		AdMixer.setTagForChildDirectedTreatment(1);
		interstitial(activity(), new AdInfo("2001")).startInterstitial();
		waitFor(() -> requests("ad_req").size() == 2);
		assertTrue(requests("ad_req").get(1).endsWith("&coppa=1"));
	}
}
