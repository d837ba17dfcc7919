/*
 * Sends an HTTP request that expects a JSON reply, reads its error_code, error_msg and optional
 * body object, and can keep a SHA-1 hex hash of the raw reply text. With no network it skips the
 * request and posts a delayed message to the shared handler, which then reports error 3000 through
 * fire. With a network, HttpCommand downloads on a worker thread. Parsing happens in onFileSaved
 * when a cache path is set, and in onComplete otherwise, including on a cache hit; the done flag
 * stops a second parse.
 */
package com.admixer.common.command;

import android.content.Context;
import android.os.Message;

import com.admixer.common.util.FileUtils;
import com.admixer.common.util.NetworkUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class ApiCommand extends HttpCommand
{
	Context context;
	JSONObject body;
	String errorMessage;
	boolean done;
	boolean cacheEnabled;
	String responseHash;
	int timeoutMessageId = 0;
	
	public ApiCommand(Context context, String url)
	{
		this.context = context;
		setUrl(url);
	}
	
	public static String urlEncode(String data)
	{
		String r = "";
		if (data != null && data.length() > 0)
		{
			try
			{
				r = URLEncoder.encode(data, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				r = "";
			}
		}
		return r;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public JSONObject getBody()
	{
		return body;
	}

	public String getResponseHash()
	{
		return responseHash;
	}

	public void setCacheEnabled(boolean enabled)
	{
		this.cacheEnabled = enabled;
	}
	
	@Override
	public void execute()
	{
		//네트워크가 연결되지 않은 경우 콜백이 있어야 하기 때문에 10ms timeout을 설정.
		if (!NetworkUtils.isNetworkConnected(context))
		{
			timeoutMessageId = getMessageId();
			Message msg = handler.obtainMessage(timeoutMessageId, this);
			handler.sendMessageDelayed(msg, 10);
		}
		else
		{
			super.execute();
		}
	}

	@Override
	public void cancel()
	{
		// Removes a pending no-connection message, so a cancelled command does not later report
		// 3000.
		if (timeoutMessageId != 0)
		{
			handler.removeMessages(timeoutMessageId);
		}
		super.cancel();
	}

	@Override
	protected void onFileSaved(File file)
	{
		content = FileUtils.readFile(file);
		parseResponse(content);
	}
	
	@Override
	protected void onComplete()
	{
		// onFileSaved has already parsed a downloaded cache file and set done, so that reply is
		// not parsed again here.
		if (done)	{ return; }

		// An HTTP-level failure keeps its own code, such as 404 or -1, and the reply is not
		// parsed.
		if (errorCode != ERR_SUCCESS)
		{
			errorMessage = "HTTP Error";
		}
		else
		{
			parseResponse(getContent());
		}
	}
	
	void parseResponse(String s)
	{
		try
		{
			JSONObject response = new JSONObject(s);

			// The server's code replaces the HTTP-level errorCode. A nonzero value makes
			// HttpCommand skip renaming the temporary file into the cache.
			errorCode = Integer.parseInt(response.getString("error_code"));
			errorMessage = response.getString("error_msg");
			if (response.has("body"))
			{
				body = response.getJSONObject("body");
			}
			
			if (cacheEnabled)
			{
				try
				{
					MessageDigest md = MessageDigest.getInstance("SHA-1");
					StringBuilder hexStr = new StringBuilder();
					// Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1
					// digest gives a 40-character string.
					byte[] digest = md.digest(s.getBytes());
					for (int i=0; i<digest.length; i++)
					{
						hexStr.append(String.format("%02x", digest[i]));
					}
					
					responseHash = hexStr.toString();
					
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			// A missing or non-numeric error_code, a missing error_msg or bad JSON all end here
			// with 3002.
			errorCode = 3002;
			errorMessage = "Invalid JSON Format";
		}
		
		done = true;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		// This id is nonzero only after the no-connection branch ran, because getMessageId starts
		// counting at 1.
		if (timeoutMessageId != 0 && msg.what == timeoutMessageId)
		{
			errorCode = 3000;
			errorMessage = "No Connection";
			fire();
		}
		else
		{
			super.handleMessage(msg);
		}
	}
}
