/*
 * Base for commands that report completion to a listener held only by a weak reference. One static
 * handler on the main looper receives every command's messages and hands each one back to the
 * command carried in msg.obj. Subclasses match msg.what against ids taken from getMessageId.
 * errorCode holds the result, and data and tag are values the caller attaches.
 */
package com.admixer.common.command;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

abstract public class BaseCommand implements Command
{
	protected WeakReference<Command.OnCommandCompletedListener> onCommandCompletedListener;
	protected int errorCode = Command.ERR_SUCCESS;
	protected Object data = null;
	protected int tag = 0;
	/**
	 * Shared by all commands. getMessageId increments it under the class lock, so concurrent
	 * callers get distinct ids.
	 */
	static int messageSerial = 1;
	
	static Handler handler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			// Every message posted to this handler must carry a BaseCommand as obj, or this cast
			// fails.
			BaseCommand command = (BaseCommand) msg.obj;
			command.handleMessage(msg);
		}
	};
	
	public BaseCommand()
	{
	}

	@Override
	public void setOnCommandResult(OnCommandCompletedListener listener)
	{
		// Nothing else keeps the listener alive through this reference. If it is collected, fire
		// does nothing.
		onCommandCompletedListener = new WeakReference<Command.OnCommandCompletedListener>(listener);
	}

	protected void handleMessage(Message msg)
	{
	}

	@Override
	public int getErrorCode()
	{
		return errorCode;
	}

	public void fire()
	{
		if (onCommandCompletedListener != null)
		{
			OnCommandCompletedListener listener = onCommandCompletedListener.get();
			if (listener != null)
			{
				listener.onCommandCompleted(this);
			}
		}		
	}

	@Override
	public int getTag()
	{
		return tag;
	}

	@Override
	public void setTag(int tag)
	{
		this.tag = tag;		
	}

	@Override
	public Object getData()
	{		
		return data;
	}

	@Override
	public void setData(Object data)
	{
		this.data = data;
	}
	
	protected int getMessageId()
	{
		synchronized (BaseCommand.class)
		{
			return messageSerial++;
		}
	}
}
