/*
 * File helpers for the HTTP cache: they create directories, test for existence, take a path's
 * parent, and read a whole file as UTF-8 text. A failed read prints the error and returns null.
 */
package com.admixer.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils
{
	public static boolean makeDirs(String path)
	{
		try
		{
			(new File(path)).mkdirs();
			// The result of mkdirs is ignored, so true only means no exception was thrown, which
			// also covers directories that already exist.
			return true;
		}
		catch (Throwable e)
		{
		}

		return false;				
	}
	
	public static boolean fileExists(String path)
	{
		return new File(path).exists();
	}
	
	public static String getParentPath(String path)
	{
		int dirSepIndex = path.lastIndexOf('/');
		// Only '/' counts as a separator. "a/b/c.txt" gives "a/b", and "c.txt" gives an empty
		// parent.
		if (dirSepIndex == -1)	{ return ""; }
		
		return path.substring(0, dirSepIndex);
	}
	
	public static String readFile(File file)
	{
		FileInputStream f = null;
		
		try
		{
			f = new FileInputStream(file);
			// The buffer is sized from file.length() and filled by a single read call.
			byte[] buffer = new byte[(int)file.length()];
			f.read(buffer);
			f.close();
			return new String(buffer, "UTF-8");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			if (f != null)
			{
				try
				{
					f.close();
				}
				catch (IOException e2)
				{
					e2.printStackTrace();
				}
			}
		}
		
		return null;
	}

	public static String readFile(String path)
	{
		return readFile(new File(path));
	}
}
