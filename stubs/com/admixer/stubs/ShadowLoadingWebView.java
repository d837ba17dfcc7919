/*
 * Robolectric's ShadowWebView only records loaded data; this one also triggers the page-load
 * callbacks first.
 */
package com.admixer.stubs;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for a device's WebView engine: a page loaded with loadDataWithBaseURL ends in the
 * WebViewClient's page-started and page-finished callbacks, posted to the main looper as a
 * device's engine does. Nothing of the page is rendered.
 */
@Implements(WebView.class)
public class ShadowLoadingWebView extends ShadowWebView {
	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		performSuccessfulPageLoadClientCallbacks();
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
}
