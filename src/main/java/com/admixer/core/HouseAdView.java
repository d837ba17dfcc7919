/*
 * Shows a house banner inside a transparent RelativeLayout, driven by numeric commands from
 * sendCommand. A listener and a parent rectangle are stored, and a JSON request becomes an
 * AdConfig for a HouseAdLoader. The loader's web view is added at its view size once
 * handleSingleEvent reports success. One loader lives at a time; stop releases it together with
 * the listener, and events reach the listener by reflection.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.admixer.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseAdView extends RelativeLayout implements AdController {

	AdConfig adInfo;
	Object listener;
	Rect rtParent;
	HouseAdLoader adLoader;

	public HouseAdView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Codes: 1 listener, 2 parent rectangle, 3 load, 4 stop, 6 loader response. Send 2 before 3,
	 * because the rectangle is passed on only when the loader is created.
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
				// read but not applied
				Logger.LogLevel logLevel = Logger.LogLevel.values()[reqData
						.getInt("log_level")];
			}

		} catch (JSONException e) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"House Banner Load Failed : errorCode - 1, errorMsg : "
							+ "Error Parsing Ad Info");
			fireEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
			return;
		}

		loadAd(adInfo);
	}

	void loadAd(AdConfig adInfo) {

		// Loading again while a loader exists is ignored until stop clears it.
		if (adLoader != null) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"House Banner Already Started");
			return;
		}

		adInfo.fullscreen = 0;
		adInfo.adFormat = "banner";
		Logger.writeLog(Logger.LogLevel.Debug, "House Banner Starting");

		this.adInfo = adInfo;

		adLoader = new HouseAdLoader(getContext(), adInfo);
		adLoader.setListener(this);
		adLoader.setViewRect(rtParent);
		adLoader.startRequest();

		Logger.writeLog(Logger.LogLevel.Debug, "House Banner Started");
	}

	void stop() {
		if (adLoader == null)
			return;
		Logger.writeLog(Logger.LogLevel.Debug, "House Banner Stopping");

		adLoader.stopRequest();
		adLoader = null;

		// release member variables
		listener = null;
		removeAllViews();
		Logger.writeLog(Logger.LogLevel.Debug, "House Banner Stopped");
	}

	void fireEvent(String name, int errorCode, Object data) {
		if (listener == null)
			return;
		try {
			// The listener needs a public handleHouseBannerEvent(Object, String, Integer, Object);
			// a failure to find or invoke it is only printed.
			java.lang.reflect.Method mFireViewEvent = listener.getClass()
					.getMethod("handleHouseBannerEvent", Object.class,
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
			// onClickedAd fires only when openUrl reports that it opened the URL.
			if (IntentLauncher.openUrl(getContext(), (String) objParam))
				fireEvent("onClickedAd", 0,
						null);
			break;
		}
	}

	void handleLoadCompleted(int errorCode, String errorMesg) {

		if (errorCode == 0) {
			Logger.writeLog(Logger.LogLevel.Debug, "House Banner Loaded");

			// No background color is taken from the response here; the web view is sized to the
			// loader's view rectangle.
			int w = adLoader.viewRect.width();
			int h = adLoader.viewRect.height();

			LayoutParams rl = new LayoutParams(w, h);

			addView(adLoader.getWebView(), rl);
			fireEvent("onReceivedAd", 0, null);
		} else {
			Logger.writeLog(Logger.LogLevel.Debug,
					"House Banner Load Failed : errorCode - " + errorCode
							+ ", errorMsg : " + errorMesg);
			fireEvent("onFailedToReceiveAd", errorCode, errorMesg);
		}

	}

}
