/*
 * Acts as a main-thread timer: after delayTime milliseconds the shared handler calls fire, and
 * cancel removes the pending message.
 */
package com.admixer.common.command;

import android.os.Message;

public class DelayedCommand extends BaseCommand
{
	int delayMessageId;
	int delayTime;
	
	public DelayedCommand(int delayTime)
	{
		this.delayTime = delayTime;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what == delayMessageId)
		{
			fire();
		}
		else
		{
			super.handleMessage(msg);
		}
	}

	@Override
	public void cancel()
	{
		handler.removeMessages(delayMessageId);
	}

	@Override
	public void execute()
	{
		delayMessageId = getMessageId();
		// A zero or negative delay still posts through the message queue instead of calling fire
		// directly.
		if (delayTime > 0)
		{
			Message msg = handler.obtainMessage(delayMessageId, this);
			handler.sendMessageDelayed(msg, delayTime);
		}
		else
		{
			Message msg = handler.obtainMessage(delayMessageId, this);
			handler.sendMessage(msg);
		}
	}
}
