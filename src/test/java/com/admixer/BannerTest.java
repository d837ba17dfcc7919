/*
 * Drives banners against the stub server through SdkTestBase's helpers. It covers a received ad
 * and its impression log, mediation falling from admixerrtb to the admixer house network, failure
 * when an answer carries no ad, pause and resume, and telling clicks apart from other touches
 * before the browser opens. Events are checked as kind:network strings, and requests are fetched
 * by endpoint name.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;
import com.admixer.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class BannerTest extends SdkTestBase {

	static WebView findWebView(View view) {
		return (WebView) find(view, v -> v instanceof WebView);
	}

	static void touch(View view, int action, float x, float y) {
		// Both times are the current uptime and the meta state is 0; each call sends one event, so
		// a tap takes a DOWN and an UP.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void aBannerIsReceivedShownAndLogged() {
		init("1001", "2001");
		AdView adView = banner(activity(), new AdInfo("1001"));
		waitFor(() -> events.contains("received:admixerrtb"));

		assertNotNull(findWebView(adView));
		waitFor(() -> requests("log").size() == 1);
		String log = requests("log").get(0);
		// The single log line records the impression, the network that served it, and the DSP
		// named in the stub's answer.
		assertTrue(log, log.contains("action_type=imp") && log.contains("adnet_succ=admixerrtb&dsp_name=sample_dsp"));
	}

	@Test
	public void aFailedNetworkHandsOnToTheNextAndAllFailingIsReported() {
		// An error answer on ad_req fails admixerrtb, so mediation moves on to admixer, which asks
		// hads_imp.
		server.answer("ad_req", "{\"error_code\":5,\"error_msg\":\"no ad\"}");
		init("1001", "2001");
		banner(activity(), new AdInfo("1001"));
		waitFor(() -> events.contains("received:admixer"));
		waitFor(() -> !requests("log").isEmpty());
		// The log names the failed network before the one that succeeded.
		assertTrue(requests("log").get(0), requests("log").get(0).contains("adnet_fail=admixerrtb&adnet_succ=admixer"));

		server.answer("hads_imp", "{\"error_code\":5,\"error_msg\":\"no ad\"}");
		// Moving the clock 30 seconds lets the next scheduled load run; with hads_imp now failing
		// too, a second house request follows, and then a failure event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> requests("hads_imp").size() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> events.stream().anyMatch(e -> e.startsWith("failed:")));
	}

	@Test
	public void anAnswerWithoutItsAdFailsTheNetworkAtOnce() {
		// The answer reports no error, but its body holds no ad; the house answer is likewise
		// empty.
		server.answer("ad_req", "{\"error_code\":0,\"error_msg\":\"\",\"body\":{\"dsp_name\":\"d\"}}");
		server.answer("hads_imp", "{\"error_code\":0,\"error_msg\":\"\"}");
		init("1001", "2001");
		long start = SystemClock.uptimeMillis();
		banner(activity(), new AdInfo("1001"));
		waitFor(() -> !requests("log").isEmpty());
		assertTrue(requests("log").get(0), requests("log").get(0).contains("adnet_fail=admixerrtb,admixer&"));
		// Both networks failed without waiting out a load timeout, in under 7000 ms of uptime, the
		// delay after which MediationTest sees a silent network ended.
		assertTrue(SystemClock.uptimeMillis() - start < 7000);
	}

	@Test
	public void pauseStopsLoadingAndResumeStartsItAgain() {
		init("1001", "2001");
		AdView adView = banner(activity(), new AdInfo("1001"));
		waitFor(() -> events.contains("received:admixerrtb"));

		adView.onPause();
		// Forty seconds of clock while paused bring no second ad request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		settle();
		assertEquals(1, requests("ad_req").size());

		adView.onResume();
		waitFor(() -> requests("ad_req").size() == 2);
		waitFor(() -> events.size() == 2);
	}

	@Test
	@Config(qualifiers = "w480dp")
	public void aTouchOnTheAdIsAClickAndItsNavigationOpensTheBrowser() {
		init("1001", "2001");
		AdView adView = banner(activity(), new AdInfo("1001"));
		waitFor(() -> events.contains("received:admixerrtb"));
		settle();

		// On the 480dp-wide screen set by the qualifier, a tap at x 20 counts as no click and
		// sends no click log, while a tap at x 240, mid-screen, does both.
		touch(adView, MotionEvent.ACTION_DOWN, 20, 10);
		touch(adView, MotionEvent.ACTION_UP, 20, 10);
		settle();
		assertFalse(events.contains("clicked:admixerrtb"));
		assertTrue(requests("log").stream().noneMatch(r -> r.contains("action_type=click")));

		touch(adView, MotionEvent.ACTION_DOWN, 240, 10);
		touch(adView, MotionEvent.ACTION_UP, 240, 10);
		assertTrue(events.contains("clicked:admixerrtb"));
		waitFor(() -> requests("log").stream().anyMatch(r -> r.contains("action_type=click")));

		String url = "http://ad.example/landing";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Main";
		// Resolving the VIEW intent to one browser activity gives the ad's navigation something to
		// start; the started intent must carry the URL and that package.
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
		WebView webView = findWebView(adView);
		navigateAfterTouch(webView, url);
		Intent opened = shadowOf(context()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(url, opened.getDataString());
		assertEquals("com.example.browser", opened.getComponent().getPackageName());

		PackageInfo preferred = new PackageInfo();
		preferred.packageName = "com.example.preferred";
		shadowOf(context().getPackageManager()).installPackage(preferred);
		// The first listed package is not installed, so the installed second one becomes the
		// target.
		AdMixer.setBrowser(new ArrayList<>(Arrays.asList("com.example.missing", "com.example.preferred")));
		navigateAfterTouch(webView, url);
		assertEquals("com.example.preferred", shadowOf(context()).getNextStartedActivity().getPackage());
	}

	/** The host's part: the touch reaches the page, then the page navigates. */
	static void navigateAfterTouch(WebView webView, String url) {
		// The UP touch comes first; shouldOverrideUrlLoading returning true means the SDK takes
		// over the navigation and the WebView does not load the URL itself.
		touch(webView, MotionEvent.ACTION_UP, 1, 1);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
	}
}
