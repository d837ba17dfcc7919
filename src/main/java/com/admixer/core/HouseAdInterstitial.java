/*
 * Shows a house ad as a full-screen dialog. loadAd parses the request, sizes the ad in pixels and
 * starts a HouseAdLoader, whose callbacks arrive through handleSingleEvent and set hasAd.
 * displayAd builds a translucent dialog holding the loader's web view, centred, with a drawn close
 * button, and forces portrait until stop restores the saved orientation. Dismissing the dialog
 * fires onClosedAd once and stops everything, so each display needs a fresh load.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.util.StateSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.admixer.common.Logger;
import com.admixer.common.util.DisplayUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HouseAdInterstitial implements AdController,
		DialogInterface.OnDismissListener, DialogInterface.OnCancelListener,
		View.OnClickListener {

	Activity activity;
	AdConfig adInfo;
	Object listener;
	HouseAdLoader adLoader;

	Rect displayFrame;

	/**
	 * hasAd is set by a successful load and cleared when the ad is shown. displayFired blocks a
	 * second show until stop. closeFired limits onClosedAd to one call per display.
	 */
	boolean hasAd = false;
	boolean displayFired = false;
	boolean closeFired = false;

	Dialog dialog;

	public void loadAd(Activity activity, JSONObject reqData) {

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
			if (reqData.has("use_background_alpha")) {
				adInfo.useBackgroundAlpha = reqData
						.getBoolean("use_background_alpha");
			}

		} catch (JSONException e) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"House Interstitial Load Failed : errorCode - 1, errorMsg : "
							+ "Error Parsing Ad info");
			fireEvent("onFailedToReceiveAd", 1,
					"Error Parsing Ad info");
			return;
		}

		loadAd(activity, adInfo);
	}

	public void loadAd(Activity activity, AdConfig adInfo) {

		if (adLoader != null) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"House Interstitial Already Loaded");
			return;
		}

		this.activity = activity;
		this.adInfo = adInfo;

		adInfo.fullscreen = 1;
		adInfo.adFormat = "banner";
		adLoader = new HouseAdLoader(activity.getApplicationContext(), adInfo);
		adLoader.setListener(this);

		displayFrame = new Rect();
		activity.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(displayFrame);
		// In landscape, right and bottom are swapped so the maximum area matches the portrait
		// orientation displayAd forces, e.g. (0,0,1920,1080) becomes (0,0,1080,1920).
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			displayFrame.set(displayFrame.left, displayFrame.top,
					displayFrame.bottom, displayFrame.right);
		}

		// The requested size is in dp and is turned into pixels for the view rectangle; the
		// display frame goes to the loader as an upper bound.
		int w = DisplayUtils.dpToPx(activity.getApplicationContext(),
				adInfo.width);
		int h = DisplayUtils.dpToPx(activity.getApplicationContext(),
				adInfo.height);
		Rect rect = new Rect(0, 0, w, h);

		adLoader.setViewRect(rect);
		adLoader.setMaxRect(displayFrame);

		adLoader.startRequest();
	}

	@SuppressLint("InlinedApi")
	boolean displayAd() {
		Logger.writeLog(Logger.LogLevel.Debug,
				"House Interstitial try to display");
		if (!hasAd) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"House Interstitial has no ad");
			return false;
		}

		if (displayFired) {
			Logger.writeLog(Logger.LogLevel.Debug,
					"House Interstitial is already displayed.");
			return false;
		}
		// Cleared before showing, so one load can be shown once; another show needs stop and a new
		// load.
		hasAd = false;

		// Saved so stop can put the orientation back after the forced portrait.
		lastOrientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		// With useBackgroundAlpha the backdrop is black at alpha 150 of 255; otherwise the
		// translucent theme's background stays.
		if (adInfo.useBackgroundAlpha) {
			ColorDrawable cd = new ColorDrawable(Color.BLACK);
			cd.setAlpha(150);
			dialog.getWindow().setBackgroundDrawable(cd);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			dialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// The view rectangle is multiplied by the loader's scale and truncated to int, e.g. 300 x
		// 250 at 1.5 gives 450 x 375.
		float scale = adLoader.getScale();
		int w = (int) (adLoader.viewRect.width() * scale);
		int h = (int) (adLoader.viewRect.height() * scale);

		RelativeLayout.LayoutParams lpWebView = new RelativeLayout.LayoutParams(w, h);
		lpWebView.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout layout = new RelativeLayout(activity);
		layout.addView(adLoader.getWebView(), lpWebView);
		Button closeButton = createCloseButton(activity, Color.BLACK);
		closeButton.setId(ID_CLOSE);
		closeButton.setOnClickListener(this);

		layout.addView(closeButton);

		RelativeLayout.LayoutParams lpLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		dialog.addContentView(layout, lpLayout);
		// Only the dismiss listener is set here; a close-button dismiss and a back-key cancel both
		// end in onDismiss, then closeDialog, then stop.
		dialog.setOnDismissListener(this);
		dialog.show();

		// closeFired is reset so that the coming dismissal fires onClosedAd.
		displayFired = true;
		closeFired = false;
		fireEvent("onDisplayedAd", 0, null);
		Logger.writeLog(Logger.LogLevel.Debug, "House Interstitial displayed");
		return true;
	}

	/**
	 * Same scaling as displayAd; the compound *= on ints truncates, e.g. 320 x 480 at 1.5 gives
	 * 480 x 720.
	 */
	View getView() {
		int w = adLoader.viewRect.width();
		int h = adLoader.viewRect.height();
		float scale = adLoader.getScale();

		w *= scale;
		h *= scale;

		View view = adLoader.getWebView();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
		view.setLayoutParams(lp);
		return view;
	}

	public void stop() {
		if (adLoader == null)
			return;

		// Restored only after a display, since lastOrientation is saved only in displayAd.
		if (activity != null && displayFired) {
			try {
				activity.setRequestedOrientation(lastOrientation);
			} catch (Throwable e) {

			}
		}

		// The loader is stopped and released on the UI thread, so adLoader stays non-null until
		// the runnable runs; with a null activity nothing is posted and adLoader is kept.
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adLoader.stopRequest();
					adLoader = null;
					activity = null;
				}
			});

		// release member variables
		adInfo = null;
		hasAd = false;
		displayFired = false;
		// Listeners are removed before dismiss so this dismissal does not re-enter closeDialog and
		// stop.
		if (dialog != null) {
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}
	}

	@SuppressLint("NewApi")
	Button createCloseButton(Context context, int backgroundColor) {
		// Sizes are scaled against a 640 x 1080 reference by short and long screen side, so they
		// hold in either orientation. For a 1080 x 1920 px screen, scaleX is 1.6875 and scaleY is
		// about 1.78, which gives a 113 x 119 px button with a top margin of 26 and a right margin
		// of 25.
		int screenH = DisplayUtils.getScreenHeight(context);
		int screenW = DisplayUtils.getScreenWidth(context);
		int short_side, long_side;
		if (screenH < screenW) {
			short_side = screenH;
			long_side = screenW;
		} else {
			short_side = screenW;
			long_side = screenH;
		}

		float scaleX = short_side / 640f;
		float scaleY = long_side / 1080f;

		CloseIconShape downShape = new CloseIconShape(backgroundColor, scaleX,
				scaleY, true);
		CloseIconShape upShape = new CloseIconShape(backgroundColor, scaleX,
				scaleY, false);

		// Pressed is added first because StateListDrawable picks the first matching entry, and the
		// wildcard matches every state.
		StateListDrawable buttonDrawable = new StateListDrawable();
		buttonDrawable.addState(new int[] { android.R.attr.state_pressed },
				new ShapeDrawable(downShape));
		buttonDrawable.addState(StateSet.WILD_CARD, new ShapeDrawable(upShape));

		Button closeButton = new Button(context);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			closeButton.setBackground(buttonDrawable);
		} else {
			closeButton.setBackgroundDrawable(buttonDrawable);
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (67 * scaleX),
				(int) (67 * scaleY));
		lp.setMargins(0, (int) (CLOSE_BUTTON_PADDING * scaleY),
				(int) (CLOSE_BUTTON_PADDING * scaleX), 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButton.setLayoutParams(lp);

		return closeButton;
	}

	class CloseIconShape extends Shape {
		int color;
		int contrastColor;
		boolean pressed;
		float scaleX;
		float scaleY;

		RectF bounds = new RectF(0, 0, 0, 0);
		RectF crossBounds = new RectF(0, 0, 0, 0);

		public CloseIconShape(int color, float scaleX, float scaleY,
				boolean pressed) {
			this.color = color;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.pressed = pressed;
			double luminance = DisplayUtils.getLuminance(color);
			// The cross is black when the body color's luminance is above 0.8 and white otherwise;
			// the pressed shape swaps the body and cross colors.
			contrastColor = luminance > 0.8 ? Color.BLACK : Color.WHITE;
		}

		@Override
		public void draw(Canvas canvas, Paint paint) {
			paint.setColor(pressed ? contrastColor : color);

			// The box is inset by the padding on every side, so right = width - left. A 67-unit
			// button with 15-unit padding leaves a 37-unit box, and crossPadding keeps that
			// 7-of-37 inset at any size.
			bounds.left = CLOSE_BUTTON_PADDING * scaleX;
			bounds.top = CLOSE_BUTTON_PADDING * scaleY;
			bounds.right = bounds.left + getWidth() - bounds.left * 2;
			bounds.bottom = bounds.top + getHeight() - bounds.top * 2;

			float rx = 8 * scaleX;
			float ry = 8 * scaleY;
			float crossWidth = 3 * scaleX;
			float crossPadding = 7f * bounds.width() / 37f;

			canvas.drawRoundRect(bounds, rx, ry, paint);

			crossBounds.set(bounds.left + crossPadding, bounds.top
					+ bounds.height() / 2 - crossWidth, bounds.right
					- crossPadding, bounds.top + bounds.height() / 2
					+ crossWidth);

			// Rotating by 45 degrees and then by a further -90 about the centre draws the same bar
			// at +45 and -45 degrees, forming the X.
			canvas.rotate(45f, getWidth() / 2f, getHeight() / 2f);
			paint.setColor(pressed ? color : contrastColor);
			canvas.drawRoundRect(crossBounds, crossWidth, crossWidth, paint);

			canvas.rotate(-90f, getWidth() / 2f, getHeight() / 2f);
			paint.setColor(pressed ? color : contrastColor);
			canvas.drawRoundRect(crossBounds, crossWidth, crossWidth, paint);
		}
	}

	void setListener(Object listener) {
		this.listener = listener;
	}

	/**
	 * Without a listener the result is dropped, so hasAd stays false and displayAd refuses.
	 */
	void handleLoadCompleted(int errorCode, String data) {
		if (listener != null) {
			if (errorCode == 0) {
				Logger.writeLog(Logger.LogLevel.Debug,
						"House Interstitial received ad");
				hasAd = true;
				fireEvent("onReceivedAd", 0, null);
			} else {
				Logger.writeLog(Logger.LogLevel.Debug,
						"House Interstitial failed to receive ad");
				fireEvent("onFailedToReceiveAd", errorCode, data);
			}
		}
	}

	void closeDialog() {

		// displayFired stops onClosedAd for an ad that was never shown, and closeFired stops it
		// firing twice.
		if (displayFired && !closeFired) {
			closeFired = true;
			fireEvent("onClosedAd", 0, null);
		}

		stop();
	}

	void fireEvent(String name, int errorCode, Object data) {
		if (listener == null)
			return;
		try {
			java.lang.reflect.Method mFireViewEvent = listener.getClass()
					.getMethod("handleHouseInterstitialEvent", Object.class,
							String.class, Integer.class, Object.class);
			mFireViewEvent.invoke(listener, this, name, errorCode, data);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Codes: 1 listener, 3 load with the activity in param1 and the JSON in param2, 5 display
	 * (returns a Boolean), 4 stop, 6 loader response or null.
	 */
	public Object sendCommand(int cmd, Object param1, Object param2) {
		switch (cmd) {
		case 1:
			setListener(param1);
			break;
		case 3:
			loadAd((Activity) param1, (JSONObject) param2);
			break;
		case 5:
			return displayAd();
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

	@Override
	public void handleSingleEvent(int eventType, int intParam, int intParam2,
			Object objParam) {
		switch (eventType) {
		case 1:
			handleLoadCompleted(intParam, (String) objParam);
			break;
		// Unlike the banner views, onClickedAd fires whether or not openUrl succeeds.
		case 2:
			IntentLauncher.openUrl(activity, (String) objParam);
			fireEvent("onClickedAd", 0, null);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case ID_CLOSE:
			if (dialog != null)
				dialog.dismiss();
			break;
		}
	}

	public void onCancel(DialogInterface dialog) {
		Logger.writeLog(Logger.LogLevel.Debug,
				"House Interstitial dialog canceled");
		closeDialog();
	}

	public void onDismiss(DialogInterface dialog) {
		Logger.writeLog(Logger.LogLevel.Debug,
				"House Interstitial dialog dismissed");
		closeDialog();
	}

	int lastOrientation;

	/**
	 * Reference units, scaled by scaleX or scaleY, used both as the button margin and as the inset
	 * of the drawn box.
	 */
	static final int CLOSE_BUTTON_PADDING = 15;

	/**
	 * View id that onClick matches to identify the close button.
	 */
	static final int ID_CLOSE = 100;
}
