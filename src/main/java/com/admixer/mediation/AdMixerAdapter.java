/*
 * Loads a banner or an interstitial in two stages. loadAd or loadInterstitialAd stores the
 * activity and container, sets isInterstitial to 0 or 1 and starts an AdvertisingIdCommand, and
 * onCommandCompleted then builds the matching ad object. Every instruction to that object goes
 * through sendCommand, which picks adView or interstitial by whichever is set, so the field must
 * be assigned before any command is sent. Results come back as named events to the two handle
 * methods, which turn them into the base class fire callbacks. hasAd links the interstitial
 * received event to show, and closeAdapter stops the ad object and cancels a pending lookup.
 */
package com.admixer.mediation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;
import com.admixer.common.AdConfigManager;
import com.admixer.common.ConfigLoader;
import com.admixer.common.Logger;
import com.admixer.common.Logger.LogLevel;
import com.admixer.common.command.Command;
import com.admixer.common.command.AdvertisingIdCommand;
import com.admixer.core.AXAdInterstitial;
import com.admixer.core.AXAdView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mediation adapter that drives an AXAdView banner or an AXAdInterstitial only through their
 * sendCommand(int, Object, Object) method. Loading first runs an AdvertisingIdCommand, and the ad
 * object is created only when that command completes.
 */
public class AdMixerAdapter extends BaseAdAdapter implements Command.OnCommandCompletedListener {
    // command names
    final static int CMD_SET_LISTENER = 0x01;
    /**
     * Codes passed as commandName to sendCommand; CMD_SET_LISTENER above is 0x01.
     */
    final static int CMD_SET_PARENT_RECT = 0x02;
    final static int CMD_SET_LOAD_AD = 0x03;
    final static int CMD_STOP = 0x04;
    final static int CMD_DISPLAY_AD = 0x05;
    final static int CMD_GET_AD_DATA = 0x06;

    // events
    final static String EVT_AD_RECEIVED = "onReceivedAd";
    /**
     * Matched with equals against eventName in the two handle methods, as EVT_AD_RECEIVED above
     * is.
     */
    final static String EVT_AD_RECEIVE_FAILED = "onFailedToReceiveAd";
    final static String EVT_AD_CLOSED = "onClosedAd";
    final static String EVT_AD_DISPLAYED = "onDisplayedAd";
    final static String EVT_AD_CLICKED = "onClickedAd";
    final static String EVT_AD_LEFT_BUTTON_CLICKED = "onLeftButtonClicked";
    final static String EVT_AD_RIGHT_BUTTON_CLICKED = "onRightButtonClicked";

    /**
     * Set only on the banner path by createAdView; sendCommand targets it ahead of interstitial
     * when both are set.
     */
    View adView;
    /**
     * Set by an interstitial received event and cleared by show before it displays, so each
     * received ad can be shown at most once.
     */
    boolean hasAd = false;

    /**
     * Held as Object and reached only by reflection in sendCommand.
     */
    Object interstitial;

    Activity baseActivity;
    RelativeLayout parentAdView;

    /**
     * Pending advertising-id lookup; nulled on completion or close, and onCommandCompleted acts
     * only when the sender is this same instance.
     */
    AdvertisingIdCommand adIdCommand;

    @Override
    public void initAdapter(Context context, JSONObject adConfig, AdInfo adInfo) {
        super.initAdapter(context, adConfig, adInfo);
    }

    /**
     * Looks up sendCommand(int, Object, Object) by reflection on adView, or on interstitial when
     * adView is null, and returns its result. Any failure, including a missing method, is printed
     * and yields null, as does having neither object set.
     */
    Object sendCommand(int commandName, Object p1, Object p2) {
        Object r = null;

        if (adView != null) {
            try {
                r = adView.getClass().getMethod("sendCommand", int.class, Object.class, Object.class).invoke(adView, commandName, p1, p2);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (interstitial != null) {
            try {
                r = interstitial.getClass().getMethod("sendCommand", int.class, Object.class, Object.class).invoke(interstitial, commandName, p1, p2);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return r;
    }

    @Override
    public JSONObject getAdData()
    {
        if (adView != null) {
            // Both branches send the same command; the checks only make sure some ad object
            // exists, because sendCommand chooses the target itself.
            return (JSONObject) sendCommand(CMD_GET_AD_DATA, null,null);
        } else if (interstitial != null) {
            return (JSONObject) sendCommand(CMD_GET_AD_DATA, null,null);
        }

        return null;
    }

    @Override
    public boolean loadAd(Activity activity, RelativeLayout adView) {
        Logger.writeLog(LogLevel.Debug, "[Admixer] start banner");
        // Without an ad unit id nothing starts and the caller gets false.
        if (adInfo.adunitId == null) return false;

        // onCommandCompleted reads isInterstitial to decide which object to build.
        isInterstitial = 0;
        adformat = "banner";

        baseActivity = activity;
        parentAdView = adView;

        // No ad object is made here; loading continues in onCommandCompleted once this command
        // reports back, so true only means the lookup started.
        adIdCommand = new AdvertisingIdCommand(activity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();

        return true;
    }

    @Override
    public boolean loadInterstitialAd(Activity activity, RelativeLayout adView) {
        Logger.writeLog(LogLevel.Debug, "[Admixer] start interstitial");
        if (adInfo.adunitId == null) return false;

        isInterstitial = 1;
        adformat = "banner";

        baseActivity = activity;
        parentAdView = adView;

        adIdCommand = new AdvertisingIdCommand(activity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();

        return true;
    }

    @Override
    public void closeAdapter() {
        // Stops whichever ad object exists before dropping it, then cancels a lookup still in
        // flight; nulling adIdCommand makes a late completion fail the identity check in
        // onCommandCompleted.
        super.closeAdapter();
        Logger.writeLog(LogLevel.Debug, "[Admixer] close Adapter");

        if (adView != null) {
            Logger.writeLog(LogLevel.Debug, "[Admixer] stop banner");

            sendCommand(CMD_STOP, null, null);
            adView = null;
        }

        if (interstitial != null) {
            Logger.writeLog(LogLevel.Debug, "[Admixer] stop interstitial");
            sendCommand(CMD_STOP, null, null);
            interstitial = null;
        }

        if (adIdCommand != null) {
            adIdCommand.cancel();
            adIdCommand = null;
        }
    }

    @Override
    public String getAdapterName() {
        return "admixerrtb";
    }

    /**
     * Builds the load request. Any exception ends filling early and the partial object is
     * returned; ad_data comes from getAdData, so it is null unless an ad object is already set.
     */
    JSONObject getCommonAdInfo() {
        JSONObject data = new JSONObject();

        try {
            // common info
            data.put("media_key", AdConfigManager.getInstance().mediaKey);
            data.put("adunit_id", adInfo.adunitId);
            data.put("width", getWidth());
            data.put("height", getHeight());
            data.put("log_level", Logger.getLogLevel().ordinal());
            data.put("ad_data", getAdData());
        } catch (Exception e) {
        }

        return data;
    }

    boolean createAdView() {
        // Assigned before any command so that sendCommand targets this view; it also means
        // getCommonAdInfo below asks this fresh view for ad_data.
        adView = new AXAdView(baseActivity.getApplicationContext());
        if (adView == null) {
            return false;
        }

        JSONObject info = getCommonAdInfo();

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Hidden until the received event makes it visible.
        adView.setVisibility(View.GONE);

        // set parent ad rect
        Rect drawingRect = new Rect();
        ((View)parentAdView.getParent()).getGlobalVisibleRect(drawingRect);
        // Sends the on-screen rect of parentAdView's parent, not of parentAdView itself; the cast
        // requires that parent to be a View.
        sendCommand(CMD_SET_PARENT_RECT, drawingRect, null);

        // add view to parent ad
        parentAdView.addView(adView, p);

        // set ad listener
        sendCommand(CMD_SET_LISTENER, this, null);

        // call load ad
        sendCommand(CMD_SET_LOAD_AD, info, null);

        return true;
    }

    boolean createInterstitialAdView() {
        // Assigned first so that sendCommand and getAdData reach this interstitial.
        interstitial = new AXAdInterstitial();
        if (interstitial == null) {
            return false;
        }

        JSONObject info = getCommonAdInfo();

        // popup option
        JSONObject popupOption = new JSONObject();

        //popup 설정
        if (adInfo.getInterstitialAdType().equals(AdInfo.InterstitialAdType.Popup)
                && adInfo.popupAdOption != null)
        {
            // Only built for Popup interstitials that have options; the two flags are always
            // written, while each text or color key is left out when null.
            try {
                popupOption.put("disable_backKey", adInfo.popupAdOption.isDisableBackKey);
                popupOption.put("use_right_button", adInfo.popupAdOption.isUseRightButton);

                if (adInfo.popupAdOption.leftButtonText != null)
                    popupOption.put("left_button_text", adInfo.popupAdOption.leftButtonText);

                if (adInfo.popupAdOption.leftButtonColor != null)
                    popupOption.put("left_button_color", adInfo.popupAdOption.leftButtonColor);

                if (adInfo.popupAdOption.rightButtonText != null)
                    popupOption.put("right_button_text", adInfo.popupAdOption.rightButtonText);

                if (adInfo.popupAdOption.rightButtonColor != null)
                    popupOption.put("right_button_color", adInfo.popupAdOption.rightButtonColor);

                if (adInfo.popupAdOption.buttonFrameColor != null)
                    popupOption.put("button_frame_color", adInfo.popupAdOption.buttonFrameColor);


                // put popup option
                info.put("popup_option", popupOption);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // Added for every interstitial type; the type is sent as its enum ordinal, so
            // reordering InterstitialAdType changes the number sent.
            info.put("close_delay", ConfigLoader.getInstance().closeDelayMs);
            info.put("interstitial_ad_type", adInfo.getInterstitialAdType().ordinal());
            info.put("use_background_alpha", adInfo.isUseBackgroundAlpha);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // set ad listener
        sendCommand(CMD_SET_LISTENER, this, null);

        // call load ad
        sendCommand(CMD_SET_LOAD_AD, baseActivity, info);
        // The load command above carries the activity as p1 and the request as p2, and no parent
        // rect is sent for interstitials.
        return true;
    }

    @Override
    public View getView() {
        // Stays null on the interstitial path, which never assigns adView.
        return adView;
    }

    @Override
    public boolean isSupportInterstitialClose() {
        return true;
    }

    @Override
    public boolean canLoadOnly()
    {
        return true;
    }

    @Override
    public boolean canPopupAd()
    {
        return true;
    }

    @Override
    public boolean show()
    {
        boolean result = false;
        try {
            Logger.writeLog(LogLevel.Debug, "[Admixer] show interstitial called");
            if( hasAd == false )
            {
                Logger.writeLog(LogLevel.Debug, "[Admixer] has no ad");
                return false;
            }
            // Cleared before displaying, so the ad counts as used even if the display command
            // fails.
            hasAd = false;

            // A null result from sendCommand cannot be unboxed; the exception is caught below and
            // show returns false.
            result =  (boolean) sendCommand(CMD_DISPLAY_AD, null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Logs every event first; names other than those compared below have no further effect. The
     * failure branch expects a String message and a non-null errorCode, and banner clicks are only
     * logged, with no callback fired.
     */
    public void handleAdmixerBannerEvent (Object sender, String eventName, Integer errorCode, Object message) {
        Logger.writeLog(LogLevel.Debug, "[Admixer] handleAdmixerBannerEvent - "
                + ", Event : " + eventName
                + ", intParam : " + errorCode
                + ", objParam : " + message
                 );
        if (eventName.equals(EVT_AD_RECEIVED)) {
            Logger.writeLog(LogLevel.Debug, "[Admixer] received banner");

            // Reveals the view hidden in createAdView before reporting success.
            adView.setVisibility(View.VISIBLE);
            fireOnAdReceived();
        } else if (eventName.equals(EVT_AD_RECEIVE_FAILED)) {
            Logger.writeLog(LogLevel.Debug, "[Admixer] banner error : " + (String) message + "(" + errorCode.intValue() + ")");
            fireOnAdReceiveAdFailed(AdMixer.AX_ERR_ADAPTER, (String) message);
        } else if (eventName.equals(EVT_AD_CLICKED)) {
            Logger.writeLog(LogLevel.Debug, "[Admixer] banner clicked");
        }

    }

    public void handleAdmixerInterstitialEvent (Object sender, String eventName, Integer errorCode, Object message) {
        Logger.writeLog(LogLevel.Debug, "[Admixer] handleAdmixerInterstitialEvent - "
                + ", Event : " + eventName
                + ", intParam : " + errorCode
                + ", objParam : " + message
        );
        if (eventName.equals(EVT_AD_RECEIVED)) {
            Logger.writeLog(LogLevel.Debug, "[Admixer] received interstitial");
            // Marks the ad ready and, unless the caller asked to load only, shows it straight
            // away; with loadOnly set, show is left to the caller.
            hasAd = true;
            fireOnAdReceived();

            if( loadOnly == false ) {
                show();
            }
        } else if (eventName.equals(EVT_AD_RECEIVE_FAILED)) {
            Logger.writeLog(LogLevel.Debug, "[Admixer] interstitial error : " + (String) message + "(" + errorCode.intValue() + ")");
            // Every failure is reported as AX_ERR_ADAPTER; the event's own code only reaches the
            // log.
            fireOnAdReceiveAdFailed(AdMixer.AX_ERR_ADAPTER, (String) message);
        } else if (eventName.equals(EVT_AD_DISPLAYED)) {
            Logger.writeLog(LogLevel.Debug, "[Admixer] interstitial displayed");
            fireOnInterstitialAdShown();
        } else if (eventName.equals(EVT_AD_CLICKED)) {
            Logger.writeLog(LogLevel.Debug, "[Admixer] interstitial clicked");
            fireOnInterstitialAdClick();
        } else if (eventName.equals(EVT_AD_CLOSED)) {
            Logger.writeLog(LogLevel.Debug, "[Admixer] interstitial closed");
            fireOnInterstitialAdClosed();
        } else if (eventName.equals(EVT_AD_LEFT_BUTTON_CLICKED)) {
            Logger.writeLog(LogLevel.Debug, "[Admixer] interstitial Left Button clicked");
            fireOnLeftClicked();
        } else if (eventName.equals(EVT_AD_RIGHT_BUTTON_CLICKED)) {
            Logger.writeLog(LogLevel.Debug, "[Admixer] interstitial Right Button clicked");
            fireOnRightClicked();
        }
    }

    @Override
    public void onCommandCompleted(Command sender) {
        // The identity check ignores completions from any command other than the current one.
        if( sender == adIdCommand ) {
            Logger.writeLog(LogLevel.Verbose, "[Admixer] GetAdId result : " + adIdCommand.getErrorCode());

            // Cleared before building, so a later closeAdapter has no lookup left to cancel.
            adIdCommand = null;

            // 0, set by loadAd, builds the banner; any other value builds the interstitial.
            if( isInterstitial == 0 )
            {
                createAdView();
            }
            else
            {
                createInterstitialAdView();
            }
        }
    }
}
