/*
 * Records the local time at construction and formats it as year, month, day, hour, minute and
 * second digits with no separators.
 */
package com.admixer.common.util;

import android.text.format.Time;

public class TimeStamp
{
	Time time = null;

	public TimeStamp()
	{
		time = new Time();
		time.setToNow();
	}
	
	@Override
	public String toString()
	{
		return time.format("%Y%m%d%H%M%S");
	}	
}
