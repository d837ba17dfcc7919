/*
 * Downloads a URL on a worker thread, into memory when no cache path is set, or else into a
 * temporary file that replaces the cache file on success. runTask serves test data, counts a cache
 * hit when useCache is set and the cache file exists, or performs the request with retries. It
 * then calls onComplete unless the command was cancelled. execute sets the deadline before
 * AsyncCommand starts the thread. getContent reads the cache file lazily when content is still
 * empty.
 */
package com.admixer.common.command;

import com.admixer.common.Logger;
import com.admixer.common.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCommand extends AsyncCommand
{
	protected String cachePath;
	protected String tempPath;
	protected String url;
	protected long timeoutMillis = 10 * 1000;
	protected boolean useCache;
	protected String content;
	public boolean fromCache;
	protected long deadline;
	protected String testData;
	protected int retryCount;
	
	public String getCachePath()
	{
		return cachePath;
	}

	public void setCachePath(String cachePath)
	{
		this.cachePath = cachePath;
		// The download is written to this sibling path first, for example a/b.json becomes
		// a/b.json__, so a partial file does not replace the cache.
		if (cachePath != null) { tempPath = cachePath + "__"; }
		else { tempPath = null; }		
	}

	public void setTimeout(long timeoutMillis)
	{
		this.timeoutMillis = timeoutMillis;
	}

	public boolean isFromCache()
	{
		return fromCache;
	}

	public void setUseCache(boolean useCache)
	{
		this.useCache = useCache;
	}
	
	/** A failed connection or download is sent again up to retryCount more times. */
	public void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getContent()
	{
		// Cache hits and file downloads leave content unset, and this reads the file on first use;
		// after a failure content is returned as it stands.
		if ((content == null || content.length() == 0) && errorCode == ERR_SUCCESS && cachePath != null)
		{
			content = FileUtils.readFile(cachePath);
		}
		return content;
	}
	
	protected void onComplete()
	{
	}
	
	protected void onFileSaved(File file)
	{
	}

	@Override
	public void execute()
	{
		Logger.writeLog(Logger.LogLevel.Debug, "HTTP Request : " + url);
		// This is renewed on each retry, so every attempt gets the full timeoutMillis.
		deadline = System.currentTimeMillis() + timeoutMillis;
		super.execute();
	}
	
	@Override
	public void runTask()
	{
		// testData takes precedence over both the cache and the network.
		if (testData == null && (!useCache || !FileUtils.fileExists(cachePath)))
		{
			HttpURLConnection conn = null;
			BufferedOutputStream bos = null;
			InputStream is = null;
			
			try
			{
				URL u = new URL(url);
				conn = (HttpURLConnection)u.openConnection();
				// Each connect and read waits at most timeoutMillis. The whole read is bounded by the
				// deadline check in the loop.
				conn.setConnectTimeout((int)timeoutMillis);
				conn.setReadTimeout((int)timeoutMillis);
				conn.setUseCaches(false);

				int responseCode  = conn.getResponseCode();
				Logger.writeLog(Logger.LogLevel.Debug, "Http Response : " + responseCode);
				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					int readBytes;
					byte[] b = new byte[1024];
					
					ByteArrayOutputStream baos = null;
					File file = null;
					
					if (cachePath == null)
					{
						baos = new ByteArrayOutputStream();
						bos = new BufferedOutputStream(baos);
					}
					else
					{
						FileUtils.makeDirs(FileUtils.getParentPath(cachePath));
						file = new File(tempPath);
						bos = new BufferedOutputStream(new FileOutputStream(file));
					}

					is = conn.getInputStream();
					while ((readBytes = is.read(b)) > 0 && !cancelled)
					{
						if (System.currentTimeMillis() > deadline)
						{
							throw new Exception("HttpCommand read timeout");
						}
						
						bos.write(b, 0, readBytes);
					}
					// A cancelled download is incomplete and must not replace the cache file.
					if (cancelled)
					{
						throw new Exception("HttpCommand cancelled");
					}
					
					bos.close();
					bos = null;
					
					if (cachePath == null)
					{
						content = baos.toString("UTF-8");
					}
					else
					{
						onFileSaved(file);
						
						// A subclass can set errorCode inside onFileSaved to reject the content.
						// The old cache file is then kept and the temporary file is not renamed.
						if (errorCode == ERR_SUCCESS)
						{
							File cacheFile = new File(cachePath);
							// The cache file is deleted before the rename, so a failed rename
							// leaves no cache file and is reported as -2.
							cacheFile.delete();
							if (! file.renameTo(cacheFile))
							{
								errorCode = -2;
							}
						}
					}
				}
				else
				{
					// Any status other than 200 becomes errorCode itself, for example 404 or 204.
					errorCode = conn.getResponseCode();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A code that is already set, such as -2 or one from onFileSaved, is kept.
				// Timeouts, cancellation and I/O errors become -1.
				if (errorCode == ERR_SUCCESS)
				{
					errorCode = -1;
				}
			}
			
			if (conn != null)
			{
				try
				{
					conn.disconnect();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}			
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (bos != null)
			{
				try
				{
					bos.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// -1 or an HTTP status: the request is sent again at once, with a new deadline.
			if (retryCount > 0 && !cancelled && (errorCode == -1 || (errorCode >= 100 && errorCode < 600)))
			{
				// Each retry adds one nested call. With retryCount 2 and a steady 500 response,
				// three requests are sent and 500 remains. The codes -2 and those outside 100..599
				// are not retried.
				retryCount--;
				errorCode = ERR_SUCCESS;
				deadline = System.currentTimeMillis() + timeoutMillis;
				runTask();
				// The nested call has already run onComplete, so returning avoids a second call.
				return;
			}
		}
		else if (testData != null)
		{
			content = testData;
			Logger.writeLog(Logger.LogLevel.Debug, "Test Data : " + testData);
		}
		else
		{
			// A cache hit leaves content null. getContent reads the file when it is first asked
			// for.
			fromCache = true;
			Logger.writeLog(Logger.LogLevel.Debug, "Cache hit");
		}

		if (!cancelled)
		{
			onComplete();
		}
	}
}
