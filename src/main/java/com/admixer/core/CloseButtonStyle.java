package com.admixer.core;

import android.graphics.Color;

/**
 * Null fields fall back to defaults. The button color defaults to the resolved background color.
 */
public class CloseButtonStyle {
	String adCloseText;
	String appCloseText;

	boolean isTransparent;
	boolean hasBorder;

	String backgroundColor;
	String buttonColor;
	String borderColor;

	public String getAdCloseText() {

		return adCloseText == null ? "광고종료" : adCloseText;
	}

	public String getAppCloseText() {

		return appCloseText == null ? "앱종료" : appCloseText;
	}

	public int getBackgroundColor() {

		// Non-null colors go through Color.parseColor, so they must be "#RRGGBB", "#AARRGGBB" or a
		// named color. Anything else throws IllegalArgumentException.
		return backgroundColor == null ? Color.parseColor("#575757") : Color
				.parseColor(backgroundColor);
	}

	public int getButtonColor() {

		return buttonColor == null ? getBackgroundColor() : Color
				.parseColor(buttonColor);
	}

	public int getBorderColor() {

		return borderColor == null ? Color.parseColor("#3d3d3d") : Color
				.parseColor(borderColor);
	}

}
