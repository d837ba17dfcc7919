/*
 * Reports whether the active network is connected. A missing ConnectivityManager, a failed lookup
 * or no active network all count as not connected.
 */
package com.admixer.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.admixer.common.Logger;

public class NetworkUtils
{
	/** check network status **/
	public static boolean isNetworkConnected(Context ctx)
	{
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null)
		{
			Logger.writeLog(Logger.LogLevel.Error, "ConnectivityManager Not Provieded");
			return false;
		}
		
		NetworkInfo info = null;
		try
		{
			// Without the ACCESS_NETWORK_STATE permission this throws; the catch logs that, and
			// info stays null so the result is false.
			info = connectivity.getActiveNetworkInfo();
		}
		catch (Exception e)
		{
			Logger.writeLog(Logger.LogLevel.Error, "Need android.permission.ACCESS_NETWORK_STATE Permission");
		}
		
		if (info == null)	{ return false; }
		return info.isConnected();
	}
}
