/*
 * Base for the view that runs one ad slot: it cycles through mediation adapters picked from server
 * config until one returns an ad, then reports impression and click logs. startLoad checks
 * preconditions, registers the view as a config listener and either calls loadModule or waits for
 * onServerConfigReady. loadModule builds adapters by reflection and hands each to the subclass's
 * loadAdapter. Adapter callbacks either promote the adapter to current or record the failure and
 * call loadModule again. One main-thread Handler runs every timer (load timeout, reload, rolling
 * retry, interstitial deadline), and the slot flags below are reset at each startLoad and read
 * across all of these paths.
 */
package com.admixer.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.admixer.common.AdConfigManager;
import com.admixer.common.ConfigLoader;
import com.admixer.common.ConfigLoader.ConfigListener;
import com.admixer.common.Constants;
import com.admixer.common.Logger;
import com.admixer.common.Logger.LogLevel;
import com.admixer.common.util.NetworkUtils;
import com.admixer.common.command.ApiCommand;
import com.admixer.mediation.AdAdapter;
import com.admixer.mediation.AdAdapter.AdAdapterListener;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Subclasses supply the format string, the real adapter loading and the public listener callbacks;
 * banner and interstitial behaviour is chosen at run time by isInterstitial() returning 0 or 1.
 */
abstract class BaseAdView extends RelativeLayout implements ConfigListener, AdAdapterListener {
	
	AdInfo adInfo;
	Activity baseActivity;
	int retryCount;

	
	/**
	 * Static, so it is shared by every view in the process; -1 means no config load count has been
	 * applied yet, so the first loadModule treats any count as new.
	 */
	static int applyConfigSerial = -1;
	
	/**
	 * Set just before each loadAdapter call; the success and failure callbacks subtract it from
	 * the current time to get the load time they record.
	 */
	long startLoadTime = 0;
	boolean configLoaded;
	boolean isLoaded;
	boolean isAttached;
	AdAdapter currentAdapter;
	AdAdapter loadingAdapter;

	/**
	 * Both intervals are in milliseconds, 7 * 1000 = 7000 ms.
	 */
	static final long DEFAULT_LOADING_TIMEOUT_INTERVAL = 7 * 1000;
	static final long DEFAULT_ROLLING_INTERVAL = 7 * 1000;
	
	static final int MSG_TYPE_LOAD_TIMEOUT = 1;
	static final int MSG_TYPE_RELOAD = 2;
	static final int MSG_TYPE_DELAYED_LOAD = 3;
	static final int MSG_TYPE_ROLLING = 4;
	static final int MSG_TYPE_DELAYED_STOP = 5;
	static final int MSG_TYPE_INTERSTITIAL_TIMEOUT = 6;
	
	boolean isPaused;
	/**
	 * True once the slot has reported a final success or failure; the reload and interstitial
	 * timer paths check it so they do not report a second result.
	 */
	boolean isResultFired = false;
	/**
	 * Start time of the current slot, compared in loadModule against the interstitial timeout; the
	 * interstitial timer moves it back so that check trips at once.
	 */
	long slotLoadingTime = 0;
	/**
	 * Set when the slot's time budget is spent; once the adapter list is exhausted this makes
	 * loadModule fail instead of scheduling another rolling round.
	 */
	boolean isReloadTimeout;
	boolean isTriedAll;
	boolean loadOnly = false;
	boolean isInterstitialFailed = false;
	/**
	 * Count of rolling rounds in this slot; it limits retries against adInfo.maxRetryCountInSlot
	 * and decides whether an impression log is the slot's first request.
	 */
	int retryCountInSlot = 0;
	
	/**
	 * Adapters that failed since the last impression log; sendImpressionLog lists their names and
	 * empties the list.
	 */
	ArrayList<AdAdapter> failedAdapter = new ArrayList<AdAdapter>();
	
	/**
	 * Bound to the main looper, so every timer message, and the loadModule calls they trigger, run
	 * on the UI thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			processHandlerMessage(msg);
		};
	};
	
	public BaseAdView(Context context) {
		super(context);		
	}
	
	public BaseAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Returns 0 here; a subclass returns 1 to switch on the interstitial paths. Callers compare
	 * against exactly 0 and 1.
	 */
	protected int isInterstitial()
	{
		return 0;
	}
	
	protected abstract String getAdformat();
	
	public void setAdInfo(AdInfo adInfo, Activity activity) {
		this.adInfo = adInfo;
		this.baseActivity = activity;
		
		// Enables window hardware acceleration only on API levels above 10; activity must be
		// non-null because its window is read here.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
	}

	public String getCurrentAdapterName() {
		if (currentAdapter == null) {
			return null;
		}
		return currentAdapter.getAdapterName();
	}

	public String getLoadingAdapterName() {
		if (loadingAdapter == null) {
			return null;
		}
		return loadingAdapter.getAdapterName();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(isInterstitial() == 0) // 배너에서만 attachedtoWindow에 의해 실제 로딩이 되어야 함
		{
			// Banner loading starts only once the view is in a window; startLoad returns early for
			// a banner while isAttached is false.
			isAttached = true;
			startLoad(loadOnly);
		}
		
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isAttached = false;
		// Runs for both formats, so removing an interstitial view also stops its timers and
		// unregisters its listener.
		stopLoad();
	}

	@Override
	public void onServerConfigReady() {
		// Only the first usable config callback acts; later ones are ignored while configLoaded
		// stays true.
		if (configLoaded) {
			return;
		}
		Object adunit = AdConfigManager.getInstance().getAdunit(adInfo.adunitId);
		if (adunit == null) {
			//Has no Dispatcher Info
			handleAdLoadFailed(AdMixer.AX_ERR_CONFIG_FAIL, "Failed to load adunit config (adunit ID : " + adInfo.adunitId + ")");
			// configLoaded is left false here, so the callback after this reload gets another
			// chance to find the adunit.
			AdConfigManager.getInstance().reloadConfig();
			return;
		}
		configLoaded = true;
		
		// checkInterstitial returns true for an interstitial when the adunit supports it, but true
		// for a banner when the adunit is interstitial-only, hence the opposite tests in the two
		// branches.
		if(isInterstitial() == 1){
			if(!checkInterstitial())
				return;
		}
		else{
			if(checkInterstitial())
				return;
		}
		
		loadModule();
	}

	@Override
	public void onServerConfigFailed() {
		if (configLoaded) {
			return;
		}
		handleAdLoadFailed(AdMixer.AX_ERR_CONFIG_FAIL, "Failed to load server config.");
	}

	protected abstract boolean loadAdapter(AdAdapter adapter, Activity activity);

	protected abstract void fireOnAdFailedToReceive(int errCode, String desc);
	protected abstract void fireOnAdapterFailed(String adapter, String desc);
	protected abstract void fireOnAdReceived(String adapter);
	protected abstract void fireOnAdClicked(String adapter);
	protected abstract void initAdControl();
	protected abstract void closeLastAdapter();
	
	/**
	 * Dispatches the timer messages posted on handler; message types with no case are ignored.
	 */
	protected void processHandlerMessage(Message msg) {
		switch (msg.what) {
		case MSG_TYPE_LOAD_TIMEOUT:
			handleLoadTimeout();
			break;
		case MSG_TYPE_RELOAD:
			// A reload that arrives before any result closes the slot: if adapters are still being
			// tried, the chain is left to finish and fails when the list runs out; if all were
			// tried, the failure is reported here.
			if(!isResultFired)
			{
				isReloadTimeout = true;
				if(!isTriedAll)
				{
					Logger.writeLog(Logger.LogLevel.Debug, "Reload timeout(not all tried)");
					
					return;
				}
				Logger.writeLog(Logger.LogLevel.Debug, "Reload timeout(all tried)");
				
				handleAdLoadFailed(AdMixer.AX_ERR_NO_ADAPTER, "All adapters failed");
				sendImpressionLog(null);
			}
			
			
			// No reload while the app is in the background; nothing is rescheduled, so loading
			// resumes only through a later startLoad.
			if(Constants.isAppInBackground(this.getContext())) {
				return;
			}
			// Offline: the reload message is posted again after Constants.requestTimeout instead
			// of restarting now.
			if(!NetworkUtils.isNetworkConnected(this.getContext()))
			{
				startReloadTimer(Constants.requestTimeout);
				return;
				
			}
			Logger.writeLog(Logger.LogLevel.Debug, "Reloading..." + BaseAdView.this.toString());
			// stopLoad must run first because startLoad returns early while isLoaded is true; the
			// restart is bracketed by onConfigChanged(true) and onConfigChanged(false).
			ConfigLoader.getInstance().onConfigChanged(true);
			stopLoad();
			startLoad(loadOnly);
			
			ConfigLoader.getInstance().onConfigChanged(false);
			break;
		case MSG_TYPE_INTERSTITIAL_TIMEOUT:
			Logger.writeLog(Logger.LogLevel.Debug, "Interstitial Timer Timeout");
			
			// Example with a 5000 ms timeout: slotLoadingTime becomes now - 5001, so loadModule
			// sees difftime of at least 5001 > 5000 and, with isTriedAll forced true, fails the
			// slot instead of trying more adapters.
			long timeout = adInfo.getInterstitialTimeout();
			if(timeout <= 0)
				timeout = AdConfigManager.getInstance().getFullscreenTimeout(adInfo.adunitId);
			
			slotLoadingTime = (System.currentTimeMillis()-(timeout+ 1L));
			isTriedAll = true;
			loadModule();
			break;		
		case MSG_TYPE_ROLLING:
			loadModule();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Cancels the interstitial deadline first so it cannot fire after the failure.
	 * isInterstitialFailed makes onAdReceived drop any ad that arrives late.
	 */
	protected void handleAdLoadFailed(int errCode, String desc) {
		stopInterstitialTimer(); 
		if(isInterstitial() == 1)
			isInterstitialFailed = true;
			
		fireOnAdFailedToReceive(errCode, desc);
		isResultFired = true;
	}

	protected void handleLoadTimeout() {
		if (loadingAdapter == null) {
			return;
		}
		// Only an adapter that has not yet reported an outcome, by checkEventFire returning false,
		// is treated as timed out; the failure path then moves on to the next adapter.
		if (!loadingAdapter.checkEventFire()) {			
			if (loadingAdapter == null) {
				return;
			}
			if(isInterstitial() == 1)
				isInterstitialFailed = true;
			
			
			onAdReceiveAdFailed(loadingAdapter.getAdapterName(), AdMixer.AX_ERR_TIMEOUT, "Load Timeout");
		}
	}

	protected void startLoadTimeoutTimer() {
		// Cancels any earlier timeout, so only one load timeout is pending per view.
		stopLoadTimeoutTimer();
		Message msg = handler.obtainMessage(MSG_TYPE_LOAD_TIMEOUT);
		handler.sendMessageDelayed(msg, DEFAULT_LOADING_TIMEOUT_INTERVAL);
	}

	protected void stopLoadTimeoutTimer() {
		handler.removeMessages(MSG_TYPE_LOAD_TIMEOUT);
	}

	void stopInterstitialTimer()
	{
		// Banners never post this message, so they have nothing to cancel.
		if(isInterstitial() == 0) return;
		handler.removeMessages(MSG_TYPE_INTERSTITIAL_TIMEOUT);
		Logger.writeLog(Logger.LogLevel.Debug, "Interstitial Timer Stopped");
	}
	
	protected void destroy(AdAdapter adapter, ViewGroup container) {
		Logger.writeLog(LogLevel.Debug, "AdView onDestroy");
		
		closeAdapter(adapter, container);
	}
	
	protected void closeAdapter(AdAdapter adapter, ViewGroup container) {
		// Hides the view before removing it, and clears the listener before closing, so the closed
		// adapter no longer refers back to this view.
		if (adapter == null) {
			return;
		}
		View v = adapter.getView();
		if (v != null) {
			v.setVisibility(View.GONE);
			if (container != null) {
				container.removeView(v);
			}
		}

		adapter.setAdAdapterListener(null);
		adapter.closeAdapter();
	}
	
	/**
	 * Both branches report AX_ERR_ADUNIT through handleAdLoadFailed before returning; callers must
	 * use the return value as described at the config-ready check.
	 */
	protected boolean checkInterstitial(){
		// 배너광고 슬롯에 전면광고 어댑터가 물려있는 경우에는 fail처리
		if(isInterstitial() == 1)
		{
			if(AdConfigManager.getInstance().getFullscreen(adInfo.adunitId) == 0)
			{
				String er = "This adunit ID("+adInfo.adunitId+") is not support interstitial";
				Logger.writeLog(LogLevel.Error, er);
				handleAdLoadFailed(AdMixer.AX_ERR_ADUNIT, er);
				return false;
			}
			return true;
		}
		else
		{
			if(AdConfigManager.getInstance().getFullscreen(adInfo.adunitId) == 1)
			{
				String er = "This adunit ID("+adInfo.adunitId+") is only support interstitial";
				Logger.writeLog(LogLevel.Error, er);
				handleAdLoadFailed(AdMixer.AX_ERR_ADUNIT, er);
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks run in a fixed order, and each early return leaves isLoaded false, so a later
	 * startLoad can try again. Only after all of them pass is the slot state reset.
	 */
	protected void startLoad(boolean isLoadOnly) {
		
		loadOnly = isLoadOnly;
		
		// In the background everything is stopped, and isAttached is cleared, so a banner also
		// waits for its next attach.
		if(Constants.isAppInBackground(this.getContext())) {
			stopLoadAll();
			return;
		}
		
		if(isInterstitial() == 0 && !isAttached)
		{
			return;
		}
		
		if (isPaused) {
			Logger.writeLog(LogLevel.Info, "AdView Paused");
			return;
		}
		
		// A slot already in progress is not restarted; stopLoad must clear isLoaded first.
		if (isLoaded) {
			
			return;
		}
		
		if(!NetworkUtils.isNetworkConnected(this.getContext()))
		{
			Logger.writeLog(Logger.LogLevel.Warn, "Internet is Not Connected");
			handleAdLoadFailed(AdMixer.AX_ERR_INIT, "Internet is Not Connected");
			return;
		}
		
		if (adInfo == null) {
			Logger.writeLog(LogLevel.Warn, "AdInfo not set.");
			handleAdLoadFailed(AdMixer.AX_ERR_INIT, "AdInfo not set.");

			return;
		}
		if (AdConfigManager.getInstance().getMediaKey() == null) {
			Logger.writeLog(LogLevel.Debug, "MediaKey not init. Please check the following code - AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)");
			handleAdLoadFailed(AdMixer.AX_ERR_INIT, "MediaKey not init. Please check the following code - AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)");

			return;
		}

		if(!AdConfigManager.getInstance().hasAdUnit(adInfo.adunitId)) {
			Logger.writeLog(LogLevel.Warn, "Adunit not init. Please check the following code - AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)");
			handleAdLoadFailed(AdMixer.AX_ERR_INIT, "Adunit not init. Please check the following code - AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)");
			return;
		}
		
		// At most one registered view per adunit ID; a second view with the same ID fails here,
		// before it could register at the next step.
		if(AdConfigManager.getInstance().hasConfigListener(adInfo.adunitId))
		{
			String er = "Ad Object with adunit ID("+adInfo.adunitId+") is already Exist";
			Logger.writeLog(LogLevel.Warn, er);
			handleAdLoadFailed(AdMixer.AX_ERR_INIT, er);
			return;
		}
		
		
		// Every per-slot flag and counter is reset before the first loadModule of the slot reads
		// them.
		isInterstitialFailed = false;
		isLoaded = true;
		isTriedAll = false;
		isReloadTimeout = false;
		isResultFired = false;
		slotLoadingTime = System.currentTimeMillis();
		retryCountInSlot = 0;
		initAdControl();
		failedAdapter.clear();
		// Registers this view for onServerConfigReady and onServerConfigFailed; stopLoad removes
		// it.
		AdConfigManager.getInstance().addConfigListener(adInfo.adunitId,this);
		
		// Adserial 증가
		Object adunit = AdConfigManager.getInstance().getAdunit(adInfo.adunitId);
		if(adunit != null)
			AdConfigManager.getInstance().increaseAdSerial(adunit);
		
		// With config already present the adapter chain starts now; otherwise requestConfig is
		// sent and onServerConfigReady continues the same path when the config arrives.
		if (configLoaded) {
			if(isInterstitial() == 1){
				if(!checkInterstitial())
					return;
			}
			else{
				if(checkInterstitial())
					return;
			}
			
			loadModule();
		} else {
			AdConfigManager.getInstance().requestConfig();
		}
		
		// An adInfo timeout of zero or less falls back to the adunit's configured fullscreen
		// timeout; the same fallback is used in two other places in this class.
		long timeout = adInfo.getInterstitialTimeout();
		if(timeout <= 0)
			timeout = AdConfigManager.getInstance().getFullscreenTimeout(adInfo.adunitId);
		
		// 전면배너의 경우 타이머 시작, unless the load above has already reported its result
		if(isInterstitial() == 1 && timeout > 0 && !isResultFired)
		{
			// When this message fires, processHandlerMessage forces the slot past its deadline.
			Message msg = handler.obtainMessage(MSG_TYPE_INTERSTITIAL_TIMEOUT);
			handler.sendMessageDelayed(msg, timeout);
			Logger.writeLog(Logger.LogLevel.Debug, "Interstitial Timer Started : " + timeout);
		}
		
		
		Logger.writeLog(LogLevel.Info, "AdView Started");
	}

	protected void stopLoad() {
		// Repeated calls are harmless: only the first one after a startLoad does any work.
		if(!isLoaded)
			return;

		isLoaded = false;
		AdConfigManager.getInstance().removeConfigListener(adInfo.adunitId,this);
		stopLoadTimeoutTimer();
		stopReloadTimer();
		stopInterstitialTimer();
		// Also cancels a pending rolling retry, so no adapter loading restarts after the stop.
		handler.removeMessages(MSG_TYPE_ROLLING);
		
		failedAdapter.clear();
		Logger.writeLog(LogLevel.Info, "AdView Stopped");
	}
	
	protected void stopLoadAll(){
		isAttached = false;
		stopLoad();
	}

	protected AdAdapter loadModule() {
		// An adapter that was loading but never became current is closed before the next one is
		// tried.
		if(loadingAdapter != currentAdapter)
			closeLastAdapter();
		
		if(!isLoaded) return null;
		
		if(Constants.isAppInBackground(this.getContext())) {
			stopLoadAll();
			return null;
			
		}

		Object adunit = AdConfigManager.getInstance().getAdunit(adInfo.adunitId);
		if (adunit == null) {
			handleAdLoadFailed(AdMixer.AX_ERR_NO_ADAPTER, "Has no available adapters.(No Dispatcher Info)");
			sendImpressionLog(null);
			return null;
		}
		
		// 전면배너의 경우 유예 시간이 넘어가면 리로드 타임아웃처리
		if(isInterstitial() == 1)
		{
			// Example: slot started 4000 ms ago with a 3000 ms timeout gives difftime 4000 > 3000,
			// so isReloadTimeout is set; the slot fails now only if every adapter was already
			// tried, otherwise the loop below continues.
			long difftime = System.currentTimeMillis() - slotLoadingTime;
			long timeout = adInfo.getInterstitialTimeout();
			if(timeout <= 0)
				timeout = AdConfigManager.getInstance().getFullscreenTimeout(adInfo.adunitId);
			
			Logger.writeLog(LogLevel.Info, "Interstitial Time difftime : " + difftime + " & timeout : " + timeout);
			
			if(difftime > timeout)
			{
				isReloadTimeout = true;
				Logger.writeLog(Logger.LogLevel.Debug, "Reload timeout");

				if(isTriedAll)
				{
					handleAdLoadFailed(AdMixer.AX_ERR_NO_ADAPTER, "Has no available adapters.");
					sendImpressionLog(null);
					return null;
				}
			}
		}
		
		// Each pass tries one adapter name; a pass ends by returning, or with continue or a caught
		// exception, which ask selectAdapter again.
		while (true) {
			int serial = AdConfigManager.getInstance().getConfigLoadCount();
			// When the global config load count has changed since it was last applied, failures
			// collected so far are flushed to the log, then the new count is stored.
			if (serial != applyConfigSerial) {
				if (failedAdapter.size() > 0) {
					sendImpressionLog(null);
				}
				applyConfigSerial = serial;
			}

			// A null name means the adapter list for this round is used up.
			String nextAdapter = AdConfigManager.getInstance().selectAdapter(this.getContext(), adunit);
			if (nextAdapter == null) {
				isTriedAll = true;
				Logger.writeLog(Logger.LogLevel.Debug, "All adapters tried (2)");

				boolean exceedRetryCountInSlot = false;
				// Only interstitials with a limit other than -1 can run out of rolling rounds;
				// example: limit 2 after two rounds (retryCountInSlot 2) counts as exceeded.
				if(isInterstitial() == 1 && adInfo.maxRetryCountInSlot != -1 && retryCountInSlot >= adInfo.maxRetryCountInSlot)
				{
					exceedRetryCountInSlot = true;
				}
				
				// A spent time budget or an exhausted retry limit ends the slot with
				// AX_ERR_NO_ADAPTER and a final impression log.
				if(isReloadTimeout || exceedRetryCountInSlot)
				{
					handleAdLoadFailed(AdMixer.AX_ERR_NO_ADAPTER, "Has no available adapters.");
					sendImpressionLog(null);
					return null;
				}
				else // rolling timeout이 되지 않은 경우 
				{
					// Otherwise another round is scheduled: the round's failures are logged, the
					// counter rises, the ad serial is increased, and MSG_TYPE_ROLLING calls
					// loadModule again after 7000 ms.
					if(adInfo.maxRetryCountInSlot == -1 || retryCountInSlot < adInfo.maxRetryCountInSlot)
					{
						sendImpressionLog(null);
						retryCountInSlot = retryCountInSlot+1;
					
						AdConfigManager.getInstance().increaseAdSerial(adunit);
						Message msg = handler.obtainMessage(MSG_TYPE_ROLLING);
						handler.sendMessageDelayed(msg, DEFAULT_ROLLING_INTERVAL);
					}
				}
				
				return null;
			}
			
			Logger.writeLog(Logger.LogLevel.Debug, "Selected Adapter : " + nextAdapter);

			// 설정 정보를 얻어온다
			final JSONObject adConfig = AdConfigManager.getInstance().getAdConfig(adunit, nextAdapter);
			
			String clsName = AdConfigManager.getInstance().getAdapterClass(nextAdapter);
			try {
				@SuppressWarnings("unchecked")
				Class<AdAdapter> cls = (Class<AdAdapter>) Class.forName(clsName);
				Constructor<AdAdapter> constructor = cls.getConstructor();
				loadingAdapter = constructor.newInstance();
				
				// 어댑터를 생성하고 loadingAdapter로 지정한다
				loadingAdapter.initAdapter(this.getContext(), adConfig, adInfo);
				loadingAdapter.setLoadOnly(loadOnly);
				
				// Interstitial slots skip adapters that cannot show interstitials, cannot load
				// only when loadOnly is set, or cannot show the Popup type; each skip closes the
				// adapter and loops.
				switch(isInterstitial())
				{
					case 1:
						// 전면광고어댑터가 아닐 경우 어댑터 종료
						if(!loadingAdapter.canInterstitialAd())
						{
							Logger.writeLog(Logger.LogLevel.Debug, "Can't use InterstitialAd : "+loadingAdapter);
							closeLastAdapter();
							continue;
						}
						else{
							if(loadOnly && !loadingAdapter.canLoadOnly())
							{
								closeLastAdapter();
								continue;
							}
							else if(adInfo.interstitialAdType.equals(AdInfo.InterstitialAdType.Popup) && !loadingAdapter.canPopupAd())
							{
								Logger.writeLog(Logger.LogLevel.Debug, "Can't use Popup Interstitial : "+loadingAdapter);
								closeLastAdapter();
								continue;
							}			
						}
					// Case 1 falls through here; both formats continue to the listener setup
					// below.
					case 0:
					default:
						break;
				}
				
				
				// The listener must be set before loading so this view receives the outcome
				// callbacks.
				loadingAdapter.setAdAdapterListener(BaseAdView.this);

				startLoadTime = System.currentTimeMillis();
				// A false return is handled as an immediate failure, which records it and calls
				// loadModule again, so the adapter returned below is the one held after that
				// chain.
				boolean start = loadAdapter(loadingAdapter, baseActivity);
				if (!start) {
					onAdReceiveAdFailed(loadingAdapter.getAdapterName(), AdMixer.AX_ERR_ADAPTER, "Adapter Load Ad Fail.");
				}

				return loadingAdapter;
			} catch (Throwable e) {
				e.printStackTrace();
				// Any error in creating or starting an adapter is recorded against that adapter
				// name with load time 0, and the loop tries the next name.
				AdConfigManager.getInstance().updateLoadResult(this.getContext(), AdMixer.AX_ERR_ADAPTER, "Adapter Load Fail.", 0, adunit, nextAdapter);
			}
		}
	}

	protected void startReloadTimer(long delay) {
		stopReloadTimer();
		Logger.writeLog(Logger.LogLevel.Debug, "Reload Timer Delay : " + delay);
		
		// A delay of 0 only cancels the pending reload and schedules none.
		if(delay == 0)
			return;
		
		Message msg = handler.obtainMessage(MSG_TYPE_RELOAD);
		handler.sendMessageDelayed(msg, delay);
	}

	protected void stopReloadTimer() {
		handler.removeMessages(MSG_TYPE_RELOAD);
	}

	@Override
	public void onAdReceived(String adapterName) {
		// Ignored when nothing is loading or the interstitial already failed, so a late ad after
		// the deadline is not reported.
		if(loadingAdapter == null || isInterstitialFailed)
			return;
		
		try {
			stopLoadTimeoutTimer();
			stopInterstitialTimer();
			
			Logger.writeLog(Logger.LogLevel.Debug, "AdReceived : " + adapterName);
			
			// Milliseconds since the matching loadAdapter call; recorded with error code 0 as a
			// success.
			int loadTime = (int) (System.currentTimeMillis() - startLoadTime);
			Object adunit = AdConfigManager.getInstance().getAdunit(adInfo.adunitId);
			AdConfigManager.getInstance().updateLoadResult(BaseAdView.this.getContext(), 0, null, loadTime, adunit, loadingAdapter.getAdapterName());
				
	
			// The loading adapter becomes the current one; clearing loadingAdapter makes later
			// callbacks from the load chain return early.
			currentAdapter = loadingAdapter;
			loadingAdapter = null;
			isResultFired = true;
			
			// An interstitial loaded with loadOnly logs its round without a success name; every
			// other success logs with the current adapter's name.
			if(isInterstitial() != 0 && loadOnly)
			{
				if(isInterstitial() == 1 && loadOnly){
					sendImpressionLog(null);
				}
			}
			else{
				sendImpressionLog(currentAdapter);
			}
			
			fireOnAdReceived(adapterName);
		} catch (Throwable e) {
		}
	}
	
	@Override
	public void onAdReceiveAdFailed(String adapterName, int errorCode, String errorDesc) {
		// Without a loading adapter the callback is a duplicate or late one and is dropped.
		if (loadingAdapter == null) {
			Logger.writeLog(Logger.LogLevel.Debug, "No Loading Adapter : " + adapterName);				
			return;
		}
		try {
		stopLoadTimeoutTimer();
		// Kept so the next impression log lists this adapter under the failures.
		failedAdapter.add(loadingAdapter);
		
		int loadTime = (int) (System.currentTimeMillis() - startLoadTime);
		String er = adapterName + "("+errorDesc+")";
		
		Logger.writeLog(Logger.LogLevel.Debug, "FailedToReceiveAd : " + er);	
		
		fireOnAdapterFailed(adapterName, er);
		
		Object adunit = AdConfigManager.getInstance().getAdunit(adInfo.adunitId);
		AdConfigManager.getInstance().setExtraParam(adInfo.adunitId, er);
		// A timeout is recorded as AX_ERR_TIMEOUT; every other error code is recorded as
		// AX_ERR_NO_FILL.
		if(errorCode == AdMixer.AX_ERR_TIMEOUT)
			AdConfigManager.getInstance().updateLoadResult(BaseAdView.this.getContext(), AdMixer.AX_ERR_TIMEOUT, errorDesc, loadTime, adunit, adapterName);
		else
			AdConfigManager.getInstance().updateLoadResult(BaseAdView.this.getContext(), AdMixer.AX_ERR_NO_FILL, errorDesc, loadTime, adunit, adapterName);
		} catch (Throwable e) {
		}
		
		// Runs even if the recording above threw, so the chain always moves on to the next
		// adapter.
		loadModule();
	}
	
	
	@Override
	public void onInterstitialAdClosed(String adapterName) {
		Logger.writeLog(Logger.LogLevel.Debug, "InterstitialAdClosed : " + adapterName);
	}
	
	@Override
	public void onInterstitialAdClick(String adapterName) {
		Logger.writeLog(Logger.LogLevel.Debug, "InterstitialAdClick : " + adapterName);
		// Interstitial clicks are logged here; banner clicks take other paths.
		sendClickLog();
	}
	
	@Override
	public void onInterstitialAdShown(String adapterName) {
		Logger.writeLog(Logger.LogLevel.Debug, "onInterstitialAdShown : " + adapterName);
	}

	@Override
	public void onLeftClicked(String adapterName) {
		Logger.writeLog(Logger.LogLevel.Debug, "onLeftClicked : " + adapterName);

	}

	@Override
	public void onRightClicked(String adapterName) {
		Logger.writeLog(Logger.LogLevel.Debug, "onRightClicked : " + adapterName);

	}
	
	void sendImpressionLog(AdAdapter adapter) {
		
		// slot_req marks the first request of a slot: only when no rolling round has run yet, and
		// then for a banner, a load without loadOnly, or a loadOnly load that has no success. With
		// loadOnly set, a successful interstitial gives 0.
		boolean slot_req = false;
		if(retryCountInSlot == 0)
		{
			if(isInterstitial() == 0 || !loadOnly || loadOnly && adapter == null)
				slot_req = true;
		}
		try {
			
			StringBuilder url = new StringBuilder(Constants.currentLogUrl);
			url.append("?media_key=" + AdConfigManager.getInstance().mediaKey);
			url.append("&adunit_id=" + adInfo.adunitId);
			url.append("&os=android");
			url.append("&platform=android");
			url.append("&sdk_ver=2.3.0");
			url.append("&os_ver=" + Constants.getOsVersion());
			url.append("&network=" + Constants.getNetworkType(BaseAdView.this.getContext()));
			url.append("&action_type=imp");
			url.append("&adformat=" + getAdformat());
			url.append("&fullscreen=" + isInterstitial());
			url.append("&slot_req=" + (slot_req ? "1" : "0"));


			String rtb = null;
			String nets = "";
			// Example: failures a and b give "a,b". The adapter named by the literal below is left
			// out unless this is the slot's first request.
			int cnt = failedAdapter.size();
			if (cnt > 0) {
				int writed = 0;
				for (int i = 0; i < cnt; i++) {
					AdAdapter adt = failedAdapter.get(i);
					String name = adt.getAdapterName();
					if ("admixerrtb".equals(name) && !slot_req) {
						continue;
					}
					if (writed > 0) {
						nets += ",";
					}
					nets += name;
					writed++;
				}
				// Cleared whether or not a log is sent, so each failure is reported at most once.
				failedAdapter.clear();
			}
			
			// A log that is not the slot's first request and has neither failures nor a success is
			// not sent.
			if(!slot_req && (nets.length() == 0 && adapter == null)){return;}

			
			url.append("&adnet_fail=" + nets);

			String succ = "";
			if (adapter != null) {
				succ = adapter.getAdapterName();
				// For that adapter the name of the winning bidder, read from its ad data field
				// dsp_name, is added as an extra parameter.
				if ("admixerrtb".equals(succ)) {
					JSONObject adData = adapter.getAdData();
					if (adData != null && adData.has("dsp_name")) {
						rtb = adData.getString("dsp_name");
					}
				}
			}
			url.append("&adnet_succ=" + succ);
			if (rtb != null) {
				url.append("&dsp_name=" + rtb);
			}
			String adid = Constants.getAdvertisingId();
			if(adid != null)
				url.append("&adid=" + adid);
			
			url.append("&lang=" + Locale.getDefault().getLanguage());
			url.append("&model=" + Constants.getDeviceModel());
			// 광고 로그 서버로 전송

			ApiCommand cmd = new ApiCommand(this.getContext(), url.toString());
			cmd.setPriority(Thread.NORM_PRIORITY);
			cmd.execute();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		
	}
	
	void sendClickLog(){
		try {
			
			StringBuilder url = new StringBuilder(Constants.currentLogUrl);
			url.append("?media_key=" + AdConfigManager.getInstance().mediaKey);
			url.append("&adunit_id=" + adInfo.adunitId);
			url.append("&os=android");
			url.append("&platform=android");
			url.append("&sdk_ver=2.3.0");
			url.append("&os_ver=" + Constants.getOsVersion());
			url.append("&network=" + Constants.getNetworkType(BaseAdView.this.getContext()));
			url.append("&action_type=click");
			url.append("&adformat=" + getAdformat());
			url.append("&fullscreen=" + isInterstitial());
			// Clicks never count as a slot request and carry no failure list.
			url.append("&slot_req=0" );
			url.append("&adnet_fail=");
			
			String rtb = null;
			String succ = "";
			
			// The click is credited to the last adapter that returned an ad; with none, adnet_succ
			// is empty.
			AdAdapter adapter = currentAdapter;
			if (adapter != null) {
				succ = adapter.getAdapterName();
				if ("admixerrtb".equals(succ)) {
					JSONObject adData = currentAdapter.getAdData();
					if (adData != null && adData.has("dsp_name")) {
						rtb = adData.getString("dsp_name");
					}
				}
			}
			
			
			url.append("&adnet_succ=" + succ);
			if (rtb != null) {
				url.append("&dsp_name=" + rtb);
			}
			url.append("&lang=" + Locale.getDefault().getLanguage());
			
			String adid = Constants.getAdvertisingId();
			if(adid != null)
				url.append("&adid=" + adid);
			
			url.append("&model=" + Constants.getDeviceModel());
			
			// 광고 로그 서버로 전송
			
			ApiCommand cmd = new ApiCommand(this.getContext(), url.toString());
			cmd.setPriority(Thread.NORM_PRIORITY);
			cmd.execute();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
