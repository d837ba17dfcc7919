/*
 * Loads interstitials through mediation adapters and relays their events to the app's listener.
 * loadModule picks the next adapter, resets the per-load flags and starts the load timeout. The
 * chosen adapter loads into this view and calls back through the onInterstitial and
 * onLeft/RightClicked methods, which forward to the listener. showAd and closeAd act on
 * currentAdapter, while closeLastAdapter and release act on loadingAdapter.
 */
package com.admixer.ads;

import android.app.Activity;
import android.content.Context;

import com.admixer.common.Constants;
import com.admixer.common.Logger;
import com.admixer.mediation.AdAdapter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class InterstitialAdView extends BaseAdView {
    /**
     * Held weakly, so this view never keeps the app's listener alive; once the listener is
     * collected, every callback is dropped without notice.
     */
    WeakReference<InterstitialAdListener> listenerRef;
    /**
     * Lets the close report fire once per load; loadModule clears it.
     */
    boolean closed = false;

	public InterstitialAdView(Context context) {
		super(context);
	}


    @Override
    protected String getAdformat() {
        return Constants.ADFORMAT_BANNER;
    }

    @Override
    protected int isInterstitial() {
        return 1;
    }

    public void setAdViewListener(InterstitialAdListener adViewListener) {
        listenerRef = new WeakReference<InterstitialAdListener>(adViewListener);
    }

    public void release() {
        stopLoad();
        closeLastAdapter();
    }

    public boolean showAd() {
        // False when no adapter has loaded; otherwise whatever the adapter's show returns.
        return currentAdapter == null ? false :currentAdapter.show();
    }

    public void closeAd() {
        // Only an adapter that supports closing and has already reported its show gets closed;
        // otherwise the call does nothing.
        if(currentAdapter != null && currentAdapter.isSupportInterstitialClose() && currentAdapter.onShownFired()) {
            Logger.writeLog(Logger.LogLevel.Debug, "Interstitial Ad will closed ( " + currentAdapter + " )");
            currentAdapter.closeAdapter();
            // Should the adapter also report its own close, the closed flag turns that second
            // report away.
            onInterstitialAdClosed(currentAdapter.getAdapterName());
        }
    }


    @Override
    protected boolean loadAdapter(AdAdapter adapter, Activity activity) {
        return adapter.loadInterstitialAd(activity, this);
    }


    @Override
    protected void initAdControl() {
        // 배너용 구성이라서 여기서 별도 다른 처리 하지 않는다.
    }

    @Override
    protected void fireOnAdReceived(String adapterName) {
        // Listeners get null in place of the InterstitialAd object, here and in the other
        // callbacks of this class.
        if(listenerRef == null) return;
        InterstitialAdListener listener = listenerRef.get();
        if(listener != null) {
            listener.onInterstitialAdReceived(adapterName, null);
        }
    }

    @Override
    protected void fireOnAdFailedToReceive(int errorNo, String msg) {
        if(listenerRef == null) return;
        InterstitialAdListener listener = listenerRef.get();
        if(listener != null) {
            listener.onInterstitialAdFailedToReceive(errorNo, msg, null);
        }
    }

    @Override
    protected void fireOnAdClicked(String adapterName) {
    }


    @Override
    protected void fireOnAdapterFailed(String adapterName, String msg) {
        if(listenerRef == null) return;
        InterstitialAdListener listener = listenerRef.get();
        // 리스너에 구현되어 있을 때만 호출한다.
        try {
            if (listener != null) {
                // The method is looked up by name because it is not part of
                // InterstitialAdListener; a listener without it throws, and the catch drops that.
                // Only msg is passed, not adapterName.
                Method m = listener.getClass().getMethod("onInterstitialAdapterFailed", new Class[]{String.class});
                m.invoke(listener, msg);
            }
        } catch (Throwable e) {
        }
    }


    protected void fireOnAdShown(String adapterName) {
        if(listenerRef == null) return;
        InterstitialAdListener listener = listenerRef.get();
        if(listener != null) {
            listener.onInterstitialAdShown(adapterName, null);
        }
    }

    @Override
    protected void closeLastAdapter() {
        closeAdapter(loadingAdapter, this);
        // Cleared after closing, so a later call passes null rather than this adapter again.
        loadingAdapter = null;
    }

    @Override
    protected AdAdapter loadModule() {
        // Both flags are reset before the next adapter is chosen, so a new load can report failure
        // and close again.
        isInterstitialFailed = false;
        closed = false;
        loadingAdapter = super.loadModule();
        // A null adapter means none is left; no timer starts then, so a load that fails at once
        // leaves no timeout behind to fail a later load.
        if(loadingAdapter != null) {
            startLoadTime = System.currentTimeMillis();
            startLoadTimeoutTimer();
        }

        return loadingAdapter;
    }


    @Override
    public void onInterstitialAdClosed(String adapterName) {
    	if (closed) return;
    	closed = true;
        if (listenerRef == null) return;
        InterstitialAdListener listener = listenerRef.get();
        if (listener != null) {
            listener.onInterstitialAdClosed(null);
        }
    }

    @Override
    public void onInterstitialAdShown(String adapterName) {
        fireOnAdShown(adapterName);

        if(loadOnly) {
            sendImpressionLog(currentAdapter); // 광고 출력시 로그
        }
    }

    @Override
    public void onLeftClicked(String adapterName) {
       if(listenerRef == null) return;
        InterstitialAdListener listener = listenerRef.get();
        if(listener != null) {
            listener.onLeftClicked(adapterName, null);
        }
    }

    @Override
    public void onRightClicked(String adapterName) {
        if(listenerRef == null) return;
        InterstitialAdListener listener = listenerRef.get();
        if(listener != null) {
            listener.onRightClicked(adapterName, null);
        }
    }
}
