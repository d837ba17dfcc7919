package com.admixer.common.command;

import android.os.Message;

public abstract class AsyncCommand extends BaseCommand
{
	protected Thread worker = null;
	protected boolean cancelled = false;
	protected int messageId;
	/**
	 * -1 leaves the new thread at its default priority.
	 */
	protected int priority = -1;
	
	abstract public void runTask();

	@Override
	public void execute()
	{
		// Taken before the thread starts. handleMessage matches the completion message against
		// this id.
		messageId = getMessageId();
		worker = new Thread(new Runnable()
		{
			public void run()
			{
				if (priority != -1)
				{
					Thread.currentThread().setPriority(priority);
				}

				// runTask runs off the main thread. The result reaches fire only through the
				// main-thread handler.
				runTask();

				try
				{
					Message msg = handler.obtainMessage(messageId, AsyncCommand.this);
					handler.sendMessage(msg);
				}
				catch (Throwable e)
				{
					// retry once after a GC
					System.gc();

					try
					{
						Message msg = handler.obtainMessage(messageId, AsyncCommand.this);
						handler.sendMessage(msg);
					}
					catch (Throwable e2)
					{
						e2.printStackTrace();
					}
				}
			}
		});

		worker.start();
	}
	
	@Override
	public void cancel()
	{
		// Cancelling twice, or before execute, does nothing.
		if (worker == null || cancelled)	{ return; }
		
		synchronized (this)
		{
			cancelled = true;
		}
		worker = null;
	}

	@Override
	protected void handleMessage(Message msg)
	{
		if (msg.what == messageId)
		{
			// A cancelled command never calls fire, even if runTask has already finished.
			if (!cancelled)
			{
				fire();
				worker = null;
			}
		}
		else
		{
			super.handleMessage(msg);
		}
	}
	
	public void setPriority(int priority)
	{
		this.priority = priority;
	}	
}
