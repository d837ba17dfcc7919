/*
 * Holds one ad request's settings, filled in by code in this package; the popup's close button
 * style is built from a popup_option JSON object.
 */
package com.admixer.core;

import org.json.JSONObject;

/**
 * What one ad request needs: the unit, its size and, for an interstitial, how it is shown.
 */
public class AdConfig {
	/**
	 * Same order as AdInfo.InterstitialAdType, since the type travels by ordinal.
	 */
	public enum AdType {Basic, Popup}

	String mediaKey;
	String adUnitId;
	String adFormat;
	int width;
	int height;
	/** 0 for a banner, 1 for an interstitial. */
	int fullscreen;
	AdType adType = AdType.Basic;
	int closeDelay;
	boolean useBackgroundAlpha = true;
	CloseButtonStyle closeButtonStyle;

	void setAdType(AdType adType) {
		this.adType = adType;
	}

	/**
	 * Builds the popup's close button style from the popup_option keys. A null option gives a
	 * style of defaults.
	 */
	void setPopupOption(JSONObject option) {
		// A new style on each call, so values from an earlier option never linger.
		closeButtonStyle = new CloseButtonStyle();
		if (option == null)
			return;

		// A missing boolean key reads as false, and the null fallbacks make a missing string key
		// null rather than empty. Left keys fill the adClose fields, right keys the appClose
		// fields, and the frame color fills borderColor. For example,
		// {"use_right_button":true,"right_button_text":"Quit app"} sets useRightButton and
		// appCloseText and leaves the other texts and colors null.
		closeButtonStyle.disableBackKey = option.optBoolean("disable_backKey");
		closeButtonStyle.useRightButton = option.optBoolean("use_right_button");
		closeButtonStyle.adCloseText = option.optString("left_button_text", null);
		closeButtonStyle.adCloseButtonColor = option.optString("left_button_color", null);
		closeButtonStyle.appCloseText = option.optString("right_button_text", null);
		closeButtonStyle.appCloseButtonColor = option.optString("right_button_color", null);
		closeButtonStyle.borderColor = option.optString("button_frame_color", null);
	}
}
