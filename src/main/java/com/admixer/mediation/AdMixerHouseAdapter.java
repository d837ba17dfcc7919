/*
 * Loads a banner through HouseAdView or an interstitial through HouseAdInterstitial in two stages.
 * loadAd or loadInterstitialAd stores the activity and container, sets isInterstitial and starts
 * an AdvertisingIdCommand, and onCommandCompleted builds the matching object. Every instruction
 * goes through the reflective sendCommand, which targets adView first and interstitial otherwise.
 * Events come back by name to handleHouseBannerEvent or handleHouseInterstitialEvent, which fire
 * the base class callbacks, while hasAd ties the interstitial received event to show. Unlike
 * AdMixerAdapter, loading does not check the ad unit id and the request carries no ad_data.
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
import com.admixer.common.Logger;
import com.admixer.common.Logger.LogLevel;
import com.admixer.common.command.Command;
import com.admixer.common.command.AdvertisingIdCommand;
import com.admixer.core.HouseAdInterstitial;
import com.admixer.core.HouseAdView;

import org.json.JSONObject;

/**
 * Shares its command codes and state fields with AdMixerAdapter but knows five events, with no
 * left or right button events.
 */
public class AdMixerHouseAdapter extends BaseAdAdapter implements Command.OnCommandCompletedListener {
    // command names
    final static int CMD_SET_LISTENER = 0x01;
    /**
     * Codes passed as commandName to sendCommand, with the same values AdMixerAdapter uses.
     */
    final static int CMD_SET_PARENT_RECT = 0x02;
    final static int CMD_SET_LOAD_AD = 0x03;
    final static int CMD_STOP = 0x04;
    final static int CMD_DISPLAY_AD = 0x05;
    final static int CMD_GET_AD_DATA = 0x06;

    // events
    final static String EVT_AD_RECEIVED = "onReceivedAd";
    /**
     * Compared with equals against eventName in the two handle methods.
     */
    final static String EVT_AD_RECEIVE_FAILED = "onFailedToReceiveAd";
    final static String EVT_AD_CLOSED = "onClosedAd";
    final static String EVT_AD_DISPLAYED = "onDisplayedAd";
    final static String EVT_AD_CLICKED = "onClickedAd";

    /**
     * Set only by createAdView; getView returns it only on the banner path.
     */
    View adView;
    /**
     * Set by the interstitial received event and cleared by show, so one received ad can be shown
     * at most once.
     */
    boolean hasAd = false;

    Object interstitial;

    Activity baseActivity;
    RelativeLayout parentAdView;

    AdvertisingIdCommand adIdCommand;

    @Override
    public boolean isSupportInterstitialClose() {
        return true;
    }

    /**
     * Calls sendCommand(int, Object, Object) by reflection on adView, or on interstitial when
     * adView is null; any failure, or having no target, returns null.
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
        // Both branches send the same command; sendCommand itself chooses the target.
        if (adView != null) {
            return (JSONObject) sendCommand(CMD_GET_AD_DATA, null,null);
        } else if (interstitial != null) {
            return (JSONObject) sendCommand(CMD_GET_AD_DATA, null,null);
        }

        return null;
    }

    @Override
    public void initAdapter(Context context, JSONObject adConfig, AdInfo adInfo) {
        super.initAdapter(context, adConfig, adInfo);
    }

    @Override
    public void closeAdapter() {
        super.closeAdapter();
        Logger.writeLog(LogLevel.Debug, "[House] close Adapter");

        // CMD_STOP is sent before each reference is dropped, because sendCommand has no target
        // once both fields are null.
        if (adView != null) {
            Logger.writeLog(LogLevel.Debug, "[House] stop banner");

            sendCommand(CMD_STOP, null, null);
            adView = null;
        }

        if (interstitial != null) {
            Logger.writeLog(LogLevel.Debug, "[House] stop interstitial");
            sendCommand(CMD_STOP, null, null);
            interstitial = null;
        }

        // As in AdMixerAdapter: a late completion after close creates no ad object.
        if (adIdCommand != null) {
            adIdCommand.cancel();
            adIdCommand = null;
        }
    }

    @Override
    public boolean loadAd(Activity activity, RelativeLayout adView) {

        // No ad unit id check here, so true only means the lookup started.
        baseActivity = activity;
        parentAdView = adView;

        isInterstitial = 0;
        adformat = "banner";

        adIdCommand = new AdvertisingIdCommand(activity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();

        return true;
    }

    @Override
    public boolean loadInterstitialAd(Activity activity, RelativeLayout adView) {
        baseActivity = activity;
        parentAdView = adView;

        // 1 sends onCommandCompleted to createInterstitialAdView.
        isInterstitial = 1;
        adformat = "banner";

        adIdCommand = new AdvertisingIdCommand(activity, null, false, 0);
        adIdCommand.setOnCommandResult(this);
        adIdCommand.execute();

        return true;
    }

    @Override
    public String getAdapterName() {
        return "admixer";
    }

    /**
     * Same request keys as AdMixerAdapter minus ad_data; an exception stops filling and the
     * partial object is returned.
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
        } catch (Exception e) {
        }

        return data;
    }

    boolean createAdView() {
        // Built from the adapter's context rather than the activity, and assigned first so later
        // commands reach it.
        adView = new HouseAdView(context);
        if (adView == null) {
            return false;
        }

        // Any exception from layout, attaching or the commands makes createAdView return false.
        try {
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            p.addRule(RelativeLayout.CENTER_IN_PARENT);

            // Centred in the container and attached before the parent rect is read, the reverse of
            // AdMixerAdapter's order.
            adView.setLayoutParams(p);
            adView.setVisibility(View.GONE);

            // add ad view to parent ad view
            parentAdView.addView(adView);

            // get info
            JSONObject info = getCommonAdInfo();

            // set parent ad rect
            Rect drawingRect = new Rect();
            ((View)parentAdView.getParent()).getGlobalVisibleRect(drawingRect);
            // Sends the global visible rect of the container's parent, which must be a View for
            // the cast above.
            sendCommand(CMD_SET_PARENT_RECT, drawingRect, null);

            // set ad listener
            sendCommand(CMD_SET_LISTENER, this, null);

            // call load ad
            sendCommand(CMD_SET_LOAD_AD, info, null);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    boolean createInterstitialAdView() {
        // Assigned first so sendCommand reaches it; use_background_alpha is the only key added to
        // the common request.
        interstitial = new HouseAdInterstitial();
        if (interstitial == null) {
            return false;
        }

        try {
            // get info
            JSONObject info = getCommonAdInfo();
            info.put("use_background_alpha", adInfo.isUseBackgroundAlpha);

            // set ad listener
            sendCommand(CMD_SET_LISTENER, this, null);

            // call load ad
            sendCommand(CMD_SET_LOAD_AD, baseActivity, info);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Logs every event first; only received and failed do more, and banner clicks fire no
     * callback. The failure branch expects a String message and a non-null errorCode.
     */
    public void handleHouseBannerEvent (Object sender, String eventName, Integer errorCode, Object message) {
        Logger.writeLog(LogLevel.Debug, "[House] handleHouseBannerEvent - "
                        + ", Event : " + eventName
                        + ", intParam : " + errorCode
                        + ", objParam : " + message
        );
        if (eventName.equals(EVT_AD_RECEIVED)) {
            Logger.writeLog(LogLevel.Debug, "[House] received banner");

            // Reveals the view hidden in createAdView before reporting success.
            adView.setVisibility(View.VISIBLE);
            fireOnAdReceived();
        } else if (eventName.equals(EVT_AD_RECEIVE_FAILED)) {
            Logger.writeLog(LogLevel.Debug, "[House] banner error : " + (String) message + "(" + errorCode.intValue() + ")");
            fireOnAdReceiveAdFailed(AdMixer.AX_ERR_ADAPTER, (String) message);
        } else if (eventName.equals(EVT_AD_CLICKED)) {
            Logger.writeLog(LogLevel.Debug, "[House] banner clicked");
        }
    }

    public void handleHouseInterstitialEvent (Object sender, String eventName, Integer errorCode, Object message) {
        Logger.writeLog(LogLevel.Debug, "[House] handleHouseInterstitialEvent - "
                        + ", Event : " + eventName
                        + ", intParam : " + errorCode
                        + ", objParam : " + message
        );
        if (eventName.equals(EVT_AD_RECEIVED)) {
            Logger.writeLog(LogLevel.Debug, "[House] received interstitial");
            // Marks the ad ready and shows it at once unless loadOnly is set, in which case the
            // caller must call show.
            hasAd = true;
            fireOnAdReceived();

            if( loadOnly == false ) {
                show();
            }
        } else if (eventName.equals(EVT_AD_RECEIVE_FAILED)) {
            Logger.writeLog(LogLevel.Debug, "[House] interstitial error : " + (String) message + "(" + errorCode.intValue() + ")");
            // Failures always report AX_ERR_ADAPTER; the event's code only appears in the log.
            fireOnAdReceiveAdFailed(AdMixer.AX_ERR_ADAPTER, (String) message);
        } else if (eventName.equals(EVT_AD_DISPLAYED)) {
            Logger.writeLog(LogLevel.Debug, "[House] interstitial displayed");
            fireOnInterstitialAdShown();
        } else if (eventName.equals(EVT_AD_CLICKED)) {
            Logger.writeLog(LogLevel.Debug, "[House] interstitial clicked");
            fireOnInterstitialAdClick();
        } else if (eventName.equals(EVT_AD_CLOSED)) {
            Logger.writeLog(LogLevel.Debug, "[House] interstitial closed");
            fireOnInterstitialAdClosed();
        }
    }

    @Override
    public void onCommandCompleted(Command sender) {
        // Completions from any command other than the current lookup are ignored.
        if( sender == adIdCommand ) {
            // Cleared before building, so closeAdapter afterwards has no lookup to cancel.
            adIdCommand = null;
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

    @Override
    public View getView() {
        // Interstitials have no view to place, so null is returned for them.
        if( isInterstitial == 0 )
        {
            return adView;
        }

        return null;
    }

    @Override
    public boolean canLoadOnly()
    {
        return true;
    }

    @Override
    public boolean show()
    {
        boolean result = false;
        try {
            Logger.writeLog(LogLevel.Debug, "[House] show interstitial called");
            if( hasAd == false )
            {
                Logger.writeLog(LogLevel.Debug, "[House] has no ad");
                return false;
            }
            // Cleared before the display command, so a failed display still uses up the ad.
            hasAd = false;

            // A null result cannot be unboxed; the exception is caught below and show returns
            // false.
            result =  (boolean) sendCommand(CMD_DISPLAY_AD, null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }
}
