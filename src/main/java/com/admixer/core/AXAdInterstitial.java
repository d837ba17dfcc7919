/*
 * Shows one HTML interstitial ad in a translucent full-window dialog over a host activity, driven
 * by the integer commands given to sendCommand. A load parses JSON settings into an AdConfig,
 * converts the ad size to pixels and starts an HtmlAdLoader. The loader's completion and click
 * callbacks come back through handleSingleEvent, and events reach the listener by reflection.
 * Display needs a received ad that is not yet shown: it forces portrait, builds either a basic
 * layout with a corner close button or a popup layout with a bottom button strip, and shows the
 * dialog. Cancel, dismiss or any close button goes to closeDialog and then stop, which restores
 * orientation and clears the load and display state.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.admixer.common.Logger;
import com.admixer.common.util.DisplayUtils;
import com.admixer.common.command.Command;
import com.admixer.common.command.DelayedCommand;
import com.admixer.core.AdConfig.AdType;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class AXAdInterstitial implements AdController, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, Command.OnCommandCompletedListener {
	HtmlAdLoader adLoader;
	AdConfig adInfo;
	Rect displayFrame;
	Activity activity;
	Dialog dialog;
	CloseButtonStyle popupAdOption;
	/**
	 * Points at the instance that last started a load, and is cleared again in stop.
	 */
	static AXAdInterstitial currentInterstitial;
	ImageButton closeButton;
	View nextView;
	/**
	 * Requested orientation saved by displayAd before forcing portrait, so stop can restore it.
	 */
	int lastOrientation;
	/**
	 * Pending timer that reveals the close button after closeDelay, or null when none is running.
	 */
	DelayedCommand showCloseCommand;

	/**
	 * hasAd is set by a successful load and cleared when shown; displayFired marks a shown dialog
	 * until stop; closeFired keeps onClosedAd to one event per display.
	 */
	boolean hasAd = false, displayFired  = false, closeFired = false;
	Object listener;
	/**
	 * Tag that lets onCommandCompleted tell the close-button timer from other commands.
	 */
	final static int CID_SHOW_CLOSE = 1;

	@Override
	public Object sendCommand(int type, Object arg1, Object arg2) {
		// Command codes: 1 sets the listener, 3 loads (activity, JSON), 5 displays and returns a
		// Boolean, 4 stops, 6 returns the loader response. Any other code, or 6 with no loader,
		// returns null.
		switch(type) {
		case 1:
			setListener(arg1);
			break;
		case 3:
			loadAd((Activity)arg1, (JSONObject)arg2);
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
		}
		return null;
	}
	void setListener(Object listener) {
		this.listener = listener;
	}
	void fireEvent (String event, int code, Object msg) {
		if (listener == null)
			return;
		try {
			// The listener needs a public handleAdmixerInterstitialEvent(Object, String, Integer,
			// Object); the int code is boxed to Integer for it.
			Method mth = listener.getClass().getMethod("handleAdmixerInterstitialEvent", Object.class, String.class, Integer.class, Object.class);
			mth.invoke(listener, this, event, code, msg);
		} catch (Throwable e) {
			// A missing method or an exception thrown by the listener is only printed, so one bad
			// listener never breaks the ad flow.
			e.printStackTrace();
		}
	}
	void loadAd (Activity parent, JSONObject arg) {
		AdConfig info = new AdConfig();

		try {
			// These four keys are required: a missing or mistyped one throws JSONException and
			// reports onFailedToReceiveAd with code 1.
			info.mediaKey = arg.getString("media_key");
			info.adUnitId = arg.getString("adunit_id");
			info.width = arg.getInt("width");
			info.height = arg.getInt("height");
			
			info.closeDelay = 0;
			if (arg.has("close_delay"))
				info.closeDelay = arg.getInt("close_delay");
			if (arg.has("log_level")) {
				// log_level is taken as an index into the LogLevel enum order, so 0 picks its
				// first constant.
				Logger.setLogLevel(Logger.LogLevel.values()[arg.getInt("log_level")]);
			}
			if (arg.has("use_background_alpha")) {
				info.useBackgroundAlpha = arg.getBoolean("use_background_alpha");
			}
			if (arg.has("interstitial_ad_type")) {
				// interstitial_ad_type is likewise an index into AdType order.
				AdType adType = AdType.values()[arg.getInt("interstitial_ad_type")];
				if (adType != null) {
					info.setAdType(adType);
				}
				if (info.adType.equals(AdType.Popup)) {
					JSONObject popupOption = null;
					// popup_option is read only for a Popup type; when absent, null is passed to
					// setPopupOption.
					if (arg.has("popup_option")) {
						popupOption = arg.getJSONObject("popup_option");
					}
					info.setPopupOption(popupOption);
				}
			}
		} catch (JSONException e) {
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial Load Failed : errorCode - 1, errorMsg : Error Parsing Ad Info");
			fireEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
			return;
		}
		loadAd(parent, info);
	}
	void loadAd (Activity parent, AdConfig info) {
		// One load per instance: until stop clears adLoader, further loads are ignored.
		if (adLoader != null) {
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial Already Loaded");
			return;
		}
		adInfo = info;
		// Marks the request as a fullscreen ad of format "banner" before it goes to the loader.
		adInfo.fullscreen = 1;
		adInfo.adFormat = "banner";
		activity = parent;
		adLoader = new HtmlAdLoader(activity.getApplicationContext(), info);
		adLoader.setListener(this);
		// The loader reports back to this object through handleSingleEvent.
		currentInterstitial = this;
		displayFrame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
		// In landscape, store the frame with portrait dimensions
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			displayFrame.set(displayFrame.left, displayFrame.top, displayFrame.bottom, displayFrame.right);
		// The configured width and height are dp, so they are turned into pixels for the view
		// rect; the visible display frame becomes the limit the loader may use.
		int width = DisplayUtils.dpToPx(activity.getApplicationContext(), info.width);
		int height = DisplayUtils.dpToPx(activity.getApplicationContext(), info.height);
		Rect viewRect = new Rect(0, 0, width, height);

		adLoader.setViewRect(viewRect);
		adLoader.setMaxRect(displayFrame);
		adLoader.startRequest();
	}

	@SuppressLint("InlinedApi")
	boolean displayAd () {
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial try to display");
		
		if (!hasAd) {
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial has no ad");
			return false;
		}
		if (displayFired) {
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial is already displayed.");
			return false;
		}
		// hasAd is cleared at once, so each received ad can be shown only once.
		hasAd = false;
		lastOrientation = activity.getRequestedOrientation();
		// The ad is always shown in portrait; stop puts back the saved orientation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		dialog = createAdDialog(adLoader);
		if (adInfo.useBackgroundAlpha) {
			ColorDrawable cd = new ColorDrawable(Color.BLACK);
			// 150 of 255 gives the black backdrop roughly 59% opacity.
			cd.setAlpha(150);
			dialog.getWindow().setBackgroundDrawable(cd);
		}
		// Hardware acceleration is requested only above API 10.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		if (adLoader.config.adType.equals(AdType.Popup)) {
			if (adLoader.config.closeButtonStyle != null) {
				Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial DisableBackKey : "+String.valueOf(adLoader.config.closeButtonStyle.disableBackKey));
				 // For a popup whose close style disables the back key, the back key cannot cancel
				 // the dialog.
				 dialog.setCancelable(!adLoader.config.closeButtonStyle.disableBackKey);
			 }
		}
		dialog.show();
		// Set after show so that stop knows a dialog is up and must restore orientation and
		// dismiss it.
		displayFired = true;
		closeFired = false;
		fireEvent("onDisplayedAd", 0, null);
		// The beacon is enabled on the web view of the loader's first entry, the same view getView
		// puts in the dialog.
		sendBeacon(adLoader.entries.get(0).view);
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial displayed");
		return true;
	}
	void sendBeacon(WebView webView) {
		if (adLoader == null)
			return;
		adLoader.enableSendBeacon(webView);
	}
	void stop() {
		if (adLoader == null)
			return;
		// Orientation is restored only if displayAd changed it; any error from the activity is
		// ignored.
		if (activity != null && displayFired) {
			try {
				activity.setRequestedOrientation(lastOrientation);
			} catch (Throwable e) {
			}
		}
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial stopped");

		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adLoader.stopRequest();
					adLoader = null;
					activity = null;
				}
			});
		adInfo = null;
		hasAd = false;
		displayFired = false;

		if (dialog != null) {
			// Listeners are removed before dismiss so that dismissing does not call back into
			// onDismiss, closeDialog and stop a second time.
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}
		if (showCloseCommand != null) {
			// A pending close-button timer is cancelled so it cannot touch a button of a dismissed
			// dialog.
			showCloseCommand.cancel();
			showCloseCommand = null;
		}
		currentInterstitial = null;
	}
	@Override
	public void handleSingleEvent(int type, int arg1, int arg2, Object data) {
		switch (type) {
		// Type 1 is load completion with arg1 as result code (0 means success) and data as error
		// text; type 2 is a click whose data is the target URL, opened from the host activity.
		case 1:
			handleLoadCompleted(arg1, (String)data);
			break;
		case 2:
			String url = (String)data;
		
			IntentLauncher.openUrl(activity, url);
			fireEvent("onClickedAd", 0, null);
		}
	}
	void handleLoadCompleted(int resultCode, String errorMessage) {
		// Without a listener the result is dropped: hasAd stays false and displayAd then refuses.
		if (listener == null) {
			return;
		}
		if (resultCode == 0) {
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial received ad");
			hasAd = true;
			fireEvent("onReceivedAd", 0, null);
		} else {
			Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial failed to receive ad");
			fireEvent("onFailedToReceiveAd", resultCode, errorMessage);
		}
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial dialog canceled");
		closeDialog();
	}
	void closeDialog () {
		// onClosedAd fires only for a dialog that was shown and not yet reported closed, even when
		// cancel and dismiss both arrive.
		if (displayFired && !closeFired) {
			closeFired = true;
			fireEvent("onClosedAd", 0, null);
		}
		stop();
	}
	@Override
	public void onDismiss(DialogInterface arg0) {
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial dialog dismissed");
		closeDialog();
	}
	@SuppressWarnings("deprecation")
	Dialog createAdDialog(HtmlAdLoader adLoader) {

			// Stores the new dialog in the field as well as returning it. The dialog reports both
			// cancel and dismiss to this object, and both end in closeDialog.
			dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

			dialog.setOnDismissListener(this);
			dialog.setOnCancelListener(this);
			RelativeLayout controlLayout = createControlLayout();
			
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
				dialog.setContentView(controlLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			else
				dialog.setContentView(controlLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// Hide the close button until the configured delay has passed
			if (adInfo.closeDelay != 0 && closeButton != null) {
				closeButton.setVisibility(View.INVISIBLE);
				showCloseCommand = new DelayedCommand(adInfo.closeDelay);
				showCloseCommand.setTag(CID_SHOW_CLOSE);
				// When the delay ends, onCommandCompleted makes the button visible again.
				showCloseCommand.setOnCommandResult(this);
				showCloseCommand.execute();
			}
			return dialog;
		}

	RelativeLayout createControlLayout() {
		Context context = activity.getApplicationContext();
		RelativeLayout layout = new RelativeLayout(context);

		// Basic gets the ad with a corner close button; any other type gets the popup layout with
		// a button strip.
		if (adInfo.adType.equals(AdType.Basic)) {
			makeControlLayout(layout);
		} else {
			makePopupControlLayout(layout);
		}
		return layout;
	}
	ImageButton createCloseButton(boolean pressed) {
		ImageButton closeButton = new ImageButton(activity.getApplicationContext());

		Drawable draw;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			Resources res = activity.getApplicationContext().getResources();

			// The pressed flag picks the pressed or normal close bitmap; below API 4 the
			// constructor without Resources is used.
			draw = new BitmapDrawable(res, pressed ? BitmapResources.getCloseButtonPressed() : BitmapResources.getCloseButton());
		} else {
			draw = new BitmapDrawable(pressed ? BitmapResources.getCloseButtonPressed() : BitmapResources.getCloseButton());
		}
		// SRC_IN keeps only the bitmap's shape and fills it with the gray, so the icon is a
		// uniform gray whatever its colours.
		draw.setColorFilter(Color.parseColor("#a4a4a4"), PorterDuff.Mode.SRC_IN);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setImageDrawable(draw);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _v) {
				closeDialog();
			}
		});
		return closeButton;
	}

	View getView() {
		// Scales the loader's pixel size; the compound assignment truncates to int, e.g. 320 × 1.5
		// gives 480.
		int width = adLoader.viewRect.width(), height = adLoader.viewRect.height();
		float scale = adLoader.getScale();

		width *= scale;
		height *= scale;
		// Index 0 is the first ad entry, the same one whose beacon displayAd enables.
		View view = adLoader.getWebView(0, true);
		FrameLayout.LayoutParams adViewLp = new FrameLayout.LayoutParams(width, height);
		view.setLayoutParams(adViewLp);
		return view;
	}
	void makeControlLayout (RelativeLayout layout) {
		// The ad area is the scaled ad size, centered in the full-window layout.
		int width = adLoader.viewRect.width(), height = adLoader.viewRect.height();
		float scale = adLoader.getScale();

		width *= scale;
		height *= scale;

		Context context = layout.getContext();
		RelativeLayout adPlacement = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(adPlacement, lp);

		// A screen-size factor: 1 for small and normal screens, 1.5 for large, 2 for anything
		// above large.
		int screenSize = (context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		float density = 1f;

		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
			density = 1.5f;
		else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
			density = 2f;

		int width2 = RelativeLayout.LayoutParams.MATCH_PARENT, height2 = RelativeLayout.LayoutParams.MATCH_PARENT;

		lp = new RelativeLayout.LayoutParams(width2, height2);
		adPlacement.addView(getView(), lp);

		// With factor 1.5 these give 22, 7 and 30 dp after the int casts.
		float buttonMargin = (int)(15 * density);
		float subMargin = (int)(5 * density);
		float imgSize = (int)(20 * density);
		int paddingLeft = DisplayUtils.dpToPx(context, buttonMargin), paddingTop = DisplayUtils.dpToPx(context, subMargin), paddingRight = DisplayUtils.dpToPx(context, subMargin), paddingBottom = DisplayUtils.dpToPx(context, buttonMargin);
		// Left and bottom padding use the larger margin and top and right the smaller, so width
		// and height add up the same: the button is square, e.g. 7 + 30 + 22 dp on each side with
		// factor 1.5.
		width2 = DisplayUtils.dpToPx(context, imgSize) + (paddingLeft + paddingRight);
		height2 = DisplayUtils.dpToPx(context, imgSize) + (paddingTop + paddingBottom);

		lp = new RelativeLayout.LayoutParams(width2, height2);
		// Right-aligned with no vertical rule, the button sits in the top-right corner over the
		// ad.
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Kept in the field so createAdDialog can hide it and onCommandCompleted can show it.
		closeButton = createCloseButton(false);
		closeButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		adPlacement.addView(closeButton, lp);
	}
	
	void makePopupControlLayout (RelativeLayout layout) {
		Logger.writeLog(Logger.LogLevel.Debug, "Admixer Interstitial Full Popup");
		Context context = layout.getContext();
		int width = adLoader.viewRect.width(), height = adLoader.viewRect.height();
		float scale = adLoader.getScale();
		width *= scale;
		height *= scale;

		// The strip is 12% of the scaled ad height in pixels, for example 480 gives 57. If that is
		// below 55 × factor dp, it becomes 55 × factor converted from dp.
		int buttonHeight = (int)(height * 0.12);
		// Same screen-size factor as the basic layout: 1, 1.5 for large, 2 above.
		int screenSize = (context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		float density = 1f;

		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
			density = 1.5f;
		else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
			density = 2f;

		if (buttonHeight < DisplayUtils.dpToPx(context, density * 55))
			buttonHeight = DisplayUtils.dpToPx(context, density * 55);
		RelativeLayout adPlacement = new RelativeLayout(context);
		// The container is tall enough for the ad plus the button strip under it.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height + buttonHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(adPlacement, lp);

		RelativeLayout adPlace = new RelativeLayout(context);
		// 204 of 255 is about 80% opaque black behind the ad and strip.
		adPlace.setBackgroundColor(Color.argb(204, 0, 0, 0));
		
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp3.weight = 1;
		lp3.setMargins(0, 0, 0, 0);
		adPlacement.addView(adPlace, lp3);

		// The ad fills the top height pixels, and the strip below it is aligned to the bottom.
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		adPlace.addView(getView(), lp);

		RelativeLayout buttonBorder = new RelativeLayout(context);
		buttonBorder.setBackgroundColor(adLoader.config.closeButtonStyle.getBorderColor());
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(width, buttonHeight);
		lp4.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp4.setMargins(0, 0, 0, 0);
		adPlace.addView(buttonBorder, lp4);
		
		// With a right button, the side padding is 20 × scale; with one button it is (width + 60)
		// / 4 on each side, e.g. width 600 gives 165, which narrows the single button toward the
		// middle.
		int margin = (int)(scale*20);
		
		if (!adLoader.config.closeButtonStyle.useRightButton) {
			margin = (width + 60)/4;
		}
		
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The 20-pixel top and bottom padding keeps the buttons inside the strip's border colour.
		buttonLayout.setPadding(margin, 20, 0, 20);
		
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		buttonBorder.addView(buttonLayout, lp5);

		// The scale is passed as both the density and the scale argument, so border and corner
		// sizes grow with the ad scale.
		Button button = createColorButton(context, scale, scale, adLoader.config.closeButtonStyle.getAdCloseText(), adLoader.config.closeButtonStyle.getAdCloseButtonColor(), false);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The left button reports its own event and then closes like the close button.
				fireEvent("onLeftButtonClicked", 0, null);
				closeDialog();
			}
		});
		// Zero width with weight 1 splits the row evenly when there are two buttons; the same
		// params, including the right margin, are reused for the second one.
		lp3 = new LinearLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp3.weight = 1;
		lp3.setMargins(0, 0, margin, 0);
		buttonLayout.addView(button, lp3);
		// Only a style with useRightButton adds the second button, which uses the app-close text.
		if (adLoader.config.closeButtonStyle.useRightButton) {
			button = createColorButton(context, scale, scale, adLoader.config.closeButtonStyle.getAppCloseText(), adLoader.config.closeButtonStyle.getAppCloseButtonColor(), false);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fireEvent("onRightButtonClicked", 0, null);
					closeDialog();
				}
			});

			buttonLayout.addView(button, lp3);
		}
	}
	@SuppressLint("NewApi")
	Button createColorButton(Context context, float density, float scale, String title, int color, boolean disabled) {
		// Lighter and darker shades of the colour form the gradient; the border is a darker shade,
		// or black when disabled.
		int colorHigh = DisplayUtils.scaleColor(color, 1.36f), colorLow = DisplayUtils.scaleColor(color, 0.88f), colorBorder = disabled ? Color.BLACK : DisplayUtils.scaleColor(color, 0.67f);
		GradientDrawable backgroundRelease = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { colorHigh, colorLow });
		backgroundRelease.setStroke((int)(3 * density), colorBorder);
		backgroundRelease.setCornerRadius(6 * density);
		// The pressed background reverses the gradient, so the button looks pushed in.
		GradientDrawable backgroundPress = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { colorLow, colorHigh });
		backgroundPress.setStroke((int)(3 * density), colorBorder);
		backgroundPress.setCornerRadius(6 * density);
		
		StateListDrawable buttonLayout = new StateListDrawable();
		// The pressed state must be added before the wildcard, since the first matching state wins
		// and the wildcard matches every state.
		buttonLayout.addState(new int[] { android.R.attr.state_pressed }, backgroundPress);
		buttonLayout.addState(StateSet.WILD_CARD, backgroundRelease);
		Button button = new Button(context);
		button.setText(title);
		// Text is black on light colours (luminance above 0.5) and white on dark ones.
		if (DisplayUtils.getLuminance(color) > 0.5f)
			button.setTextColor(Color.BLACK);
		else
			button.setTextColor(Color.WHITE);

		button.setPadding(0, 0, 0, 0);
		// Text size is 15 dip times the screen factor: 15 on normal, 22.5 on large, 30 above.
		int screenSize = (context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		float density2 = 1f;

		if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
			density2 = 1.5f;
		else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
			density2 = 2f;

		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15*density2);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		// setBackground exists only from API 16, so older systems use the deprecated setter.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			button.setBackground(buttonLayout);
		else
			button.setBackgroundDrawable(buttonLayout);
		return button;
	}

	@Override
	public void onCommandCompleted(Command cmd) {
		// Only the close-button timer is handled; once it completes the button appears and the
		// field is cleared so stop has nothing to cancel.
		if (cmd.getTag() == CID_SHOW_CLOSE) {
			closeButton.setVisibility(View.VISIBLE);
			showCloseCommand = null;
		}
	}
}
