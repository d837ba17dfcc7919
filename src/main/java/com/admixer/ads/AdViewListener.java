/*
 * Callbacks a banner reports to the app: an ad received, every network failing, or a click.
 */
package com.admixer.ads;

/**
 * The app's callbacks for an AdView banner.
 */
public interface AdViewListener {
	void onReceivedAd(String adapterName, AdView adView);

	void onFailedToReceiveAd(int errorCode, String errorMsg, AdView adView);

	void onClickedAd(String adapterName, AdView adView);
}
