package com.admixer.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.admixer.SdkTestBase;
import com.admixer.ads.AdInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AdViewsTest extends SdkTestBase {

	/** Takes the banner events as AdMixerAdapter does. */
	public static class BannerEvents {
		final List<String> events = new ArrayList<>();

		public void handleAdmixerBannerEvent(Object sender, String eventName, Integer errorCode, Object message) {
			events.add(eventName + ":" + errorCode);
		}
	}

	@Test
	public void theAdsExtColorIsTheBannersBackground() {
		server.answer("ad_req", "{\"error_code\":0,\"error_msg\":\"\",\"body\":{\"dsp_name\":\"d\",\"ext_color\":\"1A2B3C\",\"html\":\"<p>ad</p>\"}}");
		init("1001", "2001");
		View adView = banner(activity(), new AdInfo("1001"));
		waitFor(() -> events.contains("received:admixerrtb"));
		assertEquals(Color.rgb(26, 43, 60), ((ColorDrawable) find(adView, v -> v instanceof AXAdView).getBackground()).getColor());
	}

	@Test
	public void aLoadRequestMissingAKeyReportsErrorOne() throws Exception {
		for (String key : new String[] {"media_key", "adunit_id", "width", "height"}) {
			JSONObject request = new JSONObject("{\"media_key\":\"KEY\",\"adunit_id\":\"1001\",\"width\":320,\"height\":50}");
			request.remove(key);
			AXAdView view = new AXAdView(context());
			BannerEvents listener = new BannerEvents();
			view.sendCommand(1, listener, null);
			view.sendCommand(3, request, null);
			assertEquals(List.of("onFailedToReceiveAd:1"), listener.events);
		}
		settle();
		assertEquals(0, server.requests().size());
	}

	@Test
	public void theViewRectGrowsToTheConfiguredSizeAndTheScaleFitsTheScreen() {
		AdConfig config = new AdConfig();
		config.width = 320;
		config.height = 50;
		HtmlAdLoader loader = new HtmlAdLoader(context(), config);
		loader.setViewRect(new Rect(10, 20, 100, 400));
		assertEquals(new Rect(10, 20, 330, 400), loader.viewRect);

		config.fullscreen = 1;
		loader.setViewRect(new Rect(0, 0, 320, 480));
		loader.setMaxRect(new Rect(0, 0, 1080, 1920));
		assertEquals(3.375f, loader.getScale(), 0.001f);
		loader.setMaxRect(new Rect(0, 0, 1080, 1200));
		assertEquals(2.5f, loader.getScale(), 0.001f);
		config.setAdType(AdConfig.AdType.Popup);
		assertEquals(2.5f * 0.85f, loader.getScale(), 0.001f);
	}
}
