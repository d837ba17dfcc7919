/*
 * Process-wide SDK settings: server endpoint URLs, timeouts and ad format names held as mutable
 * statics, plus helpers that describe the device, network, carrier and app. The static initializer
 * builds the endpoint set once at class load and copies it into the current* fields, which
 * getCachedConfigPath reads. The advertising-id getters and setters lock on the class, so the
 * values can be set and read from different threads. isAppInBackground combines ConfigLoader's
 * override, the keyguard state and the running-process list to decide whether the app counts as in
 * the background.
 */
package com.admixer.common;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.admixer.common.command.ApiCommand;

import java.util.List;

public class Constants {

	/**
	 * Only read by the first group of assignments in the static initializer.
	 */
	public static String baseUrl = "http://adn2.ads.example:25846";
    public static String mediaConfUrl;
    public static String logUrl;
    public static String gaUrl;
    public static String adReqUrl;
    public static String fallbackBaseUrl;
    public static String hadsImpUrl;
    public static String hadsClickUrl;


    /**
     * The current* fields start equal to the endpoint fields. getCachedConfigPath derives the
     * cache file name from currentMediaConfUrl.
     */
    public static String currentMediaConfUrl;
    public static String currentLogUrl;
    public static String currentAdReqUrl;
    public static String currentHadsImpUrl;
    public static String currentHadsClickUrl;

	public static final String ADFORMAT_BANNER = "banner";
	public static final String ADFORMAT_NATIVE = "native";
	public static final String ADFORMAT_VIDEO = "video";

	/**
	 * Milliseconds, like the two interval and timeout values below.
	 */
	public static long requestTimeout = 20000;
    public static int collectIntervalMs = 300000;
    public static int defaultTimeoutMs = 20000;

    /**
     * Null until setAdvertisingId is called.
     */
    static String advertisingId;
    static boolean limitAdTracking = false;



    static {
        // Each endpoint is built here from baseUrl and then assigned again from fallbackBaseUrl
        // below, so after class load the fallback values are in effect.
        mediaConfUrl = baseUrl + "/sdk/media_conf";
        logUrl = baseUrl + "/sdk/log";
        gaUrl = baseUrl + "/sdk/ga";
        adReqUrl = baseUrl + "/sdk/ad_req";
        hadsImpUrl = baseUrl + "/sdk/hads_imp";
        hadsClickUrl = baseUrl + "/sdk/hads_click";

        // 도메인 fallback 을 위한 설정
        fallbackBaseUrl = "http://adn.ads.example";
        mediaConfUrl = fallbackBaseUrl + "/sdk/media_conf";
        logUrl = fallbackBaseUrl + "/sdk/log";
        // gaUrl is a complete literal rather than being built from fallbackBaseUrl, and adReqUrl
        // adds its own port.
        gaUrl = "https://adn.ads.example/sdk/ga";
        adReqUrl = fallbackBaseUrl + ":10303/sdk/ad_req";
        hadsImpUrl = fallbackBaseUrl + "/sdk/hads_imp";
        hadsClickUrl = fallbackBaseUrl + "/sdk/hads_click";


        // Copied after all assignments, so later changes to the endpoint fields do not change
        // these.
        currentMediaConfUrl = mediaConfUrl;
        currentLogUrl = logUrl;
        currentAdReqUrl = adReqUrl;
        currentHadsImpUrl = hadsImpUrl;
        currentHadsClickUrl = hadsClickUrl;

    }

    public static String getSdkDir(Context appContext) {
        return appContext.getFilesDir().getAbsolutePath() + "/admixer";
    }

    /**
     * Uses the last path segment of the current media config URL as the file name. For example, an
     * endpoint ending in /sdk/media_conf gives the file media_conf inside the admixer folder of
     * the app's files directory.
     */
    public static String getCachedConfigPath(Context appContext) {
        int idx = currentMediaConfUrl.lastIndexOf('/');
        return getSdkDir(appContext) + "/" + currentMediaConfUrl.substring(idx + 1);
    }

    public static String getDeviceModel() {
        return Build.MODEL.replace(" ", "_");
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }




    /// 네트워크 연결 상태 확인 (WIFI or 3G or -)
    public static String getNetworkType(Context appContext) {
        String type = "-";
        try {
            // do/while(false) lets each check leave early with break while the method keeps a
            // single return.
            do {
                ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info == null)
                    break;

                // wifi
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (info.isConnectedOrConnecting())
                        type = "WIFI";
                    break;
                }

                // Any connected mobile network is reported as 3G. Other network types give "-".
                if (info.getType() != ConnectivityManager.TYPE_MOBILE)
                    break;

                if (info.isConnectedOrConnecting()) {
                    type = "3G";
                } else {
                    type = "-";
                }
                break;

            } while (false);
        } catch (Exception e) {
            // 권한 문제로 exception 발생하는 경우 무시한다.
            type = "permission";
        }
        return type;
    }

    public static synchronized void setAdvertisingId(String newValue) {advertisingId = newValue; }
    public static synchronized String getAdvertisingId() { return advertisingId; }


    public static synchronized void setLimitAdTrackingEnabled(boolean newValue) { limitAdTracking = newValue; }
    public static synchronized boolean isLimitAdTrackingEnabled() { return limitAdTracking; }

    // 단말 접속 통신사 정보
    public static String getCarrierName(Context appContext) {
        // A null context gives an empty string instead of an exception.
        if( appContext == null ) return "";
        TelephonyManager manager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
        String val = manager.getNetworkOperatorName();
        return ApiCommand.urlEncode(val == null ? "" : val);
    }

    public static String getAppPackageName(Context context) {
        String val = context.getApplicationContext().getPackageName();
        return ApiCommand.urlEncode(val == null ? "" : val);
    }

    /**
     * Returns false at once when ConfigLoader reports an sdk background value of 1. A null context
     * counts as background, and a locked keyguard always counts as background, overriding the
     * process check.
     */
    public static boolean isAppInBackground(Context context) {
        if( ConfigLoader.getInstance().getSdkBackground() == 1 ) return false;

        boolean isInBackground = true;
        if(context != null){
            KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean isLocked = keyguardManager.inKeyguardRestrictedInputMode();

            // Process importance is checked only above API 20; older versions count as foreground.
            // The app counts as foreground when any process named after the package has foreground
            // importance.
            if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
                ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                String packageName = context.getPackageName();

	            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = manager.getRunningAppProcesses();

	            // 프로세스 목록을 얻을 수 없으면 foreground 로 본다.
                if(runningAppProcessInfos == null ) {
                    isInBackground = false;
                } else {
                    for(ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfos){
                        if(processInfo.processName.equals(packageName) && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                            isInBackground = false;
                        }
                    }
                }
            } else{
                // Apk 버전에서 적용할 수 없을 경우 background 는 false 로 한다.
                // 현재 감지를 할 수 있는 OS 에서는 foreground 를 감지한다..
                isInBackground = false;
            }

            if(isLocked){
                isInBackground = true;
            }
        }

        if( isInBackground ) Logger.writeLog(Logger.LogLevel.Warn, "app is in background.");

        return isInBackground;
    }
}
