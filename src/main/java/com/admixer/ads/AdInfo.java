/*
 * Holds the settings for one ad request, keyed by an ad unit id: interstitial type, popup option,
 * background dimming, interstitial timeout, retry limit and per-adapter extra values. Setters fill
 * the fields, and the fields are read directly or through the getters by other classes in the
 * package. The per-adapter values live in one JSON object per adapter name. Every setAdapterAdInfo
 * overload creates that object on first use and writes into it. getAdapterAdInfo returns the same
 * object.
 */
package com.admixer.ads;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// 광고 요청에 대한 정보
public class AdInfo
{
	public static enum InterstitialAdType {Basic, Popup}

	// OPTIONS
	public String adunitId;
	/**
	 * Set only by setInterstitialAdType with type Popup and a non-null option; otherwise it stays
	 * null or keeps its earlier value.
	 */
	public PopupInterstitialAdOption popupAdOption;
	public boolean isUseBackgroundAlpha = true; // 광고 오픈시 뒤 배경을 어둡게 칠해주는 옵션 (FALSE인 경우 투명)

	// ms 단위
	int interstitialTimeout = 0;

	/**
	 * -1 until setMaxRetryCountInSlot is called; the value is stored and returned unchanged.
	 */
	int maxRetryCountInSlot = -1;

	/**
	 * One JSON object per adapter name, shared by all overloads, so keys set through different
	 * overloads for the same name end up in one object.
	 */
	HashMap<String, JSONObject> adapterAdInfo = new HashMap<>();
	
	InterstitialAdType interstitialAdType = InterstitialAdType.Basic;
	
	public AdInfo(String adunitId) {
		this.adunitId = adunitId;
	}

	/**
	 * A later call with the same name and key overwrites the earlier value, since JSONObject.put
	 * replaces existing keys.
	 */
	public void setAdapterAdInfo(String name, String key, int value) {

	    try {
            JSONObject obj = null;
            if (adapterAdInfo.containsKey(name))
                obj = adapterAdInfo.get(name);
            else {
                obj = new JSONObject();
                adapterAdInfo.put(name, obj);
            }

            obj.put(key, value);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void setAdapterAdInfo(String name, String key, String value) {

        try {
            JSONObject obj = null;
            if (adapterAdInfo.containsKey(name))
                obj = adapterAdInfo.get(name);
            else {
                obj = new JSONObject();
                adapterAdInfo.put(name, obj);
            }

            obj.put(key, value);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAdapterAdInfo(String name, String key, Boolean value) {

        try {
            JSONObject obj = null;
            if (adapterAdInfo.containsKey(name))
                obj = adapterAdInfo.get(name);
            else {
                obj = new JSONObject();
                adapterAdInfo.put(name, obj);
            }

            obj.put(key, value);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes two flat entries into the same object rather than a nested one, e.g. (n, "size", "w",
     * 300) gives {"size":"w","w":300}.
     */
    public void setAdapterAdInfo(String name, String key, String subKey, int subValue) {

	    try {
            JSONObject obj = null;
            if (adapterAdInfo.containsKey(name))
                obj = adapterAdInfo.get(name);
            else {
                obj = new JSONObject();
                adapterAdInfo.put(name, obj);
            }

            obj.put(key, subKey);
            obj.put(subKey, subValue);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAdapterAdInfo(String name, String key, String subKey, String subValue) {

        try {
            JSONObject obj = null;
            if (adapterAdInfo.containsKey(name))
                obj = adapterAdInfo.get(name);
            else {
                obj = new JSONObject();
                adapterAdInfo.put(name, obj);
            }

            obj.put(key, subKey);
            obj.put(subKey, subValue);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live object, so changes a caller makes to it show up in later reads; null when
     * no value was ever set for the name.
     */
    public JSONObject getAdapterAdInfo(String name) {

	    if (adapterAdInfo.containsKey(name))
	        return adapterAdInfo.get(name);

	    return null;
    }

    /** @param isUseBackgroundAlpha 광고 오픈시 뒤 배경을 어둡게 칠해주는 옵션
     */
    public void setBackgroundAlpha(boolean isUseBackgroundAlpha) {
        this.isUseBackgroundAlpha = isUseBackgroundAlpha;
    }

    /**
     * A null type leaves every field unchanged. Choosing Basic keeps any popupAdOption stored
     * earlier.
     */
    public void setInterstitialAdType( InterstitialAdType interstitialAdType, PopupInterstitialAdOption adOption) {

        if (interstitialAdType == null)
            return;

        this.interstitialAdType = interstitialAdType;
        if (interstitialAdType.equals( InterstitialAdType.Popup)) {

            if (adOption != null)
                this.popupAdOption = adOption;
        }
    }

    public void setInterstitialAdType( InterstitialAdType interstitialAdType) {

        if (interstitialAdType == null)
            return;

        this.interstitialAdType = interstitialAdType;
    }

    /**
     * @return InterstitialAdType
     */
    public InterstitialAdType getInterstitialAdType() {
        return interstitialAdType;
    }

    /**
     * Takes seconds and stores milliseconds, e.g. 5 becomes 5000; getInterstitialTimeout returns
     * the millisecond value.
     */
    public void setInterstitialTimeout( int interstitialTimeout) {
        this.interstitialTimeout = interstitialTimeout * 1000;
    }

    public int getInterstitialTimeout() { return interstitialTimeout; }

    public void setMaxRetryCountInSlot(int maxRetryCountInSlot) {
        this.maxRetryCountInSlot = maxRetryCountInSlot;
    }

    public int getMaxRetryCountInSlot() {
        return maxRetryCountInSlot;
    }
}
