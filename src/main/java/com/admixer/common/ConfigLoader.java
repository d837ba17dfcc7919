/*
 * Fetches the media configuration from the server, keeps the last good JSON and re-arms itself
 * with a timer. requestConfig builds a GET URL from the media key, unit ids and device details,
 * first running an advertising-id command when no id is known; onCommandCompleted routes each
 * finished command by its tag. handleConfigResponse parses the reply, updating the reload
 * interval, background flag and close delay, falls back to the cached file when no config is held,
 * and reports to AdConfigManager; a DelayedCommand then schedules the next reload. The requesting
 * flag blocks overlapping requests and is cleared after each response, after the advertising-id
 * command and by cancelRequest.
 */
package com.admixer.common;

import android.content.Context;
import android.text.TextUtils;

import com.admixer.common.command.Command;
import com.admixer.common.command.DelayedCommand;
import com.admixer.common.command.AdvertisingIdCommand;
import com.admixer.common.command.ApiCommand;
import com.admixer.common.util.FileUtils;
import com.admixer.common.util.PrefsUtils;
import com.admixer.common.util.TimeStamp;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 미디어 설정 정보를 주기적으로 로드한다.
 *
 */
public class ConfigLoader implements Command.OnCommandCompletedListener {

    /**
     * Created lazily by getInstance and shared by every caller after that.
     */
    static ConfigLoader instance;

    Context appContext;
    String mediaKey;
    ArrayList<String> adUnitIds;
    /**
     * True from the start of requestConfig until the response is handled or the request is
     * cancelled; calls made meanwhile are dropped.
     */
    boolean requesting = false;
    ApiCommand configRequest;
    AdvertisingIdCommand advertisingIdCommand;

    /**
     * -1 until the first network request; timer-driven reloads reuse the last value.
     */
    int retryCount = -1;
    /**
     * The first response triggers one immediate follow-up request with useCache false, after the
     * first request from AdConfigManager allowed the cache.
     */
    boolean firstLoad = true;
    /**
     * Replaced by media_conf_interval × 1000 on each newly accepted config.
     */
    int reloadIntervalMs = Constants.collectIntervalMs;
    /**
     * -1 means not yet read from preferences.
     */
    int sdkBackground = -1;
    int reloadIntervalSec = 0;

 
    /**
     * Set after an empty reply or error 3002 and cleared on success or when the app is in the
     * background; while set the next reload waits 2 s.
     */
    boolean useShortRetry = false;
    DelayedCommand reloadTimer;

    /**
     * Last accepted config body; kept when later fetches fail.
     */
    public JSONObject config;
    /**
     * Hash of the last accepted response; a matching hash marks the config as unchanged.
     */
    String configHash;

    /**
     * close_delay from the server in seconds times 1000, e.g. 3 gives 3000; 0 until provided.
     */
    public int closeDelayMs = 0;

    public interface ConfigListener {
        void onServerConfigReady();
        void onServerConfigFailed();
    }

    public static ConfigLoader getInstance() {
        if (instance == null) {
            instance = new ConfigLoader();
        }
        return instance;
    }

    ConfigLoader() {
    }

    /**
     * Must run before requestConfig, which calls mediaKey.isEmpty() and adUnitIds.isEmpty() and
     * would throw on null.
     */
    public void initialize(Context context, String mediaKey, ArrayList<String> adUnitIds) {
        this.appContext = context.getApplicationContext();
        this.mediaKey = mediaKey;
        this.adUnitIds = adUnitIds;
    }

    public boolean isConfigMissing() {
    	if(config == null) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Clearing requesting lets the next requestConfig go ahead instead of being dropped.
     */
    public void cancelRequest() {
    	cancelReloadTimer();
        if (configRequest != null) {
            configRequest.cancel();
            configRequest = null;
        }
        if (advertisingIdCommand != null) {
            advertisingIdCommand.cancel();
            advertisingIdCommand = null;
        }

        requesting = false;
    }
    
    /**
     * Does nothing when the media key or unit list is empty, or when a request is already in
     * flight. Without an advertising id, the tag-3 command runs first. Its completion clears
     * requesting and repeats this call with the same forceLoad and retry count.
     */
    public void requestConfig(boolean forceLoad, int retryCount) {
        if (mediaKey.isEmpty()) {
            return;
        }

        if (adUnitIds.isEmpty()) {
            return;
        }

        if (requesting == true) {
            return;
        }
        requesting = true;
        
        if(Constants.getAdvertisingId() == null) {
        	advertisingIdCommand = new AdvertisingIdCommand(appContext, mediaKey, forceLoad, retryCount);
        	advertisingIdCommand.setOnCommandResult(this);
        	advertisingIdCommand.setTag(3);
        	advertisingIdCommand.execute();
        	return;
        }
        
        // Stored so the reload timer and the first-load follow-up reuse the same retry count.
        this.retryCount = retryCount;
        
        String cachePath = Constants.getCachedConfigPath(appContext);
        // With units "a" and "b" the query carries adunit_id=a,b, followed by fixed os, sdk and
        // platform values and the device's language and model.
        StringBuilder sb = new StringBuilder(Constants.currentMediaConfUrl);
        sb.append("?media_key=" + mediaKey);
        sb.append("&adunit_id=" + TextUtils.join(",", adUnitIds));
        sb.append("&os=android");
        sb.append("&sdk_ver=2.3.0");
        sb.append("&os_ver=" + Constants.getOsVersion());
        sb.append("&platform=android");
        sb.append("&lang=" + Locale.getDefault().getLanguage());
        
        String gaid = Constants.getAdvertisingId();
        if(gaid != null) {
        	sb.append("&adid=" + gaid);
        }
        
        sb.append("&model=" + Constants.getDeviceModel());

        configRequest = new ApiCommand(appContext, sb.toString());
        configRequest.setOnCommandResult(this);
        configRequest.setCacheEnabled(true);
        configRequest.setTag(2);
        configRequest.setCachePath(cachePath);
        // forceLoad decides whether the cache may be used; the same cache path is read back in
        // handleConfigResponse as a fallback.
        configRequest.setUseCache(forceLoad);
        configRequest.setRetryCount(retryCount);
        configRequest.setTimeout(7000L);
        configRequest.execute();
        
    }
    
    public void cancelReloadTimer() {
        if (reloadTimer == null) {
            return;
        }

        reloadTimer.cancel();
        reloadTimer = null;
    }
    
    @Override
	public void onCommandCompleted(Command command) {
		 // Tag 2 is the config response, tag 1 the reload timer, and tag 3 the advertising-id
		 // command.
		 switch (command.getTag()) {
	        case 2:
	            handleConfigResponse();
	            // Every config response, success or failure, re-arms the reload timer.
	            scheduleReload();
	            break;
	            
	        case 1:
	            Logger.writeLog(Logger.LogLevel.Debug, "Reload Config Timeout");

	            // While the app is in the background no fetch is made; the timer is re-armed at
	            // the normal interval instead.
	            if(Constants.isAppInBackground(appContext)) {
	                useShortRetry = false;
	                scheduleReload();
	            } else {
	                requestConfig(false, retryCount);
	            }
	            break;
	            
	        case 3:
	        	// Cleared first so the repeated call is not dropped by the in-flight check.
	        	requesting = false;
	        	this.requestConfig(advertisingIdCommand.isForceLoad(), advertisingIdCommand.getRetryCount());
	        	break;
		 }
	}
    
    /**
     * Short retry wins with 2000 ms, then a positive reloadIntervalSec (60 gives 60000 ms), then
     * reloadIntervalMs.
     */
    int getReloadIntervalMs() {
        if (useShortRetry) {
            return 2 * 1000;
        }

        if (reloadIntervalSec > 0) {
            return (reloadIntervalSec * 1000);
        }

        return reloadIntervalMs;
    }
    
    /**
     * Read from preferences once, defaulting to 0; handleConfigResponse saves new values there,
     * and an exception leaves the field at -1.
     */
    int getSdkBackground() {

        try {
            if (appContext != null && sdkBackground == -1) {
                sdkBackground = PrefsUtils.getInt(appContext, "sdkBg", 0);
            }
        }catch (Exception e) {
        }

        return sdkBackground;
    }
    
    /**
     * The old timer is cancelled first so only one reload is pending.
     */
    void scheduleReload() {
        cancelReloadTimer();

        int delayMs = getReloadIntervalMs();
        Logger.writeLog(Logger.LogLevel.Debug, "Start Config Reload Timer : " + delayMs + "ms");

        reloadTimer = new DelayedCommand(delayMs);
        reloadTimer.setOnCommandResult(this);
        reloadTimer.setTag(1);
        reloadTimer.execute();
    }
    
    void handleConfigResponse() {
        boolean success = false;
        int errorCode = configRequest.getErrorCode();
     
        if (errorCode == Command.ERR_SUCCESS) {
        	useShortRetry = false;
            success = true;
            Logger.writeLog(Logger.LogLevel.Debug, "Succeeded to receive config Info");

            if (configRequest.isFromCache()) {
                new TimeStamp();
            }
 
            // An equal hash sets success false, so AdConfigManager skips the policy update but
            // still reports ready because config is non-null.
            if (configHash != null && configHash.equals(configRequest.getResponseHash())) {
                success = false;
                Logger.writeLog(Logger.LogLevel.Debug, "Equal Config Hash");
                
            } else {
                configHash = configRequest.getResponseHash();
                config = configRequest.getBody();

                try {
                    // media_conf_interval is required: if missing, the outer catch sets success
                    // false, though config and configHash have already been replaced; e.g. 600
                    // gives 600000 ms. The later keys are optional.
                    reloadIntervalMs = config.getInt("media_conf_interval") * 1000;
                    
                    try {
                        sdkBackground = config.getInt("sdk_background");

                        PrefsUtils.saveInt(appContext, "sdkBg", sdkBackground);
                    } catch (JSONException e) {
                    }
                    
                    try {
                        closeDelayMs = config.getInt("close_delay") * 1000;
                    } catch (JSONException e) {
                    }

                    try {
                        config.getInt("pkg_interval");
                    } catch (JSONException e) {
                    }

                    try {
                        config.getInt("pkg_collect");
                    } catch (JSONException e) {
                    }

                } catch (Exception e) {
                    success = false;
                    e.printStackTrace();

                    Logger.writeLog(Logger.LogLevel.Debug, "Invalid Config Data");
                }

            }
        } else {
            if (errorCode == 1000) {
                Logger.writeLog(Logger.LogLevel.Debug, "Config Info Not Changed");
            } else {
                Logger.writeLog(Logger.LogLevel.Debug, "Failed to receive config Info");
            }

            
            // An empty reply or error 3002 switches the next reload to the 2 s short retry.
            if (configRequest.getContent() == null || configRequest.getContent().length() == 0 || configRequest.getErrorCode() == 3002) {
                useShortRetry = true;
            }
            

            // Only when nothing is held yet is the cache file tried; if it parses, success becomes
            // true so the policy is updated from the cached config.
            if (config == null) {
                String prevConfig = FileUtils.readFile(configRequest.getCachePath());
                if (prevConfig != null) {
                    try {
                        // The cached file holds the server's whole answer; the config is its body.
                        config = new JSONObject(prevConfig).getJSONObject("body");
                        success = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        config = null;
                    }
                }
            }
        }

        // A null config here makes AdConfigManager tell listeners the load failed.
        AdConfigManager.getInstance().handleConfigResult(appContext, config, success);

        // Cleared before the first-load follow-up so that request is not dropped as in flight.
        requesting = false;
        if(firstLoad) {
        	firstLoad = false;
        	requestConfig(false, retryCount);
        }
    }
    
    public void onConfigChanged(boolean forceLoad) {
    }
}
