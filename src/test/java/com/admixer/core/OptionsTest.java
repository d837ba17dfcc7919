/*
 * Tests three option paths: popup options in a JSONObject becoming AdConfig's CloseButtonStyle,
 * per-network adapter info on AdInfo, and AdMixer.setBrowser filling the list of preferred
 * browsers that IntentLauncher.openUrl uses.
 */
package com.admixer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;

import com.admixer.SdkTestBase;
import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class OptionsTest extends SdkTestBase {

	@Test
	public void popupOptionsMakeTheCloseButtonStyle() throws Exception {
		AdConfig config = new AdConfig();
		// left_button_* sets the ad-close button, right_button_* the app-close button, and the
		// colors come out as Color.parseColor gives them.
		config.setPopupOption(new JSONObject("{\"disable_backKey\":true,\"use_right_button\":true,"
				+ "\"left_button_text\":\"Later\",\"left_button_color\":\"#112233\",\"right_button_text\":\"Quit\","
				+ "\"right_button_color\":\"#445566\",\"button_frame_color\":\"#778899\"}"));
		CloseButtonStyle style = config.closeButtonStyle;
		assertTrue(style.disableBackKey);
		assertTrue(style.useRightButton);
		assertEquals("Later", style.getAdCloseText());
		assertEquals("Quit", style.getAppCloseText());
		assertEquals(Color.parseColor("#112233"), style.getAdCloseButtonColor());
		assertEquals(Color.parseColor("#445566"), style.getAppCloseButtonColor());
		assertEquals(Color.parseColor("#778899"), style.getBorderColor());

		// A null option resets the style to its defaults: both flags false, the Korean default
		// label and gray #575757.
		config.setPopupOption(null);
		style = config.closeButtonStyle;
		assertFalse(style.disableBackKey || style.useRightButton);
		assertEquals("광고종료", style.getAdCloseText());
		assertEquals(Color.parseColor("#575757"), style.getAppCloseButtonColor());
	}

	@Test
	public void adapterInfoIsOneFlatObjectPerNetwork() throws Exception {
		AdInfo adInfo = new AdInfo("1001");
		adInfo.setAdapterAdInfo("net", "a", 1);
		adInfo.setAdapterAdInfo("net", "b", true);
		// The four-argument form stores the key with the first value and also the first value as a
		// key to the second, all flat in one object per network.
		adInfo.setAdapterAdInfo("net", "k", "sub", "v");
		assertEquals(new JSONObject("{\"a\":1,\"b\":true,\"k\":\"sub\",\"sub\":\"v\"}").toString(), adInfo.getAdapterAdInfo("net").toString());
		// A network that was never set gives null, not an empty object.
		assertNull(adInfo.getAdapterAdInfo("other"));
	}

	@Test
	public void urlsOpenInTheFirstInstalledPreferredBrowser() {
		for (String name : new String[] {"com.example.second", "com.example.third"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(context().getPackageManager()).installPackage(info);
		}
		// Only the first non-empty list is kept, with its duplicate dropped; the empty call before
		// it and the later call add nothing.
		AdMixer.setBrowser(new ArrayList<>());
		AdMixer.setBrowser(new ArrayList<>(Arrays.asList("com.example.first", "com.example.second", "com.example.second", "com.example.third")));
		AdMixer.setBrowser(new ArrayList<>(Arrays.asList("com.example.other")));
		assertEquals(List.of("com.example.first", "com.example.second", "com.example.third"), IntentLauncher.preferredPackages);

		assertTrue(IntentLauncher.openUrl(context(), "www.example.com/page"));
		Intent intent = shadowOf(context()).getNextStartedActivity();
		assertEquals("http://www.example.com/page", intent.getDataString());
		assertEquals("com.example.second", intent.getPackage());
		// Exactly one activity is started.
		assertNull(shadowOf(context()).getNextStartedActivity());
	}
}
