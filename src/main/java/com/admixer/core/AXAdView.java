/*
 * Shows an HTML banner ad inside a transparent RelativeLayout, driven by numeric commands from
 * sendCommand. A listener and a parent rectangle are stored first; a JSON request then becomes an
 * AdConfig for an HtmlAdLoader, which reports back through handleSingleEvent. On success the
 * loader's web view is added at the loader's view size, and the listener hears every event by
 * reflection. Only one loader lives at a time, so reloading needs stop first.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.admixer.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdView extends RelativeLayout implements AdController {

	AdConfig adInfo;
	Object listener;
	Rect rtParent;
	HtmlAdLoader adLoader = null;

	public AXAdView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Codes: 1 listener, 2 parent rectangle, 3 load from JSON, 4 stop, 6 loader response (null
	 * when no loader exists). Code 2 must come before 3 because the rectangle is read only when
	 * the loader is created.
	 */
	public Object sendCommand(int cmd, Object param1, Object param2) {
		switch (cmd) {
		case 1:
			setListener(param1);
			break;
		case 3:
			loadAd((JSONObject) param1);
			break;
		case 2:
			setParentRect((Rect) param1);
			break;
		case 4:
			stop();
			break;
		case 6:
			if (adLoader != null)
				return adLoader.getResponse();
			break;
		default:
		}
		return null;
	}

	void setListener(Object listener) {
		this.listener = listener;
	}

	void setParentRect(Rect rtParent) {
		this.rtParent = rtParent;
	}

	void loadAd(JSONObject reqData) {

		AdConfig adInfo = new AdConfig();

		try {
			adInfo.mediaKey = reqData.getString("media_key");
			adInfo.adUnitId = reqData.getString("adunit_id");
			adInfo.width = reqData.getInt("width");
			adInfo.height = reqData.getInt("height");
			if (reqData.has("log_level")) {
				// The number indexes the LogLevel constants in declaration order, so 0 selects the
				// first one.
				Logger.setLogLevel(Logger.LogLevel.values()[reqData
						.getInt("log_level")]);
			}

		} catch (JSONException e) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"Admixer Banner Load Failed : errorCode - 1, errorMsg : "
							+ "Error Parsing Ad Info");
			fireEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
			return;
		}

		loadAd(adInfo);
	}

	void loadAd(AdConfig adInfo) {

		// A load while a loader exists is ignored; stop clears adLoader so a later load can start.
		if (adLoader != null) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"Admixer Banner Already Started");
			return;
		}

		adInfo.fullscreen = 0;
		adInfo.adFormat = "banner";
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Banner Starting");

		this.adInfo = adInfo;

		adLoader = new HtmlAdLoader(getContext(), adInfo);
		adLoader.setListener(this);
		adLoader.setViewRect(rtParent);
		adLoader.startRequest();

		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Banner Started");
	}

	void stop() {
		if (adLoader == null)
			return;
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Banner Stopping");

		adLoader.stopRequest();
		adLoader = null;

		// release member variables
		listener = null;
		removeAllViews();
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Banner Stopped");
	}

	void fireEvent(String name, int errorCode, Object data) {
		if (listener == null)
			return;
		try {
			// The listener needs a public handleAdmixerBannerEvent(Object, String, Integer,
			// Object); the int code is boxed to Integer, and a failed lookup or call is only
			// printed.
			java.lang.reflect.Method mFireViewEvent = listener.getClass()
					.getMethod("handleAdmixerBannerEvent", Object.class,
							String.class, Integer.class, Object.class);
			mFireViewEvent.invoke(listener, this, name, errorCode, data);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleSingleEvent(int eventType, int intParam, int intParam2,
			Object objParam) {
		switch (eventType) {
		case 1:
			handleLoadCompleted(intParam, (String) objParam);
			break;
		case 2:
			if (IntentLauncher.openUrl(getContext(), (String) objParam))
				fireEvent("onClickedAd", 0,
						null);
			break;
		}
	}

	void handleLoadCompleted(int errorCode, String errorMesg) {

		if (errorCode == 0) {
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Banner Loaded");

			try {
				// ext_color is read as six hex digits without '#', e.g. "1a2b3c" gives rgb(26, 43,
				// 60); a missing key, short string or bad digit is swallowed and leaves the
				// current background.
				String color = adLoader.response.getString("ext_color");
				if (color != null && color.length() > 0)
					setBackgroundColor(Color.rgb(
							Integer.parseInt(color.substring(0, 2), 16),
							Integer.parseInt(color.substring(2, 4), 16),
							Integer.parseInt(color.substring(4, 6), 16)));

			} catch (Throwable e) {
			}

			int w = adLoader.viewRect.width();
			int h = adLoader.viewRect.height();

			LayoutParams rl = new LayoutParams(w, h);

			addView(adLoader.getWebView(0, true), rl);
			fireEvent("onReceivedAd", 0, null);
		} else {
			Logger.writeLog(Logger.LogLevel.Debug,
					"Admixer Banner Load Failed : errorCode - " + errorCode
							+ ", errorMsg : " + errorMesg);
			fireEvent("onFailedToReceiveAd", errorCode, errorMesg);
		}

	}

}
