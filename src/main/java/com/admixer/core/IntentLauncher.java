/*
 * Opens a URL with an ACTION_VIEW intent in a new task. For http and https URLs, the first
 * installed package in preferredPackages gets the intent. If none is installed, the list is empty
 * or the launch throws, the first activity the package manager resolves is used. False comes back
 * only when building or launching the intent throws.
 */
package com.admixer.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.admixer.common.Logger;

import java.util.ArrayList;
import java.util.List;

public class IntentLauncher {

    /**
     * Package names tried in list order; static, so every caller shares one list.
     */
    public static ArrayList<String> preferredPackages = new ArrayList<String>();

    public static boolean openUrl(Context context, String url) {

        Logger.writeLog(Logger.LogLevel.Debug, "Opening Url : " + url);
        if (url.indexOf(":") < 0) url = "http://" + url;

        Intent intent = null;
        boolean customTabSupport = false;

        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            if (preferredPackages.isEmpty() == false && url.startsWith("http")) {
                for (String packageName : preferredPackages) {

                    // After the first successful start the flag turns true, so later packages are
                    // skipped.
                    if (customTabSupport == false && isPackageInstalled(context, packageName)) {
                        intent.setPackage(packageName);
                        Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName :" + packageName);

                        context.startActivity(intent);
                        customTabSupport = true;
                    }
                }
            }
        } catch (Exception e) {
            // A failed preferred launch falls back to a fresh intent with no package, which the
            // resolver step below handles.
            try {
                Logger.writeLog(Logger.LogLevel.Warn, "Internal Landing Error");

                customTabSupport = false;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
        }

        if (customTabSupport) return true;

        try {
            final PackageManager pm = context.getPackageManager();
            final List<ResolveInfo> launchables = pm.queryIntentActivities(intent, 0);

            if (!launchables.isEmpty()) {
                // Naming the first resolved activity makes the intent explicit. When nothing
                // resolves, no activity starts and true is still returned.
                intent.setClassName(launchables.get(0).activityInfo.packageName, launchables.get(0).activityInfo.name);

                Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName :" + launchables.get(0).activityInfo.packageName);
                context.startActivity(intent);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * NameNotFoundException from the package manager means the package is not installed.
     */
    public static boolean isPackageInstalled(Context context, String pckName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(pckName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
