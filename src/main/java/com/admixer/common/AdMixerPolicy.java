/*
 * Holds the parsed ad-unit configuration and picks which ad-network adapter serves each ad
 * request. updateConfig parses the server JSON into AdUnit records, and recalcPortion then
 * normalizes each adapter's target share. selectAdapter walks a unit's adapters in list order,
 * using either plain priority or share balancing, and writeSelectedInfo saves the selection
 * counters to the "AdMixerPolicy" preferences. A request round is marked by adSerial: each chosen
 * adapter is stamped with the unit's serial and skipped until increaseAdSerial starts the next
 * round. Load results come back through updateLoadResult, and the static blockMap, set through
 * setObject, excludes adapters in every instance.
 */
package com.admixer.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.admixer.ads.AdMixer;
import com.admixer.common.util.PrefsUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMixerPolicy {
    public static final int PRIORITY = 0;
    public static final int PRIORITY_PORTION = 1;

    /**
     * Per-unit state stored in adunitMap under adunit_id. adNetworks keeps the order of the
     * server's adnetworks array, and that order is the priority order both selectors walk.
     */
    class AdUnit {
        public String adunitId;
        public int strategy;
        public ArrayList<AdNetworkInfo> adNetworks;
        public JSONObject config; // AdUnit 설정
        /**
         * Incremented once each time any adapter in this unit is selected; it is the denominator
         * of every AdNetworkInfo.portion.
         */
        int totalRollingCount; // selected count for all adaptors
        /**
         * Sum of the raw portions of the usable adapters; recalcPortion divides by it to get each
         * rollingPortion.
         */
        int totalPortion;
        /**
         * Starts at 1 and only grows through increaseAdSerial. Adapters whose adSerial equals it
         * were already tried in this round.
         */
        int adSerial; // ad request serial
    }

    class AdNetworkInfo {
        public String adapterName;
        public double portion; // selected ratio (selected count / total selected count)
        /**
         * Target share: originPortion divided by the sum over unblocked adapters, or 0 when the
         * adapter is blocked or disabled.
         */
        public double rollingPortion; // (0.0 ~ 1.0)
        /**
         * Raw portion from the config, forced to 0 when the adapter name is absent from
         * adapterMap.
         */
        public double originPortion;
        public int selectedCount;
        public JSONObject adConfig;
        public boolean disabled;
        public int loadSuccessCount;
        public int loadFailCount;
        public int timeoutCount;
        public long lastLoadingTime;
        public long avrLoadingTime;
        /**
         * Starts at 0, below the unit's first serial of 1, so every adapter is eligible in the
         * first round.
         */
        int adSerial; // current ad serial number;
    }

    HashMap<String, AdUnit> adunitMap;
    HashMap<String, String> adapterMap;
    /**
     * Static, so blocks set through setObject outlive config updates and apply to every instance.
     * It stays null until the first setObject call.
     */
    static HashMap<String, Object> blockMap;

    public String getVersion() {
        return "2.3.0";
    }

    public void setLogLevel(int logLevel) {
    }

    /**
     * adapterMap is replaced before parsing, but adunitMap is replaced only after every unit
     * parses. A JSONException on any required field therefore keeps the previous units and is only
     * logged.
     */
    public void updateConfig( Context context, HashMap<String, String> adapterMap, JSONObject obj) {
        this.adapterMap = adapterMap;

        try {
            SharedPreferences pref = PrefsUtils.getPreferences(context, "AdMixerPolicy");
            String lastCollectTime = pref.getString("LastCollectTime", "");
            int lastAllCollectSerial = pref.getInt("LastAllCollectSerial", 0);
            // Everything in the AdMixerPolicy preferences except LastCollectTime and
            // LastAllCollectSerial is removed here, before the JSON is parsed.
            pref.edit().clear().commit();
            pref.edit().putString("LastCollectTime", lastCollectTime).commit();
            pref.edit().putInt("LastAllCollectSerial", lastAllCollectSerial).commit();

            HashMap<String, AdUnit> adunitMap = new HashMap<String, AdUnit>();
            JSONArray adunitArray = obj.getJSONArray("adunit");
            for(int i=0;i< adunitArray.length();i++) {
                JSONObject adunitObj = adunitArray.getJSONObject(i);

                String adunitId = adunitObj.getString("adunit_id");
                // 필수 항목 확인
                adunitObj.getString("adformat");
                adunitObj.getString("size");
                adunitObj.getInt("width");
                adunitObj.getInt("height");
                adunitObj.getString("fullscreen");
                adunitObj.getInt("fullscreen_timeout");
                adunitObj.getInt("interval");
                // The unit-level portion value becomes the strategy: 1 selects share balancing,
                // and any other value selects plain priority.
                int portion = adunitObj.getInt("portion");
                JSONArray networks = adunitObj.getJSONArray("adnetworks");

                // Later entries with an adunit_id already seen are ignored, although their
                // required fields were still checked above.
                if(!adunitMap.containsKey(adunitId)) {
                    AdUnit adunit = new AdUnit();
                    adunit.adunitId = adunitId;
                    adunit.strategy = portion;
                    adunit.adNetworks = new ArrayList<AdNetworkInfo>();
                    adunit.totalRollingCount = pref.getInt("total_rolling_count_" + adunitId, 0);
                    adunit.adSerial = 1;
                    adunit.config = adunitObj;

                    for(int j=0;j<networks.length();j++) {
                        JSONObject network = networks.getJSONObject(j);
                        String name = network.getString("name");
                        int adnetworkPortion = network.getInt("portion");

                        AdNetworkInfo nwInfo = new AdNetworkInfo();
                        nwInfo.adapterName = name;

                        // 앱에 특정 어뎁터 라이브러리가 포함되어 있지 않을 경우 portion 은 0 으로 설정한다.
                        nwInfo.disabled = !adapterMap.containsKey(name);
                        if(nwInfo.disabled) {
                            Logger.writeLog(Logger.LogLevel.Error, name + " library is missing.");
                            adnetworkPortion = 0;
                        }

                        adunit.totalPortion += adnetworkPortion; // 누적 portion
                        // A disabled adapter keeps an origin share of 0, so recalcPortion never
                        // gives it a target.
                        nwInfo.rollingPortion = nwInfo.originPortion = adnetworkPortion;
                        nwInfo.adConfig = network;
                        nwInfo.selectedCount = pref.getInt(name + "_selected_count_" + adunitId, 0);
                        nwInfo.loadSuccessCount = pref.getInt(name + "_load_count_" + adunitId, 0);
                        nwInfo.loadFailCount = pref.getInt(name + "_fail_count_" + adunitId, 0);
                        nwInfo.timeoutCount = pref.getInt(name + "_timeout_count_" + adunitId, 0);
                        nwInfo.lastLoadingTime = pref.getLong(name + "_last_loading_time_" + adunitId, 0);
                        nwInfo.avrLoadingTime = pref.getLong(name + "_avr_loading_time_" + adunitId, 0);

                        adunit.adNetworks.add(nwInfo);
                    }

                    adunitMap.put(adunitId, adunit);
                }
            }

            // 정책 객체 갱신
            this.adunitMap = adunitMap;

            // portion 재계산
            recalcPortion();

            // 정책 적용을 위한 어뎁터 설정 정보가 있는지 확인한다.
            if( this.adunitMap.isEmpty() ) {
                Logger.writeLog(Logger.LogLevel.Error, "Your Ad Network list is empty!");
            }
        } catch (JSONException e) {
            Logger.writeLog(Logger.LogLevel.Debug, "App Config JSON parsing error");
        }
    }

    /**
     * adunitObj must be an AdUnit as returned by getAdunit, or the cast fails. Returns null when
     * no adapter is eligible in this round.
     */
    public String selectAdapter(Context context, Object adunitObj) {
        AdUnit unit = (AdUnit)adunitObj;
        if( unit.strategy == PRIORITY_PORTION ) {
            return selectAdAdapterWithPriorityPortion(context, unit);
        } else {
            return selectAdAdapterWithPriority(context, unit);
        }
    }

    /**
     * Returns the first adapter in list order that is not disabled, not blocked and not yet
     * stamped with the current serial. Example with A, B and C at serial 1: the first call gives
     * A, a retry gives B, then C, then null. After increaseAdSerial, A comes first again.
     */
    String selectAdAdapterWithPriority(Context context, AdUnit unit) {
        AdNetworkInfo adnwInfo = null;

        int count = unit.adNetworks.size();
        for(int i=0;i<count; i++) {
            AdNetworkInfo info = unit.adNetworks.get(i);
            boolean isBlock = blockMap == null ? false : blockMap.containsKey(info.adapterName);

            boolean selectable = info.disabled || isBlock ? false : info.adSerial != unit.adSerial;
            if( selectable ) {
                adnwInfo = info;
                break;
            }
        }

        if(adnwInfo != null) {
            adnwInfo.adSerial = unit.adSerial; // 현재 광고 요청 serial 표시
            writeSelectedInfo(context, unit, adnwInfo);

            return adnwInfo.adapterName;
        }

        return null;
    }

    /**
     * Picks the first eligible adapter whose achieved share is below its target. If none
     * qualifies, it falls back to the first eligible adapter with a positive target. Example:
     * targets A 0.7 and B 0.3, counts A 7 and B 2 out of 9. A's share of 0.78 is not below 0.7, so
     * A becomes the backup; B's 0.22 is below 0.3, so B is returned.
     */
    String selectAdAdapterWithPriorityPortion(Context context, AdUnit unit) {
        AdNetworkInfo adnwInfo = null;
        AdNetworkInfo backupInfo = null;
        StringBuilder sb = new StringBuilder();

        int count = unit.adNetworks.size();
        for(int i=0;i<count; i++) {
            AdNetworkInfo info = unit.adNetworks.get(i);

            // 선정 비율 (선정 횟수 / 전체 선정 횟수)
            info.portion = unit.totalRollingCount > 0 ? info.selectedCount * 1.0 / unit.totalRollingCount : 0;

            // Every adapter's share is recomputed and logged on each call, whether it is eligible
            // or not, so getObject 10002 shows the shares from the latest selection.
            sb.append(String.format("%s : %.2f", info.adapterName, info.portion)).append(", ");

            // Once a pick is made, later adapters are only logged. The serial check skips adapters
            // already tried in this round.
            if( (adnwInfo == null) && (info.adSerial != unit.adSerial) ) {
                boolean isBlock = blockMap == null ? false : blockMap.containsKey(info.adapterName);

                if( !info.disabled && !isBlock ) {
                    // 설정 비율보다 적게 선정된 경우 선택하고, 아니면 대체 후보로 둔다.
                    if (info.portion < info.rollingPortion) {
                        adnwInfo = info;
                    } else if (backupInfo == null && info.rollingPortion > 0) {
                        backupInfo = info;
                    }
                }
            }
        }

        Logger.writeLog(Logger.LogLevel.Info, sb.toString());

        // 선정된 어댑터가 없으면 대체 후보를 사용한다.
        if(adnwInfo == null && backupInfo != null) {
            adnwInfo = backupInfo;
        }


        if(adnwInfo != null) {
            adnwInfo.adSerial = unit.adSerial; // 현재 광고 요청 serial 표시
            writeSelectedInfo(context, unit, adnwInfo);
            return adnwInfo.adapterName;
        }
        return null;
    }

    /**
     * The counters are saved on every selection. commit writes synchronously on the calling
     * thread.
     */
    void writeSelectedInfo(Context context, AdUnit unit, AdNetworkInfo info) {
        info.selectedCount++;
        unit.totalRollingCount++;

        SharedPreferences pref = PrefsUtils.getPreferences(context, "AdMixerPolicy");
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("total_rolling_count_" + unit.adunitId, unit.totalRollingCount);
        edit.putInt(info.adapterName + "_selected_count_" + unit.adunitId, info.selectedCount);
        edit.commit();
    }

    public JSONObject getAdConfig(Object adunitObj, String adapterName) {
        AdUnit unit = (AdUnit)adunitObj;

        AdNetworkInfo info = findAdapterInfo(adapterName, unit);

        return info.adConfig;
    }

    /**
     * Linear search by name. Resetting info at the end of each pass makes the result null when
     * nothing matches, and on duplicate names the first match wins.
     */
    AdNetworkInfo findAdapterInfo(String adapterName, AdUnit unit) {
        AdNetworkInfo info = null;

        int count = unit.adNetworks.size();
        for (int i = 0; i < count; i++) {
            info = unit.adNetworks.get(i);
            if (info.adapterName.equals(adapterName)) {
                break;
            }
            info = null;
        }

        return info;
    }


    /**
     * errorNo 0 counts as a success, AdMixer.AX_ERR_TIMEOUT as a timeout and any other value as a
     * failure. Adapter names not found in the unit are ignored.
     */
    public void updateLoadResult(Context context, int errorNo, String failReason, int loadingSpeed, Object adunitObj, String adapterName ) {
        AdUnit unit = (AdUnit)adunitObj;
        AdNetworkInfo info = findAdapterInfo(adapterName, unit);
        if( info == null ) return;

        switch(errorNo) {
            case 0:
                info.loadSuccessCount++;
                break;

            case AdMixer.AX_ERR_TIMEOUT: // load timeout
                info.timeoutCount++;
                break;

            default:
                info.loadFailCount++;
                break;
        }

        // The next step folds this value into the mean over all outcomes using long division.
        // Example: a mean of 200 over 2 loads plus a new 500 gives (2*200+500)/3 = 300.
        info.lastLoadingTime = loadingSpeed; // 직전 광고 요청의 로딩시간 의미
        // 누적 평균 로딩시간
        info.avrLoadingTime = ((info.loadSuccessCount + info.timeoutCount + info.loadFailCount - 1) * info.avrLoadingTime + info.lastLoadingTime) / (info.loadSuccessCount + info.timeoutCount + info.loadFailCount);

        // 통계용
        SharedPreferences pref = PrefsUtils.getPreferences( context, "AdMixerPolicy");
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(adapterName + "_load_count_" + unit.adunitId, info.loadSuccessCount);
        edit.putInt(adapterName + "_fail_count_" + unit.adunitId, info.loadFailCount);
        edit.putInt(adapterName + "_timeout_count_" + unit.adunitId, info.timeoutCount);
        edit.putLong(adapterName + "_last_loading_time_" + unit.adunitId, info.lastLoadingTime);
        edit.putLong(adapterName + "_avr_loading_time_" + unit.adunitId, info.avrLoadingTime);
        edit.commit();
    }

    /**
     * Returns null for an unknown id. adunitMap must already have been set by updateConfig.
     */
    public Object getAdunit(String adunitId) {
        return !adunitMap.containsKey(adunitId) ? null : adunitMap.get(adunitId);
    }

    public JSONObject getAdunitConfig(String adunitId) {
        AdUnit unit = (AdUnit)getAdunit(adunitId);
        return unit == null ? null : unit.config;
    }


    /**
     * Snapshot of one adapter's state for diagnostics, including whether blockMap currently holds
     * it.
     */
    JSONObject getAdnetworkInfo(AdNetworkInfo info) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("adapterName", info.adapterName);
        object.put("rollingPortion", info.rollingPortion);
        object.put("selectedCount", info.selectedCount);
        object.put("adConfig", info.adConfig);
        object.put("portion", info.portion);
        object.put("disabled", info.disabled);
        object.put("loadSuccessCount", info.loadSuccessCount);
        object.put("loadFailCount", info.loadFailCount);
        object.put("timeoutCount", info.timeoutCount);
        object.put("lastLoadingTime", info.lastLoadingTime);
        object.put("avrLoadingTime", info.avrLoadingTime);

        boolean isBlock = blockMap == null ? false : blockMap.containsKey(info.adapterName);
        object.put("isBlock", isBlock);

        return object;
    }

    /**
     * On a JSONException, the partly built object is returned without items.
     */
    JSONObject getAdnetworkListJSON(AdUnit unit) {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();

        int count = unit.adNetworks.size();
        try {
            for (int i = 0; i < count; i++) {
                array.put(getAdnetworkInfo(unit.adNetworks.get(i)));
            }
            object.put("items", array);
        }  catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * object must be an adunit id String. Key 10001 gives the unit's strategy (0 if the unit is
     * unknown), 10002 the adapter list JSON (null if unknown) and 10003 the total selection count
     * (0 if unknown). Any other key gives null.
     */
    public Object getObject(int key, Object object) {
        Object retValue = null;
        switch(key) {
            case 10001:
            {
                AdUnit unit = adunitMap.get((String)object);
                retValue = unit == null ? 0 : unit.strategy;
                break;
            }

            case 10002:
            {
                AdUnit unit = adunitMap.get((String)object);
                retValue = unit == null ? null : getAdnetworkListJSON(unit);
                break;
            }

            case 10003:
            {
                AdUnit unit = adunitMap.get((String)object);
                retValue = unit == null ? 0 : unit.totalRollingCount;
                break;
            }
        }


        return retValue;
    }

    /**
     * 20001 blocks and 20002 unblocks the named adapter in every unit, then the targets are
     * renormalized at once so the next selection uses them. Any other key only creates blockMap.
     */
    public void setObject(int key, Object object) {
        if(blockMap == null) blockMap = new HashMap<String, Object>();

        switch(key) {
            case 20001:
            {
                String adapterName = (String)object;
                blockMap.put(adapterName, "1");
                recalcPortion();
                break;
            }

            case 20002:
            {
                String adapterName = (String)object;
                if(blockMap.containsKey(adapterName)) blockMap.remove(adapterName);
                recalcPortion();
                break;
            }
        }
    }

    /**
     * Example: origins 60, 30 and 10 with the third blocked give a total of 90 and targets 0.67,
     * 0.33 and 0. When every origin is blocked or 0, all targets stay 0, and the share selector
     * then finds no candidate and returns null.
     */
    void recalcPortion() {
        for(String adunitId : adunitMap.keySet()) {
            AdUnit unit = adunitMap.get(adunitId);
            unit.totalPortion = 0; // clear

            int count = unit.adNetworks.size();
            for (int i = 0; i < count; i++) {
                AdNetworkInfo info = unit.adNetworks.get(i);
                boolean isBlock = blockMap == null ? false : blockMap.containsKey(info.adapterName);
                info.rollingPortion = isBlock ? 0 : info.originPortion;
                unit.totalPortion += info.rollingPortion;
            }

            if(unit.totalPortion > 0) {
                for (int i = 0; i < count; i++) {
                    AdNetworkInfo info = unit.adNetworks.get(i);
                    info.rollingPortion = info.rollingPortion / unit.totalPortion;
                }
            }

            Logger.writeLog(Logger.LogLevel.Debug, "Available Adapter Count (adunitId=" + unit.adunitId + ") : " + count);
        }
    }

    /**
     * Adapters stamped in the previous round become eligible again.
     */
    public void increaseAdSerial(Object adunitObj) {
        AdUnit unit = (AdUnit)adunitObj;
        unit.adSerial++;
    }
}
