/*
 * Saves and reads int values in the private preferences file named Default. getPreferences can
 * open any named file.
 */
package com.admixer.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils
{
	public static SharedPreferences getPreferences(Context ctx, String name)
	{
		return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static void saveInt(Context ctx, String name, int value)
	{
		SharedPreferences pref = PrefsUtils.getPreferences(ctx, "Default");
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(name, value);
		// commit writes before returning, so the value is stored once saveInt returns.
		editor.commit();
	}
	
	/** get int and return defaultInt if there is no data **/
	public static int getInt(Context ctx, String name, int defaultInt)
	{
		SharedPreferences pref = getPreferences(ctx, "Default");
		return pref.getInt(name, defaultInt);
	}
}
