/*
 * Declares what every ad network adapter must offer: initAdapter hands it a context, a JSON config
 * and an AdInfo, then loadAd or loadInterstitialAd fills a RelativeLayout. Results and user
 * actions come back through AdAdapterListener.
 */
package com.admixer.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.admixer.ads.AdInfo;

import org.json.JSONObject;

public interface AdAdapter {
    //load ad functions
    void initAdapter(Context context, JSONObject adConfig, AdInfo adInfo);
    String getAdapterName();
    View getView();
    void setLoadOnly(boolean isLoadOnly);
    boolean canLoadOnly();
    /**
     * Returns a boolean that callers can test to see whether the load attempt started.
     */
    boolean loadAd(Activity activity, RelativeLayout container);

    //show Ad Functions
    boolean canInterstitialAd();
    boolean loadInterstitialAd(Activity activity, RelativeLayout container);
    boolean checkEventFire();
    boolean show();
    boolean canPopupAd();
    boolean onShownFired();

    //api returning functions
    JSONObject getAdData();
    boolean isSupportInterstitialClose();

    //close those resources
    void closeAdapter();

    //listener Info
    void setAdAdapterListener(AdAdapterListener adapterListener);
    //listener
    interface AdAdapterListener {
        /**
         * Each callback passes getAdapterName(), so one listener can serve several adapters and
         * tell them apart.
         */
        void onAdReceived(String adapterName);

        void onAdReceiveAdFailed(String adapterName, int errCode, String errMsg);

        void onInterstitialAdClosed(String adapterName);

        void onInterstitialAdShown(String adapterName);

        void onInterstitialAdClick(String adapterName);

        void onLeftClicked(String adapterName);
        void onRightClicked(String adapterName);
    }
}
