/*
 * Decodes each close button image from a class resource the first time it is asked for, then keeps
 * it in a static field for later calls.
 */
package com.admixer.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * The interstitial's close button images, shipped beside this class and loaded once.
 */
class BitmapResources {
	static Bitmap closeButton;
	static Bitmap closeButtonPressed;

	static Bitmap getCloseButton() {
		// A decode that yields null leaves the field null, so the next call tries again.
		if (closeButton == null)
			closeButton = load("close_button.png");
		return closeButton;
	}

	static Bitmap getCloseButtonPressed() {
		if (closeButtonPressed == null)
			closeButtonPressed = load("close_button_pressed.png");
		return closeButtonPressed;
	}

	static Bitmap load(String name) {
		InputStream is = BitmapResources.class.getResourceAsStream(name);
		return BitmapFactory.decodeStream(is);
	}
}
