/*
 * Looks up the device advertising ID and its limit-ad-tracking flag on a worker thread and stores
 * both in Constants. The constructor checks once whether the Play services identifier client class
 * can be loaded, and runTask queries the client only when that check passed. forceLoad and
 * retryCount are only stored here and read back through the getters.
 */
package com.admixer.common.command;

import android.content.Context;

import com.admixer.common.Constants;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class AdvertisingIdCommand extends AsyncCommand
{
	Context context;
	boolean forceLoad;
	int retryCount;
	boolean gmsAvailable;

	public AdvertisingIdCommand(Context context, String mediaKey, boolean forceLoad, int retryCount)
	{
		this.context = context;
		this.forceLoad = forceLoad;
		this.retryCount = retryCount;

		// The check runs on the calling thread during construction; a class that cannot be loaded
		// is caught and leaves gmsAvailable false.
		gmsAvailable = checkGmsAvailable(context);
	}
	
	public boolean checkGmsAvailable(Context context)
	{
		try
		{
			if (Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient") != null)
			{
				gmsAvailable = true;
			}
			else
			{
				gmsAvailable = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			gmsAvailable = false;
		}

		return gmsAvailable;
	}
	

	@Override
	public void runTask()
	{
		// When the client is absent or any lookup fails, these defaults are what gets written
		// below, so each run overwrites both Constants values.
		String adId = "";
		boolean limitAdTracking = false;

		try
		{
			if (gmsAvailable)
			{
				AdvertisingIdClient.Info gAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				limitAdTracking = gAdInfo.isLimitAdTrackingEnabled();
				adId = gAdInfo.getId();
			}

		}
		catch (GooglePlayServicesNotAvailableException e)
		{
			e.printStackTrace();
		}
		catch (GooglePlayServicesRepairableException e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		Constants.setLimitAdTrackingEnabled(limitAdTracking);
		Constants.setAdvertisingId(adId);
	}
	
	public boolean isForceLoad()
	{
		return forceLoad;
	}
	
	public int getRetryCount()
	{
		return retryCount;
	}
}
