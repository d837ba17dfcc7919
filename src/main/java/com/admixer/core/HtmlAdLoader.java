/*
 * Loads an HTML ad into one or more TouchWebView entries and reports the outcome through the
 * inherited dispatcher. startRequest sends the request. handleResult checks dsp_name and html,
 * creates the first entry and loads it; getWebView can load the same html into later entries still
 * in Init. Success is dispatched once no entry is Loading. Failures go out as event 1 with a
 * non-zero code, and touched navigations as event 2. stopRequest tears down every entry and drops
 * the listener.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.common.AdConfigManager;
import com.admixer.common.Constants;
import com.admixer.common.Logger;
import com.admixer.common.command.Command;
import com.admixer.common.command.ApiCommand;
import com.admixer.common.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

class HtmlAdLoader extends EventDispatcher implements Command.OnCommandCompletedListener
{

	class WebEntry
	{
		TouchWebView view;
		LoadState state;
	}

	enum LoadState
	{
		Init, Loading, Loaded
	}

	AdConfig config;
	Rect viewRect;
	Rect maxRect;

	boolean loading = false;
	/**
	 * Set once a load result has gone out; pages that finish after that only get the send-beacon
	 * call.
	 */
	boolean finished;
	ApiCommand request = null;
	JSONObject response;

	/**
	 * Every WebView created for the current response, in creation order; findEntry maps client
	 * callbacks back to these entries.
	 */
	ArrayList<WebEntry> entries = new ArrayList<WebEntry>();
	Context context;

	public HtmlAdLoader(Context context, AdConfig config) {
		this.config = config;
		this.context = context;
	}

	/**
	 * Copies the rect and, for non-fullscreen units, grows it to the configured size after dpToPx;
	 * a larger rect stays unchanged.
	 */
	public void setViewRect(Rect rc) {
		if (rc == null) this.viewRect = null;
		else
		{
			this.viewRect = new Rect(rc);
			if(config.fullscreen == 0)
			{
				int w = DisplayUtils.dpToPx(context, config.width);
				int h = DisplayUtils.dpToPx(context, config.height);
				if (this.viewRect.width() < w) {
					this.viewRect.set(this.viewRect.left, viewRect.top, viewRect.left + w, viewRect.bottom);
				}
				if (this.viewRect.height() < h) {
					this.viewRect.set(this.viewRect.left, viewRect.top, viewRect.right, viewRect.top + h);
				}
			}
		}
	}

	public void setMaxRect(Rect rc) {
		if (rc == null) this.maxRect = null;
		else this.maxRect = new Rect(rc);
	}

	public void startRequest() {
		if (loading) return;
		loading = true;

		StringBuilder sb = new StringBuilder(Constants.currentAdReqUrl);
		sb.append("?media_key=" + config.mediaKey);
		sb.append("&adunit_id=" + config.adUnitId);
		sb.append("&adformat=" + config.adFormat);
		sb.append("&fullscreen=" + config.fullscreen);
		sb.append("&platform=android");
		sb.append("&os=android");
		sb.append("&os_ver=" + Constants.getOsVersion());
		sb.append("&sdk_ver=2.3.0");
		sb.append("&network=" + Constants.getNetworkType(context));
		sb.append("&lang=" + Locale.getDefault().getLanguage());
		sb.append("&model=" + Constants.getDeviceModel());

		// The fullscreen type is basic for AdType.Basic and popup for any other type.
		if (config.fullscreen == 1) {
			sb.append(config.adType.equals(AdConfig.AdType.Basic) ? "&fullscreen_type=basic" : "&fullscreen_type=popup");
		}

		if (viewRect != null) {
			sb.append("&width=" + (int) DisplayUtils.pxToDp(context, viewRect.width()));
			sb.append("&height=" + (int) DisplayUtils.pxToDp(context, viewRect.height()));
		}

		String adid = Constants.getAdvertisingId();
		if (adid != null) sb.append("&adid=" + adid);
		if (Constants.isLimitAdTrackingEnabled()) sb.append("&adid_use=0");
		else sb.append("&adid_use=1");

		sb.append("&carrier=" + Constants.getCarrierName(context));

		sb.append("&pkg_name=" + Constants.getAppPackageName(context));

		// coppa
		int coppa = AdConfigManager.getInstance().coppa;
		// A coppa value below 0 is sent as an empty parameter.
		if (coppa > -1) sb.append("&coppa=" + coppa);
		else sb.append("&coppa=");

		request = new ApiCommand(context, sb.toString());
		request.setOnCommandResult(this);
		request.setTag(1);
		request.execute();
	}

	/**
	 * Removes entries from the front until the list is empty. Each page is blanked, stopped and
	 * detached from its client so that no callback comes back. Clearing the listener then silences
	 * any later dispatch.
	 */
	public void stopRequest() {
		if (loading == false) return;

		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Stop Request");

		loading = false;

		if (request != null) {
			request.cancel();
			request = null;
		}

		while (entries.size() > 0) {
			WebEntry entry = entries.get(0);
			entries.remove(0);

			// Stops loading the current web page and abort any pending loads.
			entry.view.loadUrl("about:blank");
			entry.view.stopLoading();

			entry.view.setWebViewClient(null);
			entry.view = null;
		}

		Logger.writeLog(Logger.LogLevel.Debug, "Request Stopped");

		listener = null;
	}

	public JSONObject getResponse() {
		return response;
	}

	/**
	 * index must exist. With startLoading set, an entry still in Init gets the html from the
	 * request body; a parse failure is only printed, and the view is returned blank.
	 */
	public WebView getWebView(int index, boolean startLoading) {
		WebEntry entry = entries.get(index);
		if (startLoading && entry.state == LoadState.Init) {
			response = request.getBody();
			try {
				String html = response.getString("html");
				loadHtml(entry, html);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		return entry.view;
	}

	@Override
	public void onCommandCompleted(Command command) {
		switch (command.getTag()) {
			case 1:
				handleResult();
		}
	}

	/**
	 * If the body, dsp_name or html is missing from the response, the load fails.
	 */
	void handleResult() {
		if (request.getErrorCode() == Command.ERR_SUCCESS) {
			response = request.getBody();
			try {
				// The value is unused; reading it only makes a reply without dsp_name fail as an
				// invalid response.
				response.getString("dsp_name");
				String html = response.getString("html");

				WebEntry entry = createEntry();
				Logger.writeLog(Logger.LogLevel.Debug, "Initial HTML Loading");
				loadHtml(entry, html);

			} catch (Throwable e) {
				dispatchEvent(1, 1, 0, "Invalid Response");
			}
		} else {
			dispatchEvent(1, 1, 0, request.getErrorMessage());
		}
	}

	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	WebEntry createEntry() {
		WebEntry entry = new WebEntry();
		// Listed before its client is attached, so findEntry can resolve it from any callback.
		entries.add(entry);

		entry.state = LoadState.Init;
		entry.view = new TouchWebView(this.context);
		entry.view.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				WebEntry entry = findEntry(view);
				if (entry.state == LoadState.Loaded) return;
				entry.state = LoadState.Loaded;

				entry.view.enableTouchTracking();
				// Before the result goes out, each finished page checks all entries. After that,
				// finished pages get send-beacon instead, but only in non-fullscreen units.
				if (!finished) notifyIfLoaded();
				else {
					if (config.fullscreen == 0) enableSendBeacon(view);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A touched navigation is reported with its URL and consumed so the WebView does
				// not open it; untouched navigations load in place.
				TouchWebView touchView = (TouchWebView) view;
				if (touchView.isTouched()) {
					dispatchEvent(2, 0, 0, url);
					touchView.clearTouched();
					return true;
				}

				else return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				// Only the first error before completion counts. It marks the entry done and
				// reports a WebView failure if no result was sent yet.
				WebEntry entry = findEntry(view);
				if (entry.state == LoadState.Loaded) return;

				entry.state = LoadState.Loaded;
				if (finished == false) {
					finished = true;
					dispatchEvent(1, 2, 0, "WebView Error");
				}
			}
		});

		return entry;
	}

	void enableSendBeacon(WebView webview) {
		webview.loadUrl("javascript:Nas.setSendBeacon()");
	}

	void loadHtml(WebEntry entry, String html) {

		Logger.writeLog(Logger.LogLevel.Debug, html);

		// For fullscreen units the view size is multiplied by getScale and turned into dp, so the
		// page script sees the space the ad fills.
		if (config.fullscreen == 1) {
			int cw = (int) (viewRect.width() * getScale());
			int ch = (int) (viewRect.height() * getScale());

			float w = DisplayUtils.pxToDp(context, cw);
			float h = DisplayUtils.pxToDp(context, ch);

			// Device 변수 주입
			html = "<script type=\"text/javascript\">Device = {}; Device.width = " + w + ";Device.height = " + h + ";</script>" + html;
		}

		entry.state = LoadState.Loading;
		entry.view.loadDataWithBaseURL("http://localhost", html, "text/html", "utf-8", null);
	}

	WebEntry findEntry(WebView view) {
		for (int i = 0; i < entries.size(); i++) {
			WebEntry entry = entries.get(i);
			if (entry.view == view) return entry;
		}

		return null;
	}

	/**
	 * Returns early while any entry is Loading. For example, with one entry Loaded and one
	 * Loading, nothing is dispatched until the second finishes.
	 */
	void notifyIfLoaded() {
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			WebEntry entry = entries.get(i);
			if (entry.state == LoadState.Loading) return;
		}

		finished = true;
		dispatchSimpleEvent(1, 0);
	}

	/**
	 * Fits the view rect into maxRect with its aspect ratio kept, and popups shrink a further 15
	 * percent. For example, 320x50 into 1080x1920 gives 1080 / 320 = 3.375, or about 2.87 as a
	 * popup.
	 */
	public float getScale() {
		float scale = 1.0f;
		int cw = viewRect.width();
		int ch = viewRect.height();

		if ((float) cw / ch > (float) maxRect.width() / maxRect.height()) {
			scale = (float) maxRect.width() / cw;
		}

		else {
			scale = (float) maxRect.height() / ch;
		}

		if (config.adType.equals(AdConfig.AdType.Popup)) {
			scale *= 0.85;
		}

		return scale;
	}
}
