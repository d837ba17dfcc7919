/*
 * Checks interstitials shown in a dialog: start shows and close ends, repeatedly on one object; a
 * loaded ad shows once; a banner unit is refused; and popup options shape both the buttons and the
 * request.
 */
package com.admixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.admixer.ads.AdInfo;
import com.admixer.ads.InterstitialAd;
import com.admixer.ads.PopupInterstitialAdOption;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InterstitialTest extends SdkTestBase {

	static Button findButton(View view, String text) {
		// contentEquals compares the button's CharSequence text with the given string.
		return (Button) find(view, v -> v instanceof Button && text.contentEquals(((Button) v).getText()));
	}

	@Test
	public void startShowsTheAdAndCloseEndsIt() {
		init("1001", "2001");
		InterstitialAd ad = interstitial(activity(), new AdInfo("2001"));
		ad.startInterstitial();
		waitFor(() -> events.contains("shown:admixerrtb"));
		// Exactly these two events, the receipt before the show.
		assertEquals(Arrays.asList("received:admixerrtb", "shown:admixerrtb"), events);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		ad.closeInterstitial();
		waitFor(() -> events.contains("closed"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A second start on the same object works again, so closing leaves the object reusable and
		// the close is reported anew.
		ad.startInterstitial();
		waitFor(() -> Collections.frequency(events, "shown:admixerrtb") == 2);
		ad.closeInterstitial();
		waitFor(() -> Collections.frequency(events, "closed") == 2);
	}

	@Test
	public void aLoadedAdIsShownOnce() {
		init("1001", "2001");
		InterstitialAd ad = interstitial(activity(), new AdInfo("2001"));
		ad.loadInterstitial();
		waitFor(() -> events.contains("received:admixerrtb"));
		settle();
		// loadInterstitial alone did not show the ad.
		assertFalse(events.contains("shown:admixerrtb"));

		assertTrue(ad.showInterstitial());
		waitFor(() -> events.contains("shown:admixerrtb"));
		// The shown ad is used up, so a second show returns false.
		assertFalse(ad.showInterstitial());
	}

	@Test
	public void aBannerUnitDoesNotShowInterstitials() {
		init("1001", "2001");
		interstitial(activity(), new AdInfo("1001")).startInterstitial();
		waitFor(() -> !events.isEmpty());
		assertEquals("failed:-2147483646:This adunit ID(1001) is not support interstitial", events.get(0));
		// The unit is refused before any ad request.
		assertTrue(requests("ad_req").isEmpty());
	}

	@Test
	public void aPopupHasItsButtonsAndTheRightOneCloses() {
		init("1001", "2001");
		PopupInterstitialAdOption option = new PopupInterstitialAdOption();
		option.leftButtonText = "Not today";
		// With isUseRightButton set, the right button appears, carrying rightButtonText.
		option.isUseRightButton = true;
		option.rightButtonText = "Quit app";
		AdInfo adInfo = new AdInfo("2001");
		adInfo.setInterstitialAdType(AdInfo.InterstitialAdType.Popup, option);
		interstitial(activity(), adInfo).startInterstitial();
		waitFor(() -> events.contains("shown:admixerrtb"));
		// The popup type reaches the server as fullscreen_type=popup.
		assertTrue(requests("ad_req").get(0).contains("fullscreen_type=popup"));

		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();
		assertNotNull(findButton(root, "Not today"));
		// The right button both reports right:admixerrtb and closes the dialog.
		findButton(root, "Quit app").performClick();
		waitFor(() -> events.contains("closed"));
		assertTrue(events.contains("right:admixerrtb"));
		assertFalse(dialog.isShowing());
	}
}
