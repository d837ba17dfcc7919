package com.admixer.ads;

import android.app.Activity;
import android.content.Context;

/**
 * INTERSTITIAL을 관리하는 클래스
 */
public class InterstitialAd implements InterstitialAdListener
{
	InterstitialAdView adView;
	// call back interface
	InterstitialAdListener listener;

	// 일단 Interstitial이 날라오면, 사용자의 show 버튼 시그널을 대기
	public boolean hasInterstitial = false;
	public boolean isLoadOnly = false;

	/**
	 * 인터스티셜 객체 생성
	 * @param context
	 */
	public InterstitialAd(Context context)
	{
		adView = new InterstitialAdView(context);
		adView.setAdViewListener(this);
	}

	/**
	 * 광고뷰 콜백 리스너 설정
	 * @param listener 요청에 대한 성공/실패, 광고 종료콜백을 받음
	 */
	public void setInterstitialAdListener(InterstitialAdListener listener)
	{
		this.listener = listener;
	}

	/**
	 * 광고 데이터를 받아 보여줍니다.
	 */
	public void startInterstitial()
	{
		isLoadOnly = false;
		adView.startLoad(false);
	}

	/**
	 * 광고 모듈의 로딩을 중단합니다.
	 */
	public void stopInterstitial()
	{
		adView.release();
	}

	/**
	 * 전면 광고를 데이터를 받아만 옵니다.
	 */
	public void loadInterstitial()
	{
		isLoadOnly = true;
		adView.startLoad(true);
	}

	/**
	 * 광고를 보여줍니다.
	 * @return 광고를 보여줬는지 실패했는지 반환합니다.
	 */
	public boolean showInterstitial()
	{
		// Works only after loadInterstitial and once an ad has been received.
		if (isLoadOnly == false)
			return false;
		if (hasInterstitial == false) {

		    return false;
        }

		// Cleared before showing, so a second call returns false even if showAd fails.
		hasInterstitial =  false;

		return adView.showAd();
	}

	/**
	 * 전면 광고를 닫습니다.
	 */
	public void closeInterstitial()
	{
	    if (adView != null)
		    adView.closeAd();
	}

	/**
	 * 광고 객체를 해제합니다.
	 */
	public void onDestroy() { stopInterstitial(); }

	/** *** INTERSTITIAL ONLY
	 * 요청을 위한 정보 전달
	 * @param adInfo
	 * @param activity
	 */
	public void setAdInfo(AdInfo adInfo, Activity activity)
	{
		adView.setAdInfo(adInfo, activity);
	}

	/**
	 * 현재 사용중인 광고 모듈의 이름을 반환합니다.
	 * @return 현재 사용중인 광고 모듈의 이름
	 */
	public String getCurrentAdapterName()
	{
		return adView.getCurrentAdapterName();
	}

	/**
	 * 현재 로딩중인 모듈의 이름을 반환합니다.
	 * @return 현재 로딩중인 모듈의 이름
	 */
	public String getLoadingAdapterName()
	{
		return adView.getLoadingAdapterName();
	}

	@Override
	public void onInterstitialAdReceived(String adapterName, InterstitialAd instl)
	{
		// Set before forwarding, so the listener can call showInterstitial from inside this
		// callback.
		hasInterstitial = true;
		if (listener != null)
			listener.onInterstitialAdReceived(adapterName, this);

	}

	@Override
	public void onInterstitialAdFailedToReceive(int errorCode, String msg, InterstitialAd instl)
	{
		// The ad view is released before forwarding, so a new load started from the listener
		// callback is not undone by this release.
		stopInterstitial();
		if (listener != null)
			listener.onInterstitialAdFailedToReceive(errorCode, msg, this);
	}

	@Override
	public void onInterstitialAdClosed(InterstitialAd instl)
	{
		stopInterstitial();
		if (listener != null)
			listener.onInterstitialAdClosed(this);
	}

	@Override
	public void onInterstitialAdShown(String adapterName, InterstitialAd instl)
	{
		if (listener != null)
			listener.onInterstitialAdShown(adapterName, this);
	}

	@Override
	public void onLeftClicked(String adapterName, InterstitialAd instl)
    {
        if (listener != null)
            listener.onLeftClicked(adapterName, this );
    }

	@Override
	public void onRightClicked(String adapterName, InterstitialAd instl)
    {
        if (listener != null)
            listener.onRightClicked(adapterName, this );
    }
}
