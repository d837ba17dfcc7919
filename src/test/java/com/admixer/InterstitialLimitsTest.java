/*
 * Checks how an interstitial slot ends: by the interstitial timeout, by running out of retries,
 * and without a failed load leaving a timer behind.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;
import com.admixer.ads.InterstitialAd;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

public class InterstitialLimitsTest extends SdkTestBase {

	@Test
	public void theInterstitialTimeoutFailsASlotNoNetworkAnswers() {
		AdMixer.registerAdapter("silent", SilentAdapter.class.getName());
		server.answer("media_conf", mediaConf(unit("2001", 1, 0, "silent:100", "admixer:100")));
		init("2001");
		AdInfo adInfo = new AdInfo("2001");
		adInfo.setInterstitialTimeout(3);
		interstitial(activity(), adInfo).startInterstitial();
		settle();
		// With the silent adapter loading, nothing is reported until the clock moves.
		assertTrue(events.isEmpty());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> !events.isEmpty());
		assertEquals("failed:-2147483643:Has no available adapters.", events.get(0));
		// After 3 seconds the whole slot fails, and admixer, next in the config, is never asked.
		assertTrue(requests("hads_imp").isEmpty());
	}

	@Test
	public void theRetriesInASlotEndAfterTheirCount() {
		server.answer("ad_req", "{\"error_code\":5,\"error_msg\":\"no ad\"}");
		server.answer("hads_imp", "{\"error_code\":5,\"error_msg\":\"no ad\"}");
		init("1001", "2001");
		AdInfo adInfo = new AdInfo("2001");
		adInfo.setInterstitialTimeout(60);
		adInfo.setMaxRetryCountInSlot(1);
		interstitial(activity(), adInfo).startInterstitial();
		waitFor(() -> requests("hads_imp").size() == 1);
		settle();
		assertTrue(events.isEmpty());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		waitFor(() -> !events.isEmpty());
		assertEquals("failed:-2147483643:Has no available adapters.", events.get(0));
		// The first round plus the single allowed retry make two ad requests; the 7 seconds of
		// clock let the retry run.
		assertEquals(2, requests("ad_req").size());
	}

	@Test
	public void aLoadThatFailsAtOnceLeavesNoTimerToFailTheNextLoad() {
		AdMixer.registerAdapter("silent", SilentAdapter.class.getName());
		server.answer("media_conf", mediaConf(unit("2001", 1, 0, "silent:100")));
		init("2001");
		AdInfo adInfo = new AdInfo("2001");
		adInfo.setInterstitialTimeout(3);
		adInfo.setMaxRetryCountInSlot(0);
		InterstitialAd ad = interstitial(activity(), adInfo);
		ad.loadInterstitial();
		// The failure is reported before loadInterstitial returns.
		assertEquals(List.of("failed:-2147483643:Has no available adapters."), events);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ad.startInterstitial();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// This is 3.5 seconds after the first load, so a leftover 3-second timer would have fired
		// by now; none did.
		assertEquals(1, events.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Three seconds after startInterstitial, its own timeout fails it.
		assertEquals(2, events.size());
	}
}
