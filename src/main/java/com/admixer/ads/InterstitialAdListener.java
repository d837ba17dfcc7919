/*
 * Callbacks an interstitial reports to the app over its life: received or failed, shown, closed,
 * and presses on the popup's left or right button.
 */
package com.admixer.ads;

/**
 * The app's callbacks for an InterstitialAd.
 */
public interface InterstitialAdListener {
	void onInterstitialAdReceived(String adapterName, InterstitialAd interstitialAd);

	void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd interstitialAd);

	void onInterstitialAdClosed(InterstitialAd interstitialAd);

	void onInterstitialAdShown(String adapterName, InterstitialAd interstitialAd);

	void onLeftClicked(String adapterName, InterstitialAd interstitialAd);

	void onRightClicked(String adapterName, InterstitialAd interstitialAd);
}
