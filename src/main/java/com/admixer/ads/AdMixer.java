/*
 * Offers static entry points that pass setup into the shared AdConfigManager and IntentLauncher
 * singletons. init checks the media key and ad unit list, records the unit ids, and only then
 * starts the config manager. Other calls register extra adapter classes, set a child-directed
 * flag, and set the preferred browser packages.
 */
package com.admixer.ads;

import android.content.Context;

import com.admixer.common.AdConfigManager;
import com.admixer.common.Logger;
import com.admixer.core.IntentLauncher;

import java.util.ArrayList;

public class AdMixer
{
	public static final int AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
	public static final int AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

	/**
	 * Consecutive codes just above Integer.MIN_VALUE, from MIN_VALUE+1 for INIT to MIN_VALUE+8 for
	 * NO_FILL.
	 */
	public static final int AX_ERR_INIT = Integer.MIN_VALUE + 1;
	public static final int AX_ERR_ADUNIT = Integer.MIN_VALUE + 2;
	public static final int AX_ERR_HTTP = Integer.MIN_VALUE + 3;
	public static final int AX_ERR_TIMEOUT = Integer.MIN_VALUE + 4;
	public static final int AX_ERR_NO_ADAPTER = Integer.MIN_VALUE + 5;
	public static final int AX_ERR_ADAPTER = Integer.MIN_VALUE + 6;
	public static final int AX_ERR_CONFIG_FAIL = Integer.MIN_VALUE + 7;
	public static final int AX_ERR_NO_FILL = Integer.MIN_VALUE + 8;

	// 어댑터 이름
	public static final String ADAPTER_ADMIXER = "admixerrtb";
	public static final String ADAPTER_ADMIXER_HOUSE = "admixer";

    public static final String ADAPTER_SMAATO = "smaato";
	public static final String ADAPTER_ADMOB = "admob";
	public static final String ADAPTER_ADFIT = "adfit";
	public static final String ADAPTER_CAULY = "cauly";
	public static final String ADAPTER_MAN = "man";
	public static final String ADAPTER_DAWIN_CLICK = "tad";
	public static final String ADAPTER_FACEBOOK = "facebook";
	public static final String ADAPTER_TNK = "tnk";
	public static final String ADAPTER_MOPUB = "mopub";

	/**
	 * @param context
	 * @param mediakey
	 * @param adunits
	 */
	public static void init(Context context, String mediakey, ArrayList<String> adunits)
	{
		// An empty key or list logs an error and returns before any unit id is recorded.
		if (mediakey.isEmpty())
		{
			Logger.writeLog(Logger.LogLevel.Error, "mediaKey item is Empty");
			return;
		}
		if (adunits.isEmpty())
		{
			Logger.writeLog(Logger.LogLevel.Error, "adunits item is Empty");
			return;
		}

		AdConfigManager configManager = AdConfigManager.getInstance();
		try
		{
			int adunitSize = adunits.size();
			for (int i = 0; i < adunitSize; i++)
			{
				String adUnit = adunits.get(i);
				// The parsed number is discarded; the call only rejects non-numeric ids. Ids
				// before a bad one are already added, e.g. ["123","ab"] adds "123", logs the error
				// and never reaches configManager.init.
				Integer.parseInt(adUnit);

				// Skips ids already recorded, so repeated init calls do not duplicate them.
				if (!configManager.adUnitIds.contains(adUnit))
					configManager.adUnitIds.add(adUnit);
			}
		}
		catch (Exception ex)
		{
			Logger.writeLog(Logger.LogLevel.Error, "adunit ID in adunits accept only number");
			return;
		}

		// Reached only when every id parsed, so the config manager starts with the full list.
		configManager.init(context, mediakey);
	}

	/**
	 * @param name
	 * @param className
	 */
	public static void registerAdapter(String name, String className)
	{
		// ADMIXER Adapter는 등록할 수 없다
		if (name.equals(ADAPTER_ADMIXER))
			return;
		else if (name.equals(ADAPTER_ADMIXER_HOUSE))
			return;

		// Other names are passed on; the two built-in names above are ignored without any log.
		AdConfigManager.getInstance().registerAdapter(name, className);
	}


	/** AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE 또는 AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE 만 설정된다
	 * @param isUnder18Year 0/1
	 */
	public static void setTagForChildDirectedTreatment(int isUnder18Year) {

	    // Any other value, e.g. 2, is ignored and the previous coppa value stays.
	    if (isUnder18Year == AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE || isUnder18Year == AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
	        AdConfigManager.getInstance().coppa = isUnder18Year;
	}

	public static int getTagForChildDirectedTreatment() {
	    return AdConfigManager.getInstance().coppa;
    }


	/**
	 * 사용할 브라우져의 패키지 명을 설정한다(이미 설정된 경우 무시).
	 * @param packages
	 */
	public static void setBrowser(ArrayList<String> packages)
	{
		// Takes effect only while the list is empty, so the first non-empty call fixes the
		// browsers. Duplicates within the list are skipped, and an exception such as one from a
		// null list is swallowed.
		if (IntentLauncher.preferredPackages.isEmpty())
		{
			try
			{
				for (int i = 0; i < packages.size(); i++)
				{
					String packageName = packages.get(i);
					if (!IntentLauncher.preferredPackages.contains(packageName))
						IntentLauncher.preferredPackages.add(packageName);
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
}
