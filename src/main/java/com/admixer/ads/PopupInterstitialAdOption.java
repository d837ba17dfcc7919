/*
 * Plain holder of a popup interstitial's back-key and button settings, handed to
 * AdInfo.setInterstitialAdType along with the Popup type.
 */
package com.admixer.ads;

/**
 * Options of a popup interstitial (AdInfo.InterstitialAdType.Popup). Colors are "#RRGGBB" strings.
 */
public class PopupInterstitialAdOption {
	public boolean isDisableBackKey;
	public boolean isUseRightButton;
	public String leftButtonText;
	public String leftButtonColor;
	public String rightButtonText;
	public String rightButtonColor;
	public String buttonFrameColor;
}
