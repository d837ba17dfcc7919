/*
 * Holds the process-wide ad configuration: the media key, the ad unit ids, a map from adapter type
 * to class name, and the listeners waiting for server config. init passes the key and the live
 * unit list to ConfigLoader and starts a config request. ConfigLoader later calls
 * handleConfigResult; when the config is new, a policy object is created by reflection and handed
 * the adapter map and the JSON. After that, adapter selection, load results and per-unit settings
 * all go through the cached Method handles to that one policy object. Listeners are told of
 * readiness or failure on each result, or at once if a config is already held.
 */
package com.admixer.common;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Config설정 정보를 관리한다.
 *
 */
public class AdConfigManager {

    /**
     * Created lazily by getInstance and shared by every caller after that.
     */
    static AdConfigManager instance;

    public String mediaKey;
    /**
     * The same list object is handed to ConfigLoader.initialize, so units added here later show up
     * in the adunit_id parameter of the next request.
     */
    public ArrayList<String> adUnitIds = new ArrayList<String> ();
    public int coppa = -1;

    /**
     * Maps adapter type to fully qualified class name; only classes that could be loaded when
     * registered are stored, and the whole map is passed to the policy's updateConfig.
     */
    HashMap<String, String> adapterClasses;
    /**
     * Keyed by a caller-chosen string; each key holds at most one listener, and the first one
     * registered under a key is kept.
     */
    HashMap<String, ConfigLoader.ConfigListener> configListeners;
    HashMap<String, String> extraParams;

    /**
     * Stays null until bindPolicy succeeds; every reflective call below targets this object.
     */
    Object policy;
    Method updateConfigMethod;
    Method selectAdapterMethod;
    Method updateLoadResultMethod;
    Method getAdunitMethod;
    Method getAdunitConfigMethod;
    Method increaseAdSerialMethod;
    Method getAdConfigMethod;

    /**
     * Registers the two built-in adapter types, each only if its class is on the classpath.
     */
    AdConfigManager() {
        adapterClasses = new HashMap<String, String> ();
        extraParams = new HashMap<String, String>();
        
        registerAdapter("admixerrtb", "com.admixer.mediation.AdMixerAdapter");
        registerAdapter("admixer", "com.admixer.mediation.AdMixerHouseAdapter");
        
        configListeners = new HashMap<String, ConfigLoader.ConfigListener>();
    }

    public static AdConfigManager getInstance() {
        if (instance == null) {
            instance = new AdConfigManager();
        }
        return instance;
    }

    /**
     * Returns false and stores nothing when Class.forName cannot load the class, so an absent
     * adapter library is skipped; registering a type again replaces its earlier class name.
     */
    public boolean registerAdapter(String type, String adapterClass) {

        try {
            Class.forName(adapterClass);
        } catch (java.lang.ClassNotFoundException e) {
            Logger.writeLog(Logger.LogLevel.Debug, type + " Library Missing");
            return false;
        }

        adapterClasses.put(type, adapterClass);
        return true;
    }

    public String getAdapterClass(String type) {
        if (adapterClasses.containsKey(type)) {
            return adapterClasses.get(type);
        }
        return null;
    }

    /**
     * Only the first call has any effect, since mediaKey stays non-null afterwards; the loader
     * must be initialized before requestConfig because that method reads the loader's mediaKey and
     * unit list.
     */
    public void init(Context context, String mediaKey) {
        if (this.mediaKey == null) {
            this.mediaKey = mediaKey;
            ConfigLoader.getInstance().initialize(context, mediaKey, adUnitIds);
            requestConfig();
        }
    }

    /**
     * With a config already held, listeners are called right away with ready=true; otherwise a
     * cache-allowed request with 5 retries is started and its outcome reaches listeners through
     * handleConfigResult.
     */
    public void requestConfig() {
        if(ConfigLoader.getInstance().isConfigMissing()) {
        	ConfigLoader.getInstance().requestConfig(true, 5);
		} else {
	        notifyConfigListeners(true);
		}
        
    }

    /**
     * Cancelling first matters because ConfigLoader.requestConfig returns early while a request is
     * in flight; the new request does not ask to use the cache.
     */
    public void reloadConfig() {
    	ConfigLoader.getInstance().cancelRequest();
    	ConfigLoader.getInstance().requestConfig(false, 5);
    }

    /**
     * Starts at -1 and is incremented on each policy update, so it reads 0 after the first new
     * config.
     */
    int configLoadCount = -1;
    /**
     * needUpdate is false when the config is unchanged or failed to parse, so the policy is left
     * alone; listeners are still notified, with ready true whenever a config (new or previously
     * held) is present.
     */
    public void handleConfigResult(Context context, JSONObject config, boolean needUpdate) {
        if (needUpdate) {
            updatePolicyConfig(context, config);
        }

        if (config == null) {
        	notifyConfigListeners(false);
        } else {
            notifyConfigListeners(true);
        }
    }
    
    /**
     * If the map changes during iteration, the ConcurrentModificationException ends the loop
     * silently and the remaining listeners get no call.
     */
    public void notifyConfigListeners(boolean ready) {
    	try {
	        synchronized (configListeners) {
	            int count = configListeners.size();
	            Logger.writeLog(Logger.LogLevel.Debug, "Config Info Listener Count : " + count);
	
	            Iterator<String> iter = configListeners.keySet().iterator();
	            while (iter.hasNext()) {
	                String key = iter.next();
	                ConfigLoader.ConfigListener listener = configListeners.get(key);
	                if(ready) {
	                	listener.onServerConfigReady();
	                } else {
	                	listener.onServerConfigFailed();
	                }
	            }
	        }
    	} catch(ConcurrentModificationException e) {
    	}
    }

    public boolean hasConfigListener(String key) {
        return configListeners.containsKey(key);
    }

    public void addConfigListener(String key, ConfigLoader.ConfigListener listener) {
        if (!configListeners.containsKey(key)) {
            configListeners.put(key, listener);
        }
    }

    /**
     * Removes by key only; the listener argument plays no part in the lookup.
     */
    public void removeConfigListener(String key, ConfigLoader.ConfigListener listener) {
        configListeners.remove(key);
    }

    /**
     * The counter goes up even when binding or dispatch fails; each update builds a new policy
     * instance that replaces the previous one.
     */
    void updatePolicyConfig(Context context, JSONObject config) {
        configLoadCount++;

        try {
            loadPolicy();
            dispatchUpdateConfig(context, adapterClasses, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadPolicy() {

        bindPolicy(AdMixerPolicy.class);
    }

    /**
     * All methods are looked up before any field is assigned, so a missing one returns false and
     * leaves the previous policy and handles as they were; getVersion, getObject and setObject are
     * only checked to exist. Once bound, the policy gets the Logger level's ordinal.
     */
    boolean bindPolicy(Class<?> policyClass) {

        try {
            Object instance = policyClass.getConstructor().newInstance();
            policyClass.getMethod("getVersion");
            Method updateConfig = policyClass.getMethod("updateConfig", Context.class, HashMap.class, JSONObject.class);
            Method selectAdapter = policyClass.getMethod("selectAdapter", Context.class, Object.class);
            Method updateLoadResult = policyClass.getMethod("updateLoadResult", Context.class, int.class, String.class, int.class, Object.class, String.class);
            Method getAdunit = policyClass.getMethod("getAdunit", String.class);
            Method getAdunitConfig = policyClass.getMethod("getAdunitConfig", String.class);
            Method getAdConfig = policyClass.getMethod("getAdConfig", Object.class, String.class);
            policyClass.getMethod("getObject", int.class, Object.class);
            policyClass.getMethod("setObject", int.class, Object.class);
            Method setLogLevel = policyClass.getMethod("setLogLevel", int.class);
            Method increaseAdSerial = policyClass.getMethod("increaseAdSerial", Object.class);

            this.policy = instance;
            this.updateConfigMethod = updateConfig;
            this.selectAdapterMethod = selectAdapter;
            this.updateLoadResultMethod = updateLoadResult;
            this.getAdunitMethod = getAdunit;
            this.getAdunitConfigMethod = getAdunitConfig;
            this.getAdConfigMethod = getAdConfig;
            this.increaseAdSerialMethod = increaseAdSerial;

            setLogLevel.invoke(instance, Logger.getLogLevel().ordinal());

        } catch (Throwable e) {

            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Returns false when no policy is bound or the invocation throws.
     */
    boolean dispatchUpdateConfig(Context context, HashMap<String, String> adapterClasses, JSONObject config) {
        if (policy == null) {
            return false;
        }

        try {
            updateConfigMethod.invoke(policy, context, adapterClasses, config);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns null when no policy is bound or the policy call fails.
     */
    public String selectAdapter(Context context, Object adUnit) {
        if (policy == null) {
            return null;
        }

        String adapter = null;
        try {
            adapter = (String) selectAdapterMethod.invoke(policy, context, adUnit);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return adapter;
    }

    /**
     * There is no policy check here; before any binding the handle is null, and the resulting
     * exception is caught and printed.
     */
    public void updateLoadResult(Context context, int errorCode, String errorMessage, int loadTime, Object adUnit, String adapterName) {

        try {
            updateLoadResultMethod.invoke(policy, context, errorCode, errorMessage, loadTime, adUnit, adapterName);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    public void increaseAdSerial(Object adUnit) {
        try {
            increaseAdSerialMethod.invoke(policy, adUnit);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The handle and the policy are assigned together in bindPolicy, so a non-null handle means a
     * policy is bound.
     */
    public Object getAdunit(String adUnitId) {
        if (getAdunitMethod == null) {
            return null;
        }

        Object unit = null;
        try {
            unit = getAdunitMethod.invoke(policy, adUnitId);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return unit;
    }

    public JSONObject getAdunitConfig(String adUnitId) {
        if (getAdunitConfigMethod == null) {
            return null;
        }

        JSONObject config = null;
        try {
            config = (JSONObject) getAdunitConfigMethod.invoke(policy, adUnitId);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return config;
    }

    public void setExtraParam(String key, String value) {
        extraParams.put(key, value);
    }
    
    public JSONObject getAdConfig(Object adUnit, String adapterName) {
        if (policy == null) {
            return null;
        }

        JSONObject config = null;
        try {
            config = (JSONObject) getAdConfigMethod.invoke(policy, adUnit, adapterName);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * The unit's interval is given in seconds, e.g. 30 becomes 30000 ms; any failure, including a
     * null config or missing key, keeps Constants.requestTimeout.
     */
    public long getAdInterval(String adUnitId) {
    	long intervalMs = Constants.requestTimeout;

    	try {
    		JSONObject config = getAdunitConfig(adUnitId);
            intervalMs = config.getLong("interval")*1000;
        } catch (Throwable e) {
        }
    	
		return intervalMs;
	}
    
    /**
     * fullscreen_timeout is in seconds, e.g. 5 becomes 5000 ms; any failure keeps
     * Constants.defaultTimeoutMs.
     */
    public long getFullscreenTimeout(String adUnitId) {
    	long timeoutMs = Constants.defaultTimeoutMs;

    	try {
    		JSONObject config = getAdunitConfig(adUnitId);
    		timeoutMs = config.getLong("fullscreen_timeout")*1000;
        } catch (Throwable e) {
        }
    	
		return timeoutMs;
	}
 
    /**
     * The value is read as a string and parsed, e.g. "320" gives 320; a missing unit, key or
     * non-numeric text gives 0.
     */
    public int getWidth(String adUnitId) {
    	int width = 0;
    	
    	try {
    		JSONObject config = getAdunitConfig(adUnitId);
    		width = Integer.parseInt(config.getString("width"));
        } catch (Throwable e) {
        }
    	
		return width;
	}
    
    public int getHeight(String adUnitId) {
    	int height = 0;
    	
    	try {
    		JSONObject config = getAdunitConfig(adUnitId);
    		height = Integer.parseInt(config.getString("height"));
        } catch (Throwable e) {
        }
    	
		return height;
	}
    
    /**
     * Parsed the same way as width and height; 0 when the unit or key is missing.
     */
    public int getFullscreen(String adUnitId) {
    	int fullscreen = 0;
    	
    	try {
    		JSONObject config = getAdunitConfig(adUnitId);
    		fullscreen = Integer.parseInt(config.getString("fullscreen"));
        } catch (Throwable e) {
        }
    	
		return fullscreen;
	}

    public int getConfigLoadCount() {
        return configLoadCount;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    /**
     * The null check covers the public field being reassigned to null.
     */
    public boolean hasAdUnit(String adUnitId) {
        if (adUnitIds != null) {
            return adUnitIds.contains(adUnitId);
        }

        return false;
    }
}
