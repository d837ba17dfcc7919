/*
 * Holds optional close-button texts and colors, and each getter resolves a null field to a fixed
 * default at call time.
 */
package com.admixer.core;

import android.graphics.Color;

/**
 * Null fields fall back to defaults. The app-close button color defaults to the resolved ad-close
 * button color.
 */
public class CloseButtonStyle {
	String adCloseText;
	String appCloseText;

	boolean useRightButton;
	boolean disableBackKey;

	String adCloseButtonColor;
	String appCloseButtonColor;
	String borderColor;

	public String getAdCloseText() {

		return adCloseText == null ? "광고종료" : adCloseText;
	}

	public String getAppCloseText() {

		return appCloseText == null ? "앱종료" : appCloseText;
	}

	/**
	 * Set colors go through Color.parseColor, which accepts #RRGGBB, #AARRGGBB or a known color
	 * name and throws IllegalArgumentException otherwise, on every call.
	 */
	public int getAdCloseButtonColor() {

		return adCloseButtonColor == null ? Color.parseColor("#575757") : Color
				.parseColor(adCloseButtonColor);
	}

	public int getAppCloseButtonColor() {

		return appCloseButtonColor == null ? getAdCloseButtonColor() : Color
				.parseColor(appCloseButtonColor);
	}

	public int getBorderColor() {

		return borderColor == null ? Color.parseColor("#3d3d3d") : Color
				.parseColor(borderColor);
	}

}
