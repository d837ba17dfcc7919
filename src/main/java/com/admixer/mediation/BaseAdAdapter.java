/*
 * Gives adapters shared state and default answers, and leaves loading and naming to subclasses.
 * initAdapter must come first: it stores the config that the fire helpers test, and it ensures
 * keyInfo is never null. Subclasses report through the protected fire helpers. Received and failed
 * share one flag, so only the first result reaches the listener. Shown and closed each fire at
 * most once. After closeAdapter those four go silent, while click events keep firing.
 */
package com.admixer.mediation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.admixer.ads.AdInfo;
import com.admixer.common.AdConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAdAdapter implements AdAdapter {
    /**
     * Shared by fireOnAdReceived, fireOnAdReceiveAdFailed and checkEventFire, and nothing here
     * resets it. For example, a failure reported after a success is dropped.
     */
    protected boolean isResultFired = false;
    protected boolean onInterstitialAdClosed = false;
    protected Context context;
    protected AdAdapterListener listener;
    protected JSONObject adConfig;
    protected boolean loadOnly = false;
    protected boolean onShownFired = false;
    protected boolean loadResult = false;

    protected AdInfo adInfo;
    protected int isInterstitial;
    protected String adformat;
    protected JSONObject keyInfo;

    @Override
    public void initAdapter(Context context, JSONObject config, AdInfo adInfo) {
        this.context = context;
        this.adConfig = config;
        this.adInfo = adInfo;
        try{
            // A missing "key_info" key or text that fails to parse throws JSONException. It is
            // swallowed here, and the null check below covers it.
            String keyInfoStr = config.getString("key_info");
            if(keyInfoStr.length() > 0) {
                keyInfo = new JSONObject(keyInfoStr);
            }
        }catch (JSONException ex) {}
        // An empty, absent or invalid key_info all end as an empty object, so subclasses can read
        // keyInfo without null checks.
        if(keyInfo == null) {
            keyInfo = new JSONObject();
        }
    }

    @Override
    public abstract boolean loadAd(Activity activity, RelativeLayout container);

    @Override
    public abstract boolean loadInterstitialAd(Activity activity, RelativeLayout container);

    @Override
    public void setLoadOnly(boolean isLoadOnly) {
        this.loadOnly = isLoadOnly;
    }

    @Override
    public boolean canInterstitialAd() {
        return true;
    }

    @Override
    public boolean canPopupAd() {
        return false;
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public abstract boolean canLoadOnly();

    @Override
    public abstract String getAdapterName();

    @Override
    public abstract View getView();

    @Override
    public JSONObject getAdData() {
        return null;
    }

    @Override
    public boolean checkEventFire() {
        // Marks the result as handled, so any later received or failed event is suppressed. The
        // method itself always reports false.
        this.isResultFired = true;
        return false;
    }

    @Override
    public void closeAdapter() {
        // Clearing adConfig is what makes the guarded fire helpers return early after closing.
        this.context = null;
        this.adConfig = null;
    }

    @Override
    public void setAdAdapterListener(AdAdapterListener adapterListener) {
        this.listener = adapterListener;
    }


    @Override
    public boolean onShownFired() {
        // Reflects whether fireOnInterstitialAdShown has already notified the listener.
        return onShownFired;
    }

    @Override
    public boolean isSupportInterstitialClose() {
        return false;
    }

    public int getWidth() {
        // adInfo is dereferenced, so this throws NullPointerException if initAdapter has not run.
        // The size is looked up by ad unit id.
        return AdConfigManager.getInstance().getWidth(adInfo.adunitId);
    }
    public int getHeight() {
        return AdConfigManager.getInstance().getHeight(adInfo.adunitId);
    }
    /******************************************************
     * Event Fired section
     *****************************************************/
    protected void fireOnAdReceived() {
        if(adConfig == null)
            return;
        if(isResultFired == true)
            return;
        isResultFired = true;
        // Copies the field into a local so the null test and the call use the same reference, even
        // if setAdAdapterListener runs in between.
        AdAdapterListener tempListener = null;
        if((tempListener = this.listener) != null) {
            tempListener.onAdReceived(getAdapterName());
        }
    }

    protected void fireOnAdReceiveAdFailed(int errCode, String errMsg) {
        if(adConfig == null)
            return;

        if(isResultFired == true)
            return;

        isResultFired = true;
        AdAdapterListener tempListener = null;
        if((tempListener = this.listener) != null) {
            tempListener.onAdReceiveAdFailed(getAdapterName(), errCode, errMsg);
        }
    }

    protected void fireOnInterstitialAdClosed() {
        if(adConfig == null)
            return;
        // Separate from isResultFired, so a close can still be reported after a load result.
        if(onInterstitialAdClosed == true)
            return;
        onInterstitialAdClosed = true;
        AdAdapterListener tempListener = null;
        if((tempListener = this.listener) != null) {
            tempListener.onInterstitialAdClosed(getAdapterName());
        }
    }

    protected void fireOnInterstitialAdShown() {
        if(adConfig == null)
            return;
        if(onShownFired == true)
            return;
        onShownFired = true;
        AdAdapterListener tempListener = null;
        if((tempListener = this.listener) != null) {
            tempListener.onInterstitialAdShown(getAdapterName());
        }
    }

    /**
     * No adConfig or once guard here, so every click is forwarded, even after closeAdapter.
     */
    protected void fireOnInterstitialAdClick() {
        AdAdapterListener tempListener = null;
        if((tempListener = this.listener) != null) {
            tempListener.onInterstitialAdClick(getAdapterName());
        }
    }

    protected void fireOnLeftClicked(){
        AdAdapterListener tempListener = null;
        if((tempListener = this.listener) != null) {
            tempListener.onLeftClicked(getAdapterName());
        }
    }

    protected void fireOnRightClicked(){
        AdAdapterListener tempListener = null;
        if((tempListener = this.listener) != null) {
            tempListener.onRightClicked(getAdapterName());
        }
    }

    /**
     * Routes to the same listener methods as fireOnLeftClicked and fireOnRightClicked, so the
     * listener cannot tell interstitial buttons from other left or right clicks.
     */
    protected void fireOnInterstitialLeftButtonClicked(){
        AdAdapterListener tempListener = null;
        if((tempListener = this.listener) != null) {
            tempListener.onLeftClicked(getAdapterName());
        }
    }

    protected void fireOnInterstitialRightButtonClicked(){
        AdAdapterListener tempListener = null;
        if((tempListener = this.listener) != null) {
            tempListener.onRightClicked(getAdapterName());
        }
    }

    /**
     * Nothing in this class assigns loadResult, so this returns false unless a subclass sets it.
     */
    public boolean loadResult() {
        return this.loadResult;
    }
}
