/*
 * Checks a house-only unit: the ad comes from the admixer network without any ad request, and a
 * navigation from its page reports the click to hads_click with the house ad's id.
 */
package com.admixer;

import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdView;

import org.junit.Test;

public class HouseAdTest extends SdkTestBase {

	@Test
	public void aHouseBannerIsReceivedAndItsClickTracked() {
		server.answer("media_conf", mediaConf(unit("1001", 0, 0, "admixer:100")));
		init("1001");
		AdView adView = banner(activity(), new AdInfo("1001"));
		waitFor(() -> events.contains("received:admixer"));
		assertTrue(requests("ad_req").isEmpty());

		WebView webView = BannerTest.findWebView(adView);
		BannerTest.navigateAfterTouch(webView, "http://house.example/landing");
		waitFor(() -> !requests("hads_click").isEmpty());
		assertTrue(requests("hads_click").get(0).contains("hads_id=h100"));
	}
}
